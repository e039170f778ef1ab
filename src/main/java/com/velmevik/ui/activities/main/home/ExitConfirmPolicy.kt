package com.velmevik.ui.activities.main.home

import com.velmevik.R
import kotlin.jvm.JvmStatic

/**
 * ExitConfirmPolicy decides whether leaving the application asks for
 * confirmation.
 *
 * Only the sections menu "Exit" entry goes through a confirmation
 * question. Every other way out is immediate.
 */
object ExitConfirmPolicy {

    /** Where the exit was requested from. */
    enum class Origin {
        /** The sections menu "Exit" entry. */
        SECTIONS_MENU,

        /** The back button pressed on the root screen. */
        BACK_ROOT,

        /** Leaving after cancelling the playlist. */
        PLAYLIST_CANCEL
    }

    /**
     * Only SECTIONS_MENU asks. Back on the root screen and leaving after a playlist cancel exit at
     * once.
     */
    @JvmStatic
    fun confirms(origin: Origin): Boolean = origin == Origin.SECTIONS_MENU

    /**
     * String resource for the question shown when confirms returns true.
     */
    @JvmStatic
    fun questionRes(): Int = R.string.anyplayer2_exit_app_question
}
