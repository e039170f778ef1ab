/*
 * Timing for a programme: start, stop, timePassed, live flag, date strings and status.
 */
package com.velmevik.main.dto

data class TimeTvProgramItem(
    val start: Long,
    val stop: Long,
    val timePassed: Float,
    val isLive: Boolean,
    val date: String,
    val time: String,
    val isSelected: Boolean,
    val status: Int,
    val date2: String)
