/*
 * Holds portrait tablet live metrics and derives the vertical stack: video at 16:9 of frame width,
 * then the info band, then the EPG header gap. Title width reuses the landscape column formula, so
 * both orientations compute it the same way.
 */
package com.velmevik.ui.mobile.live

object TabletPortraitChrome {
    const val GUTTER_DP = 12
    const val FRAME_WIDTH_DP = 800
    const val FRAME_HEIGHT_DP = 1280
    const val CHANNEL_ROW_HEIGHT_DP = 56
    const val ACT_HEIGHT_DP = 54
    const val ACTIONS_ROW_TOP_PAD_DP = 5
    const val BAND_TOP_PAD_DP = 12
    const val BAND_LOGO_GAP_DP = 7
    const val BAND_TITLE_SP = 20f
    const val LOGO_WIDTH_DP = 120
    const val LOGO_HEIGHT_DP = 90
    const val EPG_HEAD_GAP_DP = 14

    @JvmStatic
    fun portraitFrame(phoneLayer: Boolean, portrait: Boolean, smallestWidthDp: Int): Boolean =
        phoneLayer && portrait && TouchChromeMetrics.tabletClass(smallestWidthDp)

    @JvmStatic
    fun listWidthDp(frameWidthDp: Int): Int = frameWidthDp - GUTTER_DP * 2

    @JvmStatic
    fun titleWidthDp(
        frameWidthDp: Int,
        titleInsetDp: Int,
        searchInsetEndDp: Int,
        iconDp: Int,
        gapDp: Int
    ): Int = TabletLandscapeChrome.columnTitleWidthDp(
        frameWidthDp, titleInsetDp, searchInsetEndDp, iconDp, gapDp
    )

    /**
     * Height is 9/16 of the width, rounded; e.g. 800 wide gives 450.
     */
    @JvmStatic
    fun videoHeightDp(frameWidthDp: Int): Int = Math.round(frameWidthDp * 9f / 16f)

    /**
     * The taller of logo and text column, plus 48dp of padding.
     */
    @JvmStatic
    fun bandHeightDp(logoHeightDp: Int, textColumnHeightDp: Int): Int =
        maxOf(logoHeightDp, textColumnHeightDp) + 48

    /**
     * E.g. width 800, logo 90, text 60: 450 + (90 + 48) + 14 = 602.
     */
    @JvmStatic
    fun epgHeadTopDp(frameWidthDp: Int, logoHeightDp: Int, textColumnHeightDp: Int): Int =
        videoHeightDp(frameWidthDp) + bandHeightDp(logoHeightDp, textColumnHeightDp) + EPG_HEAD_GAP_DP

    /**
     * Space left under the action buttons after the top pad; e.g. a 70dp row gives 70 - 5 - 54 =
     * 11.
     */
    @JvmStatic
    fun actBottomPadDp(rowHeightDp: Int): Int =
        rowHeightDp - ACTIONS_ROW_TOP_PAD_DP - ACT_HEIGHT_DP
}
