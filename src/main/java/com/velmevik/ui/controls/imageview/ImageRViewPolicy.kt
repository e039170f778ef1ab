/*
 * Decides whether an image load must be redone: a differing URL, width or height counts, and two
 * null URLs match.
 */
package com.velmevik.ui.controls.imageview

object ImageRViewPolicy {

    @JvmStatic
    fun hasChanged(
        previousUrl: String?,
        previousWidth: Int,
        previousHeight: Int,
        nextUrl: String?,
        nextWidth: Int,
        nextHeight: Int
    ): Boolean {
        return previousUrl != nextUrl || previousWidth != nextWidth || previousHeight != nextHeight
    }
}
