/*
 * FrameLayout that limits its first child's width to the space inside its padding, capped by
 * fragment.dp(720), before measuring.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.content.Context
import android.widget.FrameLayout
import kotlin.ranges.coerceAtLeast

class SourceFrameLayout(
    context: Context,
    private val fragment: SettingsSourceFragment
) : FrameLayout(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (childCount > 0) {
            // For example, a 1000 px spec with 40 px padding on each side gives 920; the result is
            // never below 1.
            val width = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(1)
            // The layout params are set before super.onMeasure, so this same pass measures with
            // the capped width.
            getChildAt(0).layoutParams.width = width.coerceAtMost(fragment.dp(720))
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
