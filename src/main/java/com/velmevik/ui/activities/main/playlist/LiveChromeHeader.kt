/*
 * Builds the header bar title; it returns the channel title and ignores the category title.
 */
package com.velmevik.ui.activities.main.playlist

object LiveChromeHeader {
    @JvmStatic
    fun barTitle(categoryTitle: String?, channelTitle: String): String = channelTitle
}
