/*
 * Scrolls only through smoothScroll, smoothScrollTo and setScrollYZero, and ignores focus changes
 * and key events. Both animated methods pass the target and the current scroll range to
 * ScrollLockPolicy.boundedTarget. The result is then applied at once or run as a 220 ms animation
 * on scrollY, depending on AnyPlayer2Motion.isEnabled(). pendingTarget and animator describe the
 * running animation, and stopAnimation resets both before any new move.
 */
package com.velmevik.ui.controls

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.widget.NestedScrollView
import com.velmevik.ui.theme.AnyPlayer2Motion
import kotlin.math.max

class ANestedScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NestedScrollView(context, attrs, defStyleAttr) {
    /**
     * Destination of the running animation, or null when none runs, so relative scrolls build on
     * where the view is heading.
     */
    private var pendingTarget: Int? = null
    private var animator: ObjectAnimator? = null

    /**
     * Focus changes in descendants must not scroll the viewport; scrolling is driven
     * only through the explicit scroll methods below.
     */
    override fun requestChildFocus(child: View, focused: View?) {
        Unit
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        return false
    }

    /**
     * Returns false without calling super, so this view neither handles key events nor passes them
     * to its children.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return false
    }

    fun smoothScroll(dy: Int) {
        // For example, if an animation heading to 300 is at 150, smoothScroll(100) aims at 400
        // rather than 250.
        animateScrollTo((pendingTarget ?: scrollY) + dy)
    }

    fun smoothScrollTo(y: Int) {
        animateScrollTo(y)
    }

    fun setScrollYZero() {
        stopAnimation()
        scrollY = 0
    }

    private fun animateScrollTo(y: Int) {
        val target = ScrollLockPolicy.boundedTarget(y, scrollRange())
        // Skips the call when the bounded target equals where the view is, or is already heading,
        // so the current animation is not restarted.
        if (target == (pendingTarget ?: scrollY)) return
        stopAnimation()
        if (!AnyPlayer2Motion.isEnabled()) {
            scrollY = target
            return
        }
        pendingTarget = target
        animator = ObjectAnimator.ofInt(this, "scrollY", target).apply {
            duration = 220L
            interpolator = DecelerateInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    pendingTarget = null
                    animator = null
                }
            })
            start()
        }
    }

    private fun stopAnimation() {
        // Listeners are removed before cancel so the cancelled animation's end callback does not
        // run.
        animator?.let { running ->
            running.removeAllListeners()
            running.cancel()
        }
        animator = null
        pendingTarget = null
    }

    /**
     * Largest useful scrollY, which is content height minus visible height and never below 0; for
     * example, 1200 of content in an 800 viewport gives 400.
     */
    private fun scrollRange(): Int = max(0, computeVerticalScrollRange() - computeVerticalScrollExtent())
}
