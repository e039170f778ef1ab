package com.velmevik.ui.activities.main.playlist

import kotlin.math.max
import kotlin.math.min

/**
 * Sizes a panel to its content within a height ceiling: the list shows a whole number of rows, and
 * past the ceiling the panel keeps the rows that fit and scrolls the rest.
 */
object PanelHeightPolicy {

    /** A panel size: the panel height, how many rows fit, whether the rest scrolls. */
    data class Size(@JvmField val height: Int, @JvmField val rows: Int, @JvmField val scrolls: Boolean)

    /**
     * Walks the measured row heights against [chrome] and [ceiling], adding rows until the next one
     * no longer fits. Rows of height <= 0 are skipped. The height is clamped to the ceiling.
     */
    @JvmStatic
    fun measureRows(rowHeights: IntArray, chrome: Int, ceiling: Int): Size {
        var height = chrome
        var rows = 0
        for (row in rowHeights) {
            if (row <= 0) continue
            // Stops at the first row that overflows, so a shorter later row is never pulled in.
            // Rows must come in display order.
            if (height + row > ceiling) break
            height += row
            rows++
        }
        /**
         * The clamp covers chrome that alone is negative or exceeds the ceiling. Example: chrome
         * 40, rows 30,30,30, ceiling 110 gives height 100, rows 2, scrolls true.
         */
        return Size(height = max(0, min(height, ceiling)), rows = rows, scrolls = rows < rowHeights.count { it > 0 })
    }

    /**
     * Uniform row stride: shows the largest number of the [rowCount] rows that fits [ceiling] together
     * with [chrome]. A stride <= 0, or no room for a single row, shows no rows and clamps the chrome
     * to the ceiling.
     */
    @JvmStatic
    fun measure(rowCount: Int, rowStride: Int, chrome: Int, ceiling: Int): Size {
        val room = ceiling - chrome
        // Also guards the division below against a zero stride.
        if (rowStride <= 0 || room < rowStride) {
            return Size(height = max(0, min(chrome, ceiling)), rows = 0, scrolls = rowCount > 0)
        }
        // Example: ceiling 500, chrome 80, stride 100 gives room 420 and fit 4. With 10 rows that
        // is height 480, and the panel scrolls.
        val fit = room / rowStride
        val shown = max(0, min(rowCount, fit))
        return Size(
            height = shown * rowStride + chrome,
            rows = shown,
            scrolls = rowCount > shown
        )
    }

    /**
     * The row's height plus both vertical margins, never negative.
     */
    @JvmStatic
    fun rowStride(rowHeight: Int, topMargin: Int, bottomMargin: Int): Int =
        max(0, rowHeight + topMargin + bottomMargin)

    /** The list's height for the chosen row count (exact whole rows). */
    @JvmStatic
    fun listHeight(size: Size, rowStride: Int): Int = size.rows * rowStride

    /** The top Y that keeps the panel's bottom edge at the frame's bottom. */
    @JvmStatic
    fun top(height: Int, frameHeight: Int): Int = frameHeight - height
}
