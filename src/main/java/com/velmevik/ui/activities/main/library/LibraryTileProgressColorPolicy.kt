package com.velmevik.ui.activities.main.library

/** The progress colour under a tile: the primary colour when focused, else the accent. */
internal object LibraryTileProgressColorPolicy {

    /**
     * This is a pure choice between the two given colours, with no blending.
     */
    @JvmStatic
    fun color(accent: Int, primary: Int, focused: Boolean): Int =
        if (focused) primary else accent
}
