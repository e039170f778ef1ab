/*
 * Builds a full-screen modal overlay: a shaded frame holding a panel with a title, a divider and a
 * scrolling column with a label, the input, an error line and the submit and cancel buttons.
 * show() switches the host Activity's window to adjust-resize, restyles and resets every child,
 * focuses the input and raises the keyboard. Submit and the IME Done action both pass the text to
 * the callback, and a false result reveals the error line. While the view is attached, a global
 * layout listener pads the bottom by the keyboard overlap. dismiss(), and also detaching, hands
 * the saved window mode back.
 */
package com.velmevik.ui.mobile.settings

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.activities.main.settings.drawer.NicePlayerSettingsModalSurface
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Caps
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * Add-server form with a real keyboard: a native [EditText] + soft keyboard
 * inside a modal panel with a title, divider and scrolling content.
 *
 * <p>While the form is open the window is switched to adjust-resize, and each
 * global layout pass pads the form by the keyboard overlap so the panel stays
 * visible above the IME.
 */
open class NicePlayerNtpServerForm(context: Context) : FrameLayout(context) {

    /**
     * Set by show() and cleared by dismiss(); while it is null, applyInput() always shows the
     * error.
     */
    private var submit: ((String) -> Boolean)? = null

    /** Host callback fired by the cancel button or a tap outside the panel. */
    var onCancel: (() -> Unit)? = null

