/*
 * Mutable playback record pairing duration and progress with a view count.
 */
package com.velmevik.main.dto

/**
 * videoTime defaults to 0 when omitted.
 */
data class DurationProgressItem (
    var duration: Long,
    var progress: Float,
    var viewed: Int,
    var videoTime: Long = 0
)
