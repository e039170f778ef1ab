package com.velmevik.ui.mobile.playlist

import kotlin.math.abs

/**
 * Left-swipe → Actions open. The gesture must travel at least 40 dp to the
 * left and be at least as horizontal as it is vertical so scrolling lists stay
 * scrolling lists. All inputs are deltas, so the rule is pure and testable.
 */
object MobileChannelListsGesturePolicy {
    /** @param travelXDp finger travel so far; negative = swiping left */
    @JvmStatic
    fun opensActions(travelXDp: Float, travelYDp: Float): Boolean {
        // Exactly -40 dp qualifies: (-40, 40) opens, while (-39, 0) and (-50, 60) do not.
        if (travelXDp > -40.0f) return false
        return abs(travelYDp) <= abs(travelXDp)
    }
}
