package com.velmevik.main.player

/** Lightweight state snapshot used to recreate a closed live session. */
data class LiveReplacementState(
    val channelId: Int,
    val archivePositionMs: Long,
    val paused: Boolean
)
