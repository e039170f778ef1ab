package com.velmevik.ui.controls

/**
 * Pure row-packing policy for chip rows that wrap instead of overflowing. It holds
 * no Android reference, so the wrap rule can be checked in plain JVM tests.
 *
 * The policy is fed already-measured chips (width + margins + visibility) rather
 * than live Views; the caller measures the children and hands the measured sizes in.
 */
object ChipFlowMeasurePolicy {

    /**
     * A single child's measured size plus layout margins, and whether it
     * participates in the flow (invisible chips get a (0, 0) placeholder position).
     */
    data class Chip(
        val width: Int,
        val height: Int,
        val startMargin: Int,
        val endMargin: Int,
        val topMargin: Int,
        val visible: Boolean = true,
    )

    /**
     * Result of [layout]: [positions] are top-left offsets in the input order of
     * [layout]'s chips list (invisible chips keep a (0, 0) placeholder so the list
     * index still maps 1:1 to a child), and [contentHeight] is the bottom of the
     * last row (or the top offset when nothing is visible).
     */
    data class Result(
        val positions: List<Pair<Int, Int>>,
        val contentHeight: Int,
    )

    /**
     * Lays [chips] out left-to-right within [width] minus [start] and [end], wrapping
     * to a new row (offset by the previous row's height plus the larger of the chip's
     * top and start margin) whenever a chip plus its margins would overflow. If
     * nothing has been placed in the current row yet, the chip is still placed even
     * if it alone overflows.
     */
    @JvmStatic
    fun layout(
        width: Int,
        start: Int,
        end: Int,
        top: Int,
        chips: List<Chip>,
    ): Result {
        val usable = width - start - end
        var x = start
        var y = top
        var rowHeight = 0
        var bottom = top
        val positions = ArrayList<Pair<Int, Int>>(chips.size)
        for (chip in chips) {
            if (!chip.visible) {
                positions.add(0 to 0)
                continue
            }
            val outerWidth = chip.width + chip.startMargin + chip.endMargin
            // The `x > start` check places a row's first chip even when it alone overflows, so an
            // oversized chip cannot cause endless empty rows. With width 100, start 10 and end 10,
            // the right edge is 90, so a 40-wide chip at x = 60 wraps.
            if (x > start && x + outerWidth > start + usable) {
                // The gap before the new row uses the larger of the new chip's top and start
                // margins, not the previous row's margins.
                y += rowHeight + maxOf(chip.topMargin, chip.startMargin)
                x = start
                rowHeight = 0
            }
            positions.add((x + chip.startMargin) to y)
            x += outerWidth
            rowHeight = maxOf(rowHeight, chip.height)
            // Only visible chips update bottom, so an empty or all-invisible list reports
            // contentHeight == top.
            bottom = y + rowHeight
        }
        return Result(positions, bottom)
    }
}
