/*
 * Drives the end-of-playback dialog from static state in the companion object. A `newInstance*`
 * factory writes the mode and display values, and then `prepare` resets the result and stores the
 * callback. The fragment reads these shared fields whenever the base class asks for the icon,
 * title, text or buttons, so a later factory call overwrites what any existing instance shows. A
 * button press or back calls `answer` once, which records the action and dismisses. `onDismiss`
 * then passes the action to the callback only if an answer was given.
 */
package com.velmevik.ui.activities.main.library

import android.content.DialogInterface
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.activities.base.AnyPlayer2MessageDlgFragment
import com.velmevik.ui.activities.base.MessageCardShape
import com.velmevik.ui.mobile.library.MobileVodEndCard

/**
 * Shown when playback ends: after a film, after a finished season (offering the next one)
 * or after the whole serial. The chosen action is passed to [IVodEndCallback] on dismiss.
 */
class VodEndDlgFragment : AnyPlayer2MessageDlgFragment() {

  /**
   * Makes `answer` take effect only once, and lets `onDismiss` tell a real choice from a dismissal
   * made some other way.
   */
  private var answered = false

  override fun icon(): Int? {
    if (!MobileVodEndCard.showsIcon(resources)) return null
    // Returns null whenever `MobileVodEndCard` says no icon is shown; otherwise season mode gets
    // the play icon and film and serial get the check icon.
    return if (mode == MODE_SEASON) R.drawable.ic_play_video else R.drawable.ic_anyplayer2_check
  }

  override fun cardWidthDp(): Int = MobileVodEndCard.cardWidthDp(resources, super.cardWidthDp())

  override fun cardShape(cardWidthDp: Int): MessageCardShape =
    MobileVodEndCard.cardShape(resources, buttons().size, cardWidthDp)

  override fun title(): String = when (mode) {
    MODE_SEASON -> Utils.getString(
      getStringUI(R.string.anyplayer2_vodplayer_end_season_title), seasonNumber
    )
    MODE_SERIAL -> getStringUI(R.string.anyplayer2_vodplayer_end_serial_title)
    else -> getStringUI(R.string.anyplayer2_vodplayer_end_film_title)
  }

  override fun text(): String = when (mode) {
    // `nextSeasonEpisodes` stays 0 until `setNextSeasonEpisodes` supplies a positive count, and
    // until then the plain text without an episode count is used.
    MODE_SEASON -> if (nextSeasonEpisodes > 0) Utils.getString(
      getStringUI(R.string.anyplayer2_vodplayer_end_season_text),
      nextSeasonNumber, Utils.getValidEpisodesQtyStr(nextSeasonEpisodes)
    ) else Utils.getString(
      getStringUI(R.string.anyplayer2_vodplayer_end_season_text_plain), nextSeasonNumber
    )
    // Only more than one season selects the text with a season count; a count of 1 or less uses
    // the single-season text.
    MODE_SERIAL ->
      if (seasonsCount > 1) Utils.getString(
        getStringUI(R.string.anyplayer2_vodplayer_end_serial_text),
        contentTitle, Utils.getValidSeasonsQtyStr(seasonsCount)
      )
      else Utils.getString(
        getStringUI(R.string.anyplayer2_vodplayer_end_serial_text_one), contentTitle
      )
    else -> Utils.getString(
      getStringUI(R.string.anyplayer2_vodplayer_end_film_text),
      contentTitle, lengthStr, getStringUI(R.string.continue_browsing)
    )
  }

