/*
 * Warns that the device time is wrong, shows the caller's time string, and places a fix button
 * next to a back button in one row. newInstance keeps the time string, a listener and a fix action
 * in companion fields shared by all instances. On dismissal exactly one follow-up runs: the fix
 * action if fix was pressed, otherwise the listener.
 */
package com.velmevik.ui.activities.main.dialogs

import android.content.DialogInterface
import com.velmevik.R
import com.velmevik.ui.activities.base.AnyPlayer2MessageDlgFragment
import com.velmevik.ui.activities.main.dialogs.DialogButtonsPolicy.Dialog
import com.velmevik.ui.activities.main.dialogs.DialogButtonsPolicy.State

class WrongTimeDlgFragment : AnyPlayer2MessageDlgFragment() {

    interface IWrongDlgFragment {
        fun onWrongDlgResult()
    }

    companion object {
        const val N = "WrongTimeDlg"

        private var listener: IWrongDlgFragment? = null
        private var fixAction: Runnable? = null
        private var timeStr: String? = null

        @JvmStatic
        fun newInstance(
            timeStr: String?,
            listener: IWrongDlgFragment?,
            fixAction: Runnable?
        ): WrongTimeDlgFragment {
            Companion.timeStr = timeStr
            Companion.listener = listener
            Companion.fixAction = fixAction
            return WrongTimeDlgFragment()
        }
    }

    private var fixRequested = false

    override fun title() = getStringUI(R.string.time_incorrect)

    /**
     * With timeStr "12:00" the body is "12:00", a line break, then the time_incorrect2 string. A
     * null timeStr leaves the first line empty.
     */
    override fun text() = buildString {
        append(timeStr ?: "")
        append("\n")
        append(getStringUI(R.string.time_incorrect2))
    }

    override fun icon() = R.drawable.ic_wrong

    private fun buttonRule() = DialogButtonsPolicy.resolve(Dialog.WRONG_TIME, State.DEFAULT)

    override fun buttons(): List<Btn> {
        return listOf(
            Btn(getStringUI(R.string.anyplayer2_wrong_time_fix)) {
                fixRequested = true
                dismiss()
            },
            Btn(getStringUI(R.string.anyplayer2_dlg_wrong_time_back))
        )
    }

    override fun initialIndex(items: List<Btn>) = buttonRule().initialIndex

    override fun buttonsInRow() = true

    /**
     * All shared fields are copied and cleared before super.onDismiss, so the follow-up runs on
     * local copies. A newInstance call made from the follow-up keeps its new values.
     */
    override fun onDismiss(dialog: DialogInterface) {
        val cb = listener
        val fix = fixAction
        val shouldFix = fixRequested

        timeStr = null
        listener = null
        fixAction = null

        super.onDismiss(dialog)

        if (shouldFix) {
            fix?.run()
        } else {
            cb?.onWrongDlgResult()
        }
    }
}
