/*
 * Restyles a header built for LiveBlockHeader into a groups header. It hides the counter,
 * stretches the title to the parent's end, and sets fixed margins, typography and a divider pinned
 * to the bottom. The header must have MarginLayoutParams, and the title and divider must be
 * ConstraintLayout children, or the casts throw ClassCastException. The method sets the top
 * padding, title start margin and divider margins that LiveBlockHeader.setSpacing also sets, so
 * whichever runs last wins for those values.
 */
package com.velmevik.ui.controls

import android.content.res.Resources
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.velmevik.R
import com.velmevik.ui.theme.AnyPlayer2Caps
import com.velmevik.ui.theme.AnyPlayer2Theme

object NicePlayerGroupsHeader {
    @JvmStatic
    fun apply(header: View, title: CharSequence) {
        val resources = header.resources
        header.layoutParams = (header.layoutParams as ViewGroup.MarginLayoutParams).apply {
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            marginStart = dimenPx(resources, R.dimen.niceplayer_live_groups_header_margin)
            // marginStart has just been assigned above, so both side margins are equal.
            marginEnd = marginStart
            topMargin = dimenPx(resources, R.dimen.niceplayer_live_groups_header_top)
            bottomMargin = dimenPx(resources, R.dimen.niceplayer_live_groups_header_gap)
        }
        header.minimumHeight = dimenPx(resources, R.dimen.niceplayer_live_groups_header_min_h)
        // All padding is cleared, including any top padding set by setSpacing.
        header.setPadding(0, 0, 0, 0)

        LiveBlockHeader.counter(header).visibility = View.GONE
        LiveBlockHeader.title(header).apply {
            text = title
            isAllCaps = AnyPlayer2Caps.isEnabled()
            letterSpacing = -0.025f
            typeface = AnyPlayer2Theme.typeface(context)
            setTextColor(resources.getColor(R.color.niceplayer_live_groups_header_text, context.theme))
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.niceplayer_live_groups_header_text_size)
            )
            maxLines = 3
            minHeight = dimenPx(resources, R.dimen.niceplayer_live_groups_header_title_min_h)
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                marginStart = dimenPx(resources, R.dimen.niceplayer_live_groups_header_padding)
                marginEnd = marginStart
                // With the counter gone, the title's end moves from the counter's start to the
                // parent's end, so it can use the full width over up to three lines.
                endToStart = ConstraintLayout.LayoutParams.UNSET
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            }
        }
        header.findViewById<View>(R.id.liveHeaderDividerV).apply {
            setBackgroundColor(resources.getColor(R.color.niceplayer_live_groups_header_line, context.theme))
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                marginStart = 0
                marginEnd = 0
                topMargin = dimenPx(resources, R.dimen.niceplayer_live_groups_header_gap)
                height = dimenPx(resources, R.dimen.niceplayer_live_groups_header_line_h)
                // Anchors the divider to the header bottom, with the same gap above it as the
                // header's bottom margin.
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }
        }
    }

    /**
     * Converts a dimension resource to whole pixels.
     */
    private fun dimenPx(resources: Resources, id: Int): Int = resources.getDimensionPixelSize(id)
}
