/*
 * Shows a ten-second countdown to the next episode. Its text and callback come from static fields
 * set by `newInstance`. Once the view exists, a main-thread `Handler` runs `tick` every 200 ms.
 * Each tick lowers `leftMs` and redraws the progress until it reaches zero, which counts as
 * choosing to play. The buttons, back and the timer all go through `answer`, which stops the
 * handler, stores the choice and dismisses; `onDismiss` reports the choice only if one was made.
 */
package com.velmevik.ui.activities.main.library

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.activities.base.AnyPlayer2MessageDlgFragment
import com.velmevik.ui.activities.base.MessageCardShape
import com.velmevik.ui.mobile.library.MobileVodEndCard

/**
 * Counts down to the next episode and plays it when time runs out.
 * The user can play it at once or skip it; back also skips.
 */
class VodNextEpisodeDlgFragment : AnyPlayer2MessageDlgFragment() {

  /**
   * Bound to the main looper, so `tick` runs on the UI thread and may update the view.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Kept per instance, so each dialog starts from the full countdown.
   */
  private var leftMs: Long = COUNTDOWN_MS
  private var answered = false

  override fun icon(): Int? =
    if (MobileVodEndCard.showsIcon(resources)) R.drawable.ic_play_video else null

  override fun cardWidthDp(): Int = MobileVodEndCard.cardWidthDp(resources, super.cardWidthDp())

  override fun cardShape(cardWidthDp: Int): MessageCardShape =
    MobileVodEndCard.cardShape(resources, buttons().size, cardWidthDp)

  override fun title(): String = getStringUI(R.string.anyplayer2_vodplayer_end_next_title)

  override fun text(): String = Utils.getString(
    getStringUI(R.string.anyplayer2_vodplayer_end_next_text), meta
  )

  override fun buttons(): List<Btn> = listOf(
    Btn(getStringUI(R.string.anyplayer2_vodplayer_end_next_now)) { answer(true) },
    Btn(getStringUI(R.string.anyplayer2_vodplayer_end_next_skip)) { answer(false) }
  )

  override fun onBack() {
    answer(false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    renderCountdown()
    // The first tick comes one step later, because `renderCountdown` has just drawn the full time.
    handler.postDelayed(tick, STEP_MS)
  }

  override fun onDestroyView() {
    // Stops pending ticks so that they cannot redraw or answer after the view is gone.
    handler.removeCallbacksAndMessages(null)
    super.onDestroyView()
  }

  private val tick = object : Runnable {
    override fun run() {
      leftMs -= STEP_MS
      // With 10000 ms and 200 ms steps, the 50th tick brings `leftMs` to 0 and plays the episode.
      if (leftMs <= 0) {
        answer(true)
        return
      }
      renderCountdown()
      handler.postDelayed(this, STEP_MS)
    }
  }

  private fun renderCountdown() {
    // Rounds up, so 9800 ms shows 10 seconds and 200 ms shows 1; 0 is never displayed, because
    // reaching 0 answers instead.
    val seconds = kotlin.math.ceil(leftMs / 1000.0).toInt()
    // The fraction falls from 1.0 to 0, so 5000 ms left gives 0.5.
    setProgress(
      leftMs.toFloat() / COUNTDOWN_MS,
      Utils.getString(
        getStringUI(R.string.anyplayer2_vodplayer_end_next_countdown),
        Utils.getValidSecondsInQtyStr(seconds)
      )
    )
  }

  private fun answer(play: Boolean) {
    if (answered) return
    answered = true
    // Removes the pending tick so that the timer cannot answer again after a manual choice.
    handler.removeCallbacksAndMessages(null)
    result = play
    dismiss()
  }

  override fun onDismiss(dialog: DialogInterface) {
    // Also stops the timer when the dialog is dismissed without an answer.
    handler.removeCallbacksAndMessages(null)
    if (answered) callback?.onNextEpisodeResult(result)
    super.onDismiss(dialog)
  }

  interface IVodNextEpisodeCallback {
    fun onNextEpisodeResult(play: Boolean)
  }

  companion object {
    const val N: String = "VodNextEpisodeDlg"

    private const val COUNTDOWN_MS = 10_000L
    private const val STEP_MS = 200L

    private var meta: String = ""
    private var callback: IVodNextEpisodeCallback? = null
    private var result = false

    @JvmStatic
    fun newInstance(meta: String, callback: IVodNextEpisodeCallback?): VodNextEpisodeDlgFragment {
      this.meta = meta
      this.result = false
      this.callback = callback
      return VodNextEpisodeDlgFragment()
    }
  }
}
