package com.velmevik.ui.mobile.live

import kotlin.math.abs

/**
 * Decides what a gesture on the mobile Live tab should do.
 *
 *  - start near the left edge (within [EDGE_DP] of it) and drag right
 *    -> open the sections
 *  - drag right from anywhere else -> open the categories
 *  - drag left -> open the program list
 *
 * Takes distances already converted to density-independent pixels; the caller
 * does the dp conversion.
 */
object MobileLiveGesturePolicy {

    /** A drag must travel at least this far horizontally to count as a swipe. */
    const val MIN_TRAVEL_DP = 40

    /** A swipe that starts within this distance of the left edge is an edge-swipe. */
    const val EDGE_DP = 20

    enum class Action { NONE, OPEN_SECTIONS, OPEN_CATEGORIES, OPEN_PROGRAMS }

    @JvmStatic
    fun resolve(startXDp: Float, travelXDp: Float, travelYDp: Float): Action {
        // The check is inclusive, so a drag of exactly 40 dp still counts as a swipe.
        if (abs(travelXDp) < MIN_TRAVEL_DP) return Action.NONE
        // A mostly vertical drag is not a swipe. When both travels are equal, for example 50 and
        // 50, the drag counts as horizontal.
        if (abs(travelYDp) > abs(travelXDp)) return Action.NONE
        return if (travelXDp > 0) {
            // The edge check is inclusive, so a drag starting at exactly 20 dp is an edge swipe.
            if (startXDp <= EDGE_DP) Action.OPEN_SECTIONS else Action.OPEN_CATEGORIES
        } else {
            // The travel here is always 40 dp or more to the left, because zero travel has already
            // returned NONE.
            Action.OPEN_PROGRAMS
        }
    }
}
