package com.velmevik.ui.activities.main.settings.drawer

import kotlin.math.abs

/**
 * Pure selection of a rows-list scroll position that keeps the focused
 * element fully visible, without Android.
 *
 * Among the positions that show the whole focused element, the one closest
 * to the current scroll where a row's top sits at the viewport top wins;
 * failing that, the closest one where a row's bottom sits at the viewport
 * bottom; failing that, the current scroll clamped into the valid range.
 */
object SettingsRowsSnapPolicy {

    /**
     * Chooses the scroll position for one focused element spanning
     * ``focusTop`` to ``focusBottom``, given the rows' top and bottom edges.
     * Returns ``current`` when the input is unusable or the element is taller
     * than the viewport.
     */
    @JvmStatic
    fun target(viewport: Int, current: Int,
               focusTop: Int, focusBottom: Int,
               rowTops: IntArray, rowBottoms: IntArray): Int {
        if (viewport <= 0) return current
        if (rowTops.isEmpty() || rowTops.size != rowBottoms.size) return current
        val rowHeight = focusBottom - focusTop
        // An element taller than the viewport cannot be shown whole.
        if (rowHeight > viewport) return current
        // Scroll range in which the whole focused element is visible.
        val low = maxOf(0, focusBottom - viewport)
        val high = focusTop
        // This happens when focusTop is negative, because low is never below 0.
        if (high < low) return current
        // If no row edge falls in range, the result is the current scroll clamped into it.
        val currentVisible = current.coerceIn(low, high)
        var bestSnap = currentVisible
        var bestSnapDistance = Int.MAX_VALUE
        var nearest = currentVisible
        var nearestDistance = Int.MAX_VALUE
        // Compare every row edge in the valid range; ties keep the earlier row.
        for (index in rowTops.indices) {
            val firstPageCandidate = rowTops[index]
            if (firstPageCandidate in low..high) {
                // Distances are measured from the unclamped current scroll.
                val distance = abs(firstPageCandidate - current)
                if (distance < bestSnapDistance) {
                    bestSnapDistance = distance
                    bestSnap = firstPageCandidate
                }
            }
            // Fallback: the position where this row's bottom meets the
            // viewport's bottom.
            val lastPageCandidate = rowBottoms[index] - viewport
            if (lastPageCandidate in low..high) {
                val distance = abs(lastPageCandidate - current)
                if (distance < nearestDistance) {
                    nearestDistance = distance
                    nearest = lastPageCandidate
                }
            }
        }
        // A top-edge snap wins over any bottom-edge one, even if it is farther away.
        return if (bestSnapDistance == Int.MAX_VALUE) nearest else bestSnap
    }
}
