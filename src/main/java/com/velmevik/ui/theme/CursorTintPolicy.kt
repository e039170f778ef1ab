package com.velmevik.ui.theme

/** The caret colour: the given colour made opaque, so a translucent accent still shows a caret. */
object CursorTintPolicy {
    @JvmStatic
    fun tint(color: Int): Int = color or 0xFF000000.toInt()
}
