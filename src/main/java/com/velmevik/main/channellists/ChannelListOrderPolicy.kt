package com.velmevik.main.channellists

/**
 * Position clamp shared by Channel Lists ordering flows.
 *
 * An absent position means the end (`size`); any value is clamped into `0..size`.
 */
object ChannelListOrderPolicy {

    /**
     * With size 3: null gives 3, -2 gives 0, 7 gives 3, and 1 stays 1.
     */
    fun boundedPosition(value: Int?, size: Int): Int = (value ?: size).coerceIn(0, size)
}
