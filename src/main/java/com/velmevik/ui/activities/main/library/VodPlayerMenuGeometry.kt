package com.velmevik.ui.activities.main.library

import com.velmevik.R

/**
 * Player menu sizing, pure and Android-free apart from the resource ids.
 * The panel height is derived here from the row count, so the card always
 * hugs its content: header + rows + footer.
 */
object VodPlayerMenuGeometry {

    /** Fixed height above the rows. */
    const val HEADER_DP = 40
    /** Fixed height below the rows. */
    const val FOOTER_DP = 42

    /**
     * A resource id, not a dp value; resolve it to dp before passing it to panel. For example, 5
     * rows at 48 dp give 240 + 40 + 42 = 322 dp.
     */
    @JvmField
    val ROW_HEIGHT: Int = R.dimen.anyplayer2_vod_action_row_h

    @JvmField
    val WIDTH: Int = R.dimen.anyplayer2_player_panel_w

    /** Panel size in dp. */
    data class Panel(val widthDp: Int, val heightDp: Int)

    /** Panel size for [rowCount] fixed [rowHeightDp] rows at [widthDp]. */
    @JvmStatic
    fun panel(rowCount: Int, widthDp: Int, rowHeightDp: Int): Panel =
        Panel(
            widthDp = widthDp,
            heightDp = rowCount * rowHeightDp + HEADER_DP + FOOTER_DP
        )

    /**
     * 1-based menu position and the row count; [cursor] must lie within the rows.
     */
    @JvmStatic
    fun position(cursor: Int, rowCount: Int): Pair<Int, Int> {
        /**
         * An empty menu throws before the cursor is checked.
         */
        require(rowCount > 0)
        require(cursor in 0 until rowCount)
        /**
         * The cursor is 0-based. For example, cursor 2 of 5 rows gives 3 to 5.
         */
        return cursor + 1 to rowCount
    }

    /** Same as [position]. */
    @JvmStatic
    fun displayedPosition(cursor: Int, rowCount: Int): Pair<Int, Int> =
        position(cursor, rowCount)
}
