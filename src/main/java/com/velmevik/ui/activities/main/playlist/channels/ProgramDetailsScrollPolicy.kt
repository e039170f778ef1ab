package com.velmevik.ui.activities.main.playlist.channels

import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Fixed-step scrolling for the TV guide details panel.
 *
 * The viewport moves by its own height minus an overlap, so part of the previously
 * visible text stays on screen after each step.
 */
object ProgramDetailsScrollPolicy {

    /** Overlap between consecutive scroll steps, in dp. */
    const val OVERLAP_DP: Int = 24

    /**
     * Returns the next scroll position for one remote step.
     *
     * A non-scrollable viewport is left at the top.
     */
    @JvmStatic
    fun scrollTarget(scrollView: NestedScrollView, up: Boolean, overlapPx: Int): Int {
        val content = if (scrollView.childCount > 0) scrollView.getChildAt(0) else null
        val topPadding = scrollView.paddingTop
        val bottomPadding = scrollView.paddingBottom
        val visibleHeight = scrollView.height - topPadding - bottomPadding
        val contentParams = content?.layoutParams as? ViewGroup.MarginLayoutParams
        val contentHeight = content?.height ?: 0
        val topMargin = contentParams?.topMargin ?: 0
        val bottomMargin = contentParams?.bottomMargin ?: 0
        // Child margins count as content, so they widen the scroll range.
        val totalContentHeight = contentHeight + topMargin + bottomMargin

        return scrollTarget(
            currentY = scrollView.scrollY,
            viewportHeight = visibleHeight,
            contentHeight = totalContentHeight,
            overlapPx = overlapPx,
            up = up,
        )
    }

    @JvmStatic
    fun scrollTarget(
        currentY: Int,
        viewportHeight: Int,
        contentHeight: Int,
        overlapPx: Int,
        up: Boolean,
    ): Int {
        if (viewportHeight <= 0) return 0

        val maxScroll = (contentHeight - viewportHeight).coerceAtLeast(0)
        // Content no taller than the viewport cannot scroll, so the position resets to the top.
        if (maxScroll <= 0) return 0

        // The floor of 1 keeps the view moving even when the overlap is at least the viewport
        // height. For example, a viewport of 300 with an overlap of 24 gives a step of 276.
        val step = (viewportHeight - overlapPx).coerceAtLeast(1)
        val target = if (up) {
            currentY - step
        } else {
            currentY + step
        }
        // For example, content 1000 and viewport 300 give maxScroll 700. Stepping down from 600
        // gives 876, which is clamped to 700.
        return target.coerceIn(0, maxScroll)
    }
}
