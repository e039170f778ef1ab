/*
 * Ties an integer id to a list of Android ImageView instances.
 */
package com.velmevik.main.dto

import android.widget.ImageView

data class ImageManagerItem(var id: Int, var views: List<ImageView>)
