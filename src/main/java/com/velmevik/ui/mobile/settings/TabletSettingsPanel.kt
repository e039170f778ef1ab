package com.velmevik.ui.mobile.settings

import android.view.View
import android.view.ViewGroup

import com.velmevik.main.Utils

/**
 * Row and divider geometry for Settings rows. A panel width of zero or less
 * means the phone layout and returns the phone values; positive widths use
 * the tablet panel geometry.
 */
object TabletSettingsPanel {
    /** Phone divider inset and width. */
    const val PHONE_SIDE_PAD_DP = 26
    /**
     * 26 * 2 + 308 = 360, so the phone divider is centred in a 360 dp width.
     */
    const val PHONE_SIDE_WIDTH_DP = 308

    /** Phone row inset and width. */
    const val PHONE_ROW_PAD_DP = 12
    /**
     * 12 * 2 + 336 = 360, the same span as the phone divider.
     */
    const val PHONE_ROW_WIDTH_DP = 336

    /** Horizontal padding inside every panel row. */
    @JvmStatic fun rowPadDp(panelWidthDp: Int): Int =
        if (panelWidthDp <= 0) PHONE_ROW_PAD_DP else TabletSettingsLayout.PANEL_ROW_PAD_DP

    /** Row width inside its panel: panel minus symmetric padding. */
    @JvmStatic fun rowWidthDp(panelWidthDp: Int): Int =
        if (panelWidthDp <= 0) PHONE_ROW_WIDTH_DP else TabletSettingsLayout.rowWidthDp(panelWidthDp)

    /** Divider line inset inside the page panel. */
    @JvmStatic fun sidePadDp(panelWidthDp: Int): Int =
        if (panelWidthDp <= 0) PHONE_SIDE_PAD_DP else TabletSettingsLayout.PANEL_SIDE_PAD_DP

    /** Divider line width inside the page panel. */
    @JvmStatic fun sideWidthDp(panelWidthDp: Int): Int =
        if (panelWidthDp <= 0) PHONE_SIDE_WIDTH_DP else TabletSettingsLayout.dividerWidthDp(panelWidthDp)

    /**
     * For a 400 dp tablet panel this gives margin 4 and width 392; for a width of zero or less it
     * gives 12 and 336.
     */
    @JvmStatic fun applyRow(view: View, panelWidthDp: Int) =
        applyGrid(view, rowPadDp(panelWidthDp), rowWidthDp(panelWidthDp))

    @JvmStatic fun applySide(view: View, panelWidthDp: Int) =
        applyGrid(view, sidePadDp(panelWidthDp), sideWidthDp(panelWidthDp))

    /** Sets start margin and width, skipping the layout update when unchanged. */
    private fun applyGrid(view: View, padDp: Int, widthDp: Int) {
        // Views whose layout params carry no margins are left untouched.
        val lp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val padPx = Utils.dpToPixels(padDp)
        val widthPx = Utils.dpToPixels(widthDp)
        // Reassigning layoutParams requests a new layout, so an unchanged view is left alone when
        // it is bound again.
        if (lp.marginStart == padPx && lp.width == widthPx) return
        lp.marginStart = padPx
        lp.width = widthPx
        view.layoutParams = lp
    }
}
