/*
 * Accessibility focus is to be cleared only when the view is both attached and currently holds
 * that focus.
 */
package com.velmevik.ui.controls

object AccessibilityReplacementPolicy {
    @JvmStatic
    fun clearsAccessibilityFocus(attached: Boolean, accessibilityFocused: Boolean): Boolean =
        attached && accessibilityFocused
}
