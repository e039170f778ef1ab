/*
 * Progress snapshot: now, duration and passed time, plus progress values with display strings.
 */
package com.velmevik.main.dto

data class ProgressItem(
    val dtMsNow: Long,
    val duration: Long,
    val passed: Long,
    val passedStr: String,
    val progress: Float,
    val progressStr: String,
    val progressLive: Float,
    val progressLiveStr: String)
