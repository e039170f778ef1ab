package com.velmevik.ui.mobile.live

import kotlin.jvm.JvmStatic

/** Tick decisions for the band of the mobile player. */
object MobilePlayerBandTicker {

    /**
     * Whether the band repaints on a tick: always in portrait, otherwise only
     * in live mode while the chrome is visible.
     */
    @JvmStatic
    fun ticks(portrait: Boolean, liveMode: Boolean, chromeVisible: Boolean): Boolean =
        portrait || (liveMode && chromeVisible)

    /** Whether the archive time is refreshed: only in portrait and outside live mode. */
    @JvmStatic
    fun refreshesArchiveTime(portrait: Boolean, liveMode: Boolean): Boolean =
        portrait && !liveMode
}
