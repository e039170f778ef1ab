/*
 * Builds the colour-scheme list of the settings drawer from the entries supplier, and rebuilds it
 * from scratch on every refresh. render() drops all rows and creates one per entry. refresh()
 * notes the index of the row that holds focus and gives focus back to the row at that index after
 * the rebuild. Each row repaints itself when its focus changes: accent fill and accent text when
 * focused, surface fill and primary text otherwise.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.velmevik.R
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Theme

/** Colour scheme list: one focusable row per scheme with its three colours; a click applies it. */
internal class SettingsThemeSwatchListView(
    context: Context,
    private val entries: () -> List<Entry>,
) : LinearLayout(context), SettingsCatalog.CustomContent {

    /**
     * Each value in colors becomes one swatch, drawn in order. selected shows the check mark and
     * takes the initial focus. apply runs when the row is clicked.
     */
    class Entry(val name: String, val colors: IntArray, val selected: Boolean, val apply: Runnable)

    init {
        orientation = VERTICAL
        render()
    }

    override fun view(): View = this

    override fun refresh() {
        // When nothing inside the list has focus, no row is found and the index is -1, so no focus
        // is restored. rowOf lifts a focused descendant up to its direct child row.
        val focused = indexOfChild(findFocus()?.let(::rowOf))
        render()
        // The range check covers a supplier that now returns fewer entries than before the
        // rebuild.
        if (focused >= 0 && focused < childCount) getChildAt(focused).requestFocus()
    }

    /**
     * Focus goes to the first selected row, or else to the first row. With no rows, getChildAt(0)
     * is null and nothing takes focus.
     */
    override fun requestInitialFocus() {
        (0 until childCount).map(::getChildAt).firstOrNull { it.isSelected }?.requestFocus()
            ?: getChildAt(0)?.requestFocus()
    }

    override fun destroy() = removeAllViews()

    private fun rowOf(view: View): View? {
        var current: View? = view
        // Climbs parents until it reaches the view whose parent is this list. The result is null
        // when the climb leaves the view tree without reaching this list.
        while (current != null && current.parent !== this) current = current.parent as? View
        return current
    }

    private fun render() {
        // Old rows, together with their listeners and focus, are discarded before the new rows are
        // built.
        removeAllViews()
        val typeface = AnyPlayer2Theme.typeface(context)
        for (entry in entries()) {
            val row = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), 0, dp(14), 0)
                minimumHeight = dp(52)
                isFocusable = true
                isClickable = true
                isSelected = entry.selected
                contentDescription = entry.name
            }
            for (color in entry.colors) {
                // One 22dp swatch per colour, with 6dp between swatches.
                row.addView(View(context).apply { background = AnyPlayer2Focus.fill(context, 11f, color) },
                    LayoutParams(dp(22), dp(22)).apply { marginEnd = dp(6) })
            }
            val name = TextView(context).apply {
                text = entry.name
                textSize = 16f
                this.typeface = typeface
            }
            row.addView(name, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(8) })
            val mark = TextView(context).apply {
                // In the Material Symbols font set on the next line, this word renders as the
                // check icon.
                text = "check"
                textSize = 20f
                this.typeface = ResourcesCompat.getFont(context, R.font.material_symbols_rounded)
                // INVISIBLE rather than GONE keeps the mark's width, so names line up in selected
                // and unselected rows alike.
                visibility = if (entry.selected) VISIBLE else INVISIBLE
            }
            row.addView(mark, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            row.setOnFocusChangeListener { _, focused -> paint(row, name, mark, focused) }
            row.setOnClickListener { entry.apply.run() }
            // Painting once as unfocused gives each row its resting colours before any focus event
            // arrives.
            paint(row, name, mark, false)
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
        }
    }

    private fun paint(row: View, name: TextView, mark: TextView, focused: Boolean) {
        val text = if (focused) AnyPlayer2Theme.onAccent() else context.getColor(R.color.anyplayer2_text_primary)
        row.background = AnyPlayer2Focus.fill(context, 10f,
            if (focused) AnyPlayer2Theme.accent() else context.getColor(R.color.anyplayer2_surface_2))
        name.setTextColor(text)
        mark.setTextColor(text)
    }

    /**
     * Rounds to the nearest pixel. At density 1.33, dp(14) = 18.62 + 0.5, which becomes 19.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
