package com.velmevik.ui.theme

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue

/**
 * Rounded-rectangle backgrounds: focus rings in the current accent and
 * plain filled surfaces.
 *
 * Sizes are in dp and converted to px (at least 1px) from the given context.
 */
object AnyPlayer2Focus {

    /** Build a transparent-fill rounded ring in the *current accent*. */
    @JvmStatic
    @JvmOverloads
    fun ring(
        context: Context,
        radiusDp: Float = 12f,
        widthDp: Float = 2f,
        fill: Int = Color.TRANSPARENT,
    ): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(context, radiusDp).toFloat()
        setColor(fill)
        // The stroke colour is taken from the accent at build time, so the ring does not follow
        // later accent changes.
        setStroke(dp(context, widthDp), AnyPlayer2Theme.accent())
    }

    /** Build a solid-fill rounded rectangle. */
    @JvmStatic
    fun fill(
        context: Context,
        radiusDp: Float,
        color: Int,
    ): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(context, radiusDp).toFloat()
        setColor(color)
    }

    /** Build a solid-fill rounded rectangle with a stroke. */
    @JvmStatic
    fun fill(
        context: Context,
        radiusDp: Float,
        color: Int,
        strokeColor: Int,
        strokeDp: Float,
    ): GradientDrawable = fill(context, radiusDp, color).apply {
        // The stroke is added on top of the plain fill, keeping the same radius and colour.
        setStroke(dp(context, strokeDp), strokeColor)
    }

    /**
     * Values are truncated and then raised to at least 1px, so 0dp still gives 1px. For example,
     * 11dp at density 2.625 gives 28.875, which becomes 28px.
     */
    private fun dp(context: Context, value: Float): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value,
            context.resources.displayMetrics,
        ).toInt().coerceAtLeast(1)
}
