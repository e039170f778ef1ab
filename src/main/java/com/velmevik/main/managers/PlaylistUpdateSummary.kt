/*
 * Counts whole days left until a stop time, rounding any partial day up.
 */
package com.velmevik.main.managers

object PlaylistUpdateSummary {
    private const val DAY_MS = 24L * 60L * 60L * 1000L

    /**
     * A stop 25 hours ahead gives 2, and a stop at or before now gives 0.
     */
    @JvmStatic
    fun days(nowMs: Long, lastStopMs: Long): Int =
        if (lastStopMs <= nowMs) 0 else ((lastStopMs - nowMs + DAY_MS - 1) / DAY_MS).toInt()
}
