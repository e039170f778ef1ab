/*
 * Base ConstraintLayout for the live drawers. The subclass supplies the id of a panel child, which
 * gets an AnyPlayer2Focus fill background in the drawer surface color after inflation and has its
 * max width recomputed on every measure pass. A view must exist under panelId, or these calls
 * fail.
 */
package com.velmevik.ui.mobile.live

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.velmevik.R
import com.velmevik.ui.theme.AnyPlayer2Focus
import kotlin.math.min
import kotlin.math.roundToInt

abstract class MobileLiveDrawerLayout(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    private val panelId: Int
) : ConstraintLayout(context, attrs, defStyleAttr) {
    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<View>(panelId).background = AnyPlayer2Focus.fill(
            context,
            12f,
            ContextCompat.getColor(context, R.color.anyplayer2_mobile_live_drawer_surface)
        )
    }

    // Caps the panel at its preferred dp width while leaving at least 64dp of the screen uncovered.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val density = resources.displayMetrics.density
        if (width > 0) {
            val panel = findViewById<View>(panelId)
            val params = panel.layoutParams as LayoutParams
            // Screens up to 640dp wide prefer 236dp and wider ones prefer 244dp. For example, a
            // 360dp screen at density 2 is 720px wide: 236dp gives 472px and 720 - 128 gives
            // 592px, so the cap is 472px.
            val preferredDp = if (width / density <= 640f) 236 else 244
            val bounded = min(
                (preferredDp * density).roundToInt(),
                (width - 64 * density).roundToInt().coerceAtLeast(1)
            )
            // The layoutParams are reassigned only on a change, so an unchanged cap does not
            // request another layout on every measure.
            if (params.matchConstraintMaxWidth != bounded) {
                params.matchConstraintMaxWidth = bounded
                panel.layoutParams = params
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
