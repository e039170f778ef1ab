package com.velmevik.ui.mobile.library

import kotlin.math.abs

/**
 * The swipe gestures of the mobile library, decided from the gesture's geometry alone. All
 * thresholds work in density-independent points.
 */
object MobileLibraryGesturePolicy {

    /** A swipe must cover this much horizontal travel to be an intent at all. */
    const val MIN_TRAVEL_DP = 40

    /** Horizontal must beat vertical by this factor, so a list scroll stays a scroll. */
    private const val DIAGONAL_RATIO = 1.3f

    /** A sections swipe must start within this distance of the screen's left edge. */
    const val EDGE_DP = 20

    enum class Action { NONE, OPEN_SECTIONS, OPEN_CATEGORIES, OPEN_CARD, CLOSE_DRAWER }

    /**
     * Decide the gesture. X grows rightward. Left-to-right from the edge opens the sections drawer,
     * left-to-right from inside opens the categories drawer, right-to-left opens the title card, and
     * with a drawer open a right-to-left swipe closes it. Vertical scrolls, sub-threshold twitches
     * and a left-to-right swipe while a drawer is open resolve to [Action.NONE].
     */
    @JvmStatic
    fun resolve(
        startXDp: Float,
        travelXDp: Float,
        travelYDp: Float,
        drawerOpen: Boolean = false
    ): Action {
        // Checked first, so a twitch or a vertical scroll never closes an open drawer either.
        if (!isHorizontalIntent(travelXDp, travelYDp)) {
            return Action.NONE
        }
        // With a drawer open the start position does not matter; only the direction does.
        if (drawerOpen) {
            return if (travelXDp < 0) Action.CLOSE_DRAWER else Action.NONE
        }
        return when {
            // Travel here is at least MIN_TRAVEL_DP, so it is never zero. The edge check is
            // inclusive: a swipe starting at 20 dp opens the sections drawer.
            travelXDp > 0 ->
                if (startXDp <= EDGE_DP) Action.OPEN_SECTIONS else Action.OPEN_CATEGORIES
            else -> Action.OPEN_CARD
        }
    }

    /**
     * E.g. 50 dp across and 30 down is horizontal (30 × 1.3 = 39); 50 across and 40 down is not,
     * since it needs 52.
     */
    private fun isHorizontalIntent(travelXDp: Float, travelYDp: Float): Boolean =
        abs(travelXDp) >= MIN_TRAVEL_DP &&
            abs(travelXDp) >= abs(travelYDp) * DIAGONAL_RATIO
}
