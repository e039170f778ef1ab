package com.velmevik.ui.mobile

/** A phone screen that handles system Back itself before the activity pops it. */
interface MobileOverlayScreen {
    /** True when Back closed something inside the screen. */
    fun consumeSystemBack(): Boolean
}
