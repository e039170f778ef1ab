package com.velmevik.main.player

import android.graphics.Color

/**
 * Colours and metrics of a player action row. The row draws no ring; a selected row is
 * filled with the opaque accent colour.
 */
internal object PlayerActionRowStyle {
    /**
     * Keeps the accent's RGB but forces alpha to 0xFF, so a translucent accent still fills
     * opaquely. For example, 0x80336699 gives 0xFF336699.
     */
    @JvmStatic
    fun fillArgb(selected: Boolean, accent: Int): Int =
        if (selected) 0xFF000000.toInt() or (accent and 0xFFFFFF) else Color.TRANSPARENT

    @JvmStatic
    fun iconArgb(selected: Boolean, onAccent: Int, textSecondary: Int): Int =
        if (selected) onAccent else textSecondary

    @JvmStatic
    fun labelArgb(selected: Boolean, onAccent: Int, textPrimary: Int): Int =
        if (selected) onAccent else textPrimary

    @JvmStatic
    fun valueArgb(selected: Boolean, onAccent: Int, textTertiary: Int): Int =
        if (selected) onAccent else textTertiary

    /**
     * Selected values draw at 0.75 alpha; idle values are fully opaque.
     */
    @JvmStatic
    fun valueAlpha(selected: Boolean): Float = if (selected) SELECTED_VALUE_ALPHA else IDLE_VALUE_ALPHA

    // How far a focused row, scaled by FOCUS_SCALE, reaches past each side of the panel.
    @JvmStatic
    fun focusOverhangDp(panelWidthDp: Float): Float =
        panelWidthDp * (FOCUS_SCALE - 1f) / 2f

    @JvmStatic
    fun cursorSurvivesPanelClip(panelWidthDp: Float): Boolean = true

    const val FILL_ALPHA = 255
    const val TRANSPARENT = Color.TRANSPARENT
    const val IDLE_VALUE_ALPHA = 1f
    const val SELECTED_VALUE_ALPHA = 0.75f
    /**
     * A 2% enlargement. A 300 dp panel overhangs 3 dp on each side.
     */
    const val FOCUS_SCALE = 1.02f

    // No ring around the row.
    const val RING_DP = 0f

    const val ROW_HEIGHT_DP = 44f
}
