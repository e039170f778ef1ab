/*
 * Styles one hint TextView in place: typeface, pixel text size, colour and symmetric relative
 * padding come from resources, then the height is set and a drawable that paints only a top line
 * is installed. The height step reads lineHeight, so the typeface and text size must already be
 * set by that point.
 */
package com.velmevik.ui.controls

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.widget.TextView
import com.velmevik.R
import com.velmevik.ui.theme.AnyPlayer2Theme
import kotlin.jvm.JvmStatic

/**
 * 直播提示栏外观:字体、字号、颜色、内边距、最小高度与顶部边线,
 * 数值读自 `R.dimen.niceplayer_live_hint_*` / `R.color.niceplayer_live_hint_*`。
 */
internal object NicePlayerGuideHintAppearance {

    @JvmStatic
    fun apply(view: TextView) {
        val res = view.resources
        val density = res.displayMetrics.density
        view.typeface = AnyPlayer2Theme.typeface(view.context)
        // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being scaled
        // a second time.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimension(R.dimen.niceplayer_live_hint_text_size))
        view.letterSpacing = 0f

        val color = view.context.getColor(R.color.niceplayer_live_hint_text)
        view.setTextColor(color)

        val padH = res.getDimensionPixelSize(R.dimen.niceplayer_live_hint_padding_h)
        val padV = res.getDimensionPixelSize(R.dimen.niceplayer_live_hint_padding_v)
        view.setPaddingRelative(padH, padV, padH, padV)

        // footer 高度取 niceplayer_live_guide_footer_h 与单行文本高度 + 上下 padding 的较大值。
        val pctHeight = res.getDimensionPixelSize(R.dimen.niceplayer_live_guide_footer_h)
        // Example: a 48px footer dimension, 40px lineHeight and 8px padV give a textHeight of 56,
        // so the target is 56; with a 28px lineHeight it would be 44, and the 48px floor wins.
        val textHeight = view.lineHeight + 2 * padV
        val targetHeight = maxOf(pctHeight, textHeight)
        val lp = view.layoutParams
        // With no layout params yet, the height is left untouched; reassigning only on change
        // avoids an extra layout request.
        if (lp != null && lp.height != targetHeight) {
            lp.height = targetHeight
            view.layoutParams = lp
        }

        // The thickness is the display density in pixels, which is one dp.
        val border = TopBorder(
                view.context.getColor(R.color.niceplayer_live_hint_border),
                density)
        view.background = border
    }

    /** 只在顶部画一条边线,其他方向留空。 */
    private class TopBorder(color: Int, private val thickness: Float) : Drawable() {
        private val paint = Paint().apply { this.color = color }

        override fun draw(canvas: Canvas) {
            canvas.drawRect(bounds.left.toFloat(), bounds.top.toFloat(),
                    bounds.right.toFloat(), (bounds.top + thickness), paint)
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
            invalidateSelf()
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
            invalidateSelf()
        }

        /**
         * Reported as translucent because most of the bounds stay unpainted.
         */
        @Deprecated("Deprecated in Android")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
