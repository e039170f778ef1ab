/*
 * Draws a horizontal logo bitmap, decoded once when the view is created, centred inside the
 * padding. onMeasure asks for a natural size of 168 by 44 dp plus padding, limited by the parent's
 * measure spec. onDraw scales the bitmap uniformly to fit the full available width and 80 percent
 * of the available height, and draws nothing if the content area is empty or decoding failed.
 */
package com.velmevik.ui.controls

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.velmevik.R
import kotlin.math.min
import kotlin.math.roundToInt

class NicePlayerBrandView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * If decoding fails this is null, and onDraw skips drawing.
     */
    private val logo: Bitmap? = BitmapFactory.decodeResource(resources, R.drawable.anyplayer_logo_horizontal)
    private val naturalWidth = 168f
    private val naturalHeight = 44f
    /**
     * Bitmap filtering smooths the image when it is scaled.
     */
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    init {
        // A fixed spoken label, because the view draws only an image.
        contentDescription = "AnyPlayer"
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredWidth = (naturalWidth * resources.displayMetrics.density).roundToInt() +
                paddingLeft + paddingRight
        val desiredHeight = (naturalHeight * resources.displayMetrics.density).roundToInt() +
                paddingTop + paddingBottom
        setMeasuredDimension(
            resolveSize(desiredWidth, widthMeasureSpec),
            resolveSize(desiredHeight, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val availableWidth = (width - paddingLeft - paddingRight).coerceAtLeast(0)
        val availableHeight = (height - paddingTop - paddingBottom).coerceAtLeast(0)
        if (availableWidth == 0 || availableHeight == 0) return

        val bitmapForBrand = logo ?: return
        // The smaller factor keeps the aspect ratio. For example, 336x88 available over a 672x176
        // bitmap gives min(0.5, 70.4/176=0.4) = 0.4, so the logo is drawn at 268.8x70.4 px, offset
        // 33.6 px from the left padding and 8.8 px from the top padding.
        val scale = min(
            availableWidth.toFloat() / bitmapForBrand.width,
            (availableHeight * 0.80f) / bitmapForBrand.height
        )
        val drawWidth = bitmapForBrand.width * scale
        val drawHeight = bitmapForBrand.height * scale
        val left = paddingLeft + (availableWidth - drawWidth) / 2f
        val top = paddingTop + (availableHeight - drawHeight) / 2f
        val destination = Rect(
            left.roundToInt(),
            top.roundToInt(),
            (left + drawWidth).roundToInt(),
            (top + drawHeight).roundToInt()
        )
        canvas.drawBitmap(bitmapForBrand, null, destination, paint)
    }
}
