/*
 * A list row that shows a title and a hint subtitle beside a leading arrow, with a divider
 * underneath, and runs a stored callback when it is clicked or activated. render stores the
 * callback, resolves both texts, picks the subtitle from the library flag, and applies sizes,
 * typeface and padding. setCursor and paint only recolour what render set up. The rounded fill
 * drawable is the row's background, so recolouring it in paint is what shows the highlight. Focus
 * stays off throughout, so the highlight comes from setCursor rather than from focus.
 */
package com.velmevik.ui.controls

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.velmevik.R
import com.velmevik.ui.theme.AnyPlayer2Caps
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Theme

class NicePlayerGroupsSectionsEntry @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    /**
     * Maps a string resource id to display text; render calls it once for the title and once for
     * the subtitle.
     */
    fun interface TextResolver { fun resolve(resId: Int): String }

    private val row = LinearLayout(context)
    private val arrow = ImageView(context)
    private val labels = LinearLayout(context)
    private val title = TextView(context)
    private val subtitle = TextView(context)
    private val divider = View(context)
    /**
     * The radius dimension is already in pixels, so it is divided by density before being passed;
     * for example, 24px at density 2 gives 12.
     */
    private val fill = AnyPlayer2Focus.fill(
        context, resources.getDimension(R.dimen.niceplayer_live_groups_entry_radius) /
            resources.displayMetrics.density, 0
    )
    /**
     * Set by render; until then it is null, so activate does nothing.
     */
    private var action: Runnable? = null
    private var cursor = false

    init {
        orientation = VERTICAL
        // Keeps the inner views from taking focus; the entry reports itself as one unit.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        row.orientation = HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.background = fill
        labels.orientation = VERTICAL
        labels.addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        labels.addView(subtitle, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        row.addView(arrow)
        // Zero width with weight 1 gives the labels all the width the arrow leaves.
        row.addView(labels, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(divider, LayoutParams(
            LayoutParams.MATCH_PARENT,
            dimen(R.dimen.niceplayer_live_groups_header_line_h)
        ))
        arrow.setImageResource(R.drawable.ic_niceplayer_live_left)
        // Inner views are not announced on their own; the entry speaks the combined description
        // that render sets.
        listOf(row, arrow, labels, title, subtitle, divider).forEach {
            it.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            it.isFocusable = false
        }
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // Clicks go through activate, so they get the same shown and enabled checks.
        setOnClickListener { activate() }
        isFocusable = false
        isFocusableInTouchMode = false
    }

    fun render(libraryVisible: Boolean, text: TextResolver, onSections: Runnable) {
        action = onSections
        title.text = text.resolve(R.string.anyplayer2_section_menu_title)
        subtitle.text = text.resolve(if (libraryVisible)
            R.string.anyplayer2_live_categories_sections_library_hint
        else R.string.anyplayer2_live_categories_sections_settings_hint)
        // The description is read as the title, then the subtitle, separated by a full stop.
        contentDescription = "${title.text}. ${subtitle.text}"
        val titleSize = resources.getDimension(
            R.dimen.niceplayer_live_groups_entry_title_size
        )
        val subtitleSize = resources.getDimension(
            R.dimen.niceplayer_live_groups_entry_subtitle_size
        )
        // getDimension already returns pixels, so PX units stop the size from being scaled a
        // second time.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize)
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleSize)
        listOf(title, subtitle).forEach {
            it.typeface = AnyPlayer2Theme.typeface(context)
            it.isAllCaps = AnyPlayer2Caps.isEnabled()
            it.includeFontPadding = false
        }
        row.minimumHeight = dimen(R.dimen.niceplayer_live_groups_entry_min_h)
        row.setPaddingRelative(
            dimen(R.dimen.niceplayer_live_groups_entry_padding_h),
            dimen(R.dimen.niceplayer_live_groups_entry_padding_v),
            dimen(R.dimen.niceplayer_live_groups_entry_padding_h),
            dimen(R.dimen.niceplayer_live_groups_entry_padding_v)
        )
        // The arrow's size and gap are replaced on every render, so changes to the dimensions
        // apply on the next call.
        arrow.layoutParams = LayoutParams(
            dimen(R.dimen.niceplayer_live_groups_entry_icon),
            dimen(R.dimen.niceplayer_live_groups_entry_icon)
        ).apply {
            marginEnd = dimen(R.dimen.niceplayer_live_groups_entry_icon_gap)
        }
        (subtitle.layoutParams as LayoutParams).topMargin =
            dimen(R.dimen.niceplayer_live_groups_entry_subtitle_gap)
        divider.setBackgroundColor(context.getColor(R.color.niceplayer_live_groups_header_line))
        // paint reapplies colours because render reset the text views; requestLayout picks up the
        // new sizes and padding.
        paint()
        requestLayout()
    }

    fun setCursor(selected: Boolean) {
        cursor = selected
        // isSelected mirrors the flag so state-based drawables and accessibility see the
        // selection.
        isSelected = selected
        paint()
    }

    /**
     * Runs the callback only while the entry is on screen and enabled and render has stored an
     * action.
     */
    fun activate() { if (isShown && isEnabled) action?.run() }

    fun bindPointerTarget(binder: RemoteHintBar.SegmentBinder) {
        binder.bind(this)
        // Focus is reset after binding, so the entry stays unfocusable whatever the binder set.
        isFocusable = false
        isFocusableInTouchMode = false
    }

    /**
     * With the cursor on, the fill takes the accent colour and all text and the arrow use
     * onAccent. With it off, the fill is transparent, the title and arrow use the accent colour
     * and the subtitle uses its own colour resource.
     */
    private fun paint() {
        val color = if (cursor) AnyPlayer2Theme.onAccent() else AnyPlayer2Theme.accent()
        fill.setColor(if (cursor) AnyPlayer2Theme.accent() else Color.TRANSPARENT)
        title.setTextColor(color)
        arrow.setColorFilter(color)
        subtitle.setTextColor(
            if (cursor) AnyPlayer2Theme.onAccent()
            else context.getColor(R.color.niceplayer_live_groups_entry_subtitle)
        )
    }

    private fun dimen(id: Int) = resources.getDimensionPixelSize(id)
}
