package com.velmevik.main.player

/**
 * Which position a film reopens at, and whether the viewer already saw a
 * picture from it.
 *
 * While an attempt waits for its first frame, a non-terminal release keeps
 * the attempt's start position instead of the player's current one.
 */
class LibraryResumeGuard {

    private var awaitingFirstFrame = false

    private var film: String? = null

    private var position: Long = NO_POSITION

    private var shownFilm: String? = null

    /** An attempt is still waiting for its first frame. */
    val isProtected: Boolean get() = awaitingFirstFrame

    fun hasShownPicture(currentFilm: String?): Boolean =
        currentFilm != null && currentFilm == shownFilm

    /**
     * Where to resume for [currentFilm], or [NO_POSITION] when there is nothing
     * to resume to.
     */
    fun savedPositionFor(currentFilm: String?): Long =
        if (currentFilm != null && currentFilm == film) position else NO_POSITION

    /** A (re)connect to [currentFilm] is starting at [startPosition]. */
    fun onAttemptStarted(currentFilm: String?, startPosition: Long) {
        if (currentFilm == null) {
            // No unique id — never confuse this with the film it was.
            forget()
            return
        }
        film = currentFilm
        position = startPosition
        awaitingFirstFrame = true
    }

    /** The first frame of [currentFilm] has rendered — the start succeeded. */
    fun onFirstFrame(currentFilm: String?) {
        // A first frame marks the picture as seen even when no attempt is waiting for it.
        if (currentFilm != null) {
            shownFilm = currentFilm
        }
        // A frame from another film, or one with no pending attempt, leaves the saved start
        // position alone.
        if (currentFilm == null || currentFilm != film || !awaitingFirstFrame) return
        awaitingFirstFrame = false
        // Past the first frame the player's own position is the one to keep.
        position = NO_POSITION
    }

    /**
     * Decide what a release keeps.
     *
     * [terminal] is set when nobody will come back for the position.
     *
     * Returns `true` when the caller must write [playerPosition] to the bookmark.
     */
    fun onRelease(currentFilm: String?, terminal: Boolean, playerPosition: Long): Boolean {
        // An attempt on this film is still waiting for its first frame:
        // keep its start position rather than the player's.
        if (!terminal && awaitingFirstFrame && currentFilm != null && currentFilm == film) {
            // Nothing changes, so savedPositionFor still returns the attempt's start.
            return false
        }
        // The player's position replaces the saved one even for a null film; savedPositionFor
        // never matches null.
        awaitingFirstFrame = false
        film = currentFilm
        position = playerPosition
        return true
    }

    /**
     * The library selected a film. A different one clears the shown picture
     * and the saved position.
     */
    fun onFilmSelected(newFilm: String?) {
        // Shown picture and saved position clear independently; reselecting the same film keeps
        // both.
        if (newFilm == null || newFilm != shownFilm) shownFilm = null
        if (newFilm == null || newFilm != film) forget()
    }

    fun forget() {
        film = null
        position = NO_POSITION
        awaitingFirstFrame = false
        shownFilm = null
    }

    companion object {
        /**
         * -1 marks no saved position.
         */
        const val NO_POSITION = -1L
    }
}
