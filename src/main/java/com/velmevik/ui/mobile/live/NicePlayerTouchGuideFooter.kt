/*
 * Builds a touch-only footer: a thin divider above a custom row of three icon-and-label controls,
 * Groups, Sections and Watch. A tap on a control goes through dispatch to whichever Runnable is
 * registered for its Action. The compact flag changes row padding and minimum heights, and the
 * narrow flag changes label size and control padding; the two are independent. The inner Row
 * measures the controls itself. It spreads content-sized controls with even gaps, or falls back to
 * equal cells when they do not fit. applyPresentation loads strings, typeface and tint, and
 * refresh runs it again.
 */
package com.velmevik.ui.mobile.live

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.ui.theme.AnyPlayer2Caps
import com.velmevik.ui.theme.AnyPlayer2Theme

import kotlin.math.roundToInt

/** Minimum gap between footer controls. */
private const val FOOTER_GAP_DP = 6

/**
 * Touch shell footer — icon + centered label only.
 *
 * A row of Groups / Sections / Watch controls under a divider. See [refresh].
 */
class NicePlayerTouchGuideFooter @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * Each value ties one control to one listener slot; the mapping lives in dispatch.
     */
    enum class Action {
        GROUPS,
        SECTIONS,
        WATCH,
    }

    /**
     * Height is fixed in init; its colour is set, and reset on refresh, in applyPresentation.
     */
    private val divider = View(context)
    private val row = Row(context)
    private val groupsControl = Control(context)
    private val sectionsControl = Control(context)
    private val watchControl = Control(context)

    private var onGroups: Runnable? = null
    private var onSections: Runnable? = null
    private var onWatch: Runnable? = null
    private var compact = false
    private var narrow = false

    /**
     * Used only by applyNarrow; the order on screen comes from the bindControl calls instead.
     */
    private val controls = listOf(groupsControl, sectionsControl, watchControl)

    /**
     * The divider is added before the row so it sits on top. applyNarrow and applyPresentation run
     * explicitly because setNarrow and setCompact return early while the flag keeps its default
     * false.
     */
    init {
        orientation = VERTICAL
        isClickable = false
        isFocusable = false
        addView(divider, LayoutParams(LayoutParams.MATCH_PARENT, dp(DIVIDER_HEIGHT_DP)))
        row.apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // Not focusable; DPAD navigation skips the footer.
            isFocusable = false
            // Temporary padding: applyPresentation ends in applyMinHeight, which sets it again
            // from the compact flag.
            setPadding(dp(FOOTER_PADDING_SIDE_DP), dp(FOOTER_PADDING_VERTICAL_DP), dp(FOOTER_PADDING_SIDE_DP), dp(FOOTER_PADDING_VERTICAL_DP))
        }
        addView(
            row,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            ),
        )

        // Each bindControl call appends to the row, so this order is the left-to-right order Row
        // lays out.
        bindControl(groupsControl, Action.GROUPS)
        bindControl(sectionsControl, Action.SECTIONS)
        bindControl(watchControl, Action.WATCH)

        applyNarrow()
        applyPresentation()
    }

    private fun bindControl(
        control: Control,
        action: Action,
    ) {
        control.apply {
            // This minimum also serves as the floor in Row's equal-cell fallback, so a control
            // never shrinks below a 44dp target.
            minimumWidth = dp(MIN_TOUCH_TARGET_DP)
            minimumHeight = dp(MIN_TOUCH_TARGET_DP)
            isClickable = true
            isFocusable = false
            isFocusableInTouchMode = false
            setOnClickListener { dispatch(action) }
        }
        // Fixed 20dp square icon with a 7dp gap before the label.
        control.icon.layoutParams = LinearLayout.LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP)).apply {
            marginEnd = dp(CONTROL_GAP_DP)
        }
        control.label.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
        control.label.gravity = Gravity.CENTER
        row.addView(control)
    }

    /**
     * A control whose listener is null, or was never set, does nothing when tapped.
     */
    private fun dispatch(action: Action) {
        when (action) {
            Action.GROUPS -> onGroups?.run()
            Action.SECTIONS -> onSections?.run()
            Action.WATCH -> onWatch?.run()
        }
    }

    fun setOnGroupsClickListener(listener: Runnable?) {
        onGroups = listener
    }

    fun setOnSectionsClickListener(listener: Runnable?) {
        onSections = listener
    }

    fun setOnWatchClickListener(listener: Runnable?) {
        onWatch = listener
    }

    fun setCompact(compact: Boolean) {
        // Returns early so repeated calls with the same value skip the padding and height update.
        if (this.compact == compact) return
        this.compact = compact
        applyMinHeight()
    }

    /** Narrow layout: smaller labels and padding so the controls fit the row. */
    fun setNarrow(narrow: Boolean) {
        if (this.narrow == narrow) return
        this.narrow = narrow
        applyNarrow()
    }

    /** Re-applies labels, typeface and tint. */
    fun refresh() {
        // Call after the theme, caps setting or UI strings change, since init applies them only
        // once.
        applyPresentation()
    }

    private fun applyPresentation() {
        val typeface = AnyPlayer2Theme.typeface(context)
        val textPrimary = ContextCompat.getColor(context, R.color.anyplayer2_text_primary)
        val outline = ContextCompat.getColor(context, R.color.anyplayer2_outline)

        divider.setBackgroundColor(outline)

        // Peer controls: same icon tint and label typeface.
        bindPresentation(
            groupsControl,
            R.drawable.niceplayer_touch_guide_footer_groups_icon,
            R.string.niceplayer_guide_command_groups,
            typeface!!,
            textPrimary,
        )
        bindPresentation(
            sectionsControl,
            R.drawable.ic_niceplayer_live_more,
            R.string.niceplayer_guide_command_sections,
            typeface,
            textPrimary,
        )
        bindPresentation(
            watchControl,
            R.drawable.ic_niceplayer_program_play,
            R.string.niceplayer_touch_guide_footer_watch,
            typeface,
            textPrimary,
        )

        // Touch shell footer follows the global all-caps setting.
        AnyPlayer2Caps.apply(this)

        // Runs last so the row padding and minimum heights match the current compact flag after
        // each refresh.
        applyMinHeight()
    }

    private fun bindPresentation(
        control: Control,
        iconRes: Int,
        stringRes: Int,
        typeface: android.graphics.Typeface,
        tint: Int,
    ) {
        // The same string is used as the content description, so accessibility services announce
        // exactly the visible label.
        val text = IPTVApplication.getStringUI(stringRes)
        control.label.text = text
        control.label.typeface = typeface
        control.label.setTextColor(tint)
        // mutate() gives this control its own drawable state, so the tint does not spread to other
        // users of the same resource.
        val d =
            ContextCompat.getDrawable(context, iconRes)?.mutate()?.also { dr ->
                DrawableCompat.setTint(dr, tint)
            }
        control.icon.setImageDrawable(d)
        control.contentDescription = text
    }

    /**
     * With density 2 in normal mode, h = 112px and the divider is 2px. The row minimum becomes
     * 110px with 4px vertical padding. In compact mode, h = 96px, the row minimum is 94px and the
     * padding is 2px.
     */
    private fun applyMinHeight() {
        val h = dp(if (compact) COMPACT_MIN_HEIGHT_DP else NORMAL_MIN_HEIGHT_DP)
        val pad = dp(if (compact) FOOTER_PADDING_VERTICAL_COMPACT_DP else FOOTER_PADDING_VERTICAL_DP)
        row.setPadding(dp(FOOTER_PADDING_SIDE_DP), pad, dp(FOOTER_PADDING_SIDE_DP), pad)
        // The divider is subtracted so the divider plus the row adds up to the footer minimum;
        // coerceAtLeast keeps the result at zero or above.
        row.minimumHeight = (h - dp(DIVIDER_HEIGHT_DP)).coerceAtLeast(0)
        minimumHeight = h
    }

    private fun applyNarrow() {
        // Narrow mode drops labels from 12sp to 11sp and control padding from 10/6dp to 6/4dp.
        val labelSp = if (narrow) LABEL_TEXT_NARROW_SP else LABEL_TEXT_SP
        val hPad = dp(if (narrow) CONTROL_PADDING_H_NARROW_DP else CONTROL_PADDING_H_DP)
        val vPad = dp(if (narrow) CONTROL_PADDING_V_NARROW_DP else CONTROL_PADDING_V_DP)
        controls.forEach { control ->
            control.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, labelSp)
            control.setPadding(hPad, vPad, hPad, vPad)
        }
    }

    /**
     * Rounds to the nearest pixel, so 6dp at density 2.625 gives 15.75, which becomes 16px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).roundToInt()

    /**
     * Icon + centered label; parent [Row] assigns non-overlapping
     * frames so adjacent peers never visually collide.
     */
    private class Control(context: Context) : LinearLayout(context) {
        val icon = ImageView(context)
        val label = TextView(context)

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            isFocusable = false
            isFocusableInTouchMode = false
            addView(icon)
            addView(label)
        }
    }

    /**
     * Distributes width by measured content and spreads the free space evenly between peers;
     * falls back to equal shares only when the content does not fit.
     */
    private class Row(context: Context) : LinearLayout(context) {

        /**
         * Computed in onMeasure and read in onLayout; gaps holds one entry fewer than there are
         * children.
         */
        private var widths = IntArray(0)
        private var gaps = IntArray(0)

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val count = childCount
            // With no children, the row's size is only its horizontal padding and its minimum
            // height.
            if (count == 0) {
                widths = IntArray(0)
                gaps = IntArray(0)
                val w = resolveSize(paddingStart + paddingEnd, widthMeasureSpec)
                val h = resolveSize(suggestedMinimumHeight, heightMeasureSpec)
                setMeasuredDimension(w, h)
                return
            }
            val widthMode = MeasureSpec.getMode(widthMeasureSpec)
            // With UNSPECIFIED width there is no limit: children are measured freely and gaps stay
            // at the minimum.
            val unbounded = widthMode == MeasureSpec.UNSPECIFIED
            val contentWidth =
                (MeasureSpec.getSize(widthMeasureSpec) - paddingStart - paddingEnd)
                    .coerceAtLeast(0)
            val minGap = dp(FOOTER_GAP_DP)
            val gapCount = count - 1
            val natural = IntArray(count)
            var maxHeight = 0
            for (i in 0 until count) {
                val child = getChildAt(i)
                // First pass: each child reports its natural width, capped at the content width.
                child.measure(
                    if (unbounded) {
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    } else {
                        MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST)
                    },
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                )
                natural[i] = child.measuredWidth
                maxHeight = maxOf(maxHeight, child.measuredHeight)
            }
            widths = IntArray(count)
            gaps = IntArray(gapCount)

            val naturalSum = natural.sum()
            val naturalTotal = naturalSum + minGap * gapCount
            // At density 2, minGap is 12px. With a content width of 300px and naturals of 80, 90
            // and 70, the total is 240 + 24 = 264, which fits. Free space is 60, so each gap is
            // 30px and the row fills all 300px.
            if (unbounded || naturalTotal <= contentWidth) {
                for (i in 0 until count) widths[i] = natural[i]
                val freeSpace = if (unbounded) {
                    minGap * gapCount
                } else {
                    (contentWidth - naturalSum).coerceAtLeast(minGap * gapCount)
                }
                // Integer division can leave a remainder: 61px over 2 gaps gives 30 each, and the
                // extra 1px stays after the last child.
                val gap = if (gapCount > 0) freeSpace / gapCount else 0
                for (i in gaps.indices) gaps[i] = gap
            } else {
                // Not enough room for content-based columns — fall back to fair slices.
                val cell = (contentWidth - minGap * gapCount) / count
                for (i in 0 until count) {
                    val child = getChildAt(i)
                    val w = maxOf(cell, child.minimumWidth)
                    widths[i] = w
                    child.measure(
                        MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    )
                    // maxHeight keeps the largest height from both passes, because narrower exact
                    // widths can wrap labels taller.
                    maxHeight = maxOf(maxHeight, child.measuredHeight)
                }
                for (i in gaps.indices) gaps[i] = minGap
            }

            val contentTotal = widths.sum() + gaps.sum()
            val width =
                resolveSize(contentTotal + paddingStart + paddingEnd, widthMeasureSpec)
            // suggestedMinimumHeight comes from row.minimumHeight set in applyMinHeight, so the
            // compact and normal heights take effect here.
            val height =
                resolveSize(
                    maxOf(
                        paddingTop + maxHeight + paddingBottom,
                        suggestedMinimumHeight,
                    ),
                    heightMeasureSpec,
                )
            setMeasuredDimension(width, height)
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val height = b - t
            var x = paddingStart
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                // If onMeasure has not filled widths for this index, the child's own measured
                // width is used.
                val w = if (i in widths.indices) widths[i] else child.measuredWidth
                val h = child.measuredHeight
                // Centres each child: with a height of 100, padding of 4 each side and a child of
                // 80, y = 4 + (100 − 8 − 80) / 2 = 10.
                val y = paddingTop + (height - paddingTop - paddingBottom - h) / 2
                child.layout(x, y, x + w, y + h)
                // The x position advances by this child's width plus the gap after it; the last
                // child has no gap.
                x += w + if (i in gaps.indices) gaps[i] else 0
            }
        }

        private fun dp(value: Int): Int =
            (value * resources.displayMetrics.density).roundToInt()
    }

    companion object {
        private const val DIVIDER_HEIGHT_DP = 1
        private const val FOOTER_PADDING_SIDE_DP = 4
        private const val FOOTER_PADDING_VERTICAL_DP = 2
        private const val FOOTER_PADDING_VERTICAL_COMPACT_DP = 1
        private const val ICON_SIZE_DP = 20
        private const val CONTROL_GAP_DP = 7
        private const val CONTROL_PADDING_H_DP = 10
        private const val CONTROL_PADDING_V_DP = 6
        private const val CONTROL_PADDING_H_NARROW_DP = 6
        private const val CONTROL_PADDING_V_NARROW_DP = 4
        private const val LABEL_TEXT_SP = 12f
        private const val LABEL_TEXT_NARROW_SP = 11f

        /** Minimum height of the full footer. */
        const val NORMAL_MIN_HEIGHT_DP = 56

        /** Minimum height in compact mode. */
        const val COMPACT_MIN_HEIGHT_DP = 48

        /**
         * Public minimum width and height applied to every control in bindControl.
         */
        const val MIN_TOUCH_TARGET_DP = 44
    }
}
