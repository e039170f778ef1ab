/*
 * Wraps the programme dialog, giving its scrim and card their colours once inflation finishes and
 * fixing the card's width on every measure pass. The card width is capped at 440 dp and is never
 * wider than the offered width minus 16 dp.
 */
package com.velmevik.ui.mobile.live

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.velmevik.R
import com.velmevik.ui.theme.AnyPlayer2Focus

import kotlin.math.min
import kotlin.math.roundToInt

/** Clamps the visible card of the programme dialog to a maximum width. */
class MobileLiveProgramDialogLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<View>(R.id.sheetScrimV_MobileLiveFrag)
            .setBackgroundColor(ContextCompat.getColor(context, R.color.niceplayer_live_program_dialog_scrim))
        // The card gets a fill with a 14 dp corner radius.
        findViewById<View>(R.id.sheetCl_MobileLiveFrag).background =
            AnyPlayer2Focus.fill(
                context,
                14f,
                ContextCompat.getColor(context, R.color.niceplayer_live_program_dialog_surface),
            )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val card = findViewById<View>(R.id.sheetCl_MobileLiveFrag)
        val density = resources.displayMetrics.density
        // The 16 dp margin is subtracted once in total, not once per side.
        val margin = (16 * density).roundToInt()
        // The value is floored at zero so a very narrow spec cannot produce a negative width.
        val available = (MeasureSpec.getSize(widthMeasureSpec) - margin).coerceAtLeast(0)
        val base = (440 * density).roundToInt()
        // At density 3 with 1080 px offered, 1032 beats 1320, so the card fills 1032 px; at
        // density 2 with 2000 px, the 880 px cap wins.
        val width = min(base, available)
        val params = card.layoutParams
        // Writing the params only when the width changes avoids asking for another layout on every
        // measure pass.
        if (params.width != width) {
            params.width = width
            card.layoutParams = params
        }
        // The superclass then measures the card at the width set above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
