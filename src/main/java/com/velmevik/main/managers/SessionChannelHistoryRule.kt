package com.velmevik.main.managers

import kotlin.jvm.JvmStatic

/**
 * Channel history rule; delegates to [SessionChannelsPolicy].
 */
object SessionChannelHistoryRule {
    const val LIMIT = 20

    /**
     * Moves id to the front without duplicates, using SessionChannelsPolicy's LIMIT.
     */
    @JvmStatic
    fun remember(ids: List<Int>, id: Int): List<Int> =
        SessionChannelsPolicy.remember(ids, id)
}
