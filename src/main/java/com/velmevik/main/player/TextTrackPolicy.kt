package com.velmevik.main.player

import kotlin.jvm.JvmStatic

object TextTrackPolicy {

    const val ROW_OFF: Int = 0

    const val OFF: Int = -1

    /** The text-track menu opens only when there is at least one track. */
    @JvmStatic
    fun opens(trackCount: Int): Boolean = trackCount > 0

    /** "Off" first, then every track. */
    @JvmStatic
    fun rowCount(trackCount: Int): Int = if (trackCount <= 0) 0 else trackCount + 1

    /**
     * Row 0 is "Off", so track n is row n+1; negative tracks map to row 0, and rows at or below 0
     * map back to OFF.
     */
    @JvmStatic
    fun rowOf(selectedTrack: Int): Int = if (selectedTrack < 0) ROW_OFF else selectedTrack + 1

    @JvmStatic
    fun trackOf(row: Int): Int = if (row <= ROW_OFF) OFF else row - 1
}
