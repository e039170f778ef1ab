package com.velmevik.ui.mobile.library

import kotlin.jvm.JvmStatic

/**
 * Exit policy for Android VOD playback.
 *
 * Phone layers exit on a single back; other surfaces require a double back.
 */
object MobileVodExitPolicy {

    /**
     * A phone layer exits on one back; every other surface needs two.
     */
    @JvmStatic
    fun requiresDoubleBack(phoneLayer: Boolean): Boolean = !phoneLayer
}
