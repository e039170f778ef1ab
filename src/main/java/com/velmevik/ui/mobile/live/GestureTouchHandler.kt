/*
 * Turns touches into live-tab gestures: DOWN stores the start point in the shared FloatRef boxes,
 * and UP converts the travel to dp and asks the fragment to run the resolved action.
 */
package com.velmevik.ui.mobile.live

import android.view.MotionEvent
import kotlin.jvm.internal.Ref

internal class GestureTouchHandler(
    private val downX: Ref.FloatRef,
    private val downY: Ref.FloatRef,
    private val fragment: MobileLiveFragment,
    private val density: Float
) : (MotionEvent) -> Boolean {
    override fun invoke(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX.element = event.x; downY.element = event.y }
            MotionEvent.ACTION_UP -> {
                // Swipes are ignored while any layer is open.
                if (fragment.openLayers.isEmpty()) {
                    // For example, with density 2, DOWN at x=30px and UP 100px to the right give a
                    // 15dp start and 50dp of travel, which resolves to OPEN_SECTIONS.
                    val action = MobileLiveGesturePolicy.resolve(
                        downX.element / density, (event.x - downX.element) / density, (event.y - downY.element) / density)
                    return fragment.runGesture(action, downX.element, downY.element)
                }
            }
        }
        // Other actions, and UP while a layer is open, return false.
        return false
    }
}
