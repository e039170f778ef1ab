/*
 * Pairs an image id and file name with an integer downloaded value.
 */
package com.velmevik.main.dto

data class ImageItem(var id: Int, var fileName: String, var downloaded: Int)
