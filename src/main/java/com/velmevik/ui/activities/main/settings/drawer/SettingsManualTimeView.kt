/*
 * A modal overlay for editing a date and time, one field per SettingsManualTimeDraft Field, with
 * every value kept in the draft. In touch mode each field is a numeric EditText whose typed text
 * is written straight into the draft. Otherwise each field is a focusable TextView: D-pad up and
 * down step it, with hold-to-repeat; a click steps it up; left and right move between fields and
 * on to the apply button. The apply and cancel buttons call the apply and cancel callbacks.
 * onMeasure places the panel from the available size, and dispose stops repeats and clears pointer
 * bindings.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.R
import com.velmevik.ui.activities.main.settings.drawer.SettingsManualTimeDraft.Field
import com.velmevik.ui.controls.HoldRepeat
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Focus
import kotlin.math.roundToInt

/**
 * text resolves a string resource id to display text, and touch picks the input style for the
 * whole view.
 */
class SettingsManualTimeView(
context: Context,
private val touch: Boolean,
val draft: SettingsManualTimeDraft,
private val text: (Int) -> String,
private val font: Typeface,
private val accent: Int,
private val onAccent: Int,
panelColor: Int,
private val apply: () -> Unit,
private val cancel: () -> Unit
) : FrameLayout(context) {

val panel: View = LayoutInflater.from(context).inflate(R.layout.view_niceplayer_manual_time, this, false)
/**
 * Holds the fields in Field.entries order, so an index here is also a field position for
 * left/right moves and for the focus indexes.
 */
val inputs = mutableListOf<TextView>()
val applyButton = panel.findViewById<TextView>(R.id.niceplayerManualTimeApply)
val cancelButton = panel.findViewById<TextView>(R.id.niceplayerManualTimeCancel)
val error = panel.findViewById<TextView>(R.id.niceplayerManualTimeError)
/**
 * Holds two repeaters per field in key mode. They are cancelled when any field loses focus, on
 * dispose and on detach.
 */
private val repeats = mutableListOf<HoldRepeat>()
private val pointer = AnyPlayer2PointerBridge(this)
private val primary = context.getColor(R.color.anyplayer2_text_primary)
private val secondary = context.getColor(R.color.anyplayer2_text_secondary)
private val outline = context.getColor(R.color.niceplayer_settings_modal_outline)
private val surface = context.getColor(R.color.anyplayer2_surface_2)

init {
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; onMeasure replaces the width and gravity on
    // each pass.
    addView(panel, FrameLayout.LayoutParams(-1, -2))
    setBackgroundColor(context.getColor(R.color.niceplayer_settings_modal_shade))
    // Clicks that reach this backdrop view itself dismiss the dialog.
    setOnClickListener { cancel() }
    panel.background = NicePlayerSettingsModalSurface.background(context, panelColor)
    fun style(view: TextView, id: Int, color: Int) {
        view.text = text(id)
        view.typeface = font
        view.setTextColor(color)
    }
    style(panel.findViewById(R.id.niceplayerManualTimeTitle), R.string.anyplayer2_manual_time_title, primary)
    style(panel.findViewById(R.id.niceplayerManualTimeNote), R.string.niceplayer_manual_time_note, secondary)
    panel.findViewById<View>(R.id.niceplayerManualTimeDivider).setBackgroundColor(outline)
    val keys = panel.findViewById<TextView>(R.id.niceplayerManualTimeKeys)
    style(keys, R.string.niceplayer_manual_time_keys, secondary)
    // The key hint applies only to D-pad use, so it is hidden in touch mode.
    keys.visibility = if (touch) GONE else VISIBLE
    error.typeface = font
    error.setTextColor(context.getColor(R.color.anyplayer2_error))

    // The border is accent when the field is focused and outline when it is not; the fill stays
    // surface.
    fun box(focused: Boolean): GradientDrawable =
        AnyPlayer2Focus.fill(context, 7f, surface, if (focused) accent else outline, 1f)

    // labels[index] pairs each label with the Field at the same position, so this list must follow
    // Field.entries in order and be at least as long.
    val labels = listOf(
        R.string.anyplayer2_manual_time_day,
        R.string.anyplayer2_manual_time_month,
        R.string.anyplayer2_manual_time_year,
        R.string.anyplayer2_manual_time_hour,
        R.string.anyplayer2_manual_time_minute
    )
    val row = panel.findViewById<LinearLayout>(R.id.niceplayerManualTimeFields)
    Field.entries.forEachIndexed { index, field ->
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Zero width with weight 1 gives every column an equal share of the row; only columns
        // after the first get a start gap.
        row.addView(column, LinearLayout.LayoutParams(0, -2, 1f).apply {
            if (index > 0) marginStart = dp(if (touch) 5 else 8)
        })
        column.addView(TextView(context).apply {
            style(this, labels[index], secondary)
            textSize = if (touch) 10f else 11f
        }, LinearLayout.LayoutParams(-1, -2))
        val input = if (touch) {
            EditText(context).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                // Only the last field, MINUTE, gets Done on the keyboard; the others offer Next.
                imeOptions = if (field == Field.MINUTE) {
                    EditorInfo.IME_ACTION_DONE
                } else {
                    EditorInfo.IME_ACTION_NEXT
                }
                isSingleLine = true
                setSelectAllOnFocus(true)
            }
        } else {
            TextView(context)
        }
        inputs += input
        input.id = View.generateViewId()
        input.contentDescription = text(labels[index])
        input.typeface = font
        input.textSize = if (touch) 13f else 14f
        input.gravity = Gravity.CENTER
        input.minHeight = dp(44)
        input.setPadding(dp(2), dp(8), dp(2), dp(8))
        input.isFocusable = true
        // In key mode a field can take focus from the D-pad but not from a touch.
        input.isFocusableInTouchMode = touch
        input.text = draft[field]
        input.setTextColor(primary)
        input.background = box(false)
        input.setOnFocusChangeListener { _, focused ->
            input.background = box(focused)
            if (!focused) {
                // Cancels the repeaters of every field, so a held key cannot keep stepping after
                // focus moves.
                repeats.forEach { it.cancel() }
            }
        }
        column.addView(input, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
        if (touch) {
            // Each keystroke stores the raw text in the draft and clears the error; no range check
            // happens here.
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    draft.set(field, s.toString())
                    error.text = ""
                }

                override fun afterTextChanged(s: Editable?) = Unit
            })
        } else {
            // Reads back the draft's formatted value after each step, so the box always shows what
            // the draft holds.
            fun step(delta: Int) {
                draft.step(field, delta)
                input.text = draft[field]
                error.text = ""
            }

            // Up steps by -1 and down by +1; holding a key repeats the step until key-up or
            // cancel.
            val up = HoldRepeat.repeating(KeyEvent.KEYCODE_DPAD_UP) { step(-1) }
            val down = HoldRepeat.repeating(KeyEvent.KEYCODE_DPAD_DOWN) { step(1) }
            repeats += listOf(up, down)
            input.setOnClickListener { step(1) }
            input.setOnKeyListener { _, code, event ->
                when (code) {
                    KeyEvent.KEYCODE_DPAD_UP -> up.onKeyEvent(event)
                    KeyEvent.KEYCODE_DPAD_DOWN -> down.onKeyEvent(event)
                    KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_RIGHT -> true.also {
                        if (event.action == KeyEvent.ACTION_DOWN) {
                            val next = index + if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                1
                            } else {
                                -1
                            }
                            if (next in inputs.indices) {
                                inputs[next].requestFocus()
                            } else if (next >= inputs.size) {
                                applyButton.requestFocus()
                            }
                        }
                    }

                    else -> false
                }
            }
        }
        pointer.bindFocus(input)
    }

    style(applyButton, R.string.anyplayer2_manual_time_apply, onAccent)
    style(cancelButton, R.string.cancel, primary)
    // Apply is always accent-filled; cancel is filled only while focused. A focused button gets a
    // 2f primary border instead of a 1f outline.
    listOf(applyButton, cancelButton).forEach { button ->
        fun paint(focused: Boolean) {
            val colored = focused || button == applyButton
            button.background = AnyPlayer2ButtonSurface.paint(
                context,
                AnyPlayer2ButtonSurface.Spec(
                    7f,
                    if (colored) accent else surface,
                    if (focused) primary else outline,
                    if (focused) 2f else 1f,
                )
            )
            button.setTextColor(if (colored) onAccent else primary)
        }
        paint(false)
        button.setOnFocusChangeListener { _, focused -> paint(focused) }
        pointer.bindFocus(button)
    }
    applyButton.setOnClickListener { apply() }
    cancelButton.setOnClickListener { cancel() }
    if (!touch) {
        // From apply, up or left returns to the last field, matching the right move that led
        // there.
        applyButton.setOnKeyListener { _, code, event ->
            when (code) {
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_LEFT -> true.also { if (event.action == KeyEvent.ACTION_DOWN) inputs.last().requestFocus() }
                else -> false
            }
        }
    }

}

