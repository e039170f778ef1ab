package com.velmevik.ui.activities.main.playlist

/**
 * The timeshift scale of a live channel: whether it is shown and where the play head sits on it.
 */
object TimeshiftChrome {
    const val MIN_RECORDED_MS = 30_000L
    /** Marks an unknown window end. */
    const val NO_ANCHOR_MS = Long.MIN_VALUE

    /**
     * The scale shows only when the feature is on, the channel has no archive, the controls are
     * available, both window ends are known ([NO_ANCHOR_MS] excluded) and at least [MIN_RECORDED_MS]
     * are recorded.
     */
    @JvmStatic
    fun scaleVisible(
        featureEnabled: Boolean,
        channelHasArchive: Boolean,
        controlsAvailable: Boolean,
        oldestMs: Long,
        newestMs: Long
    ): Boolean = featureEnabled && !channelHasArchive && controlsAvailable
        && oldestMs != NO_ANCHOR_MS && newestMs != NO_ANCHOR_MS
        && newestMs >= oldestMs && newestMs - oldestMs >= MIN_RECORDED_MS

    /** The fraction of the window at [basisMs], clamped to 0..1; an empty window reads as 1. */
    @JvmStatic
    fun progress(oldestMs: Long, newestMs: Long, basisMs: Long): Float {
        // Also covers a zero-width window, which would otherwise divide by zero below.
        if (newestMs <= oldestMs) return 1f
        // Clamping the basis first pins a play head outside the window to an end. Example: a
        // window of 0..60000 with basis 15000 gives 0.25.
        val fraction = (basisMs.coerceIn(oldestMs, newestMs) - oldestMs).toFloat() /
            (newestMs - oldestMs)
        return fraction.coerceIn(0f, 1f)
    }
}
