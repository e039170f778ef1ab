package com.velmevik.ui.mobile

/** The phone portrait player surface: a 16:9 band across the width. */
object MobilePlayerSurface {
    /** The root frame is laid out, and in the orientation asked for. */
    @JvmStatic
    fun frameIsCurrent(widthPx: Int, heightPx: Int, portrait: Boolean): Boolean =
        widthPx > 0 && heightPx > 0 && (heightPx >= widthPx) == portrait

    @JvmStatic
    fun portraitHeightPx(widthPx: Int): Int = widthPx * 9 / 16
}
