package com.velmevik.ui.controls

/**
 * Pure width -> tile-side math for the live-channel grid. Every tile is square,
 * so the side is the available width, less the gaps, split evenly across the
 * columns.
 */
object ChannelTileGridPolicy {

    /**
     * Side length of one square tile when [columns] columns live in a row
     * [gridWidth] px wide, with [gap] px between neighbours. Returns 0 when there
     * is no usable width or no columns.
     */
    @JvmStatic
    fun tileSide(gridWidth: Int, columns: Int, gap: Int): Int {
        if (gridWidth <= 0 || columns < 1) return 0
        // For example, width 1000, 4 columns and gap 20 leave 940, so each side is 235. Integer
        // division drops any remainder.
        val usable = gridWidth - gap * (columns - 1)
        if (usable <= 0) return 0
        return usable / columns
    }
}
