package com.velmevik.ui.activities.main.library

/**
 * Armed seek preview: while active, the target only moves and the shown time stays at the
 * position where the preview started, until [confirm] or [cancel] ends it.
 *
 * Consecutive [step] calls move the same target, so they add up to one seek. [scrubTo] sets the
 * target directly. Pure state: the caller performs the actual seek.
 */
class VodSeekPreview {

    var isActive: Boolean = false
        private set
    /** Playback position when the preview was armed. */
    var startMs: Long = 0L
        private set
    /** Current preview target; consecutive steps move it further. */
    var targetMs: Long = 0L
        private set

    /** Relative jump: only the target moves (seeded from [playingMs] on the first call). */
    fun step(stepMs: Long, playingMs: Long, durationMs: Long) {
        // With a zero or unknown duration the preview is never armed and the target stays put.
        if (durationMs <= 0L) return
        // Seeds start and target only on the first call. Later steps build on the moved target,
        // e.g. playing at 10000 with two +5000 steps gives 20000.
        begin(playingMs)
        targetMs = clamp(targetMs + stepMs, durationMs)
    }

    /** Absolute target, e.g. from a timeline drag. */
    fun scrubTo(targetMs: Long, playingMs: Long, durationMs: Long) {
        if (durationMs <= 0L) return
        begin(playingMs)
        this.targetMs = clamp(targetMs, durationMs)
    }

    /** Ends the preview without moving; returns the start position. */
    fun cancel(): Long {
        if (isActive) {
            // The target is reset so the next arming starts from a fresh position.
            targetMs = startMs
            isActive = false
        }
        return startMs
    }

    /** Ends the preview; returns the target the caller should seek to. */
    fun confirm(): Long {
        if (isActive) {
            // After confirm, startMs holds the target, so a repeated confirm returns the same
            // value.
            startMs = targetMs
            isActive = false
        }
        return startMs
    }

    /** Drops the whole preview state. */
    fun reset() {
        isActive = false
        startMs = 0L
        targetMs = 0L
    }

    /** While active the shown time stays at the start position; otherwise the live time passes through. */
    fun shownTime(videoTimeMs: Long): Long = if (isActive) startMs else videoTimeMs

    /**
     * Target position as a fraction of the duration; negative when there is no active marker.
     */
    fun markerFraction(durationMs: Long): Float =
        if (isActive && durationMs > 0) targetMs.toFloat() / durationMs else -1f

    private fun begin(playingMs: Long) {
        // Once armed, the start is kept, so the shown time does not follow playback.
        if (isActive) return
        startMs = playingMs
        targetMs = playingMs
        isActive = true
    }

    /**
     * For example, a duration of 60000 caps the target at 59000. Durations under 1000 cap it at 0.
     */
    private companion object {
        /** Length of the end of the track that can't be targeted. */
        private const val TAIL_MS = 1000L

        /** Keeps the target within 0 and the duration minus [TAIL_MS]. */
        fun clamp(valueMs: Long, durationMs: Long): Long =
            valueMs.coerceIn(0L, (durationMs - TAIL_MS).coerceAtLeast(0L))
    }
}
