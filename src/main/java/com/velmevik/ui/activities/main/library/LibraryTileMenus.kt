/*
 * Picks what a library tile offers from its LibraryTileState: the action its OK key takes, and the
 * mark options its modal menu lists, each with a string label.
 */
package com.velmevik.ui.activities.main.library

import androidx.annotation.StringRes
import com.velmevik.R

/** The modal menus behind a tile OK. */
object LibraryTileMenus {

    enum class Mark { WATCHED, UNWATCHED, CANCEL }

    @JvmStatic
    @JvmOverloads
    fun ok(state: LibraryTileState, serial: Boolean = false): Ok = when {
        serial -> Ok.EPISODES
        state.started -> Ok.ASK
        else -> Ok.PLAY
    }

    @JvmStatic
    fun marks(state: LibraryTileState): List<Mark> = when (state) {
        LibraryTileState.WATCHED -> listOf(Mark.UNWATCHED, Mark.CANCEL)
        LibraryTileState.STARTED -> listOf(Mark.WATCHED, Mark.UNWATCHED, Mark.CANCEL)
        LibraryTileState.FRESH -> listOf(Mark.WATCHED, Mark.CANCEL)
    }

    @JvmStatic
    @StringRes
    fun label(mark: Mark): Int = when (mark) {
        Mark.WATCHED -> R.string.anyplayer2_library_mark_as_watched
        Mark.UNWATCHED -> R.string.anyplayer2_library_mark_as_unwatched
        Mark.CANCEL -> R.string.anyplayer2_library_start_cancel
    }

    enum class Ok { PLAY, ASK, EPISODES }
}
