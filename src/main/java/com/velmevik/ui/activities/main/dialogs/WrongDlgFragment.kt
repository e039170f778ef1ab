/*
 * Shows a generic error with a caller-given title and text and one close button, and calls a
 * callback however the dialog is closed. newInstance stores the title, text, a log tag and the
 * callback in companion fields shared by all instances. Each call therefore overwrites the
 * previous values and must come before showing. onViewCreated logs what is displayed, and
 * onDismiss fires the callback once before releasing it.
 */
package com.velmevik.ui.activities.main.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import com.velmevik.R
import com.velmevik.main.L
import com.velmevik.ui.activities.base.AnyPlayer2MessageDlgFragment
import com.velmevik.ui.activities.main.dialogs.DialogButtonsPolicy.Dialog
import com.velmevik.ui.activities.main.dialogs.DialogButtonsPolicy.State

class WrongDlgFragment : AnyPlayer2MessageDlgFragment() {

    /**
     * Подписывающийся интерфейс
     */
    fun interface IWrongDlgCallback {
        /**
         * Сработает при закрытии диалога любым способом
         */
        fun onResult()
    }

    companion object {
        const val N = "WrongDlg"

        private var callback: IWrongDlgCallback? = null
        private var tag: String? = null
        private var text: String? = null
        private var title: String? = null

        @JvmStatic
        fun newInstance(
            title: String?,
            text: String?,
            tag: String?,
            callback: IWrongDlgCallback?
        ): WrongDlgFragment {
            WrongDlgFragment.title = title
            WrongDlgFragment.text = text
            WrongDlgFragment.tag = tag
            WrongDlgFragment.callback = callback
            return WrongDlgFragment()
        }
    }

    /**
     * A null title becomes an empty string, while a null text is passed through unchanged.
     */
    override fun title() = title ?: ""
    override fun text() = text
    override fun icon() = R.drawable.ic_wrong

    private fun buttonRule() = DialogButtonsPolicy.resolve(Dialog.WRONG, State.DEFAULT)

    override fun buttons(): List<Btn> = listOf(Btn(getStringUI(R.string.close)))

    override fun initialIndex(items: List<Btn>) = buttonRule().initialIndex

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Qualified so the stored tag is logged, not the fragment's own getTag()
        L.log(N, "onViewCreated(): ${WrongDlgFragment.tag} : $title : $text", "Wrong", 1)
    }

    /**
     * The callback runs before super.onDismiss and is nulled right after, so a repeated onDismiss
     * does not report twice.
     */
    override fun onDismiss(dialog: DialogInterface) {
        callback?.onResult()
        callback = null
        super.onDismiss(dialog)
    }

}
