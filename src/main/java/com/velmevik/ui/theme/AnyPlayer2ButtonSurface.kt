package com.velmevik.ui.theme

import android.content.Context
import android.graphics.drawable.GradientDrawable

/**
 * The look of a tappable surface, in two states:
 *
 *  * **Focused** - a flat fill in the accent colour, no outline.
 *  * **Idle**    - the idle fill with an outline in the idle outline colour.
 *
 * Both states share the same corner radius.
 */
object AnyPlayer2ButtonSurface {

    /**
     * The focused state sets no outline, so OUTLINE_DP applies only to the idle state; RADIUS_DP
     * is shared by both.
     */
    const val RADIUS_DP = 11f
    const val OUTLINE_DP = 2f

    data class Spec(val radiusDp: Float, val fill: Int, val outline: Int?, val outlineDp: Float)

    /**
     * A focused spec has a null outline and a width of 0, which makes paint pick the plain fill
     * with no stroke.
     */
    fun spec(focused: Boolean, accent: Int, idleFill: Int, idleOutline: Int): Spec =
        if (focused) Spec(RADIUS_DP, accent, null, 0f)
        else Spec(RADIUS_DP, idleFill, idleOutline, OUTLINE_DP)

    /**
     * The accent is read when this is called, so an accent change shows only on drawables built
     * after it.
     */
    fun paint(context: Context, focused: Boolean, idleFill: Int, idleOutline: Int): GradientDrawable =
        paint(context, focused, idleFill, idleOutline, AnyPlayer2Theme.accent())

    fun paint(
        context: Context,
        focused: Boolean,
        idleFill: Int,
        idleOutline: Int,
        accent: Int,
    ): GradientDrawable = paint(context, spec(focused, accent, idleFill, idleOutline))

    fun paint(context: Context, spec: Spec): GradientDrawable {
        val outline = spec.outline
        /**
         * A null outline means no stroke at all, and outlineDp is then ignored.
         */
        return if (outline == null) AnyPlayer2Focus.fill(context, spec.radiusDp, spec.fill)
        else AnyPlayer2Focus.fill(context, spec.radiusDp, spec.fill, outline, spec.outlineDp)
    }
}
