/*
 * Asks how to leave the editor (save, discard or stay) and hands the chosen code to a listener
 * when the dialog closes. The existing flag and the title travel in the arguments Bundle, while
 * the listener lives in a companion field set by newInstance. The focus comes from the EDITOR_EXIT
 * rule, rule(SAVE, DISCARD, STAY), whose lastIndex is 2, so the third button starts focused.
 */
package com.velmevik.ui.activities.main.dialogs

import android.content.DialogInterface
import android.os.Bundle
import com.velmevik.R
import com.velmevik.ui.activities.base.AnyPlayer2MessageDlgFragment

class EditorExitDlgFragment : AnyPlayer2MessageDlgFragment() {

    /**
     * Any dismissal not caused by the save or discard button reports this value.
     */
    private var result = RESULT_STAY

    override fun title(): String = if (requireArguments().getBoolean(ARG_EXISTING)) {
        // A null stored title is shown as an empty string inside the saved-title format.
        getStringUI(R.string.anyplayer2_ed_exit_saved_title, requireArguments().getString(ARG_TITLE) ?: "")
    } else {
        getStringUI(R.string.anyplayer2_ed_exit_provider_title)
    }

    override fun buttons(): List<Btn> {
        val existing = requireArguments().getBoolean(ARG_EXISTING)
        val saveButton = if (existing) R.string.anyplayer2_ed_exit_save else R.string.anyplayer2_ed_exit_name

        return listOf(
            Btn(getStringUI(saveButton)) {
                result = RESULT_SAVE
                dismiss()
            },
            Btn(getStringUI(R.string.anyplayer2_ed_exit_discard)) {
                result = RESULT_DISCARD
                dismiss()
            },
            Btn(getStringUI(R.string.anyplayer2_dlg_editor_exit_back))
        )
    }

    // Стартовый фокус берётся из правила кнопок диалога.
    override fun initialIndex(items: List<Btn>) = DialogButtonsPolicy.resolve(
        DialogButtonsPolicy.Dialog.EDITOR_EXIT,
        DialogButtonsPolicy.State.DEFAULT
    ).initialIndex

    override fun onDismiss(dialog: DialogInterface) {
        // The listener is cleared before it is called, so it is notified at most once per
        // newInstance call.
        val listen = listener
        listener = null
        listen?.onEditorExitDlgResult(result)
        super.onDismiss(dialog)
    }

    interface IEditorExitDlgFragment {
        fun onEditorExitDlgResult(result: Int)
    }

    companion object {
        const val N = "EditorExitDlgFrag"
        const val RESULT_STAY = 0
        const val RESULT_SAVE = 1
        const val RESULT_DISCARD = 2

        private const val ARG_EXISTING = "existing"
        private const val ARG_TITLE = "title"

        private var listener: IEditorExitDlgFragment? = null

        @JvmStatic
        fun newInstance(existing: Boolean, title: String?, listener: IEditorExitDlgFragment?): EditorExitDlgFragment {
            this.listener = listener
            return EditorExitDlgFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_EXISTING, existing)
                    putString(ARG_TITLE, title)
                }
            }
        }
    }
}
