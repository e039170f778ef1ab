/*
 * An auto-hiding thumb scrollbar drawn as a rounded bar at the view's full width. A follow
 * overload attaches a scroll listener to a NestedScrollView or RecyclerView. On each scroll event
 * the listener turns the position into a 0..1 fraction and a visible share, calls render, and
 * reposts a hide Runnable so the thumb disappears IDLE_MS after the last event. render computes
 * the thumb size and offset with ScrollThumb from the view's current height, and onDraw paints
 * them.
 */
package com.velmevik.ui.controls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.R

/**
 * Slim auto-hiding edge scrollbar for a Live list/grid.
 */
class LiveScrollIndicator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Thumb offset and height in pixels from this view's top, recomputed only by render.
     */
    private var thumbTop = 0f
    private var thumbHeightPx = 0f
    private var minThumbPx = THUMB_DP * resources.displayMetrics.density

    init {
        paint.color = ContextCompat.getColor(context, R.color.anyplayer2_outline)
        paint.style = Paint.Style.FILL
        thumbHeightPx = minThumbPx
        // Stays hidden until the first render with show set to true.
        visibility = GONE
    }

    /**
     * Passes -1.0 as the visible share, which marks it as unknown.
     */
    fun render(show: Boolean, fraction: Double) = render(show, fraction, -1.0)

    fun render(show: Boolean, fraction: Double, visibleFraction: Double) {
        if (!show) {
            visibility = GONE
            return
        }
        // Uses the current height, so a render before layout works with a zero-length track.
        val track = height.toFloat()
        thumbHeightPx = ScrollThumb.height(track, minThumbPx, visibleFraction)
        thumbTop = ScrollThumb.top(track, thumbHeightPx, fraction)
        visibility = VISIBLE
        invalidate()
    }

    fun setMinThumbHeight(heightPx: Float) {
        // Negative values become 0. The new minimum affects thumb height only from the next render
        // call.
        minThumbPx = heightPx.coerceAtLeast(0f)
        invalidate()
    }

    // Bind to a Live detail pane: show the thumb while it scrolls, hide it
    // after a short idle.
    fun follow(scroller: NestedScrollView) {
        val hide = Runnable { render(false, 0.0) }
        // NestedScrollView keeps a single scroll listener, so this replaces any earlier one.
        scroller.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, _ ->
                val child = v.getChildAt(0)
                val visible = v.height - v.paddingTop - v.paddingBottom
                val content = if (child != null) child.height else 0
                // For example, a 1000 px viewport with no padding over a 3000 px child gives
                // maxScroll 2000, and scrollY 500 gives fraction 0.25.
                val maxScroll = if (child == null) 0 else content - visible
                // Removing before reposting keeps at most one pending hide, so the delay restarts
                // on every scroll event.
                removeCallbacks(hide)
                if (maxScroll <= 0) {
                    render(false, 0.0)
                    return@OnScrollChangeListener
                }
                render(true, scrollY.toDouble() / maxScroll, ScrollThumbVisibleShare.forPanel(visible, content))
                postDelayed(hide, IDLE_MS)
            }
        )
    }

    // Bind to a Live list/grid: same show-then-idle-hide contract.
    fun follow(list: androidx.recyclerview.widget.RecyclerView) {
        val hide = Runnable { render(false, 0.0) }
        // This adds a listener rather than replacing one, so each follow call on the same list
        // adds another.
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recycler: RecyclerView, dx: Int, dy: Int) {
                val range = recycler.computeVerticalScrollRange()
                val extent = recycler.computeVerticalScrollExtent()
                // For example, range 5000 and extent 1000 give maxScroll 4000, and an offset of
                // 1000 gives fraction 0.25.
                val maxScroll = range - extent
                removeCallbacks(hide)
                if (maxScroll <= 0) {
                    render(false, 0.0)
                    return
                }
                render(true, recycler.computeVerticalScrollOffset().toDouble() / maxScroll, ScrollThumbVisibleShare.forPanel(extent, range))
                postDelayed(hide, IDLE_MS)
            }
        })
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (visibility != VISIBLE) return
        // A corner radius of half the width rounds both ends fully once the thumb is at least as
        // tall as it is wide.
        val r = width / 2f
        canvas.drawRoundRect(0f, thumbTop, width.toFloat(), thumbTop + thumbHeightPx, r, r, paint)
    }

    companion object {
        private const val IDLE_MS = 700L
        private const val THUMB_DP = 24f

        // Share of the list visible from attached rows (-1 = unknown).
        @JvmStatic
        fun visibleFraction(list: androidx.recyclerview.widget.RecyclerView?): Double {
            val lm = list?.layoutManager ?: return -1.0
            val h = list.height
            if (h <= 0) return -1.0
            var visible = 0
            for (i in 0 until lm.childCount) {
                val child = lm.getChildAt(i) ?: continue
                if (child.bottom > 0 && child.top < h) visible++
            }
            return visibleFractionForItems(visible, lm.itemCount)
        }

        @JvmStatic
        fun visibleFractionForItems(visible: Int, total: Int): Double =
            ScrollThumbVisibleShare.forItems(visible, total)
    }
}
