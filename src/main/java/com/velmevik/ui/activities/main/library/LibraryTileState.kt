package com.velmevik.ui.activities.main.library

/**
 * The three states a library tile can be in: never played, started, and watched.
 */
enum class LibraryTileState {
    FRESH,
    STARTED,
    WATCHED;

    val started: Boolean get() = this == STARTED

    companion object {
        @JvmStatic
        fun of(hasRecord: Boolean, viewed: Boolean, resumeMs: Long): LibraryTileState = when {
            !hasRecord -> FRESH
            viewed -> WATCHED
            resumeMs > 0L -> STARTED
            else -> FRESH
        }
    }
}
