package com.velmevik.ui.theme

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.widget.EditText
import android.widget.TextView
import java.lang.reflect.Field

/**
 * Paints an EditText's caret as a thin rounded bar in a given colour
 * (the current accent by default).
 */
object AnyPlayer2Cursor {

    private const val WIDTH_DP = 2f

    /** Tint a field's caret to the installed accent. */
    @JvmStatic
    fun apply(editText: EditText) = apply(editText, AnyPlayer2Theme.accent())

    @JvmStatic
    fun apply(editText: EditText, color: Int) {
        val metrics = editText.resources.displayMetrics
        // The width is truncated but never below 1px. For example, 2dp at density 0.75 gives 1.5,
        // which becomes 1px.
        val width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, WIDTH_DP, metrics,
        ).toInt().coerceAtLeast(1)

        val cursor = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The colour is passed through CursorTintPolicy before it is painted.
            setColor(CursorTintPolicy.tint(color))
            // Only the width is set; the height is left at 0.
            setSize(width, 0)
            // Semicircular ends.
            cornerRadius = width / 2f
        }

        if (Build.VERSION.SDK_INT >= 29) {
            // API 29 has a public setter; nothing below needs reflection.
            editText.textCursorDrawable = cursor
            return
        }

        // No public setter: set the editor's cursor field by reflection.
        try {
            val editorField = TextView::class.java.getDeclaredField("mEditor")
            editorField.isAccessible = true
            // With no editor there is nothing to set, and the field keeps its default caret.
            val editor = editorField.get(editText) ?: return

            // A single cursor drawable, where the editor has one.
            val drawable = try {
                // Catching here lets a missing field fall back to the array form below instead of
                // ending the attempt.
                editor.javaClass.getDeclaredField("mDrawableForCursor")
            } catch (missing: Throwable) {
                null
            }
            if (drawable != null) {
                drawable.isAccessible = true
                drawable.set(editor, cursor)
                return
            }

            // Otherwise a two-element array of cursor drawables.
            val pair = editor.javaClass.getDeclaredField("mCursorDrawable")
            pair.isAccessible = true
            // The second slot gets its own instance, so the two slots do not share bounds or
            // state. Without a constant state, the same drawable fills both slots.
            val handle = cursor.constantState?.newDrawable() ?: cursor
            @Suppress("UNCHECKED_CAST")
            val drawables = arrayOf(cursor, handle) as Array<Drawable>
            // If neither field exists, getDeclaredField throws, the error is swallowed below, and
            // the caret is left unchanged.
            pair.set(editor, drawables)
        } catch (unavailable: Throwable) {
            // Cursor tint is a nicety, never a reason to take a dialog down.
        }
    }
}
