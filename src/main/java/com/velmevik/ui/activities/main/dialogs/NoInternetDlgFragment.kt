/*
 * Shows a no-connection message with repeat and back buttons, and tells a callback whether repeat
 * was chosen. newInstance keeps the callback in a companion field shared by all instances, so a
 * later call replaces it. onDismiss delivers the result once and then releases the callback.
 */
package com.velmevik.ui.activities.main.dialogs

import android.content.DialogInterface
import com.velmevik.R
import com.velmevik.ui.activities.base.AnyPlayer2MessageDlgFragment
import com.velmevik.ui.activities.main.dialogs.DialogButtonsPolicy.Dialog
import com.velmevik.ui.activities.main.dialogs.DialogButtonsPolicy.Rule
import com.velmevik.ui.activities.main.dialogs.DialogButtonsPolicy.State

class NoInternetDlgFragment : AnyPlayer2MessageDlgFragment() {

    interface INoInternetDlgCallback {
        fun onResult(isRepeat: Boolean)
    }

    companion object {
        private var callback: INoInternetDlgCallback? = null

        @JvmStatic
        fun newInstance(callback: INoInternetDlgCallback?): NoInternetDlgFragment {
            Companion.callback = callback
            return NoInternetDlgFragment()
        }
    }

    /**
     * Only the repeat button sets this to true, so the back button or any other dismissal reports
     * false.
     */
    private var isRepeat = false

    override fun title() = (getStringUI(R.string.no_internet))
    override fun text() = (getStringUI(R.string.no_internet_text))
    override fun icon() = R.drawable.ic_wrong

    private fun buttonRule(): Rule = DialogButtonsPolicy.resolve(Dialog.NO_INTERNET, State.DEFAULT)

    override fun buttons(): List<Btn> {
        return listOf(
            Btn(getStringUI(R.string.repeat_connection)) {
                isRepeat = true
                dismiss()
            },
            Btn(getStringUI(R.string.anyplayer2_dlg_no_internet_back))
        )
    }

    override fun initialIndex(items: List<Btn>): Int = buttonRule().initialIndex

    /**
     * The callback is copied and cleared before super.onDismiss and invoked last. A callback that
     * opens a new dialog through newInstance therefore keeps the callback it just stored.
     */
    override fun onDismiss(dialog: DialogInterface) {
        val isRepeat = this.isRepeat
        val cb = callback
        callback = null
        super.onDismiss(dialog)
        cb?.onResult(isRepeat)
    }

}
