package com.velmevik.ui.controls.clock

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.velmevik.R

/**
 * Watches one clock container and keeps its clock view hidden whenever any *other* visible,
 * filled panel inside the container's parent overlaps it.
 */
object ClockOverlapWatcher {

    // Keyed by a unique id, so this can never collide with other views' tags.
    private val TAG_KEY = R.id.anyplayer2_clock_overlap_watcher

    @JvmStatic
    fun attach(clockContainer: View?, clockView: View?) {
        // Clears any earlier watcher's pending check and tag first, so a repeat attach leaves one
        // tagged watcher.
        detach(clockContainer)
        if (clockContainer == null || clockView == null) {
            return
        }

        // Overlaps are measured against the container's siblings, so without a parent ViewGroup
        // nothing is attached.
        val root = clockContainer.parent as? ViewGroup ?: return

        val watcher = Watcher(root, clockContainer, clockView)
        clockContainer.setTag(TAG_KEY, watcher)
        root.viewTreeObserver.addOnGlobalLayoutListener(watcher)
        // Runs once right away so the clock state is set without waiting for the next layout pass.
        watcher.onGlobalLayout()
    }

    @JvmStatic
    fun detach(clockContainer: View?) {
        // Null containers and containers with no watcher are ignored.
        val watcher = clockContainer?.getTag(TAG_KEY) as? Watcher ?: return
        watcher.release()
        clockContainer?.setTag(TAG_KEY, null)
    }

    @JvmStatic
    fun rectOf(view: View): ClockVisibilityPolicy.Rect {
        val location = IntArray(2)
        // Screen coordinates put every rectangle in one space, e.g. a view at (100, 40) sized
        // 200x50 gives Rect(100, 40, 300, 90).
        view.getLocationOnScreen(location)
        return ClockVisibilityPolicy.Rect(
            location[0],
            location[1],
            location[0] + view.width,
            location[1] + view.height,
        )
    }

    /**
     * Every View that actually *draws* into its rectangle: it has a background, is on screen,
     * has a non-empty size, and is not the clock container itself.
     */
    @JvmStatic
    fun isLayer(child: View, clockContainer: View): Boolean {
        if (child === clockContainer) return false
        if (child.visibility != View.VISIBLE) return false
        // A view without a background is not a layer; collectLayers searches its children instead.
        if (child.background == null) return false
        return child.width > 0 && child.height > 0
    }

    /**
     * Walks the tree depth-first. A layer is collected as a whole; only groups that are not
     * layers themselves are descended into.
     */
    @JvmStatic
    fun collectLayers(group: ViewGroup, clockContainer: View, into: MutableList<ClockVisibilityPolicy.Rect>) {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            // The container's whole subtree is skipped, so the clock's own panels never count as
            // covering it.
            if (child === clockContainer) continue
            if (child.visibility != View.VISIBLE) continue

            // A layer's children are never visited; its rectangle already covers them.
            if (isLayer(child, clockContainer)) {
                into.add(rectOf(child))
            } else if (child is ViewGroup) {
                collectLayers(child, clockContainer, into)
            }
        }
    }

    private class Watcher(
        private val root: ViewGroup,
        private val clockContainer: View,
        private val clockView: View,
    ) : ViewTreeObserver.OnGlobalLayoutListener {

        private var pending: Runnable? = null

        /**
         * Each layout pass cancels the scheduled check and restarts the delay, so a burst of
         * layouts leads to one check after it ends.
         */
        override fun onGlobalLayout() {
            cancel()
            val settle = Runnable { apply() }
            pending = settle
            clockView.postDelayed(settle, ClockVisibilityPolicy.SETTLE_MS)
        }

        fun cancel() {
            pending?.let { clockView.removeCallbacks(it) }
            pending = null
        }

        fun release() {
            cancel()
            root.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }

        private fun apply() {
            pending = null
            // While the container is hidden, the clock keeps whatever visibility it last had.
            if (clockContainer.visibility != View.VISIBLE) {
                return
            }
            val frame = rectOf(root)
            val covering = ArrayList<ClockVisibilityPolicy.Rect>()
            collectLayers(root, clockContainer, covering)

            val visible = ClockVisibilityPolicy.clockVisible(
                rectOf(clockView),
                frame,
                covering,
            )

            // INVISIBLE keeps the clock's layout space, so its rectangle and the layout around it
            // stay the same.
            val next = if (visible) View.VISIBLE else View.INVISIBLE
            if (clockView.visibility != next) {
                clockView.visibility = next
            }
        }
    }
}
