package com.velmevik.ui.mobile

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Root of a phone tab that shows every touch event to a probe before its children. When the probe
 * consumes an event, the children get a cancel instead, so a swipe never ends as a click.
 */
class MobileGestureLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var probe: ((MotionEvent) -> Boolean)? = null

    fun setProbe(probe: ((MotionEvent) -> Boolean)?) {
        this.probe = probe
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (probe?.invoke(event) != true) return super.dispatchTouchEvent(event)
        val cancel = MotionEvent.obtain(event)
        cancel.action = MotionEvent.ACTION_CANCEL
        super.dispatchTouchEvent(cancel)
        cancel.recycle()
        return true
    }
}
