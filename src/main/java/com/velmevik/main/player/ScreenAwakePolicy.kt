package com.velmevik.main.player

import kotlin.jvm.JvmStatic

/**
 * Only touchLayer=true with playbackIntended=false lets the screen sleep.
 */
object ScreenAwakePolicy {

    /**
     * Keep-screen-on rule. Without the touch layer the screen always stays
     * awake; with it, the screen stays awake only while playback is intended.
     */
    @JvmStatic
    fun keepAwake(touchLayer: Boolean, playbackIntended: Boolean): Boolean =
        !touchLayer || playbackIntended
}