    internal val panel = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    internal val title = TextView(context)
    private val divider = View(context)
    private val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    internal val input = EditText(context).apply {
        // One-line "hostname[:port]" field.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        imeOptions = EditorInfo.IME_ACTION_DONE
        setSingleLine(true)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        minHeight = dp(48)
    }
    internal val error = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
    }
    private val label = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    }
    internal val submitButton = TextView(context)
    internal val cancelButton = TextView(context)

    // Keyboard overlap is read from the window's visible display frame.
    private val visibleFrame = Rect()
    /**
     * Filled by getLocationOnScreen as x, y; the listener reads only index 1, the top edge on
     * screen.
     */
    private val screenPosition = IntArray(2)
    /**
     * Non-null only while this form has changed the window's soft-input mode; it guards against
     * saving twice and against restoring twice.
     */
    private var resizedWindow: Window? = null
    private var previousSoftInputMode = 0
    /**
     * Remembered so restoreWindowMode() can tell whether the mode is still the one this form set.
     */
    private var formSoftInputMode = 0
    /**
     * Overlap is how far this view's bottom on screen reaches below the visible frame, clamped to
     * 0..height. Example: top 0, height 2000 and visible bottom 1200 give a bottom padding of 800.
     * An empty frame gives 0, and a closed or unmeasured form is skipped.
     */
    private val keyboardLayout = ViewTreeObserver.OnGlobalLayoutListener {
        if (!isOpen || height <= 0) {
            return@OnGlobalLayoutListener
        }
        getWindowVisibleDisplayFrame(visibleFrame)
        getLocationOnScreen(screenPosition)
        val overlap =
            if (visibleFrame.height() > 0)
                (screenPosition[1] + height - visibleFrame.bottom).coerceIn(0, height)
            else 0
        // Padding changes only when the overlap differs, so layout passes with the same keyboard
        // leave it alone.
        if (paddingBottom != overlap) {
            setPadding(0, 0, 0, overlap)
        }
    }

    init {
        setBackgroundColor(context.getColor(R.color.niceplayer_settings_modal_shade))
        // A tap on the shade outside the panel cancels.
        setOnClickListener { onCancel?.invoke() }
        // This empty listener consumes taps on the panel so they never reach the shade's cancel
        // handler.
        panel.setOnClickListener { }
        column.setPadding(dp(4), dp(8), dp(4), dp(14))
        // The ScrollView lets the column scroll when the keyboard padding leaves less height than
        // the content needs.
        val content = ScrollView(context).apply { addView(column) }
        addView(
            panel,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
        panel.addView(title, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        panel.addView(divider, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(1)))
        panel.addView(content, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        column.addView(label, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(10)
        })
        column.addView(input, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(7)
        })
        column.addView(error, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8); bottomMargin = dp(8)
        })
        // The buttons are appended after the error line, submit above cancel, because button()
        // adds to the column in call order.
        button(submitButton) { applyInput() }
        button(cancelButton) { onCancel?.invoke() }
        // IME "Done" action submits like the button.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { applyInput(); true } else false
        }
        // The form starts hidden, so isOpen is false until show() runs.
        visibility = View.GONE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        // Keyboard padding is subtracted, so a raised IME can make the layout compact. For
        // example, an 800dp screen with 400dp of overlap leaves 400dp.
        val availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom
        val narrow = availableWidth < dp(700)
        val compact = availableHeight <= dp(500)
        val edge = dp(if (compact) 8 else 24)
        // Narrow screens show the panel as a bottom sheet, wider ones as a centered dialog.
        (panel.layoutParams as FrameLayout.LayoutParams).apply {
            // Narrow and not compact gives a full-width sheet. Wide screens are inset by edge on
            // both sides and capped at 440dp: 800dp − 48dp becomes 440dp.
            width = if (narrow) (availableWidth - (if (compact) edge * 2 else 0)).coerceAtLeast(1)
            else (availableWidth - edge * 2).coerceIn(1, dp(440))
            gravity = if (narrow) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.CENTER
            // A narrow sheet that is not compact has no bottom margin, so it rests on the bottom
            // edge or on the keyboard padding.
            setMargins(0, edge, 0, if (narrow && !compact) 0 else edge)
        }
        panel.setPadding(dp(if (narrow) 16 else 12), 0, dp(if (narrow) 16 else 12), 0)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (compact) 20f else if (narrow) 24f else 22f)
        title.setPadding(dp(4), dp(if (compact) 10 else 18), dp(4), dp(if (compact) 10 else 14))
        (panel.background as? GradientDrawable)?.let {
            if (narrow) {
                // The values come in x,y pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the top corners of the sheet are rounded.
                it.cornerRadii = floatArrayOf(
                    dp(20).toFloat(), dp(20).toFloat(), dp(20).toFloat(), dp(20).toFloat(),
                    0f, 0f, 0f, 0f,
                )
            } else {
                it.cornerRadius = dp(15).toFloat()
            }
        }
        // The panel params are changed before super.onMeasure so the child is measured with them
        // in the same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Styles a button, wires its click and appends it to the column with a 7dp top margin.
     */
    private fun button(view: TextView, action: () -> Unit) {
        view.apply {
            gravity = Gravity.CENTER
            minHeight = dp(44)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setPadding(dp(16), dp(10), dp(16), dp(10))
            setOnClickListener { action() }
        }
        column.addView(
            view,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(7) },
        )
    }

    /** Open with [onSubmit]; it returns true when the input was accepted. */
    fun show(onSubmit: (String) -> Boolean) {
        // This runs first so the window already resizes when focus and the keyboard arrive.
        resizeWindowForKeyboard()
        submit = onSubmit
        // The background and colours are rebuilt on every show(), so each opening picks up the
        // current theme values.
        panel.background = NicePlayerSettingsModalSurface.background(context,
            AnyPlayer2Theme.panelColor(Utils.getColor(R.color.niceplayer_settings_modal_surface)))
        val font = AnyPlayer2Theme.typeface(context)
        val primary = Utils.getColor(R.color.anyplayer2_text_primary)
        val outline = Utils.getColor(R.color.niceplayer_settings_modal_outline)
        listOf(title, label, input, error, submitButton, cancelButton).forEach {
            it.typeface = font
            it.setTextColor(primary)
        }
        title.text = IPTVApplication.getStringUI(R.string.anyplayer2_ntp_add_own)
        label.text = IPTVApplication.getStringUI(R.string.anyplayer2_ntp_server_label)
        label.setTextColor(Utils.getColor(R.color.anyplayer2_text_secondary))
        divider.setBackgroundColor(outline)
        submitButton.text = IPTVApplication.getStringUI(R.string.anyplayer2_ntp_add)
        cancelButton.text = IPTVApplication.getStringUI(R.string.anyplayer2_cancel)
        submitButton.background = AnyPlayer2ButtonSurface.paint(context,
            AnyPlayer2ButtonSurface.Spec(9f, AnyPlayer2Theme.accent(), AnyPlayer2Theme.accent(), 1f))
        submitButton.setTextColor(AnyPlayer2Theme.onAccent())
        cancelButton.background = AnyPlayer2ButtonSurface.paint(context,
            AnyPlayer2ButtonSurface.Spec(9f,
                Utils.getColor(R.color.anyplayer2_button_surface), outline, 1f))
        input.background = AnyPlayer2Focus.fill(context, 7f,
            Utils.getColor(R.color.anyplayer2_surface_2),
            AnyPlayer2Theme.accent(), 2f)
        input.setPadding(dp(10), dp(10), dp(10), dp(10))
        input.setHintTextColor(Utils.getColor(R.color.anyplayer2_live_say_hint))
        input.hint = IPTVApplication.getStringUI(R.string.anyplayer2_ntp_add_hint)
        // Text and the error line from any earlier opening are cleared.
        input.setText("")
        error.visibility = View.GONE
        AnyPlayer2Caps.apply(panel)
        visibility = View.VISIBLE
        input.requestFocus()
        // Raise the IME once the focus change has been processed.
        input.post {
            // The isOpen check stops the keyboard appearing if dismiss() ran before this posted
            // runnable.
            if (isOpen) {
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    private fun applyInput() {
        // On acceptance the form returns without closing; the host must call dismiss(). A false
        // result, or no callback, falls through to the error.
        if (submit?.invoke(input.text.toString()) == true) {
            return
        }
        error.text = IPTVApplication.getStringUI(R.string.anyplayer2_ntp_add_error)
        error.setTextColor(Utils.getColor(R.color.anyplayer2_error))
        error.visibility = View.VISIBLE
    }

    val isOpen: Boolean
        get() = visibility == View.VISIBLE

    /**
     * The keyboard is hidden through the input's window token and the keyboard padding is reset,
     * so the next opening starts with no overlap.
     */
    fun dismiss() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(input.windowToken, 0)
        input.clearFocus()
        submit = null
        visibility = View.GONE
        setPadding(0, 0, 0, 0)
        restoreWindowMode()
    }

    private fun resizeWindowForKeyboard() {
        // The early return keeps a second show() from saving the form's own mode as the one to
        // restore.
        if (resizedWindow != null) {
            return
        }
        // It walks the ContextWrapper base contexts until it finds an Activity; if there is none,
        // the window is left unchanged.
        val activity = generateSequence(context) {
            (it as? ContextWrapper)?.baseContext
        }.firstOrNull { it is Activity } as? Activity
        val window = activity?.window ?: return
        previousSoftInputMode = window.attributes.softInputMode
        // Only the adjust bits are replaced with adjust-resize; the state bits of the earlier mode
        // are kept.
        formSoftInputMode = (previousSoftInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()) or
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        resizedWindow = window
        window.setSoftInputMode(formSoftInputMode)
    }

    private fun restoreWindowMode() {
        resizedWindow?.let {
            // The saved mode is restored only if no one else has changed the mode since. The
            // window is released either way.
            if (it.attributes.softInputMode == formSoftInputMode) {
                it.setSoftInputMode(previousSoftInputMode)
            }
        }
        resizedWindow = null
    }

    /**
     * The listener is added and removed with attachment. Detaching also restores the window mode,
     * even if dismiss() was never called.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnGlobalLayoutListener(keyboardLayout)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalLayoutListener(keyboardLayout)
        restoreWindowMode()
        super.onDetachedFromWindow()
    }

    /**
     * Rounds to the nearest pixel: 4dp at density 2.75 gives 11.5, which truncates to 11.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()
}
