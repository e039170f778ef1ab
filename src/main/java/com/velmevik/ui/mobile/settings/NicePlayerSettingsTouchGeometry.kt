/*
 * Pure dp arithmetic for the touch Settings layout. A width of 700 or more counts as wide. A
 * height of 500 or less counts as short, and short wins over wide for top padding, panel inset and
 * section row height. For example, 800x1280 gives a panel top of 20+44+18=82, a panel height of
 * 1280-82-14=1184, a page left of 20+210+20=250 and a page width of 800-250-20=530.
 */
package com.velmevik.ui.mobile.settings

/** Shared touch-layout measurements for the Settings screen, in dp. */
object NicePlayerSettingsTouchGeometry {
    const val WIDE_MIN_DP = 700
    const val SECTIONS_WIDTH_DP = 210
    const val GAP_DP = 20
    const val HEADER_HEIGHT_DP = 44

    /**
     * Height is tested first. A short window gets 10dp even when it is wide.
     */
    fun topPaddingDp(widthDp: Int, heightDp: Int): Int = when {
        heightDp <= 500 -> 10
        widthDp >= WIDE_MIN_DP -> 20
        else -> 16
    }

    /** Top padding, header height and inset give the panel's top offset. */
    fun panelTopDp(widthDp: Int, heightDp: Int): Int {
        val paddingDp = topPaddingDp(widthDp, heightDp)
        val inset = when {
            heightDp <= 500 -> 8
            widthDp >= WIDE_MIN_DP -> 18
            else -> 16
        }
        return paddingDp + HEADER_HEIGHT_DP + inset
    }

    fun panelHeightDp(widthDp: Int, heightDp: Int): Int {
        val bottomInset = if (heightDp <= 500) 10 else 14
        // Keeps the result at least 1. For example, a 60dp-tall window gives 60-62-10=-12, which
        // becomes 1.
        return (heightDp - panelTopDp(widthDp, heightDp) - bottomInset).coerceAtLeast(1)
    }

    /**
     * Two panels need both touch input and a wide width. A non-touch window of any width stays
     * single-panel.
     */
    fun twoPanel(touch: Boolean, widthDp: Int): Boolean = touch && widthDp >= WIDE_MIN_DP

    /**
     * The wider 20dp edge needs a window that is both wide and not short. For example, 900x480
     * gets 14.
     */
    fun edgeDp(widthDp: Int, heightDp: Int): Int =
        if (widthDp >= WIDE_MIN_DP && heightDp > 500) 20 else 14

    /**
     * Wide windows reserve the section rail and a gap before the page. For example, 900x480 gives
     * 14+210+20=244.
     */
    fun pageLeftDp(widthDp: Int, heightDp: Int): Int =
        edgeDp(widthDp, heightDp) +
            if (widthDp >= WIDE_MIN_DP) SECTIONS_WIDTH_DP + GAP_DP else 0

    /**
     * The page fills what is left after the page left and the right edge. For example, 900x480
     * gives 900-244-14=642, and a phone at 400x800 gives 400-14-14=372.
     */
    fun pageWidthDp(widthDp: Int, heightDp: Int): Int =
        (widthDp - pageLeftDp(widthDp, heightDp) - edgeDp(widthDp, heightDp)).coerceAtLeast(1)

    /**
     * Section row height is 54 when short, 67 when wide, and 78 for tall narrow phones.
     */
    fun sectionRowHeightDp(widthDp: Int, heightDp: Int): Int = when {
        heightDp <= 500 -> 54
        widthDp >= WIDE_MIN_DP -> 67
        else -> 78
    }
}
