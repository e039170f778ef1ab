package com.velmevik.ui.activities.base

/**
 * <p><h2>Shape of the full-screen message card (pure).</h2></p>
 *
 * The geometry of the message card, kept apart from its inflation so it can be
 * tested without an Android stack. The caption strip may hang below the card's
 * bottom edge ([captionUnderCard]) or stay inside it.
 */
data class MessageCardShape(

    /** Card inset, dp. */
    val padDp: Int,

    /** Button row height, dp. */
    val buttonHeightDp: Int,

    /** Gap between buttons, dp. */
    val buttonGapDp: Int,

    /** Whether the buttons are laid out in a row. */
    val buttonsInRow: Boolean,

    /** Gap, dp, between the card's bottom edge and the caption strip pinned under it, or {@code 0} to leave the caption inside the card. */
    val captionGapDp: Int,

    /** Top margin of the title, dp, or {@code 0} when there is none. */
    val titleTopDp: Int = 0

) {

    /**
     * Gap, dp, between the card's inset and the title: what [titleTopDp] adds
     * beyond [padDp], never negative, and {@code 0} when there is no title margin.
     */
    fun titleGapDp(): Int = if (titleTopDp > 0) Math.max(0, titleTopDp - padDp) else 0

    /** Whether the caption rides under the card instead of staying inside it. */
    val captionUnderCard: Boolean
        get() = captionGapDp > 0

    /**
     * TV is all zeros, so its caption stays inside the card and the title gets no extra gap.
     * Worked caption shift: a 200 px card, a 40 px caption and an 8 px gap give 100 + 8 + 20 = 128
     * px from the card's centre to the caption's centre.
     */
    companion object {

        /** The shape used on TV: all zeros. */
        @JvmField
        val TV = MessageCardShape(0, 0, 0, false, 0)

        /**
         * Distance, in pixels, from the card's centre to the centre of a caption
         * that hangs [gapPx] below the card's bottom edge.
         *
         * @param cardHeightPx    height of the card, in pixels.
         * @param captionHeightPx height of the caption strip, in pixels.
         * @param gapPx           gap between the card and the caption, in pixels.
         */
        @JvmStatic
        fun captionShiftPx(cardHeightPx: Int, captionHeightPx: Int, gapPx: Int): Float =
            cardHeightPx / 2f + gapPx + captionHeightPx / 2f
    }
}
