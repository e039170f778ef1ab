/*
 * Inflates Settings section rows and sizes them by window size. Widths of `WIDE_MIN_DP` (700) or
 * more count as compact: tighter padding, smaller text and no chevron. Narrower widths get roomier
 * rows with the chevron. The minimum row height comes from
 * `NicePlayerSettingsTouchGeometry.sectionRowHeightDp`.
 */
package com.velmevik.ui.mobile.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velmevik.R

/** Creates and frames Settings section rows for phones and tablet side rails. */
object NicePlayerSettingsSection {

    /** Inflates one section row. */
    fun create(parent: ViewGroup): View =
        LayoutInflater.from(parent.context).inflate(
            R.layout.item_mobile_settings_section,
            parent,
            false
        )

    /** Sizes a section row for the wide rail or the narrow phone layout. */
    fun frame(view: View, widthDp: Int, heightDp: Int) {
        // Example: 800dp wide gives compact, with 8dp/12dp padding, 15 and 11 text sizes, and the
        // chevron hidden. At 400dp the values are 12dp/14dp, 17 and 12, and the chevron shows.
        val compact = widthDp >= NicePlayerSettingsTouchGeometry.WIDE_MIN_DP
        // Height is forced to WRAP_CONTENT so that `minimumHeight` acts only as a floor and longer
        // text can grow the row. This relies on the row already having layout params, which
        // inflating against `parent` provides.
        view.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }.also(view::setLayoutParams)
        view.minimumHeight = dp(
            view,
            NicePlayerSettingsTouchGeometry.sectionRowHeightDp(widthDp, heightDp)
        )
        val horizontal = dp(view, if (compact) 8 else 12)
        val vertical = dp(view, if (compact) 12 else 14)
        view.setPaddingRelative(horizontal, vertical, horizontal, vertical)
        view.findViewById<TextView>(R.id.labelTv_MobileSettingsSection).textSize =
            if (compact) 15f else 17f
        view.findViewById<TextView>(R.id.subTv_MobileSettingsSection).textSize =
            if (compact) 11f else 12f
        view.findViewById<View>(R.id.chevronIv_MobileSettingsSection).visibility =
            if (compact) View.GONE else View.VISIBLE
    }

    /**
     * Rounds half up. For example, 12dp at density 1.33 gives 15.96 + 0.5 = 16.46, which truncates
     * to 16px.
     */
    private fun dp(view: View, value: Int): Int =
        (value * view.resources.displayMetrics.density + 0.5f).toInt()
}
