/*
 * Converts a Gson-parsed snapshot into a ChannelListsSnapshot, throwing IllegalArgumentException
 * on any broken rule: schema 1, non-negative revision, at most ten lists, unique ids, distinct
 * positive channels, and 25000 memberships in total.
 */
package com.velmevik.main.channellists

import com.google.gson.annotations.SerializedName

data class WireSnapshot(
    val schema: Int,
    val revision: Int,
    val lists: List<WireList>,
    @SerializedName("active_list_id") val activeListId: String? = null,
) {
    fun toModel(): ChannelListsSnapshot {
        require(schema == 1 && revision >= 0 && lists.size <= 10)
        var memberships = 0
        val ids = hashSetOf<String>()
        // Lists with equal positions are ordered by listId, so the result does not depend on input
        // order.
        val model = lists.sortedWith(compareBy(WireList::position, WireList::listId)).map { item ->
            require(item.listId.matches(Regex("[A-Za-z0-9_-]{1,64}")) && ids.add(item.listId))
            val title = ChannelListsReducer.title(item.title)
            require(item.position >= 0 && item.channels.all { it > 0 } && item.channels.distinct().size == item.channels.size)
            memberships += item.channels.size
            require(memberships <= 25000)
            UserChannelList(item.listId, title, item.channels)
        }
        // An active id that names no list becomes null instead of failing.
        return ChannelListsSnapshot(revision, model, activeListId?.takeIf { id -> model.any { it.listId == id } })
    }
}
