/*
 * A footer hint bar that shows either one plain text line or a context label followed by key/label
 * command segments that can run actions when clicked. render switches to the segment layout and
 * grows a reusable pool of Target views to the number of commands, hiding any extras. showPlain
 * switches back and hides every segment. styleFrame styles plainLabel through
 * NicePlayerGuideHintAppearance and moves its background onto the bar, and styleLabel then copies
 * plainLabel's typeface and size, so styleFrame has to run first. In drawer mode the context label
 * is hidden, and onMeasure wraps the children into rows and stores their positions for onLayout.
 */
package com.velmevik.ui.controls

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.velmevik.R

class NicePlayerGuideCommandBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    /**
     * An empty key hides the key text; a null action leaves the segment unclickable.
     */
    class Command(val key: CharSequence, val label: CharSequence, val action: Runnable?)

    private val contextLabel = TextView(context)
    private val plainLabel = TextView(context)
    /**
     * A pool of segment views in command order; views are only hidden, never removed, and are
     * reused by later renders.
     */
    private val targets = mutableListOf<Target>()
    /**
     * Kept so that targets created later in render are bound as well.
     */
    private var binder: RemoteHintBar.SegmentBinder? = null
    /**
     * True after render and false after showPlain; runSegment ignores clicks while it is false.
     */
    private var structured = false
    private var drawerMode = false
    /**
     * Filled by onMeasure in drawer mode with each child's left and top in pixels inside the bar,
     * then read by onLayout.
     */
    private val drawerPositions = mutableMapOf<View, Pair<Int, Int>>()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = false
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        addView(contextLabel)
        addView(plainLabel)
        contextLabel.visibility = GONE
        plainLabel.visibility = GONE
    }

    /**
     * Only measurement changes at once; margins, heights and the context label follow the new mode
     * on the next render or showPlain.
     */
    fun setDrawerMode(enabled: Boolean) { drawerMode = enabled; requestLayout() }

    /**
     * Rebinds every existing target. Passing null stores null and skips binding, but nothing
     * already bound is unbound. Clickability is reapplied so that only segments in segment mode
     * with an action can be clicked.
     */
    fun setSegmentBinder(value: RemoteHintBar.SegmentBinder?) {
        binder = value
        for (target in targets) {
            value?.bind(target)
            target.isClickable = structured && target.action != null
            target.isFocusable = false
            target.isFocusableInTouchMode = false
        }
    }

    /**
     * Acts only for a visible, enabled direct child of this bar that is a Target; any other view
     * is ignored by the safe cast.
     */
    fun runSegment(view: View) {
        if (structured && isShown && isEnabled && view.parent === this &&
            view.isEnabled && view.visibility == VISIBLE) (view as? Target)?.action?.run()
    }

    fun render(contextText: CharSequence, commands: List<Command>) {
        structured = true
        styleFrame()
        plainLabel.visibility = GONE
        styleLabel(contextLabel)
        contextLabel.text = contextText
        contextLabel.setTextColor(this.context.getColor(R.color.niceplayer_live_hint_context))
        contextLabel.minWidth = dimen(R.dimen.niceplayer_live_hint_context_min)
        contextLabel.visibility = if (drawerMode) GONE else VISIBLE
        // The pool only grows; for example, going from 5 commands to 3 keeps 5 targets and hides
        // the last 2.
        while (targets.size < commands.size) {
            val target = Target(this.context).apply {
                setOnClickListener { runSegment(it) }
                isFocusable = false
                isFocusableInTouchMode = false
            }
            addView(target)
            targets += target
            binder?.bind(target)
        }
        targets.forEachIndexed { index, target ->
            val command = commands.getOrNull(index)
            // Targets past the end of the list get a null command, which clears the action and
            // hides them.
            target.action = command?.action
            target.isClickable = command?.action != null
            target.isFocusable = false
            target.isFocusableInTouchMode = false
            target.visibility = if (command == null) GONE else VISIBLE
            if (command == null) return@forEachIndexed
            target.layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                if (drawerMode) LayoutParams.WRAP_CONTENT else LayoutParams.MATCH_PARENT
            ).apply {
                // In drawer mode the first segment has no start margin and the rest use the drawer
                // gap. Otherwise every segment, including the first, keeps the command gap after
                // the context label.
                marginStart = if (drawerMode) {
                    if (index == 0) 0 else dimen(R.dimen.niceplayer_live_groups_hint_gap)
                } else dimen(R.dimen.niceplayer_live_hint_command_gap)
            }
            target.minimumHeight = if (drawerMode)
                dimen(R.dimen.niceplayer_live_groups_hint_target_min_h) else 0
            styleLabel(target.key)
            styleLabel(target.label)
            // The weight argument to Typeface.create exists only on API 28 and later; older
            // devices keep the copied typeface.
            target.key.typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                Typeface.create(target.key.typeface, 500, false) else target.key.typeface
            target.key.setTextColor(this.context.getColor(R.color.niceplayer_live_hint_key))
            target.key.minWidth = dimen(R.dimen.niceplayer_live_hint_key_min)
            target.key.gravity = Gravity.CENTER
            target.key.text = command.key
            target.key.visibility = if (command.key.isEmpty()) GONE else VISIBLE
            target.label.text = command.label
            // This replaces the params that styleLabel set just before, adding a key gap only when
            // a key is shown.
            target.label.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply {
                marginStart = if (command.key.isEmpty()) 0
                else dimen(if (drawerMode) R.dimen.niceplayer_live_groups_hint_key_gap
                else R.dimen.niceplayer_live_hint_key_gap)
            }
            // With a key, the description is the key and the label separated by a space; without
            // one, it is only the label.
            target.contentDescription = if (command.key.isEmpty()) command.label
            else "${command.key} ${command.label}"
        }
    }

    fun showPlain(text: CharSequence) {
        structured = false
        styleFrame()
        contextLabel.visibility = GONE
        // Clearing actions and clickability means hidden segments cannot fire before the next
        // render.
        targets.forEach { it.action = null; it.isClickable = false; it.visibility = GONE }
        styleLabel(plainLabel)
        plainLabel.text = text
        plainLabel.visibility = VISIBLE
    }

    private fun styleFrame() {
        // The shared appearance is applied to plainLabel first, so its text size, typeface and
        // background become the basis for the whole bar.
        NicePlayerGuideHintAppearance.apply(plainLabel)
        if (drawerMode) {
            plainLabel.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.niceplayer_live_groups_hint_text_size)
            )
        }
        // The background created for plainLabel is moved to the bar, so the frame surrounds the
        // context label and all segments.
        val frame = plainLabel.background
        plainLabel.background = null
        background = frame
        val horizontal = dimen(if (drawerMode) R.dimen.niceplayer_live_groups_hint_padding
        else R.dimen.niceplayer_live_hint_padding_h)
        val vertical = dimen(R.dimen.niceplayer_live_hint_padding_v)
        setPaddingRelative(horizontal, vertical, horizontal, vertical)
        // For example, a footer height of 48, a line height of 20 and a vertical padding of 8 give
        // max(48, 36) = 48.
        val height = maxOf(
            dimen(R.dimen.niceplayer_live_guide_footer_h),
            plainLabel.lineHeight + vertical * 2
        )
        minimumHeight = height
        // In drawer mode the height is left to wrap, so the measured row count decides it.
        val layoutHeight = if (drawerMode) LayoutParams.WRAP_CONTENT else height
        // The params are written back only when the height changes, because assigning layoutParams
        // requests a new layout. Before the bar has params, this step is skipped.
        layoutParams?.let {
            if (it.height != layoutHeight) {
                it.height = layoutHeight
                layoutParams = it
            }
        }
        plainLabel.background = null
        plainLabel.setPadding(0, 0, 0, 0)
    }

    /**
     * Copies plainLabel's current typeface and size, and resets the layout params to wrap width
     * and full height.
     */
    private fun styleLabel(view: TextView) {
        view.typeface = plainLabel.typeface
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, plainLabel.textSize)
        view.setTextColor(context.getColor(R.color.niceplayer_live_hint_text))
        view.letterSpacing = 0f
        view.includeFontPadding = false
        view.isSingleLine = true
        view.gravity = Gravity.CENTER_VERTICAL
        view.isFocusable = false
        view.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
    }

    // In drawer mode the children flow left to right and wrap into new rows.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!drawerMode) { super.onMeasure(widthMeasureSpec, heightMeasureSpec); return }
        // With an unspecified width, available is unlimited, so all children stay on one row.
        val constrained = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val available = if (constrained)
            (width - paddingStart - paddingEnd).coerceAtLeast(0) else Int.MAX_VALUE
        var x = 0; var y = paddingTop; var line = 0; var maxRight = 0
        drawerPositions.clear()
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == GONE) continue
            // Each child may be as wide as the content area, and its height is left free.
            child.measure(
                MeasureSpec.makeMeasureSpec(if (constrained) available else 0,
                    if (constrained) MeasureSpec.AT_MOST else MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            // A start margin counts only when the child is not the first on its row.
            val margin = if (x == 0) 0 else (child.layoutParams as LayoutParams).marginStart
            // Wrapping starts a new row at x = 0 and moves y down by the row height plus
            // paddingTop. For example, with paddingTop 8 and a first row 30 high, the second row
            // starts at 8 + 30 + 8 = 46.
            if (x > 0 && x + margin + child.measuredWidth > available) {
                x = 0; y += line + paddingTop; line = 0
            }
            x += if (x == 0) 0 else (child.layoutParams as LayoutParams).marginStart
            // The stored left includes paddingStart, so the positions are ready for layout as they
            // are.
            drawerPositions[child] = paddingStart + x to y
            x += child.measuredWidth
            // maxRight is the widest row's extent, excluding padding.
            maxRight = maxOf(maxRight, x)
            line = maxOf(line, child.measuredHeight)
        }
        // The height never goes below the minimumHeight that styleFrame set.
        setMeasuredDimension(
            resolveSize(paddingStart + maxRight + paddingEnd, widthMeasureSpec),
            resolveSize(maxOf(minimumHeight, y + line + paddingBottom), heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (!drawerMode) { super.onLayout(changed, left, top, right, bottom); return }
        // Uses only the positions from the last drawer-mode measure; a child that was not measured
        // then is not placed.
        drawerPositions.forEach { (child, position) ->
            if (child.visibility != GONE) {
                child.layout(position.first, position.second,
                    position.first + child.measuredWidth,
                    position.second + child.measuredHeight)
            }
        }
    }

    private fun dimen(id: Int) = resources.getDimensionPixelSize(id)

    /**
     * One command segment: a key and a label side by side. Its inner views are silent for
     * accessibility, and the Target carries the description that render sets.
     */
    private class Target(context: Context) : LinearLayout(context) {
        val key = TextView(context)
        val label = TextView(context)
        var action: Runnable? = null
        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            descendantFocusability = FOCUS_BLOCK_DESCENDANTS
            isFocusable = false
            isFocusableInTouchMode = false
            addView(key); addView(label)
            key.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            label.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }
}
