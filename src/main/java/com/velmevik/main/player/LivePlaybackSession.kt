package com.velmevik.main.player

/**
 * A live playback session that AnyPlayer can close.
 */
interface LivePlaybackSession {

    /**
     * Requests that the underlying player release its live playback session.
     *
     * @return true when a session was closed.
     */
    fun closePlaybackSession(reason: String): Boolean

    /** Snapshot of state that can be restored after the next session starts. */
    fun replacementState(): LiveReplacementState? = null

    /** Restore a snapshot captured before a replacement started. */
    fun restoreReplacementState(state: LiveReplacementState) {}
}
