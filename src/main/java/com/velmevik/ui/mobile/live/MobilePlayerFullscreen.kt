package com.velmevik.ui.mobile.live

import com.velmevik.R

/**
 * Which way the player fullscreen button reads, and whether windowed fullscreen holds landscape.
 */
object MobilePlayerFullscreen {

    /** The label of the fullscreen button for the current mode. */
    @JvmStatic
    fun labelRes(windowed: Boolean): Int =
        if (windowed) R.string.anyplayer2_mobile_player_fullscreen
        else R.string.anyplayer2_mobile_player_window

    /** Landscape is held only when fullscreen started from portrait. */
    @JvmStatic
    fun holdsLandscape(portrait: Boolean): Boolean = portrait
}
