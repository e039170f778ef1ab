package com.velmevik.ui.activities.main.library

object LibraryCatalogPosition {

    data class Cursor(val row: Int, val col: Int)

    // Maps a grid cursor to the same item index in a grid with a different column count.
    @JvmStatic
    fun remap(row: Int, col: Int, fromColumns: Int, toColumns: Int, itemCount: Int): Cursor {
        if (itemCount <= 0) return Cursor(0, 0)

        val from = fromColumns.coerceAtLeast(1)
        val to = toColumns.coerceAtLeast(1)

        val safeRow = row.coerceAtLeast(0)
        val safeCol = col.coerceIn(0, from - 1)

        /**
         * Long prevents row * columns from overflowing, and the result is clamped to the last
         * item. Row 2, col 1 with 3 columns gives index 7; with 4 columns that is (1, 3).
         */
        val linear = (safeRow.toLong() * from + safeCol).coerceIn(0L, itemCount - 1L).toInt()

        return Cursor(linear / to, linear % to)
    }
}
