/*
 * Shows a failed OTT id check with the caller's details as body text, offering to repeat the check
 * or go back, and reports the choice to a callback. newInstance keeps the details and callback in
 * companion fields shared by all instances. onDismiss logs the choice, reports it once and
 * releases the callback.
 */
package com.velmevik.ui.activities.main.dialogs

import android.content.DialogInterface
import com.velmevik.R
import com.velmevik.main.L
import com.velmevik.ui.activities.base.AnyPlayer2MessageDlgFragment
import com.velmevik.ui.activities.main.dialogs.DialogButtonsPolicy.Dialog
import com.velmevik.ui.activities.main.dialogs.DialogButtonsPolicy.State

class WrongOttIdDlgFragment : AnyPlayer2MessageDlgFragment() {

    interface IWrongOttIdDlgCallback {
        fun onResult(isRepeat: Boolean)
    }

    companion object {
        const val N = "WrongOttIdDlg"

        private var callback: IWrongOttIdDlgCallback? = null
        private var details: String? = null

        @JvmStatic
        fun newInstance(
            details: String?,
            callback: IWrongOttIdDlgCallback?
        ): WrongOttIdDlgFragment {
            Companion.details = details
            Companion.callback = callback
            return WrongOttIdDlgFragment()
        }
    }

    /**
     * Becomes true only through the repeat button. The back button and any other dismissal leave
     * it false, and that is what the callback then receives.
     */
    private var isRepeat = false

    override fun title() = getStringUI(R.string.no_ott_id)
    override fun text() = details
    override fun icon() = R.drawable.ic_wrong

    private fun buttonRule() = DialogButtonsPolicy.resolve(Dialog.WRONG_OTT_ID, State.DEFAULT)

    override fun buttons(): List<Btn> {
        return listOf(
            Btn(getStringUI(R.string.repeat_the_check)) {
                isRepeat = true
                dismiss()
            },
            Btn(getStringUI(R.string.anyplayer2_dlg_ott_id_back))
        )
    }

    /**
     * The items list is ignored; the start index comes only from DialogButtonsPolicy for
     * WRONG_OTT_ID.
     */
    override fun initialIndex(items: List<Btn>) = buttonRule().initialIndex

    /**
     * Logged and reported before super.onDismiss; the static callback is cleared after dismiss.
     */
    override fun onDismiss(dialog: DialogInterface) {
        L.log(N, "onDismiss(): isRepeat = $isRepeat", "OttId")
        callback?.onResult(isRepeat)
        callback = null
        super.onDismiss(dialog)
    }

}
