package com.velmevik.ui.activities.main.playlist

/**
 * The end times of the live seek row: the programme start on the left, the programme stop on the right.
 */
object LivePlayerSeekRow {

    /** The left end of the row: the programme start. */
    @JvmStatic
    fun leftMs(programStartMs: Long, programStopMs: Long, positionMs: Long): Long = programStartMs

    /** The right end of the row: the programme stop. */
    @JvmStatic
    fun rightMs(programStartMs: Long, programStopMs: Long, positionMs: Long): Long = programStopMs
}
