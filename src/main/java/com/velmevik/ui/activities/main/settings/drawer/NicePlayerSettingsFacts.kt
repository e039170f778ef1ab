/*
 * Builds and restyles non-focusable fact rows for the "application/about" and "application/device"
 * screens. create returns a horizontal row with a weighted column holding a label and a value,
 * plus a hidden chevron view. These views reuse the drawer row ids, so lookups by those ids, such
 * as the ones in refresh, find them. owns recognises such a row by the marker id on the inner
 * column. refresh resets its look: not focusable, a rounded surface background, a muted label, a
 * primary-coloured value and a hidden chevron.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.R
import com.velmevik.ui.theme.AnyPlayer2Focus

/** Read-only fact rows (label above value) of the TV About and Device pages. */
internal object NicePlayerSettingsFacts {

    @JvmStatic
    fun supports(screenId: String): Boolean = screenId == "application/about" || screenId == "application/device"

    @JvmStatic
    fun create(parent: ViewGroup): View {
        val context = parent.context
        val density = context.resources.displayMetrics.density
        fun dp(value: Int) = (value * density + 0.5f).toInt()
        val content = LinearLayout(context).apply {
            id = R.id.niceplayerSettingsFactContent
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(6), dp(14), dp(6))
        }
        // Compact lines, so the six facts and Log out of the Account page fit the rows' view
        // whole: the facts take no focus, so nothing could scroll them back into view.
        content.addView(TextView(context).apply { id = R.id.labelTv_SettingsDrawerRow; includeFontPadding = false })
        content.addView(TextView(context).apply { id = R.id.valueTv_SettingsDrawerRow; includeFontPadding = false })
        val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        // Zero width with weight 1 gives the text column all the width left beside the chevron.
        row.addView(content, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(TextView(context).apply {
            id = R.id.chevronTv_SettingsDrawerRow
            visibility = View.GONE
        })
        row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return row
    }

    @JvmStatic
    fun owns(row: View): Boolean = row.findViewById<View?>(R.id.niceplayerSettingsFactContent) != null

    @JvmStatic
    fun refresh(row: View) {
        val context = row.context
        row.isFocusable = false
        // The background is rebuilt on each refresh, so theme colour changes reach rows that
        // already exist.
        row.background = AnyPlayer2Focus.fill(context, 10f, context.getColor(R.color.anyplayer2_surface_1))
        row.findViewById<TextView>(R.id.labelTv_SettingsDrawerRow)
            .setTextColor(context.getColor(R.color.niceplayer_settings_tv_muted))
        row.findViewById<TextView>(R.id.valueTv_SettingsDrawerRow)
            .setTextColor(context.getColor(R.color.anyplayer2_text_primary))
        row.findViewById<View>(R.id.chevronTv_SettingsDrawerRow).visibility = View.GONE
    }
}
