package com.velmevik.main.channellists

/**
 * Stable-id helpers shared by the Channel Lists interaction flows.
 */
object ChannelListIdentityPolicy {

    /** True iff [listId] currently identifies one of [lists] by exact id equality. */
    fun hasList(lists: Iterable<String>, listId: String): Boolean =
        lists.any { it == listId }

    /** Current index of [listId] by exact stable-id equality, never by title projection. */
    fun indexOf(lists: List<String>, listId: String?): Int =
        lists.indexOfFirst { it == listId }
}
