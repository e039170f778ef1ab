package com.velmevik.ui.mobile.live

import com.velmevik.ui.mobile.MobileColumn

import kotlin.jvm.JvmStatic

object MobileTileGridPolicy
{
    // The fewest columns these functions return.
    const val COLUMNS_MIN = 3

    @JvmStatic
    fun columns( contentPx: Int, tilePx: Int ): Int
        = MobileColumn.tiles( contentPx, tilePx, COLUMNS_MIN )

    // Columns that fit in the width the grid is given, never fewer than minColumns
    @JvmStatic
    fun columnsInColumn( measuredPx: Int, columnPx: Int, tilePx: Int, gapPx: Int,
                         minColumns: Int = COLUMNS_MIN ): Int
    {
        // The column's width caps the measured one when it is known
        val boxPx = if ( columnPx > 0 )
            // Box 800, tile 200, gap 20 gives (800+20)/(200+20) = 3. n tiles need only n-1 gaps,
            // hence one gap added to the box.
            kotlin.math.min( measuredPx, columnPx ) else measuredPx
        // With no width or tile size, fall back to the minimum instead of dividing by it.
        if ( boxPx <= 0 || tilePx <= 0 )
            return minColumns
        // Floored: a partial tile does not count as a column
        return (( boxPx + gapPx ) / ( tilePx + gapPx )).coerceAtLeast( minColumns )
    }

    // The leftover of the row spreads BETWEEN the columns, floored
    @JvmStatic
    fun gapPx( contentPx: Int, columns: Int, tilePx: Int ): Int
        = if ( columns <= 1 ) 0 else ( contentPx - columns * tilePx ) / ( columns - 1 )

    // Each item insets itself within its span; that inset is the same integer for a column
    // on every row, so the edges line up across rows too.
    @JvmStatic
    fun startInsetPx( column: Int, contentPx: Int, columns: Int, tilePx: Int ): Int
    {
        if ( columns <= 1 )
            return 0
        // The tile starts at column*(gap+tile) and the span at column*(contentPx/columns). For
        // 1000px, 3 columns, tile 300: gap 50, tiles 0/350/700, spans 0/333/666, insets 0/17/34.
        return ( gapPx( contentPx, columns, tilePx ) + tilePx ) * column -
                ( contentPx / columns ) * column
    }

    @JvmStatic
    fun endInsetPx( column: Int, contentPx: Int, columns: Int, tilePx: Int ): Int
    {
        if ( columns <= 1 )
            return 0
        // Span end minus the tile's right edge. Column 1 above: 666 - (17 + 333 + 300) = 16.
        return ( contentPx / columns ) * ( column + 1 ) -
                ( startInsetPx( column, contentPx, columns, tilePx) + column * ( contentPx / columns ) + tilePx )
    }
}
