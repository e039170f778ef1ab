/*
 * Holds fixed dp sizes for the phone's landscape Live scene, plus small functions that derive
 * widths, heights and counts from them. Most functions take the real frame or panel size instead
 * of the 800×360 defaults, so callers can size layouts for the actual screen. No function here
 * converts dp to pixels.
 */
package com.velmevik.ui.mobile.live

import kotlin.jvm.JvmStatic

/**
 * Размеры горизонтальной Live-панели на телефоне (сцена 800×360 dp).
 */
object MobileLandscapeChrome {
    const val FRAME_WIDTH_DP = 800
    const val FRAME_HEIGHT_DP = 360

    const val GUTTER_DP = 12

    const val PANEL_WIDTH_DP = 300
    /**
     * 360 - 2 × 12 = 336 dp: the frame minus a gutter above and below.
     */
    const val PANEL_HEIGHT_DP = FRAME_HEIGHT_DP - (GUTTER_DP * 2)

    const val BAR_HEIGHT_DP = 166
    const val CHANNEL_ROW_HEIGHT_DP = 56

    const val BAND_HEADER_TOP_DP = 12
    const val BAND_HEADER_H_DP = 16
    const val BAND_DIVIDER_TOP_DP = 40
    const val BAND_CONTENT_TOP_DP = 48
    const val BAND_TIME_ROW_TOP_DP = 76
    const val BAND_TIME_ROW_H_DP = 16
    const val BAND_BAR_TOP_DP = 82
    const val BAND_DESC_TOP_DP = 96
    const val BAND_NEXT_TOP_DP = 132

    const val BAND_DIVIDER_DP = 1
    const val BAND_TITLE_ROW_H_DP = 28
    const val BAND_DESC_H_DP = 30

    const val CARD_WIDTH_DP = 420
    const val CARD_HEIGHT_DP = 191
    const val CARD_PADDING_DP = 20
    const val CARD_BUTTON_HEIGHT_DP = 48
    const val CARD_BUTTON_GAP_DP = 10

    const val OPTION_ROW_HEIGHT_DP = 46
    const val OPTION_ROW_GAP_DP = 4

    const val STATS_ROW_HEIGHT_DP = 44
    const val MENU_ROW_HEIGHT_DP = 40

    const val LOGO_HEIGHT_DP = 100
    /**
     * Keeps a 4:3 logo box. Integer math gives 100 × 400 / 300 = 133.
     */
    const val LOGO_WIDTH_DP = LOGO_HEIGHT_DP * 400 / 300
    const val PLATE_HEIGHT_DP = 190

    /**
     * The width loses the gutter before the panel, the panel itself, and a gutter on each side of
     * the bar. For 800: 800 - 12 - 300 - 24 = 464.
     */
    @JvmStatic
    fun barWidthWithPanelDp(frameWidthDp: Int): Int =
        frameWidthDp - GUTTER_DP - PANEL_WIDTH_DP - (GUTTER_DP * 2)

    /**
     * For 800: 800 - 24 = 776.
     */
    @JvmStatic
    fun barWidthFullDp(frameWidthDp: Int): Int = frameWidthDp - (GUTTER_DP * 2)

    @JvmStatic
    fun barWidthDp(
        frameWidthDp: Int,
        panelOpen: Boolean,
    ): Int =
        if (panelOpen) {
            barWidthWithPanelDp(frameWidthDp)
        } else {
            barWidthFullDp(frameWidthDp)
        }

    @JvmStatic
    fun panelHeightDp(frameHeightDp: Int): Int = frameHeightDp - (GUTTER_DP * 2)

    /**
     * Rows that fit under the header, rounded down and never below 1. Example: frame 360 and
     * header 48 give (336 - 48) / 56 = 5.
     */
    @JvmStatic
    fun visibleChannelRows(
        frameHeightDp: Int,
        headerHeightDp: Int,
    ): Int = maxOf(1, (panelHeightDp(frameHeightDp) - headerHeightDp) / CHANNEL_ROW_HEIGHT_DP)

    @JvmStatic
    fun headerGapDp(): Int = 12

    @JvmStatic
    fun headerGapBottomDp(): Int = 7

    @JvmStatic
    fun timeRowGapDp(): Int = 0

    @JvmStatic
    fun barTopDp(): Int = 6

    @JvmStatic
    fun descGapDp(): Int = 4

    @JvmStatic
    fun nextGapDp(): Int = 6

    /**
     * Two buttons side by side inside the padding, with one gap between them. For 420: (420 - 40 -
     * 10) / 2 = 185.
     */
    @JvmStatic
    fun cardButtonWidthDp(cardWidthDp: Int): Int =
        (cardWidthDp - (CARD_PADDING_DP * 2) - CARD_BUTTON_GAP_DP) / 2

    /**
     * A gap on both outer edges and between columns, rounded down, with a minimum of 1. Example:
     * panel 300, 3 columns, gap 8 give (300 - 16 - 16) / 3 = 89.
     */
    @JvmStatic
    fun pinKeyWidthDp(
        panelWidthDp: Int,
        columns: Int,
        gapDp: Int,
    ): Int = maxOf(1, (panelWidthDp - gapDp * 2 - (columns - 1) * gapDp) / columns)

    /**
     * The key block sits at the panel's bottom with one gap below it. Example: panel 336, 4 rows
     * of 48, gap 8 give 336 - 8 - (192 + 24) = 112.
     */
    @JvmStatic
    fun pinKeysTopDp(
        panelHeightDp: Int,
        rows: Int,
        keyHeightDp: Int,
        gapDp: Int,
    ): Int = panelHeightDp - gapDp - (rows * keyHeightDp + (rows - 1) * gapDp)
}
