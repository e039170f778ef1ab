/*
 * Builds a vertical panel with a title, a single-line URL editor that refuses the system keyboard,
 * a DrawnKeyboardView loaded with two key layouts, and Cancel and Done buttons. Each key press
 * changes the editor's text through the keyboard's apply, and D-pad presses move focus between
 * keys by the keyboard's neighbour lookup. Done, the ✓ key, the search key, Back and Cancel all
 * end in accept or cancel. Those two share one finished flag, so only the first of them reports
 * and later presses do nothing.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.controls.edittext.TVEditText
import com.velmevik.ui.controls.keyboard.DrawnKeyboardView
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Theme

/** Playlist URL editor for the Settings window without a system keyboard. */
class SettingsSourceKeyboard(
    context: Context,
    title: CharSequence,
    draft: String,
    private val accepted: (String) -> Unit,
    private val cancelled: () -> Unit
) : LinearLayout(context) {

    val editor = TVEditText(context)
    val keyboard = DrawnKeyboardView(context)
    /**
     * Set once by accept, cancel or dispose and never cleared, so a panel reports at most one
     * outcome.
     */
    private var finished = false

    init {
        orientation = VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(12))
        setBackgroundColor(Utils.getColor(R.color.anyplayer2_live_plate))

        addView(
            TextView(context).apply {
                text = title
                textSize = 18f
                typeface = AnyPlayer2Theme.typeface(context)
                setTextColor(Utils.getColor(R.color.anyplayer2_text_primary))
            },
            LayoutParams(-1, -2)
        )

        editor.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
        editor.isSingleLine = true
        editor.setSystemKeyboardAllowed(false)
        editor.textSize = 16f
        editor.typeface = AnyPlayer2Theme.typeface(context)
        editor.setTextColor(Utils.getColor(R.color.anyplayer2_text_primary))
        editor.setText(draft)
        // Puts the cursor after the last character of the draft, so typing appends to the existing
        // URL.
        editor.setSelection(editor.text.length)
        editor.setListener(object : TVEditText.TVEditTextListener {
            override fun onDownKey() {
                // Moving down out of the editor lands on the keyboard's first focusable key, not
                // on whatever key Android would pick by position.
                keyboard.keys()[keyboard.firstFocusable()].requestFocus()
            }
            override fun onBackKey() {
                cancel()
            }
            override fun onSearchKey() {
                accept()
            }
        })
        addView(editor, LayoutParams(-1, dp(48)))

        keyboard.setKeys(arrayOf(DrawnKeyboardView.WIZARD_KEYS, URL_SYMBOL_KEYS), false)
        addView(
            keyboard,
            LayoutParams(-2, -2).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        )

        val actions = LinearLayout(context)
        actions.addView(
            button(R.string.anyplayer2_cancel) { cancel() },
            LayoutParams(0, dp(44), 1f)
        )
        actions.addView(
            button(R.string.niceplayer_source_edit_done) { accept() },
            LayoutParams(0, dp(44), 1f).apply {
                marginStart = dp(8)
            }
        )
        addView(
            actions,
            LayoutParams(-1, -2).apply {
                topMargin = dp(12)
            }
        )

        // Runs after the keyboard is added, so every key view created by setKeys gets its
        // listeners.
        bindKeys()
    }

    /**
     * Can run again after a key press, and setting a listener again replaces the one set before,
     * so keys never collect duplicate handlers.
     */
    private fun bindKeys() {
        keyboard.keys().forEachIndexed { index, key ->
            key.isFocusable = keyboard.focusable(index)
            key.isFocusableInTouchMode = key.isFocusable
            key.setOnFocusChangeListener { _, focused ->
                if (focused) keyboard.renderKeys(index)
            }
            key.setOnClickListener {
                // Ignores clicks after the panel has finished and clicks on keys the keyboard
                // marks as not focusable.
                if (finished || !keyboard.focusable(index)) return@setOnClickListener
                // The ✓ key is matched by its label and accepts the text instead of being handed
                // to apply.
                if (keyboard.keyAt(index) == "✓") {
                    accept()
                } else {
                    // A true result from apply rebinds every key before focus is restored.
                    if (keyboard.apply(index, editor.text)) bindKeys()
                    // Clamps focus in case fewer keys exist after apply: with 38 keys left and
                    // index 39, focus goes to index 37.
                    val focus = index.coerceAtMost(keyboard.keys().lastIndex)
                    keyboard.keys()[focus].requestFocus()
                    keyboard.renderKeys(focus)
                }
            }
            key.setOnKeyListener { _, code, event ->
                val (dx, dy) = when (code) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> -1 to 0
                    KeyEvent.KEYCODE_DPAD_RIGHT -> 1 to 0
                    KeyEvent.KEYCODE_DPAD_UP -> 0 to -1
                    KeyEvent.KEYCODE_DPAD_DOWN -> 0 to 1
                    else -> return@setOnKeyListener false
                }
                val target = keyboard.neighbour(index, dx, dy)
                // Returning false when there is no neighbour leaves the key event to Android's own
                // focus search.
                if (target < 0 || target == index) return@setOnKeyListener false
                // Focus moves only on key-down, but key-up is consumed as well, so it cannot
                // trigger a second move.
                if (event.action == KeyEvent.ACTION_DOWN) keyboard.keys()[target].requestFocus()
                true
            }
        }
        // When focus returns to the editor, the keys are redrawn with -1 in place of a key index.
        editor.setOnFocusChangeListener { _, focused ->
            if (focused) keyboard.renderKeys(-1)
        }
        keyboard.renderKeys(-1)
    }

    private fun button(label: Int, action: () -> Unit) = TextView(context).apply {
        text = IPTVApplication.getStringUI(label)
        textSize = 16f
        typeface = AnyPlayer2Theme.typeface(context)
        gravity = Gravity.CENTER
        isFocusable = true
        isFocusableInTouchMode = true
        // Repaints the background and text colour to match the focus state. It runs once as
        // unfocused and again on every focus change.
        fun paint(focused: Boolean) {
            background = AnyPlayer2ButtonSurface.paint(
                context,
                focused,
                Utils.getColor(R.color.anyplayer2_button_surface),
                Utils.getColor(R.color.anyplayer2_button_outline)
            )
            setTextColor(
                if (focused) AnyPlayer2Theme.onAccent()
                else Utils.getColor(R.color.anyplayer2_text_primary)
            )
        }
        paint(false)
        setOnFocusChangeListener { _, focused ->
            paint(focused)
            if (focused) keyboard.renderKeys(-1)
        }
        setOnClickListener { action() }
    }

    /**
     * Passes the editor's current text to accepted, at most once.
     */
    private fun accept() {
        if (finished) return
        finished = true
        accepted(editor.text.toString())
    }

    fun cancel() {
        if (finished) return
        finished = true
        cancelled()
    }

    fun dispose() {
        finished = true
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 16 dp gives 44.5 and becomes 44, and 12 dp
     * gives 33.5 and becomes 33.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    private companion object {
        // Four rows of ten entries and a last row of eight. The "✓" in the last row is the label
        // the click handler matches to accept.
        val URL_SYMBOL_KEYS = arrayOf(
            arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"),
            arrayOf("!", "@", "#", "$", "%", "&", "*", "(", ")", "?"),
            arrayOf(":", "/", ".", "_", "-", "=", "+", "~", ",", ";"),
            arrayOf("⇧", "[", "]", "{", "}", "<", ">", "|", ".", "⌫"),
            arrayOf("?123", "◀", "▶", "🌐", "␣", "-", "_", "✓")
        )
    }
}
