/*
 * Places the two columns of a 720 dp tablet tour card and maps phone-layout coordinates into them.
 * With a 12 dp gutter, a 336 dp column and a 24 dp gap, the right column starts at 372 dp.
 */
package com.velmevik.ui.mobile

/** Tablet guided-tour content columns.  Geometry is device-independent dp, not hardware-pixel math. */
object MobileTourCardLayout {
    const val CARD_HEIGHT_DP = 680
    const val COLUMN_WIDTH_DP = 336
    const val COLUMN_GAP_DP = 24
    const val GUTTER_DP = 12

    /**
     * Returns 0 when the viewport is narrower than the card, e.g. 700 gives 0 and 800 gives 720.
     */
    @JvmStatic fun fullFrameContentWidthDp(viewportWidthDp: Int): Int =
        if (viewportWidthDp >= cardWidthDp()) cardWidthDp() else 0

    @JvmStatic fun cardWidthDp(): Int = 720
    @JvmStatic fun leftColumnLeftDp(): Int = GUTTER_DP
    @JvmStatic fun rightColumnLeftDp(): Int = GUTTER_DP + COLUMN_WIDTH_DP + COLUMN_GAP_DP
    @JvmStatic fun leftColumnCentredLeftDp(widthDp: Int): Int =
        leftColumnLeftDp() + (COLUMN_WIDTH_DP - widthDp) / 2
    /**
     * Shifts by the right column's origin less the gutter, so a phone left of 12 maps to 372.
     */
    @JvmStatic fun rightColumnItemLeftDp(phoneLeftDp: Int): Int =
        rightColumnLeftDp() + phoneLeftDp - GUTTER_DP
    /**
     * Keeps each item's offset from the first phone item, now measured from the column top.
     */
    @JvmStatic fun rightColumnTopDp(phoneTopDp: Int, phoneFirstTopDp: Int, columnTopDp: Int): Int =
        columnTopDp + phoneTopDp - phoneFirstTopDp
    @JvmStatic fun centredLeftDp(widthDp: Int): Int = (cardWidthDp() - widthDp) / 2
}
