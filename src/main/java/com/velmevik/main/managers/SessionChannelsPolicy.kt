/*
 * Orders channel ids most recent first: id moves to the front, duplicates go, and at most 20 stay.
 */
package com.velmevik.main.managers

import kotlin.jvm.JvmStatic

object SessionChannelsPolicy {
    const val LIMIT = 20

    @JvmStatic
    fun remember(ids: List<Int>, id: Int): List<Int> =
        (listOf(id) + ids.filterNot { it == id }).take(LIMIT)

    @JvmStatic
    fun clear(): List<Int> = emptyList()
}
