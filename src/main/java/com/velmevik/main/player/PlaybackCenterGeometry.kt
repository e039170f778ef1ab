package com.velmevik.main.player

/**
 * Geometry of the centre indicator over the bare picture, in design points of
 * the fixed canvas, 960 wide. The ring and the caption are centred
 * horizontally on the screen.
 */
object PlaybackCenterGeometry {

    const val SCREEN_WIDTH_DP = 960f

    const val RING_TOP_DP_LIBRARY = 222f
    const val RING_TOP_DP_LIVE = 202f
    const val RING_SIZE_DP = 96f
    const val RING_STROKE_DP = 5f

    /** The arc starts at the top. */
    const val ARC_START_DEGREES = -90f
    const val ARC_SWEEP_DEGREES = 180f
    /**
     * One turn per 1600 ms: at 2000 ms the arc is 400 ms into a turn, at 90 degrees.
     */
    const val SPIN_PERIOD_MS = 1600L

    const val CAPTION_GAP_DP = 20f
    const val CAPTION_WIDTH_DP = 600f
    const val CAPTION_TEXT_SP = 15f
    const val CAPTION_LINE_HEIGHT_DP = 20f

    /** Text size of the glyph that announces give-up. */
    const val FAILURE_GLYPH_SP = 30f

    @JvmStatic
    fun ringTopDp(libraryPlayback: Boolean): Float =
        if (libraryPlayback) RING_TOP_DP_LIBRARY else RING_TOP_DP_LIVE

    /**
     * Library: 222 + 96 + 20 = 338; live: 202 + 96 + 20 = 318.
     */
    @JvmStatic
    fun captionTopDp(libraryPlayback: Boolean): Float =
        ringTopDp(libraryPlayback) + RING_SIZE_DP + CAPTION_GAP_DP

    /**
     * (960 - 96) / 2 = 432.
     */
    @JvmStatic
    fun ringLeftDp(): Float = (SCREEN_WIDTH_DP - RING_SIZE_DP) / 2f

    /**
     * (960 - 600) / 2 = 180.
     */
    @JvmStatic
    fun captionLeftDp(): Float = (SCREEN_WIDTH_DP - CAPTION_WIDTH_DP) / 2f

    /** Angle of the spinning arc after [elapsedMs]. */
    @JvmStatic
    fun spinDegreesAt(elapsedMs: Long): Float =
        (elapsedMs % SPIN_PERIOD_MS) * 360f / SPIN_PERIOD_MS
}
