/*
 * Keeps a scroll track, a thumb and two fade edges in step with a RecyclerView's vertical scroll.
 * attach registers a scroll listener, an attach-state listener and, while the list is in a window,
 * a global layout listener, and every one of them funnels into refresh. refresh sizes and moves
 * the thumb from extent, range and offset, and shows each fade only when content lies past that
 * edge. Visibility or thumb-height changes post one deferred relayout of the overlays. dispose
 * undoes all registrations, and the attached flag makes repeated attach or dispose calls no-ops.
 */
package com.velmevik.ui.mobile.live

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.R
import com.velmevik.ui.controls.ScrollThumb
import com.velmevik.ui.controls.ScrollThumbVisibleShare
import com.velmevik.ui.theme.AnyPlayer2Focus

/** Индикатор прокрутки списка категорий: трек + thumb + градиентные края. */
class LiveCategoriesScrollCue(
    private val list: RecyclerView,
    private val trackV: View,
    private val thumbV: View,
    private val edgeTopV: View,
    private val edgeBottomV: View,
) {
    /**
     * Subtracted once from each end of the list height in refresh to get the track length.
     */
    private val trackInsetPx =
        list.resources.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_category_track_inset)

    /**
     * While false, refresh, registerGlobalLayout and the posted relayout all return early.
     */
    private var attached = false
    /** Тот, на который мы повесили global layout, он освобождается при detach/rebind. */
    private var observedViewTreeObserver: ViewTreeObserver? = null

    init {
        // Each fade goes from the drawer surface colour to the same colour at zero alpha, so the
        // list seems to dissolve into the surface at that edge.
        val surface = ContextCompat.getColor(list.context, R.color.anyplayer2_mobile_live_drawer_surface)
        val transparent = ColorUtils.setAlphaComponent(surface, 0)
        edgeTopV.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(surface, transparent),
        )
        edgeBottomV.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(transparent, surface),
        )
        thumbV.background = AnyPlayer2Focus.fill(
            thumbV.context,
            THUMB_RADIUS_DP,
            ContextCompat.getColor(thumbV.context, R.color.anyplayer2_outline),
        )
    }

    fun attach() {
        if (attached) return
        attached = true
        list.addOnScrollListener(scrollListener)
        list.addOnAttachStateChangeListener(attachStateListener)
        // A list not yet in a window gets its global layout listener later, from
        // onViewAttachedToWindow.
        if (list.isAttachedToWindow) registerGlobalLayout()
        refresh()
    }

    fun dispose() {
        if (!attached) return
        attached = false
        list.removeOnScrollListener(scrollListener)
        list.removeOnAttachStateChangeListener(attachStateListener)
        // Drops any relayout still queued on the list.
        list.removeCallbacks(layoutOverlays)
        unregisterGlobalLayout()
    }

    private fun registerGlobalLayout() {
        if (!attached) return
        val o = list.viewTreeObserver
        // After a reattach the list may report a new observer, so the old one is unregistered
        // before the listener moves over.
        if (observedViewTreeObserver === o) return
        unregisterGlobalLayout()
        // A dead observer cannot take listeners; the field stays null so the next attach retries.
        if (!o.isAlive) return
        o.addOnGlobalLayoutListener(globalLayoutListener)
        observedViewTreeObserver = o
    }

    private fun unregisterGlobalLayout() {
        val o = observedViewTreeObserver ?: return
        // Calling remove on a dead observer throws IllegalStateException, so a dead one is only
        // forgotten.
        if (o.isAlive) o.removeOnGlobalLayoutListener(globalLayoutListener)
        observedViewTreeObserver = null
    }

    /** Переразметка оверлеев одним проходом после кадра. */
    private val layoutOverlays = Runnable {
        if (!attached || !list.isAttachedToWindow) return@Runnable
        // forceLayout marks each overlay so the parent's requestLayout remeasures them in the same
        // pass.
        trackV.forceLayout()
        thumbV.forceLayout()
        edgeTopV.forceLayout()
        edgeBottomV.forceLayout()
        (trackV.parent as? View)?.requestLayout()
    }

    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        refresh()
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            refresh()
        }
    }

    private val attachStateListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            registerGlobalLayout()
            refresh()
        }

        override fun onViewDetachedFromWindow(v: View) {
            list.removeCallbacks(layoutOverlays)
            unregisterGlobalLayout()
        }
    }

    fun refresh() {
        if (!attached || !list.isAttachedToWindow) return
        val extent = list.computeVerticalScrollExtent()
        val range = list.computeVerticalScrollRange()
        // Scrollable distance, e.g. range 1200 minus extent 400 gives 800.
        val scrollable = range - extent
        val track = list.height - trackInsetPx * 2
        // Hides everything when the list is unmeasured, has nothing to scroll, or the insets
        // consume its height.
        if (list.height <= 0 || scrollable <= 0 || track <= 0) {
            hideAll()
            return
        }
        val offset = list.computeVerticalScrollOffset().coerceIn(0, scrollable)
        // Scroll fraction, e.g. offset 200 of 800 gives 0.25 for the thumb position.
        val p = offset.toDouble() / scrollable
        val share = ScrollThumbVisibleShare.forPanel(extent, range)
        val thumbHeight = ScrollThumb.height(track.toFloat(), thumbV.minimumHeight.toFloat(), share)
        val thumbTop = ScrollThumb.top(track.toFloat(), thumbHeight, p)

        // The top fade shows once scrolled down at all, and the bottom fade until the end is
        // reached.
        val above = offset > 0
        val below = offset < scrollable
        val tv = if (above) View.VISIBLE else View.GONE
        val bv = if (below) View.VISIBLE else View.GONE
        // Compared before the assignments below, so it is true only when some visibility or the
        // thumb height actually changes.
        val needsLayout =
            (trackV.visibility == View.VISIBLE && thumbV.visibility == View.VISIBLE &&
                edgeTopV.visibility == tv && edgeBottomV.visibility == bv &&
                (thumbV.layoutParams.height == thumbHeight.toInt()))
                .not()

        trackV.visibility = View.VISIBLE
        thumbV.visibility = View.VISIBLE
        edgeTopV.visibility = tv
        edgeBottomV.visibility = bv
        (thumbV.layoutParams as ViewGroup.LayoutParams).let { lp ->
            if (lp.height != thumbHeight.toInt()) {
                lp.height = thumbHeight.toInt()
                thumbV.layoutParams = lp
            }
        }
        // translationY moves the thumb without a layout pass, so plain scrolling posts no
        // relayout.
        thumbV.translationY = thumbTop
        if (needsLayout) list.run {
            // Removing before posting merges several refreshes within one frame into a single
            // relayout.
            removeCallbacks(layoutOverlays)
            post(layoutOverlays)
        }
    }

    private fun hideAll() {
        trackV.visibility = View.GONE
        thumbV.visibility = View.GONE
        edgeTopV.visibility = View.GONE
        edgeBottomV.visibility = View.GONE
    }

    private companion object {
        const val THUMB_RADIUS_DP = 1.5f
    }
}
