/*
 * Asks whether to continue, start over or cancel playback of an item with saved progress.
 * newInstance stores the title, times and callback in companion fields rather than fragment
 * arguments, so the instance reads them back when rendering. The text shows the resume time and,
 * when a remaining-time label can be built, that label too. Each button records its action and
 * dismisses the dialog. onDismiss then hands the recorded action to the callback.
 */
package com.velmevik.ui.activities.main.library

import android.content.DialogInterface
import android.os.Bundle
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.activities.base.AnyPlayer2MessageDlgFragment

/**
 * Modal dialog shown for an item with recorded resume progress:
 * Start (continue) / Start over / Cancel — with a "time left" hint.
 */
class LibraryStartDlgFragment : AnyPlayer2MessageDlgFragment() {

    companion object {
        const val ACTION_CONTINUE = 1
        const val ACTION_RESTART = 2
        const val ACTION_CANCEL = 0

        /**
         * These fields are shared by every instance, so a later newInstance overwrites the title,
         * times and callback of any dialog still showing.
         */
        private var name: String? = null
        private var resumeMs = 0L
        private var durationMs = 0L
        private var callback: ILibraryStartCallback? = null

        @JvmStatic
        fun newInstance(
            name: String?,
            resumeMs: Long,
            durationMs: Long,
            callback: ILibraryStartCallback?,
        ): LibraryStartDlgFragment {
            Companion.name = name
            Companion.resumeMs = resumeMs
            Companion.durationMs = durationMs
            Companion.callback = callback
            return LibraryStartDlgFragment()
        }
    }

    fun interface ILibraryStartCallback { fun onLibraryStartResult(action: Int) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog restored into a recreated host has lost its callback with the old host, so it
        // closes at once and leaves the list; a new OK opens a new dialog.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun icon(): Int = R.drawable.ic_play_video

    override fun title(): String = name.orEmpty()

    override fun text(): String {
        val unitMinutes = getStringUI(R.string.anyplayer2_library_continue_duration_min)
        val unitHours = getStringUI(R.string.anyplayer2_library_continue_duration_hour)
        val left = LibraryContinueLabels.subtitle(
            resumeMs, durationMs,
            0, 0,
            unitMinutes, unitHours,
            getStringUI(R.string.anyplayer2_library_continue_left),
            getStringUI(R.string.anyplayer2_library_continue_left_episode)
        )
        val resumeAt = Utils.getTimeStrUI(resumeMs)
        // An empty remaining-time label selects the one-argument format, which shows only the
        // resume time.
        return if (left.isEmpty()) Utils.getString(getStringUI(R.string.anyplayer2_library_start_at), resumeAt)
        else Utils.getString(getStringUI(R.string.anyplayer2_library_start_at_left), resumeAt, left)
    }

    override fun hint(): String = listOf(
        getStringUI(R.string.anyplayer2_library_hint_nav_column),
        getStringUI(R.string.anyplayer2_library_hint_ok_apply),
        getStringUI(R.string.anyplayer2_library_hint_back_cancel)
    ).joinToString(" " + getStringUI(R.string.anyplayer2_hint_separator) + " ")

    /**
     * The buttons do not call the callback directly. They go through answer, so the result is
     * reported only from onDismiss.
     */
    override fun buttons(): List<Btn> = listOf(
        Btn(getStringUI(R.string.anyplayer2_library_start_continue)) { answer(ACTION_CONTINUE) },
        Btn(getStringUI(R.string.anyplayer2_library_start_over)) { answer(ACTION_RESTART) },
        Btn(getStringUI(R.string.anyplayer2_library_start_cancel)) { answer(ACTION_CANCEL) }
    )

    /**
     * This starts as Cancel, so a dismissal that comes from no button, such as Back, reports
     * ACTION_CANCEL.
     */
    private var action: Int = ACTION_CANCEL

    private fun answer(action: Int) {
        this.action = action
        dismissAllowingStateLoss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The shared callback is cleared before it is invoked, so the result is delivered at most
        // once and the static field no longer holds the caller.
        val cb = callback
        callback = null
        super.onDismiss(dialog)
        cb?.onLibraryStartResult(action)
    }
}