  /**
   * The order of this list is what `initialIndex` relies on: in season mode, index 0 is "watch
   * next season", and in every mode the last button is the library.
   */
  override fun buttons(): List<Btn> = when (mode) {
    MODE_SEASON -> listOf(
      Btn(
        Utils.getString(
          getStringUI(R.string.anyplayer2_vodplayer_end_season_watch), nextSeasonNumber
        )
      ) { answer(ACTION_NEXT_SEASON) },
      Btn(getStringUI(R.string.anyplayer2_vodplayer_end_library)) {
        answer(ACTION_LIBRARY)
      }
    )
    MODE_SERIAL -> listOf(
      Btn(
        getStringUI(R.string.anyplayer2_vodplayer_end_library)
      ) { answer(ACTION_LIBRARY) }
    )
    else -> listOf(
      Btn(getStringUI(R.string.anyplayer2_vodplayer_end_film_restart)) { answer(ACTION_RESTART) },
      Btn(getStringUI(R.string.anyplayer2_vodplayer_end_library)) { answer(ACTION_LIBRARY) }
    )
  }

  /**
   * For example, film mode has 2 buttons, so focus starts on index 1 (library); serial mode has 1
   * button, so index 0; season mode starts on index 0, the next-season button.
   */
  override fun initialIndex(items: List<Btn>): Int =
    if (mode == MODE_SEASON) 0 else items.size - 1

  override fun onBack() {
    // Back is reported as the library action, and it goes through `answer` so that the callback
    // fires on dismiss.
    answer(ACTION_LIBRARY)
  }

  fun setNextSeasonEpisodes(count: Int) {
    // Non-positive or unchanged counts return early, so `rebuild` runs only when the season text
    // would actually change.
    if (count <= 0 || nextSeasonEpisodes == count) return
    nextSeasonEpisodes = count
    rebuild()
  }

  /**
   * The first answer wins; later taps or back presses before the dismissal completes are ignored.
   */
  private fun answer(action: Int) {
    if (answered) return
    answered = true
    result = action
    dismiss()
  }

  override fun onDismiss(dialog: DialogInterface) {
    // A dismissal without an answer reports nothing to the callback.
    if (answered) callback?.onVodEndResult(result)
    super.onDismiss(dialog)
  }

  interface IVodEndCallback {
    fun onVodEndResult(action: Int)
  }

  companion object {
    const val N: String = "VodEndDlg"

    /**
     * Action codes passed to `IVodEndCallback.onVodEndResult`.
     */
    const val ACTION_LIBRARY = 0
    const val ACTION_RESTART = 1
    const val ACTION_NEXT_SEASON = 2

    private const val MODE_FILM = 0
    private const val MODE_SEASON = 1
    private const val MODE_SERIAL = 2

    /**
     * These fields are shared by every instance and are written only by the factories and
     * `setNextSeasonEpisodes`.
     */
    private var mode = MODE_FILM
    private var contentTitle: String = ""
    private var lengthStr: String = ""
    private var seasonNumber = 0
    private var nextSeasonNumber = 0
    private var nextSeasonEpisodes = 0
    private var seasonsCount = 0
    private var callback: IVodEndCallback? = null
    private var result = ACTION_LIBRARY

    private fun prepare(callback: IVodEndCallback?): VodEndDlgFragment {
      // Clears an answer left over from an earlier dialog, because `result` is shared.
      result = ACTION_LIBRARY
      this.callback = callback
      return VodEndDlgFragment()
    }

    @JvmStatic
    fun newInstanceFilm(
      title: String, length: String, callback: IVodEndCallback?
    ): VodEndDlgFragment {
      mode = MODE_FILM
      contentTitle = title
      lengthStr = length
      return prepare(callback)
    }

    @JvmStatic
    fun newInstanceSeason(
      number: Int, next: Int, callback: IVodEndCallback?
    ): VodEndDlgFragment {
      mode = MODE_SEASON
      seasonNumber = number
      nextSeasonNumber = next
      // Drops any episode count from an earlier season so that stale text is not shown.
      nextSeasonEpisodes = 0
      return prepare(callback)
    }

    @JvmStatic
    fun newInstanceSerial(
      title: String, seasons: Int, callback: IVodEndCallback?
    ): VodEndDlgFragment {
      mode = MODE_SERIAL
      contentTitle = title
      seasonsCount = seasons
      return prepare(callback)
    }
  }
}
