package com.velmevik.ui.controls

/**
 * Pure width x height -> card-height sizing for the live-channel tile, free of
 * Android machinery.
 *
 * The fixed-ratio logo keeps its WIDTH ([Result.innerWidth] is always the full
 * content box): only its HEIGHT may yield. When the height spec is bounded, the card
 * takes at most the height left after the padding and the label block (clamped to
 * >= 0), so the label keeps its full natural height. When the height spec is
 * UNSPECIFIED, the card keeps its proportional height.
 */
object ChannelTileMeasurePolicy {

    /** Measured content-box width plus the card height and the tile's own height claim. */
    data class Result(
        val innerWidth: Int,
        val cardHeight: Int,
        val measuredHeight: Int
    )

    /**
     * @param heightSize the height spec SIZE; the measured height when [heightExactly]
     * @param heightExactly the height spec is EXACTLY
     * @param heightUnspecified the height spec is UNSPECIFIED -- the card keeps its
     *   proportional height ([proportionalCardHeight])
     * @param labelBlock the label's natural height plus its vertical margins
     * @param proportionalCardHeight the LiveTileFrame-derived ratio height
     */
    @JvmStatic
    fun measure(
        width: Int,
        heightSize: Int,
        heightExactly: Boolean,
        heightUnspecified: Boolean,
        start: Int,
        end: Int,
        top: Int,
        bottom: Int,
        labelBlock: Int,
        proportionalCardHeight: Int
    ): Result {
        val innerWidth = (width - start - end).coerceAtLeast(0)
        // The height left for the card once the padding and the label are taken.
        val available = (heightSize - top - bottom - labelBlock).coerceAtLeast(0)
        /**
         * An UNSPECIFIED spec size sets no bound, so the available height is ignored here.
         */
        val cardHeight = if (heightUnspecified) {
            proportionalCardHeight
        } else {
            // Height-bound: the ratio may give way to the bound, but never past zero.
            proportionalCardHeight.coerceAtMost(available)
        }
        /**
         * When bounded, this stays within heightSize unless the padding and label alone exceed it.
         * In that case the card is 0 and the sum overflows.
         */
        val naturalHeight = top + cardHeight + labelBlock + bottom
        return Result(
            innerWidth = innerWidth,
            cardHeight = cardHeight,
            measuredHeight = if (heightExactly) heightSize else naturalHeight
        )
    }
}
