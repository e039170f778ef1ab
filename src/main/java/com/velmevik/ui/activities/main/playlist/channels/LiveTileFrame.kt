package com.velmevik.ui.activities.main.playlist.channels

import com.velmevik.ui.controls.ChannelTileGridPolicy
import kotlin.math.max

/** The live tile rectangle inside the layout, in dp. */
object LiveTileFrame {
    const val REFERENCE_COLUMNS = 6
    const val TILE_GAP_DP = 12
    const val TILE_SIDE_DP = 135
    const val CARD_HEIGHT_DP = 96
    const val GRID_WIDTH_DP = 870
    const val GRID_TOP_DP = 56

    @JvmStatic
    fun tileSide(gridWidth: Int, columns: Int, gap: Int): Int =
        ChannelTileGridPolicy.tileSide(gridWidth, columns, gap)

    /**
     * The step between rows is one tile plus one gap; a non-positive side gives 0.
     */
    @JvmStatic
    fun rowStep(tileSide: Int, gap: Int): Int = if (tileSide <= 0) 0 else tileSide + gap

    /** The card holds the aspect ratio of the reference layout (135x96). */
    @JvmStatic
    fun cardHeight(tileSide: Int): Int =
        if (tileSide <= 0) 0 else Math.round(tileSide.toFloat() * CARD_HEIGHT_DP / TILE_SIDE_DP)

    /** How many whole rows fit into the frame height; at least one. */
    @JvmStatic
    fun visibleRows(frameHeight: Int, tileSide: Int, gap: Int): Int {
        val step = rowStep(tileSide, gap)
        // This guard avoids division by zero; a degenerate frame still reports one row.
        if (step <= 0 || frameHeight <= 0) return 1
        // Adding one gap allows for the last row having no trailing gap. For example, height 429,
        // side 135, gap 12 gives step 147 and (441 / 147) = 3 rows.
        return max(1, (frameHeight + gap) / step)
    }

    /** The tail that is left when filling whole rows. */
    @JvmStatic
    fun bottomInset(frameHeight: Int, rows: Int, rowStep: Int): Int =
        max(0, frameHeight - rows * rowStep)
}