/**
 * The sizes are compared in pixels against dp thresholds. Example: touch, under 700dp wide and
 * over 500dp tall gives a full-width panel at the bottom with 24dp top margin. Key mode gives
 * min(400dp, width minus 28dp), centred vertically at the end, with 14dp margins.
 */
override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val width = MeasureSpec.getSize(widthMeasureSpec)
    val height = MeasureSpec.getSize(heightMeasureSpec)
    val compactTouch = touch && width < dp(700)
    val verticalTouch = touch && height <= dp(500)
    val margin = if (!touch) 14 else if (verticalTouch) 8 else 24
    val lp = panel.layoutParams as LayoutParams
    // coerceAtLeast(1) keeps the width positive when the margins exceed the available width.
    lp.width = if (compactTouch) width - (if (verticalTouch) dp(16) else 0) else minOf(dp(if (touch) 440 else 400), (width - dp(margin * 2)).coerceAtLeast(1))
    lp.gravity = if (!touch) Gravity.END or Gravity.CENTER_VERTICAL else if (compactTouch) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.CENTER
    lp.setMargins(if (!touch) dp(margin) else 0, dp(margin), if (!touch) dp(margin) else 0, if (compactTouch && !verticalTouch) 0 else dp(margin))
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
}

/**
 * Focus targets are the fields, then apply, then cancel, the same order focusedIndex uses. Touch
 * mode leaves focus to the user.
 */
fun requestInitialFocus(index: Int = 0) {
    if (touch) return
    (inputs + applyButton + cancelButton)[index.coerceIn(0, 6)].requestFocus()
}

/**
 * Returns -1 when nothing here has focus; passing that to requestInitialFocus clamps it to 0, the
 * first field.
 */
fun focusedIndex() = (inputs + applyButton + cancelButton).indexOfFirst { it.hasFocus() }

/**
 * Unlike detach, this also clears the pointer bridge, so call it when the view is discarded.
 */
fun dispose() {
    repeats.forEach { it.cancel() }
    pointer.clear()
}

override fun onDetachedFromWindow() {
    repeats.forEach { it.cancel() }
    super.onDetachedFromWindow()
}

/**
 * Rounds to whole pixels; at density 2.0, dp(44) gives 88.
 */
private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()
}
