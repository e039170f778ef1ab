/*
 * Builds display-only rows that show a label and a value on the device and about pages. `supports`
 * decides whether a page uses them: only when it is informational and its id is one of those two.
 * `bind` fills both texts with the same size and typeface, sets 12dp vertical padding, and turns
 * the row into non-interactive text.
 */
package com.velmevik.ui.mobile.settings

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velmevik.R

/** Display-only fact rows for informational Settings pages. */
object NicePlayerSettingsTouchFacts {

    /** Only the informational about and device pages use fact rows. */
    fun supports(screenId: String, informational: Boolean): Boolean =
        informational && (screenId == "application/device" || screenId == "application/about")

    /** Inflates one fact row. */
    fun create(parent: ViewGroup): View =
        LayoutInflater.from(parent.context).inflate(
            R.layout.item_niceplayer_settings_touch_fact,
            parent,
            false
        )

    /** Binds label and value text and makes the row non-interactive. */
    fun bind(
        view: View,
        label: CharSequence,
        value: CharSequence?,
        narrow: Boolean,
        typeface: Typeface?
    ) {
        val density = view.resources.displayMetrics.density
        // Same half-up rounding as elsewhere: 12dp at density 2.0 gives 24.5, which becomes 24px.
        fun dp(value: Int): Int = (value * density + 0.5f).toInt()
        // Only vertical padding is set. The horizontal padding is zeroed, so the content spans the
        // full width.
        view.findViewById<View>(R.id.niceplayerSettingsTouchFactContent).setPaddingRelative(
            0,
            dp(12),
            0,
            dp(12)
        )
        view.findViewById<TextView>(R.id.labelTv_MobileSettingsRow).apply {
            text = label
            // Label and value share one size, 13 when narrow and 14 otherwise, so the two columns
            // line up.
            textSize = if (narrow) 13f else 14f
            this.typeface = typeface
        }
        view.findViewById<TextView>(R.id.valueTv_MobileSettingsRow).apply {
            // A null value leaves the value text empty.
            text = value
            textSize = if (narrow) 13f else 14f
            this.typeface = typeface
        }
        // Android's `setOnClickListener` marks a view clickable, so `isClickable = false` has to
        // come after it to take effect.
        view.setOnClickListener(null)
        view.isClickable = false
        // With clicking and focus off, keyboard or remote navigation skips the row.
        view.isFocusable = false
    }
}
