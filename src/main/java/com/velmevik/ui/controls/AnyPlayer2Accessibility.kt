/*
 * Clears accessibility focus inside a view tree before the tree is replaced. removeAllViewsSafely
 * runs the clearing search first and then empties the container. The search goes depth-first and
 * stops once a subtree reports a successful clear.
 */
package com.velmevik.ui.controls

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo

object AnyPlayer2Accessibility {
    @JvmStatic
    fun shouldClearAccessibilityFocus(attached: Boolean, accessibilityFocused: Boolean): Boolean =
        AccessibilityReplacementPolicy.clearsAccessibilityFocus(attached, accessibilityFocused)

    @JvmStatic
    fun clearAccessibilityFocusBeforeReplacing(view: View?): Boolean {
        // A detached view and its whole subtree are skipped, so the attached argument passed to
        // the policy below is always true.
        if (view == null || !view.isAttachedToWindow) return false
        if (shouldClearAccessibilityFocus(view.isAttachedToWindow, view.isAccessibilityFocused)) {
            return view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null)
        }
        if (view !is ViewGroup) return false
        for (index in 0 until view.childCount) {
            // A subtree whose clear action fails returns false, so the search moves on to the
            // later siblings.
            if (clearAccessibilityFocusBeforeReplacing(view.getChildAt(index))) {
                return true
            }
        }
        return false
    }

    /**
     * Clears accessibility focus held inside the container before removing all of its children.
     */
    @JvmStatic
    fun removeAllViewsSafely(container: ViewGroup?) {
        if (container == null) return
        clearAccessibilityFocusBeforeReplacing(container)
        container.removeAllViews()
    }
}
