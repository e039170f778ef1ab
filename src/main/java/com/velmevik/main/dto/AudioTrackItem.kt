/*
 * Holds one audio track's language texts, optional flag image and numeric track id, all mutable.
 */
package com.velmevik.main.dto

import android.graphics.Bitmap

data class AudioTrackItem(
    var lng: String,
    var language: String,
    var infoStr: String,
    var flag: Bitmap?,
    var trackId: Int
)
