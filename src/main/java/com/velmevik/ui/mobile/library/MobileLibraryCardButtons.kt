package com.velmevik.ui.mobile.library

import com.velmevik.ui.activities.main.library.LibraryTileState

/**
 * The quick buttons a library card offers for its watch state: a series gets none, a started
 * title offers CONTINUE + RESTART, any other title a single WATCH.
 */
object MobileLibraryCardButtons {

    enum class Button { WATCH, CONTINUE, RESTART }

    /**
     * Series ⇒ no buttons; started ⇒ continue + restart; otherwise watch.
     */
    @JvmStatic
    fun buttons(state: LibraryTileState, serial: Boolean = false): List<Button> = when {
        // Serial is checked first, so a started series still gets no buttons.
        serial -> emptyList()
        state.started -> listOf(Button.CONTINUE, Button.RESTART)
        else -> listOf(Button.WATCH)
    }

    /**
     * Gives Java callers a one-argument form, since the defaulted overload above makes none for
     * them.
     */
    @JvmStatic
    fun buttons(state: LibraryTileState): List<Button> = buttons(state, serial = false)
}
