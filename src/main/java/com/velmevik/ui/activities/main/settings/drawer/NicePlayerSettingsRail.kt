/*
 * Builds a vertical, scrollable rail of focusable text buttons, one for each settings section row,
 * for D-pad navigation. The rail tells its Listener when a button gains focus or is clicked, and
 * when the user presses right, which hands control over to the content area. It tracks one
 * selected screen id, which changes only through select. paint redraws every button's label, value
 * line, colours and background from the current focus and selection.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Theme
import kotlin.math.roundToInt

internal class NicePlayerSettingsRail(
    context: Context,
    private val sections: List<SettingsCatalog.Row>,
    private val listener: Listener
) : ScrollView(context) {
    private val column = LinearLayout(context)
    private val buttons = mutableListOf<TextView>()
    /**
     * The sections list must not be empty: first() throws during construction otherwise, and the
     * first section starts out selected.
     */
    private var selected = sections.first().command.targetScreen
    init {
        column.orientation = LinearLayout.VERTICAL
        isFillViewport = false
        clipToPadding = false
        setPadding(dp(5), dp(12), dp(5), dp(12))
        addView(column, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        sections.forEachIndexed { i, row ->
            val item = TextView(context).apply {
                id = View.generateViewId()
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(10), dp(8), dp(10), dp(8))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                minHeight = dp(52)
                includeFontPadding = false
                setLineSpacing(dp(3).toFloat(), 1.0f)
                isFocusable = true
                isClickable = true
                // Every button is repainted, not just this one, because each button's colours
                // depend on hasFocus. Gaining focus reports the section but leaves selected as it
                // is.
                setOnFocusChangeListener { _, f ->
                    this@NicePlayerSettingsRail.paint()
                    if (f) listener.onSection(row.command.targetScreen)
                }
                // A click reports the section first and then asks the listener to move to the
                // content.
                setOnClickListener { listener.onSection(row.command.targetScreen); listener.onContent() }
                // Up/down move within the rail, right hands over to the content, left is swallowed.
                setOnKeyListener { _, key, event ->
                    when (key) {
                        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                            if (event.action == KeyEvent.ACTION_DOWN)
                                // The target index is clamped, so up on button 0 gives -1, which
                                // is clamped to 0, and focus stays put. Down on the last button
                                // also stays put. Both key-down and key-up are consumed.
                                buttons[(i + if (key == KeyEvent.KEYCODE_DPAD_UP) -1 else 1).coerceIn(0, buttons.lastIndex)].requestFocus()
                            true
                        }
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            if (event.action == KeyEvent.ACTION_DOWN) listener.onContent()
                            true
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT -> true
                        else -> false
                    }
                }
            }
            buttons.add(item)
            column.addView(item, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        // The initial paint runs after all buttons exist, because paint indexes sections by button
        // position.
        paint()
    }

    fun select(screenId: String) { selected = screenId; paint() }
    fun focusSelected() {
        // If no section matches selected, indexOfFirst gives -1, which is raised to 0, so the
        // first button takes focus.
        val index = sections.indexOfFirst { it.command.targetScreen == selected }.coerceAtLeast(0)
        buttons[index].requestFocus()
    }

    /**
     * The providers are read again on each call, so labels and values stay current only as often
     * as paint is called, for example on each focus change and on select.
     */
    fun paint() {
        val ctx = context
        background = AnyPlayer2Focus.fill(ctx, 12f, AnyPlayer2Theme.panelColor(ctx.getColor(R.color.niceplayer_surface_panel)))
        buttons.forEachIndexed { i, item ->
            val row = sections[i]
            // A label provider takes precedence over the row's string resource.
            val label = row.labelProvider?.label() ?: IPTVApplication.getStringUI(row.labelRes)
            val value = row.valueProvider?.value()
            item.text = SpannableStringBuilder(label).apply {
                setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The value goes on a second line only when it is non-null and non-empty.
                // Otherwise the button shows just the bold label.
                if (value != null && value.isNotEmpty()) {
                    append('\n')
                    val start = length
                    append(value)
                    // Against the 13sp text size, this scale makes the value line about 9sp (13 ×
                    // 0.6923 ≈ 9).
                    setSpan(RelativeSizeSpan(0.69230769f), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(
                        ForegroundColorSpan(
                            if (item.hasFocus()) AnyPlayer2Theme.onAccent() else context.getColor(R.color.anyplayer2_text_tertiary)
                        ),
                        start,
                        length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            item.typeface = AnyPlayer2Theme.typeface(ctx)
            item.isSelected = row.command.targetScreen == selected
            // Focus wins over selection: a focused button uses the on-accent colour, a selected
            // but unfocused one uses the accent, and all others use the primary text colour.
            item.setTextColor(
                when {
                    item.hasFocus() -> AnyPlayer2Theme.onAccent()
                    item.isSelected -> AnyPlayer2Theme.accent()
                    else -> ctx.getColor(R.color.anyplayer2_text_primary)
                }
            )
            // A fill colour of 0 is fully transparent ARGB, so a button that is neither focused
            // nor selected gets no visible background.
            item.background = AnyPlayer2Focus.fill(
                ctx, 7f, if (item.hasFocus()) AnyPlayer2Theme.accent() else if (item.isSelected) AnyPlayer2Theme.container() else 0
            )
        }
    }

    /**
     * Converts dp to pixels with rounding. At density 2.0, dp(12) gives 24 and dp(5) gives 10.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    interface Listener {
        fun onSection(screenId: String)
        fun onContent()
    }
}
