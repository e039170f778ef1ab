package com.velmevik.ui.controls.progressbar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.velmevik.R
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * Seek bar of the player: the watched part, the buffered part and the live edge (a negative live
 * share means there is none). Dragging reports the touched share; the last report has done = true.
 */
class AnyPlayer2TimeBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    fun interface ScrubListener {
        fun onScrub(fraction: Float, done: Boolean)
    }

    private var progress = 0f
    private var live = -1f
    private var buffered = 0f
    private var listener: ScrubListener? = null
    private val trackH = resources.getDimension(R.dimen.anyplayer2_player_seek_track_h)
    private val knobD = resources.getDimension(R.dimen.anyplayer2_player_seek_knob_d)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setProgress(value: Float) { progress = value.coerceIn(0f, 1f); invalidate() }

    fun setLive(value: Float) { live = if (value < 0f) -1f else value.coerceAtMost(1f); invalidate() }

    fun setBuffered(value: Float) { buffered = value.coerceIn(0f, 1f); invalidate() }

    fun setScrubListener(value: ScrubListener?) { listener = value }

    /** The share under x, never past the live edge. */
    private fun fractionAt(x: Float): Float {
        val left = paddingLeft + knobD / 2
        val width = width - paddingLeft - paddingRight - knobD
        if (width <= 0f) return 0f
        val f = ((x - left) / width).coerceIn(0f, 1f)
        return if (live >= 0f) f.coerceAtMost(live) else f
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val l = listener ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                setProgress(fractionAt(event.x))
                l.onScrub(progress, false)
            }
            MotionEvent.ACTION_MOVE -> { setProgress(fractionAt(event.x)); l.onScrub(progress, false) }
            MotionEvent.ACTION_UP -> { setProgress(fractionAt(event.x)); l.onScrub(progress, true) }
            MotionEvent.ACTION_CANCEL -> { parent?.requestDisallowInterceptTouchEvent(false); l.onScrub(progress, true) }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val left = paddingLeft + knobD / 2
        val width = width - paddingLeft - paddingRight - knobD
        if (width <= 0f) return
        val cy = (paddingTop + height - paddingBottom) / 2f
        val top = cy - trackH / 2
        val bottom = cy + trackH / 2
        val r = trackH / 2
        fun bar(to: Float, color: Int) {
            paint.color = color
            canvas.drawRoundRect(left, top, left + width * to, bottom, r, r, paint)
        }
        bar(1f, context.getColor(R.color.anyplayer2_outline))
        if (live >= 0f) bar(live, context.getColor(R.color.anyplayer2_outline_strong))
        bar(buffered, context.getColor(R.color.anyplayer2_text_tertiary))
        bar(progress, AnyPlayer2Theme.accent())
        paint.color = context.getColor(R.color.anyplayer2_text_primary)
        canvas.drawCircle(left + width * progress, cy, knobD / 2, paint)
    }
}
