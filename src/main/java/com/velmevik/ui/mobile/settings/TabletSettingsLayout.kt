package com.velmevik.ui.mobile.settings

import com.velmevik.ui.mobile.DeviceClass
import com.velmevik.ui.mobile.live.TabletLandscapeChrome

/**
 * Tablet Settings geometry. Coordinates are dp from the fixed Settings canvas.
 */
object TabletSettingsLayout {
    const val FRAME_WIDTH_DP = 1280
    const val FRAME_HEIGHT_DP = 800
    const val PORTRAIT_FRAME_WIDTH_DP = 800
    const val GUTTER_DP = 12

    const val SECTIONS_WIDTH_DP = 420
    const val SECTIONS_PORTRAIT_WIDTH_DP = 320
    const val VALUE_WIDTH_DP = 420
    /**
     * A 1280 dp landscape frame with the value panel open leaves exactly 392, so it just fits; an
     * 800 dp portrait frame leaves 12 and does not.
     */
    const val PAGE_MIN_WIDTH_DP = 392

    const val SECTIONS_HEADER_DROP_DP = 4
    const val SECTIONS_TITLE_GAP_DP = 14
    const val PANEL_SIDE_PAD_DP = 14
    const val PANEL_TITLE_TOP_DP = 12
    const val PANEL_DIVIDER_TOP_DP = 44
    const val PANEL_BODY_TOP_DP = 52
    const val PANEL_ROW_PAD_DP = 4

    const val SECTION_ROW_HEIGHT_DP = 64
    const val VALUE_ROW_HEIGHT_DP = 48
    const val PAGE_ROW_HEIGHT_DP = 56

    const val SELECTED_ROW_RADIUS_DP = 9f

    /** The two-panel layout is reserved for tablets with enough frame room. */
    @JvmStatic
    fun twoPanel(phoneLayer: Boolean, smallestWidthDp: Int, frameWidthDp: Int): Boolean =
        phoneLayer &&
            DeviceClass.isTablet(smallestWidthDp) &&
            TabletLandscapeChrome.windowedLayoutFits(frameWidthDp)

    @JvmStatic
    fun sectionsWidthDp(portrait: Boolean): Int =
        if (portrait) SECTIONS_PORTRAIT_WIDTH_DP else SECTIONS_WIDTH_DP

    @JvmStatic fun sectionsLeftDp(): Int = GUTTER_DP

    /** Panel height: frame minus top and bottom gutters. */
    @JvmStatic fun panelHeightDp(frameHeightDp: Int): Int = frameHeightDp - GUTTER_DP * 2

    /** Page-list panel starts after the sections rail and its gutters. */
    @JvmStatic fun pageLeftDp(portrait: Boolean): Int =
        GUTTER_DP + sectionsWidthDp(portrait) + GUTTER_DP

    /**
     * The landscape left edge is 12 + 420 + 12 = 444, so a 1280 dp frame gives 1280 - 444 - 12 =
     * 824, or 392 after the 420 dp value panel and its gutter.
     */
    @JvmStatic fun pageWidthDp(frameWidthDp: Int, portrait: Boolean, valueOpen: Boolean): Int {
        val base = frameWidthDp - pageLeftDp(portrait) - GUTTER_DP
        return if (valueOpen) base - VALUE_WIDTH_DP - GUTTER_DP else base
    }

    /** Value panel fits only if the page panel keeps its minimum width beside it. */
    @JvmStatic fun valuePanelFits(frameWidthDp: Int, portrait: Boolean): Boolean =
        pageWidthDp(frameWidthDp, portrait, valueOpen = true) >= PAGE_MIN_WIDTH_DP

    /** Value panel height needed for the given number of rows. */
    @JvmStatic fun valueHeightForRowsDp(rows: Int): Int =
        PANEL_BODY_TOP_DP + rows * VALUE_ROW_HEIGHT_DP + GUTTER_DP

    /** Value panel height, clamped to the panel height. */
    @JvmStatic fun valueHeightDp(frameHeightDp: Int, rows: Int): Int =
        valueHeightForRowsDp(rows).coerceAtMost(panelHeightDp(frameHeightDp))

    /**
     * The value panel sits flush to the right gutter: 1280 - 12 - 420 = 848.
     */
    @JvmStatic fun valueLeftDp(frameWidthDp: Int): Int =
        frameWidthDp - GUTTER_DP - VALUE_WIDTH_DP

    /**
     * Bottom-aligned: a five-row panel (52 + 240 + 12 = 304) in an 800 dp frame starts at 800 - 12
     * - 304 = 484.
     */
    @JvmStatic fun valueTopDp(frameHeightDp: Int, heightDp: Int): Int =
        frameHeightDp - GUTTER_DP - heightDp

    /** Full panel width minus symmetric row padding. */
    @JvmStatic fun rowWidthDp(panelWidthDp: Int): Int =
        panelWidthDp - PANEL_ROW_PAD_DP * 2

    /** Divider line: panel width minus symmetric side padding. */
    @JvmStatic fun dividerWidthDp(panelWidthDp: Int): Int =
        panelWidthDp - PANEL_SIDE_PAD_DP * 2

    /** Section title: drops slightly below the phone top. */
    @JvmStatic fun sectionsHeaderTopDp(phoneTopDp: Int): Int =
        phoneTopDp + SECTIONS_HEADER_DROP_DP

    /** Section title: shifted left of the phone position by one gutter. */
    @JvmStatic fun sectionsHeaderLeftDp(phoneLeftDp: Int): Int =
        phoneLeftDp - GUTTER_DP
}
