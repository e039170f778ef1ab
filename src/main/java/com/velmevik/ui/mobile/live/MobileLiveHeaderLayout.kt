/*
 * Lays out and wires the phone live-screen header: the menu, search and view-mode controls, the
 * divider and the category picker. Each method finds views by ID under the given root and skips
 * any view that is missing or whose layout params have the wrong type. applyGeometry takes pixel
 * metrics and, in two-panel mode, sends each value through a dp round trip into
 * TabletLandscapeChrome.columnInsetDp. bindCategoryPicker and bindTaps are independent of the
 * geometry, and nothing is stored between calls.
 */
package com.velmevik.ui.mobile.live

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Theme

/** Phone-header geometry (insets, gaps, dividers) in pixels. */
object MobileLiveHeaderLayout {
    /**
     * The receiver is the display density and the result is truncated: density 2.5 and 15 dp give
     * 37.5, which becomes 37 px.
     */
    private fun Float.dpToPx(dp: Int): Int = (dp * this).toInt()
    /**
     * Rounds to the nearest dp: 37 px at density 2.5 is 14.8, which becomes 15 dp.
     */
    private fun Int.pxToDp(density: Float): Int = Math.round(this / density)

    /**
     * All values are in pixels; applyGeometry uses iconPx and headerControlGapPx only to offset
     * the search control.
     */
    class Metrics(
        val iconPx: Int,
        val menuStartPx: Int,
        val headerControlGapPx: Int,
        val dividerStartPx: Int,
    )

    /**
     * Applies computed margins and end constraints to the header views.
     */
    @JvmStatic
    fun applyGeometry(root: View, twoPanel: Boolean, density: Float, metrics: Metrics) {
        // In two-panel mode the dp round trip can lose a pixel to rounding and truncation; in
        // other modes the pixel value passes through unchanged.
        fun inset(columnPx: Int): Int =
            if (twoPanel) density.dpToPx(TabletLandscapeChrome.columnInsetDp(columnPx.pxToDp(density))) else columnPx

        // Each icon sits adjacent to the control on its right, plus a gap.
        val viewStart = metrics.dividerStartPx
        // These are end margins, so search sits one icon plus one gap further from the parent end
        // than view; divider 16, icon 24 and gap 8 give 40.
        val searchStart = viewStart + metrics.iconPx + metrics.headerControlGapPx

        // The menu keeps its own constraints and only its start margin changes.
        root.findViewById<View>(R.id.menuTv_MobileLiveFrag)?.let { menu ->
            (menu.layoutParams as? ViewGroup.MarginLayoutParams)
                ?.let { it.marginStart = inset(metrics.menuStartPx); menu.layoutParams = it }
        }

        // Both controls are re-anchored to the parent's end edge so the computed end margins alone
        // decide where they sit.
        listOf(
            R.id.searchTv_MobileLiveFrag to searchStart,
            R.id.viewTv_MobileLiveFrag to viewStart,
        ).forEach { (id, start) ->
            root.findViewById<View>(id)?.let { view ->
                (view.layoutParams as? ConstraintLayout.LayoutParams)
                    ?.let {
                        // Start and end-to-start links from the inflated layout are cleared;
                        // otherwise they would compete with the end anchor and shift the control.
                        it.startToStart = ConstraintLayout.LayoutParams.UNSET
                        it.startToEnd = ConstraintLayout.LayoutParams.UNSET
                        it.endToStart = ConstraintLayout.LayoutParams.UNSET
                        it.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                        // Zeroing the start margin leaves the end margin as the only horizontal
                        // offset.
                        it.marginStart = 0
                        it.marginEnd = inset(start)
                        // Assigning the params back is what makes the view request a new layout.
                        view.layoutParams = it
                    }
            }
        }

        // The divider is inset by the same amount on both sides.
        root.findViewById<View>(R.id.headerDividerV_MobileLiveFrag)?.let { divider ->
            (divider.layoutParams as? ViewGroup.MarginLayoutParams)
                ?.let { it.marginStart = inset(metrics.dividerStartPx); it.marginEnd = inset(metrics.dividerStartPx); divider.layoutParams = it }
        }
    }

    /**
     * Sets the caption in the accent colour, the bold group title and the accent chevron, then
     * gives the tappable container a spoken description that includes groupTitle and a bordered
     * background.
     */
    @JvmStatic
    fun bindCategoryPicker(root: View, groupTitle: String) {
        val ctx: Context = root.context
        val accent = AnyPlayer2Theme.accent()
        val tf = AnyPlayer2Theme.typeface(ctx)

        root.findViewById<TextView>(R.id.categoryCaptionTv_MobileLiveFrag)?.apply {
            text = IPTVApplication.getStringUI(R.string.anyplayer2_live_categories)
            setTextColor(accent)
            setTypeface(tf, Typeface.NORMAL)
        }

        root.findViewById<TextView>(R.id.groupTv_MobileLiveFrag)?.apply {
            text = groupTitle
            setTypeface(tf, Typeface.BOLD)
        }

        root.findViewById<TextView>(R.id.groupChevronTv_MobileLiveFrag)?.setTextColor(accent)

        root.findViewById<View>(R.id.titleLl_MobileLiveFrag)?.also { titleLl ->
            titleLl.contentDescription = IPTVApplication.getStringUI(
                R.string.anyplayer2_mobile_live_category_picker_a11y,
                groupTitle,
            )
            titleLl.background = categoryPickerBackground(ctx)
        }
    }

    /**
     * Converts both dimensions to dp because AnyPlayer2Focus.fill receives dp values here; the
     * border is first rounded to whole pixels by getDimensionPixelSize, while the radius keeps its
     * exact float value.
     */
    private fun categoryPickerBackground(ctx: Context): GradientDrawable {
        val radiusDp = ctx.resources.getDimension(R.dimen.anyplayer2_mobile_live_category_picker_radius) / ctx.resources.displayMetrics.density
        val borderDp = ctx.resources.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_category_picker_border) /
            ctx.resources.displayMetrics.density
        return AnyPlayer2Focus.fill(
            ctx,
            radiusDp,
            Utils.getColor(R.color.anyplayer2_live_category_picker_bg),
            Utils.getColor(R.color.anyplayer2_live_category_picker_border),
            borderDp,
        )
    }

    /**
     * Attaches one click callback to each of the four header controls, and any control absent from
     * root gets no listener.
     */
    @JvmStatic
    fun bindTaps(
        root: View,
        onMenu: () -> Unit,
        onCategories: () -> Unit,
        onSearch: () -> Unit,
        onViewMode: () -> Unit,
    ) {
        root.findViewById<View>(R.id.menuTv_MobileLiveFrag)?.setOnClickListener { onMenu() }
        root.findViewById<View>(R.id.titleLl_MobileLiveFrag)?.setOnClickListener { onCategories() }
        root.findViewById<View>(R.id.searchTv_MobileLiveFrag)?.setOnClickListener { onSearch() }
        root.findViewById<View>(R.id.viewTv_MobileLiveFrag)?.setOnClickListener { onViewMode() }
    }
}
