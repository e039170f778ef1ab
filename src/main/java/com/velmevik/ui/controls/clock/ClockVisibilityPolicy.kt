package com.velmevik.ui.controls.clock

/**
 * Whether the clock may show: no panel may overlap it. A layer that fills the whole frame is the
 * screen's backdrop, not a panel, and never hides the clock. Pure arithmetic, no android.*.
 */
object ClockVisibilityPolicy {

    /** Quiet time after the last layout pass before the clock is checked. */
    const val SETTLE_MS = 150L

    /** Screen rectangle, right and bottom exclusive. */
    data class Rect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        fun intersects(o: Rect): Boolean = left < o.right && o.left < right && top < o.bottom && o.top < bottom
        fun contains(o: Rect): Boolean = left <= o.left && top <= o.top && right >= o.right && bottom >= o.bottom
    }

    @JvmStatic
    fun clockVisible(clock: Rect, frame: Rect, covering: List<Rect>): Boolean =
        covering.none { !it.contains(frame) && it.intersects(clock) }
}
