package com.velmevik.ui.mobile.live

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View

import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.reminders.ReminderCountdownPolicy
import com.velmevik.ui.activities.base.AnyPlayer2MessageDlgFragment

/**
 * The reminder-switch dialog: switches now when its countdown runs out, unless the viewer
 * chooses to stay.
 *
 * The countdown starts in `onViewCreated` and measures elapsed time against
 * `SystemClock.elapsedRealtime()`.
 */
class MobileReminderDlgFragment : AnyPlayer2MessageDlgFragment() {

    /** Receives true to switch now, false to stay. */
    fun interface Answer {
        fun onReminderAnswer(switchNow: Boolean)
    }

    /**
     * Main looper, so ticks run on the UI thread that owns the views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var startedAt: Long = 0L
    /**
     * Timeout, both buttons and back all go through answer; only the first one counts.
     */
    private var answered = false

    /** The callback that was current when this instance was created. */
    private val ownCallback = dialogCallback

    private val tick = object : Runnable {
        override fun run() {
            val elapsed = SystemClock.elapsedRealtime() - startedAt
            renderCountdown(elapsed)
            if (ReminderCountdownPolicy.expired(elapsed)) {
                // Time ran out: switch now.
                answer(true)
                return
            }
            // Elapsed time comes from elapsedRealtime, so late ticks or wall-clock changes do not
            // stretch the countdown.
            handler.postDelayed(this, 100L)
        }
    }

    override fun icon(): Int = R.drawable.ic_anyplayer2_bell

    override fun title(): String = dialogTitle

    override fun text(): String? = dialogMeta

    override fun buttons(): List<AnyPlayer2MessageDlgFragment.Btn> = listOf(
        AnyPlayer2MessageDlgFragment.Btn(getStringUI(R.string.anyplayer2_reminder_switch_now)) { answer(true) },
        AnyPlayer2MessageDlgFragment.Btn(getStringUI(R.string.anyplayer2_reminder_stay)) { answer(false) }
    )

    override fun onBack() {
        answer(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each new view restarts the countdown from zero.
        startedAt = SystemClock.elapsedRealtime()
        renderCountdown(0L)
        handler.postDelayed(tick, 100L)
    }

    override fun onDestroyView() {
        // Stop ticking once the view is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    private fun renderCountdown(elapsedMs: Long) {
        val str = Utils.getString(
            getStringUI(R.string.anyplayer2_reminder_switch_in),
            Utils.getValidSecondsInQtyStr(ReminderCountdownPolicy.secondsLeft(elapsedMs))
        )
        setProgress(ReminderCountdownPolicy.barFraction(elapsedMs), str)
    }

    private fun answer(switchNow: Boolean) {
        if (answered) return
        answered = true
        handler.removeCallbacksAndMessages(null)
        // The result lives in the companion, where onDismiss reads it.
        dialogResult = switchNow
        // onDismiss reports the result.
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        handler.removeCallbacksAndMessages(null)
        // A dismissal without an answer reports nothing to the callback.
        if (answered) dialogCallback?.onReminderAnswer(dialogResult)
        // Drop the shared callback once this dialog is done, unless the screen is only being recreated.
        if (activity?.isChangingConfigurations != true && dialogCallback === ownCallback) dialogCallback = null
        super.onDismiss(dialog)
    }

    companion object {
        const val N = "MobileReminderDlg"

        /**
         * Shared by every instance; each newInstance call replaces the title, meta and callback.
         */
        private var dialogTitle = ""
        private var dialogMeta = ""
        private var dialogResult = false
        private var dialogCallback: Answer? = null

        @JvmStatic
        fun newInstance(title: String, meta: String, callback: Answer?): MobileReminderDlgFragment {
            dialogTitle = title
            dialogMeta = meta
            dialogResult = false
            dialogCallback = callback
            return MobileReminderDlgFragment()
        }
    }
}
