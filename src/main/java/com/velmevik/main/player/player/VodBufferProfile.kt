/*
 * Maps two flags to a playback mode, then maps that mode to buffer durations and a back-buffer
 * share, so callers pass the result of mode() to the other getters. LIVE gets the short buffer
 * values; ARCHIVE and LIBRARY share the VOD values.
 */
package com.velmevik.main.player.player

/** Buffer sizes per playback mode. */
object VodBufferProfile {
    const val LIVE_BUFFER_MS = 50_000
    const val LIVE_START_MS = 2_500
    const val LIVE_RESTART_MS = 5_000
    const val VOD_BUFFER_MS = 180_000
    const val VOD_START_MS = 8_000
    const val VOD_RESTART_MS = 15_000
    const val LIBRARY_BACK_BUFFER_SHARE = 0.25
    const val DEFAULT_BACK_BUFFER_SHARE = 0.5

    enum class Mode { LIVE, ARCHIVE, LIBRARY }

    /** Library mode takes precedence over the extended seek budget. */
    @JvmStatic
    fun mode(extendedSeekBudget: Boolean, libraryMode: Boolean): Mode = when {
        // With both flags true the result is LIBRARY, not ARCHIVE.
        libraryMode -> Mode.LIBRARY
        extendedSeekBudget -> Mode.ARCHIVE
        else -> Mode.LIVE
    }

    @JvmStatic fun bufferMs(mode: Mode): Int = if (mode == Mode.LIVE) LIVE_BUFFER_MS else VOD_BUFFER_MS

    @JvmStatic fun startMs(mode: Mode): Int = if (mode == Mode.LIVE) LIVE_START_MS else VOD_START_MS

    @JvmStatic fun restartMs(mode: Mode): Int = if (mode == Mode.LIVE) LIVE_RESTART_MS else VOD_RESTART_MS

    /**
     * Only LIBRARY gets 0.25; LIVE and ARCHIVE both get 0.5.
     */
    @JvmStatic fun backBufferShare(mode: Mode): Double =
        if (mode == Mode.LIBRARY) LIBRARY_BACK_BUFFER_SHARE else DEFAULT_BACK_BUFFER_SHARE
}
