package com.velmevik.ui.mobile.live

import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

/**
 * The tablet LANDSCAPE layout geometry in dp. Pure functions of the frame size.
 *
 * The bar fills the screen minus gutters when the panel is closed, otherwise
 * minus gutters, gap and panel ([barWidthDp]).
 */
object TabletLandscapeChrome {

    /** Landscape frame width of the tablet layout in dp. */
    const val FRAME_WIDTH_DP = 1280

    /** Landscape frame height of the tablet layout in dp. */
    const val FRAME_HEIGHT_DP = 800

    /** Gutter between frame edges and the laid-out blocks. */
    const val GUTTER_DP = 12

    /** Narrowest frame that fits the windowed layout. */
    const val MIN_WINDOWED_WIDTH_DP = 800

    /**
     * Channel list on the left; videoLeftDp places the video one gutter after it.
     */
    const val LIST_WIDTH_DP = 420
    /**
     * barWidthWithPanelDp subtracts this. While it equals LIST_WIDTH_DP, the bar with the panel
     * open is exactly as wide as the video: 824dp on a 1280dp frame.
     */
    const val PANEL_WIDTH_DP = 420
    const val CARD_WIDTH_DP = 430

    /** Band bottom padding. */
    const val BAND_BOTTOM_PAD_DP = 10

    /** Band height; equals [bandHeightFromPartsDp]. */
    const val BAND_HEIGHT_DP = 158

    const val BAND_SIDE_PAD_DP = 14
    const val BAND_TOP_PAD_DP = 12
    const val BAND_LOGO_GAP_DP = 7
    const val BAND_HEAD_HEIGHT_DP = 22
    const val BAND_DIVIDER_GAP_DP = 6
    const val BAND_DIVIDER_HEIGHT_DP = 1

    const val LOGO_WIDTH_DP = 160
    const val LOGO_HEIGHT_DP = 120

    /** Logo size in the windowed layout. */
    const val WINDOW_LOGO_WIDTH_DP = 133
    const val WINDOW_LOGO_HEIGHT_DP = 100

    /** Uniform band/action button height. */
    const val ACT_HEIGHT_DP = 58

    /** Actions row height. */
    const val ACTIONS_ROW_HEIGHT_DP = 64

    /** Actions row top padding. */
    const val ACTIONS_ROW_TOP_PAD_DP = 5

    const val ACTIONS_DIVIDER_HEIGHT_DP = 1

    /** Number of actions in the row. */
    const val ACTIONS_COUNT = 6

    /** Bottom bar height. */
    const val BAR_HEIGHT_DP = 182

    const val MENU_ROW_HEIGHT_DP = 46

    /** Channel row height. */
    const val CHANNEL_ROW_HEIGHT_DP = 56

    /** Compact channel tile: one "logo + name" unit per cell. */
    const val TILE_WIDTH_DP = 128
    const val TILE_HEIGHT_DP = 114

    /** Gap between channel tiles. */
    const val TILE_GAP_DP = GUTTER_DP / 2

    /** Panel header height. */
    const val PANEL_HEADER_HEIGHT_DP = 44

    /** Column inset on this layout: the phone inset minus one gutter. */
    @JvmStatic
    fun columnInsetDp(phoneInsetDp: Int): Int = phoneInsetDp - GUTTER_DP

    /**
     * Column title width: the list width minus the title inset, the search icon's
     * end inset, the icon and the gap before it.
     */
    @JvmStatic
    fun columnTitleWidthDp(
        listWidthDp: Int,
        titleInsetDp: Int,
        searchInsetEndDp: Int,
        iconDp: Int,
        gapDp: Int,
    ): Int = listWidthDp - titleInsetDp - searchInsetEndDp - iconDp - gapDp

    /** Video left edge: right of the list and its gutters. */
    @JvmStatic
    fun videoLeftDp(): Int = GUTTER_DP + LIST_WIDTH_DP + GUTTER_DP

    /**
     * Frame width less the list and three gutters: 1280 − 12 − 444 = 824.
     */
    @JvmStatic
    fun videoWidthDp(frameWidthDp: Int): Int = frameWidthDp - GUTTER_DP - videoLeftDp()

    /**
     * The actions row ends one gutter above the frame bottom: 800 gives 724.
     */
    @JvmStatic
    fun actionsTopDp(frameHeightDp: Int): Int = frameHeightDp - GUTTER_DP - ACTIONS_ROW_HEIGHT_DP

    /** Bottom inset of the stream notice: it stays one gutter above the actions row. */
    @JvmStatic
    fun noticeBottomDp(frameHeightDp: Int): Int = frameHeightDp - (actionsTopDp(frameHeightDp) - GUTTER_DP)

    /**
     * The band ends one gutter above the actions row: 800 gives 724 − 12 − 158 = 554.
     */
    @JvmStatic
    fun bandTopDp(frameHeightDp: Int): Int = actionsTopDp(frameHeightDp) - GUTTER_DP - BAND_HEIGHT_DP

