/*
 * Static helpers that style a Live block header view, which holds a title text, a counter text and
 * a divider, looked up by id on each call rather than cached. bind sets both texts, setSmallTitle
 * switches the title's typography, and setSpacing sets the header height, top padding, title and
 * counter insets and divider margins from one of four spacing modes. setGuideTitleSize only
 * replaces the title's text size, so calling setSmallTitle afterwards overwrites it.
 */
package com.velmevik.ui.controls

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velmevik.R
import com.velmevik.main.Utils

/**
 * Spacing modes passed to setSpacing; any other value is treated as SPACING_DENSE.
 */
object LiveBlockHeader {
    const val SPACING_ROOMY = 1
    const val SPACING_DENSE = 0
    const val SPACING_SEARCH = 2
    const val SPACING_GUIDE = 3
    /**
     * Letter spacing in ems, applied only in the small title style.
     */
    private const val SMALL_TRACKING = 0.06f

    @JvmStatic
    fun title(header: View): TextView = header.findViewById(R.id.liveHeaderLeftTv)

    @JvmStatic
    fun counter(header: View): TextView = header.findViewById(R.id.liveHeaderRightTv)

    @JvmStatic
    fun bind(header: View, titleText: CharSequence?, counterText: CharSequence? = null) {
        title(header).text = titleText ?: ""
        counter(header).text = counterText ?: ""
    }

    @JvmStatic
    fun bind(header: View, titleText: CharSequence?) {
        bind(header, titleText, null)
    }

    // Switches the title between the small caps caption style and the regular row style.
    @JvmStatic
    fun setSmallTitle(header: View, small: Boolean) {
        val tv = title(header)
        tv.isAllCaps = small
        tv.letterSpacing = if (small) SMALL_TRACKING else 0f
        tv.setTextColor(
            Utils.getColor(
                if (small) R.color.anyplayer2_text_tertiary else R.color.anyplayer2_text_primary
            )
        )
        val size = if (small) R.dimen.anyplayer2_ts_caption else R.dimen.anyplayer2_ts_list_row
        // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.resources.getDimension(size))
    }

    @JvmStatic
    fun setSpacing(header: View, spacing: Int) {
        val resources = header.resources
        // Returns the resource for the current mode in pixels; when guide is omitted, guide mode
        // uses the dense resource. For example, SPACING_SEARCH gives the dense inset but the
        // search-specific height.
        fun px(roomy: Int, dense: Int, search: Int, guide: Int = dense): Int {
            val id = when (spacing) {
                SPACING_ROOMY -> roomy
                SPACING_SEARCH -> search
                SPACING_GUIDE -> guide
                else -> dense
            }
            return resources.getDimensionPixelSize(id)
        }

        val inset = px(
            R.dimen.anyplayer2_ed_pane_inset,
            R.dimen.anyplayer2_live_header_inset,
            R.dimen.anyplayer2_live_header_inset,
            R.dimen.niceplayer_live_guide_header_inset
        )
        // Does nothing while the header has no layout params. Reassigning the params afterwards
        // makes the new height and margin take effect.
        header.layoutParams?.apply {
            height = px(
                R.dimen.anyplayer2_ed_header_h,
                R.dimen.anyplayer2_live_header_h,
                R.dimen.anyplayer2_library_search_header_h,
                R.dimen.niceplayer_live_guide_header_h
            )
            (this as? ViewGroup.MarginLayoutParams)?.bottomMargin =
                if (spacing == SPACING_GUIDE) {
                    resources.getDimensionPixelSize(R.dimen.niceplayer_live_guide_header_margin_bottom)
                } else {
                    0
                }
        }?.let { header.layoutParams = it }
        // Only the top padding depends on the mode; left, right and bottom padding are kept.
        header.setPadding(
            header.paddingLeft,
            px(
                R.dimen.anyplayer2_ed_header_pad_top,
                R.dimen.anyplayer2_live_header_top,
                R.dimen.anyplayer2_library_search_header_top,
                R.dimen.niceplayer_live_guide_header_top
            ),
            header.paddingRight,
            header.paddingBottom
        )
        title(header).apply {
            minHeight = px(
                R.dimen.anyplayer2_ed_header_title_h,
                R.dimen.anyplayer2_live_header_title_h,
                R.dimen.anyplayer2_live_header_title_h
            )
            (layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart = inset
        }
        counter(header).apply {
            (layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd = inset
        }
        header.findViewById<View>(R.id.liveHeaderDividerV).apply {
            (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                marginStart = inset
                marginEnd = inset
                topMargin = px(
                    R.dimen.anyplayer2_ed_header_gap,
                    R.dimen.anyplayer2_live_header_gap,
                    R.dimen.anyplayer2_library_search_header_gap
                )
            }
        }
        header.requestLayout()
    }

    @JvmStatic
    fun setGuideTitleSize(header: View) {
        val tv = title(header)
        tv.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            tv.resources.getDimension(R.dimen.niceplayer_live_guide_header_ts)
        )
    }
}
