/*
 * Draws a row of rounded page dots. The current page is a wider pill in the accent color, and the
 * other pages are short dots in the idle color.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class SettingsControlsProgress(
    context: Context,
    private val count: Int,
    private val accent: Int,
    private val idle: Int,
) : View(context) {
    private val brush = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        require(count > 0)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Out-of-range values are clamped, so with count 7, setting 9 stores 6; every set redraws.
     */
    var page = 0
        set(value) {
            field = value.coerceIn(0, count - 1)
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        // Unscaled row width: count-1 dots of 5 plus their 5 gaps, plus a 17-wide active pill, all
        // times density, so count 7 gives 77.
        val full = ((count - 1) * 10 + 17) * density
        // Shrinks the row to fit a narrower view but never enlarges it.
        val scale = (width / full).coerceIn(0f, 1f)
        val base = 5 * density * scale
        val active = 17 * density * scale
        var left = 0f
        val top = (height - base) / 2f
        repeat(count) {
            val current = if (it == page) active else base
            brush.color = if (it == page) accent else idle
            canvas.drawRoundRect(
                left,
                top,
                left + current,
                top + base,
                base / 2f,
                base / 2f,
                brush,
            )
            left += current + base
        }
    }
}
