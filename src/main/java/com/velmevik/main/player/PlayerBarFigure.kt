package com.velmevik.main.player

import com.velmevik.R
import kotlin.math.max

/**
 * Geometry of the player bar and its settings panel, as one figure.
 *
 * Pure recipe values only: every rectangle and inset is given as dimension resource ids.
 */
object PlayerBarFigure {
    // Width states accepted by [bar].
    const val BAR_FULL = 0
    const val BAR_MENU = 1
    const val BAR_WIDE_PANEL = 2

    /**
     * Any state other than BAR_MENU or BAR_WIDE_PANEL falls back to the full bar width. Height,
     * side and bottom are the same for every state.
     */
    @JvmStatic
    fun bar(state: Int) = Rect(
        when (state) {
            BAR_MENU -> R.dimen.anyplayer2_player_chrome_w_menu
            BAR_WIDE_PANEL -> R.dimen.anyplayer2_player_chrome_w_channels
            else -> R.dimen.anyplayer2_player_chrome_bar_w
        },
        R.dimen.anyplayer2_player_chrome_bar_h,
        R.dimen.anyplayer2_player_chrome_panel_side,
        R.dimen.anyplayer2_player_chrome_panel_bottom,
    )

    // The plate behind the bar.
    @JvmStatic
    fun plate(): Rect = Rect(
        R.dimen.anyplayer2_player_chrome_w,
        R.dimen.anyplayer2_player_chrome_h,
        R.dimen.anyplayer2_player_chrome_plate_side,
        R.dimen.anyplayer2_player_chrome_plate_bottom,
    )

    // The figure's height: the reference height, or the bar's if that is taller.
    @JvmStatic
    fun plateHeight(referenceHeight: Int, barHeight: Int): Int = max(referenceHeight, barHeight)

    // The figure's top in the frame, anchored to the frame's bottom less the bottom margin, so
    // the figure grows upward.
    @JvmStatic
    fun plateTop(frameHeight: Int, referenceHeight: Int, barHeight: Int, bottom: Int): Int =
        frameHeight - bottom - plateHeight(referenceHeight, barHeight)

    @JvmStatic
    fun insets(panelOpen: Boolean): Insets = Insets(
        R.dimen.anyplayer2_player_chrome_panel_padding_start,
        R.dimen.anyplayer2_player_chrome_panel_padding_top,
        R.dimen.anyplayer2_player_chrome_panel_padding_end,
        R.dimen.anyplayer2_player_chrome_panel_padding_bottom,
    )

    /**
     * Holds dimension resource ids, not sizes. Resolve them through resources before measuring.
     */
    data class Rect(
        val widthRes: Int,
        val heightRes: Int,
        val sideRes: Int,
        val bottomRes: Int,
    )

    /**
     * Padding resource ids in start, top, end, bottom order, not pixel values.
     */
    data class Insets(
        val startRes: Int,
        val topRes: Int,
        val endRes: Int,
        val bottomRes: Int,
    )
}
