/*
 * Drives a library bottom sheet or tablet panel inside a given root view. The constructor looks up
 * the title, count, row list, action button, scrim, grip and divider views and wires a scrim tap
 * to onDismiss. applyTablet switches margins and padding between phone and tablet dimensions and
 * hands the panel geometry to TabletLibraryPanel. render fills the views and records the row count
 * and whether an action exists, and the tablet height is recomputed from those. setHeight sizes
 * the panel on phones only, adding 48 dp for each row past four, while refresh swaps rows without
 * touching the title, count, action or height.
 */
package com.velmevik.ui.mobile.library

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.theme.AnyPlayer2Focus

class MobileLibrarySheet(
    private val act: Activity,
    root: View,
    onDismiss: () -> Unit
) {
    private val panel: View = root.findViewById(R.id.sheetCl_MobileLibraryFrag)
    private val titleTv: TextView = root.findViewById(R.id.sheetTitleTv_MobileLibraryFrag)
    private val countTv: TextView = root.findViewById(R.id.sheetCountTv_MobileLibraryFrag)
    private val rowsRv: RecyclerView = root.findViewById(R.id.sheetRowsRv_MobileLibraryFrag)
    private val actionTv: TextView = root.findViewById(R.id.sheetActionTv_MobileLibraryFrag)
    private val scrimV: View = root.findViewById(R.id.sheetScrimV_MobileLibraryFrag)
    private val adapter = MobileLibrarySheetAdapter(act)
    private val gripV: View = root.findViewById(R.id.gripV_MobileLibraryFrag)
    private val dividerV: View = root.findViewById(R.id.sheetDividerV_MobileLibraryFrag)
    /**
     * Set only by applyTablet. When true, setHeight does nothing and applyTabletHeight takes over
     * sizing.
     */
    private var tablet = false
    /**
     * This and hasAction hold the last rendered state used for tablet height, so calling
     * applyTablet before any render sizes the panel for zero rows and no action.
     */
    private var contentRows = 0
    private var hasAction = false

    init {
        scrimV.setOnClickListener { onDismiss() }
        // Swallow clicks so they don't reach the scrim behind the panel
        panel.setOnClickListener { }
        rowsRv.layoutManager = LinearLayoutManager(act)
        rowsRv.adapter = adapter
        rowsRv.itemAnimator = null
    }

    fun applyTablet(tablet: Boolean, columnPinned: Boolean) {
        this.tablet = tablet
        TabletLibraryPanel.apply(act, panel, scrimV, gripV, tablet, columnPinned)
        // Runs after TabletLibraryPanel.apply has set up the panel, and uses whatever contentRows
        // and hasAction the last render left.
        applyTabletHeight()
        val side = dimen(if (tablet) R.dimen.anyplayer2_tablet_lib_panel_pad else R.dimen.anyplayer2_mobile_live_sheet_pad)
        setBox(titleTv, side, dimen(if (tablet) R.dimen.anyplayer2_tablet_lib_panel_title_top else R.dimen.anyplayer2_mobile_live_sheet_title_top))
        setEnd(countTv, side)
        // The title gets no end margin here because setBox leaves marginEnd alone when end is 0.
        setBox(dividerV, side, dimen(if (tablet) R.dimen.anyplayer2_tablet_lib_panel_divider_top else R.dimen.anyplayer2_mobile_live_sheet_divider_top), side)
        val rowSide = dimen(if (tablet) R.dimen.anyplayer2_tablet_lib_panel_row_pad else R.dimen.anyplayer2_mobile_live_side)
        // Only the horizontal padding changes; the existing top and bottom padding are kept.
        rowsRv.setPaddingRelative(rowSide, rowsRv.paddingTop, rowSide, rowsRv.paddingBottom)
        setTop(rowsRv, dimen(if (tablet) R.dimen.anyplayer2_tablet_lib_panel_body_top else R.dimen.anyplayer2_mobile_lib_sheet_body_top))
        val actionSide = dimen(if (tablet) R.dimen.anyplayer2_tablet_lib_panel_action_pad else R.dimen.anyplayer2_mobile_live_side)
        (actionTv.layoutParams as ConstraintLayout.LayoutParams).apply {
            marginStart = actionSide
            marginEnd = actionSide
            bottomMargin = dimen(if (tablet) R.dimen.anyplayer2_tablet_lib_panel_action_bottom else R.dimen.anyplayer2_mobile_lib_filters_reset_bottom)
        }.also { actionTv.layoutParams = it }
    }

    @JvmOverloads
    fun setHeight(dimenRes: Int, rows: Int = MobileLibrarySheetHeight.FRAME_ROWS) {
        // Tablet height comes from applyTabletHeight instead, so a phone-style height request is
        // ignored there.
        if (tablet) return
        // Example: six rows give 2 × 48 = 96 extra dp, converted to pixels and rounded, on top of
        // the base dimension; four or fewer rows add nothing.
        val target = act.resources.getDimensionPixelSize(dimenRes) +
            Math.round(Utils.convertDpToPixel(MobileLibrarySheetHeight.extraDp(rows), act))
        val p = panel.layoutParams
        // Skips reassigning layoutParams when the height is unchanged, which avoids an extra
        // layout request.
        if (p.height == target) return
        p.height = target
        panel.layoutParams = p
    }

    private fun applyTabletHeight() {
        if (!tablet) return
        val height = TabletLibraryLayout.panelHeightDp(
            TabletLibraryPanel.availableHeightDp(act, panel),
            contentRows,
            hasAction
        )
        TabletLibraryPanel.setHeight(act, panel, height)
    }

    private fun dimen(id: Int) = act.resources.getDimensionPixelSize(id)

    /**
     * A zero or negative end cannot clear an existing end margin, because it is treated as "leave
     * as is".
     */
    private fun setBox(view: View, start: Int, top: Int, end: Int = 0) {
        (view.layoutParams as ConstraintLayout.LayoutParams).apply {
            marginStart = start
            topMargin = top
            if (end > 0) marginEnd = end
        }.also { view.layoutParams = it }
    }

    private fun setEnd(view: View, end: Int) {
        (view.layoutParams as ConstraintLayout.LayoutParams).apply { marginEnd = end }.also { view.layoutParams = it }
    }

    private fun setTop(view: View, top: Int) {
        (view.layoutParams as ConstraintLayout.LayoutParams).apply { topMargin = top }.also { view.layoutParams = it }
    }

    fun render(
        title: String,
        count: String,
        rows: List<MobileLibrarySheetAdapter.Row>,
        action: String?,
        onRow: (Int) -> Unit,
        onAction: () -> Unit
    ) {
        titleTv.text = title
        countTv.text = count
        // An empty count string removes the count view from layout rather than showing blank text.
        countTv.visibility = if (count.isEmpty()) View.GONE else View.VISIBLE
        adapter.submit(rows, onRow)
        // These two values must be stored before applyTabletHeight on the next line, which reads
        // them.
        contentRows = rows.size
        hasAction = !action.isNullOrEmpty()
        applyTabletHeight()
        // With no action text the button is hidden and the method stops, so any earlier text and
        // click listener stay on the hidden view.
        if (action.isNullOrEmpty()) {
            actionTv.visibility = View.GONE
            return
        }
        actionTv.visibility = View.VISIBLE
        actionTv.text = action
        // The outlined background is rebuilt on every render that has an action, from the radius
        // and stroke constants, a transparent fill and the outline colour.
        actionTv.background = AnyPlayer2Focus.fill(
            act,
            BUTTON_RADIUS_DP,
            Color.TRANSPARENT,
            Utils.getColor(R.color.anyplayer2_outline),
            BUTTON_STROKE_DP
        )
        actionTv.setOnClickListener { onAction() }
    }

    /**
     * contentRows and hasAction are not updated here, so a tablet panel keeps the height from the
     * last render even if the row count changes.
     */
    fun refresh(rows: List<MobileLibrarySheetAdapter.Row>) {
        adapter.update(rows)
    }

    private companion object {
        private const val BUTTON_RADIUS_DP = 11f
        private const val BUTTON_STROKE_DP = 2f
    }
}
