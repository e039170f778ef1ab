/*
 * Holds the current live session weakly and carries a snapshot from a closed session to the next
 * one. close() saves that snapshot only when a session really closed; attach() closes any
 * different previous session and hands the snapshot to the newcomer; resumed() drops it when the
 * current session comes back itself.
 */
package com.velmevik.main.player

import java.lang.ref.WeakReference

/** Current live playback session. */
object LiveSession {

    private var current: WeakReference<LivePlaybackSession>? = null
    private var pendingReplacement: LiveReplacementState? = null

    @JvmStatic
    fun attach(session: LivePlaybackSession): Boolean {
        val previous = current?.get()
        current = WeakReference(session)
        // Re-attaching the same session closes nothing and keeps any pending snapshot.
        if (previous === session) return false
        if (previous == null) {
            pendingReplacement?.let(session::restoreReplacementState)
            pendingReplacement = null
            return false
        }

        // The returned value reports whether the replaced session actually closed.
        val closed = previous.closePlaybackSession("LiveSession.attach()")
        pendingReplacement?.let(session::restoreReplacementState)
        pendingReplacement = null
        return closed
    }

    @JvmStatic
    fun close(reason: String): Boolean {
        val session = current?.get()
        if (session != null) {
            val closed = session.closePlaybackSession(reason)
            if (closed) pendingReplacement = session.replacementState()
            return closed
        }
        return false
    }

    @JvmStatic
    fun resumed(session: LivePlaybackSession) {
        if (current?.get() === session) pendingReplacement = null
    }

    @JvmStatic
    fun attached(): LivePlaybackSession? = current?.get()

    @JvmStatic
    fun forget() {
        current = null
        pendingReplacement = null
    }
}
