/*
 * Builds a hidden detail card of four stacked text views: an icon glyph drawn with the Material
 * Symbols font, a muted heading, a label, and a description of at most three lines. The card is
 * inserted into the layout straight after the scroll view that holds the given rows. Callers fill
 * it with bind and show or hide it with setVisible. The companion's supports check limits the card
 * to screens listed as root section targets.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.velmevik.R
import com.velmevik.ui.theme.AnyPlayer2Focus

/** TV card under a section's rows: what the focused setting is and does. */
internal class NicePlayerSettingsDetails(rows: LinearLayout) {
    private val context = rows.context
    private val card = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val icon = TextView(context)
    private val heading = TextView(context)
    private val label = TextView(context)
    private val description = TextView(context)

    init {
        val pad = dp(10)
        card.setPadding(pad, pad, pad, pad)
        icon.textSize = 20f
        icon.typeface = ResourcesCompat.getFont(context, R.font.material_symbols_rounded)
        heading.textSize = 12f
        heading.setTextColor(context.getColor(R.color.niceplayer_settings_tv_muted))
        label.textSize = 15f
        label.setTextColor(context.getColor(R.color.anyplayer2_text_primary))
        description.textSize = 13f
        description.maxLines = 3
        description.setTextColor(context.getColor(R.color.anyplayer2_text_secondary))
        listOf(icon, heading, label, description).forEach { card.addView(it) }
        // The card sits after the rows' scroll view, in the same container.
        val scroll = rows.parent as View
        // The casts need rows to sit inside a View whose own parent is a ViewGroup, and they throw
        // otherwise. Adding at the scroll view's index plus one puts the card right after it in
        // child order.
        val host = scroll.parent as ViewGroup
        host.addView(card, host.indexOfChild(scroll) + 1,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(10) })
        card.visibility = View.GONE
    }

    fun setVisible(visible: Boolean) {
        card.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun bind(
        headingText: CharSequence, labelText: CharSequence, descriptionText: CharSequence,
        iconName: String, typeface: Typeface?, accent: Int, container: Int,
    ) {
        heading.text = headingText
        label.text = labelText
        description.text = descriptionText
        // The icon text is a symbol name; the Material Symbols font set in init turns that name
        // into a glyph through ligatures.
        icon.text = iconName
        icon.setTextColor(accent)
        heading.typeface = typeface
        label.typeface = typeface
        description.typeface = typeface
        // The background is rebuilt on every bind, so the container colour can change from one
        // focused setting to the next.
        card.background = AnyPlayer2Focus.fill(context, 12f, container)
    }

    /**
     * Rounds half up, e.g. 10 at density 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26 px.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        /** The section pages (the root rows' targets) carry the card. */
        @JvmStatic
        fun supports(screenId: String): Boolean = screenId in SettingsPreferencePages.rootSectionTargets()
    }
}