    /**
     * Space above the band less a gutter at top and bottom: 800 gives 530.
     */
    @JvmStatic
    fun windowHeightDp(frameHeightDp: Int): Int = bandTopDp(frameHeightDp) - GUTTER_DP - GUTTER_DP

    /** Top of a ring of [ringSizeDp] centered vertically in the window. */
    @JvmStatic
    fun windowRingTopDp(frameHeightDp: Int, ringSizeDp: Float): Float =
        GUTTER_DP + (windowHeightDp(frameHeightDp) - ringSizeDp) / 2f

    /** Band height for a logo: logo plus top pad, head, gaps, divider and bottom pad. */
    @JvmStatic
    fun bandHeightForLogoDp(logoHeightDp: Int): Int =
        logoHeightDp +
            (BAND_TOP_PAD_DP + BAND_HEAD_HEIGHT_DP + BAND_LOGO_GAP_DP + BAND_DIVIDER_GAP_DP + BAND_DIVIDER_HEIGHT_DP) +
            BAND_BOTTOM_PAD_DP

    /**
     * Window logo 100 + 48 for pads, head, gaps and divider + 10 bottom pad = 158, which is
     * BAND_HEIGHT_DP.
     */
    @JvmStatic
    fun bandHeightFromPartsDp(): Int = bandHeightForLogoDp(WINDOW_LOGO_HEIGHT_DP)

    /**
     * Always GUTTER_DP for any frame height, because bandTopDp is measured back from actionsTopDp
     * by that gutter.
     */
    @JvmStatic
    fun bandToActionsGapDp(frameHeightDp: Int): Int =
        actionsTopDp(frameHeightDp) - (bandTopDp(frameHeightDp) + BAND_HEIGHT_DP)

    /** 16:9 video height for the video width. */
    @JvmStatic
    fun videoHeightDp(frameWidthDp: Int): Int = (videoWidthDp(frameWidthDp) * 9f / 16f).roundToInt()

    /** Video top: centered vertically in the window. */
    @JvmStatic
    fun videoTopDp(frameWidthDp: Int, frameHeightDp: Int): Int =
        (windowHeightDp(frameHeightDp) - videoHeightDp(frameWidthDp)) / 2 + GUTTER_DP

    /**
     * Integer division: 824 / 6 = 137, with 2dp unused.
     */
    @JvmStatic
    fun actionWidthDp(frameWidthDp: Int): Int = videoWidthDp(frameWidthDp) / ACTIONS_COUNT

    /** Tile columns that fit the list width, at least one. */
    @JvmStatic
    fun tileColumns(listWidthDp: Int): Int =
        Math.max(1, (listWidthDp - GUTTER_DP + TILE_GAP_DP) / (TILE_WIDTH_DP + TILE_GAP_DP))

    /**
     * Bar plus one gutter above and below: 206.
     */
    @JvmStatic
    fun plateHeightDp(): Int = BAR_HEIGHT_DP + 2 * GUTTER_DP

    @JvmStatic
    fun barWidthFullDp(frameWidthDp: Int): Int = frameWidthDp - 2 * GUTTER_DP

    /**
     * Gutters at both outer edges and between bar and panel: 1280 gives 824.
     */
    @JvmStatic
    fun barWidthWithPanelDp(frameWidthDp: Int): Int = frameWidthDp - 3 * GUTTER_DP - PANEL_WIDTH_DP

    @JvmStatic
    fun barWidthDp(frameWidthDp: Int, panelOpen: Boolean): Int =
        if (panelOpen) barWidthWithPanelDp(frameWidthDp) else barWidthFullDp(frameWidthDp)

    /**
     * Content plus the 44dp header and one gutter.
     */
    @JvmStatic
    fun panelHeightForContentDp(contentHeightDp: Int): Int = contentHeightDp + PANEL_HEADER_HEIGHT_DP + GUTTER_DP

    /**
     * The panel ends one gutter above the frame bottom: an 800 frame with 300 content gives 432.
     */
    @JvmStatic
    fun panelTopDp(frameHeightDp: Int, contentHeightDp: Int): Int =
        frameHeightDp - GUTTER_DP - panelHeightForContentDp(contentHeightDp)

    @JvmStatic
    fun channelsPanelHeightDp(frameHeightDp: Int): Int = frameHeightDp - 2 * GUTTER_DP

    /**
     * 800 gives 606.
     */
    @JvmStatic
    fun barTopDp(frameHeightDp: Int): Int = frameHeightDp - GUTTER_DP - BAR_HEIGHT_DP

    /**
     * Inclusive: a frame of exactly 800dp fits.
     */
    @JvmStatic
    fun windowedLayoutFits(frameWidthDp: Int): Boolean = frameWidthDp >= MIN_WINDOWED_WIDTH_DP
}
