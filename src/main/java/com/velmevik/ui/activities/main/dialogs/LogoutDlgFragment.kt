/*
 * Confirms logout with Yes and No and passes the answer to a listener from onDismiss. The header
 * text and the listener sit in companion fields set by newInstance, and a null header falls back
 * to the default question.
 */
package com.velmevik.ui.activities.main.dialogs

import android.content.DialogInterface
import com.velmevik.R
import com.velmevik.ui.activities.base.AnyPlayer2MessageDlgFragment

class LogoutDlgFragment : AnyPlayer2MessageDlgFragment() {

    /**
     * Only the Yes button sets this to true, so any other way of closing reports false.
     */
    private var res = false

    override fun title(): String = headerText ?: getStringUI(R.string.are_you_want_to_logout)

    override fun buttons(): List<Btn> = listOf(
        Btn(getStringUI(R.string.yes_)) { res = true; dismiss() },
        Btn(getStringUI(R.string.no_))
    )

    // Стартовый фокус из правила кнопок: «Нет».
    override fun initialIndex(items: List<Btn>) = DialogButtonsPolicy.resolve(
        DialogButtonsPolicy.Dialog.LOGOUT,
        DialogButtonsPolicy.State.DEFAULT
    ).initialIndex

    override fun onDismiss(dialog: DialogInterface) {
        // The listener gets the result once and is then cleared.
        val l = listener
        l?.onLogoutDlgResult(res)
        // The field is cleared only if it still holds the same object, so a listener installed by
        // a newInstance call made during the callback is kept.
        if (listener === l) listener = null
        super.onDismiss(dialog)
    }

    interface ILogoutDlgFragment {
        fun onLogoutDlgResult(res: Boolean)
    }

    companion object {
        const val N = "LogoutDlgFrag"
        private var listener: ILogoutDlgFragment? = null
        private var headerText: String? = null

        @JvmStatic
        fun newInstance(listener: ILogoutDlgFragment?) = newInstance(null, listener)

        @JvmStatic
        fun newInstance(header: String?, listener: ILogoutDlgFragment?): LogoutDlgFragment {
            headerText = header
            this.listener = listener
            return LogoutDlgFragment()
        }
    }
}
