/*
 * A FastRecyclerView that turns off padding clipping so children can draw into the padding area,
 * then clips each draw pass to the view's own bounds so nothing is drawn past its edges.
 */
package com.velmevik.ui.controls

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

import com.velmevik.ui.controls.recycler.FastRecyclerView

class NicePlayerGroupsRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FastRecyclerView(context, attrs, defStyleAttr) {
    init { clipToPadding = false }
    override fun dispatchDraw(canvas: Canvas) {
        val save = canvas.save()
        try {
            canvas.clipRect(0, 0, width, height)
            super.dispatchDraw(canvas)
        } finally {
            canvas.restoreToCount(save)
        }
    }
}
