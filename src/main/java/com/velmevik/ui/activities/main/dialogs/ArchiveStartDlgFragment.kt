/*
 * Asks whether to play a programme from its start or join it live, and reports the choice only
 * when a button was pressed. newInstance puts the title, start time and callback in companion
 * fields before creating the fragment, so every instance shares them and each call overwrites
 * them. The ARCHIVE_START rule focuses the second button (index 1) and maps back to DISMISS.
 */
package com.velmevik.ui.activities.main.dialogs

import android.content.DialogInterface
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.activities.base.AnyPlayer2MessageDlgFragment

/**
 * Диалог выбора: смотреть программу с начала или только эфир.
 *
 * Заголовок, время и callback кладём в статики.
 * Результат: true — с начала, false — только эфир.
 */
class ArchiveStartDlgFragment : AnyPlayer2MessageDlgFragment() {

    interface IArchiveStartDlgCallback {
        fun onArchiveStartResult(fromStart: Boolean)
    }

    /**
     * Set only by answer(), so closing through back or any other dismissal leaves it false, and
     * onDismiss then skips the callback.
     */
    private var answered: Boolean = false

    override fun title(): String = programTitle ?: getStringUI(R.string.watch_first)

    /**
     * A start of zero or less selects the text without a time; any positive value is formatted by
     * Utils.getTimeStr into the other string.
     */
    override fun text(): String = if (programStart <= 0) {
        getStringUI(R.string.anyplayer2_archive_start_text_plain)
    } else {
        Utils.getString(
            getStringUI(R.string.anyplayer2_archive_start_text),
            Utils.getTimeStr(programStart)
        )
    }

    override fun buttons(): List<Btn> {
        val watchFirst = getStringUI(R.string.watch_first)
        val watchLive = getStringUI(R.string.watch_live)
        return listOf(
            Btn(watchFirst) { answer(true) },
            Btn(watchLive) { answer(false) }
        )
    }

    override fun initialIndex(items: List<AnyPlayer2MessageDlgFragment.Btn>) =
        DialogButtonsPolicy.resolve(
            DialogButtonsPolicy.Dialog.ARCHIVE_START,
            DialogButtonsPolicy.State.DEFAULT
        ).initialIndex

    // BACK по правилу DISMISS: просто закрываем диалог без ответа, callback не вызывается.
    override fun onBack() {
        val rule = DialogButtonsPolicy.resolve(
            DialogButtonsPolicy.Dialog.ARCHIVE_START,
            DialogButtonsPolicy.State.DEFAULT
        )
        if (rule.back == DialogButtonsPolicy.Action.DISMISS) {
            dismiss()
        } else {
            super.onBack()
        }
    }

    private fun answer(fromStart: Boolean) {
        answered = true
        // This lives in the companion, not the instance, and newInstance resets it to false.
        result = fromStart
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        if (answered) callback?.onArchiveStartResult(result)
        super.onDismiss(dialog)
    }

    companion object {
        const val N = "ArchiveStartDlg"

        private var programTitle: String? = null
        private var programStart = 0L
        private var callback: IArchiveStartDlgCallback? = null
        private var result = false

        @JvmStatic
        fun newInstance(title: String?, startMs: Long, callback: IArchiveStartDlgCallback?): ArchiveStartDlgFragment {
            // An empty title becomes null so that title() falls back to the watch_first string.
            programTitle = if (Utils.isEmpty(title)) null else title
            programStart = startMs
            result = false
            this.callback = callback
            return ArchiveStartDlgFragment()
        }
    }
}
