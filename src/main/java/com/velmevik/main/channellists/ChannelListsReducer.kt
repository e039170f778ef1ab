/*
 * Replays a list of pending operations over a base snapshot and returns the resulting snapshot,
 * leaving the base untouched. The base lists are copied into MutableListState entries, and each
 * operation is applied in order according to its type string. Unknown types, and operations naming
 * a missing list, are skipped silently. Caps on list count, title length and total memberships are
 * checked per operation, while a blank title throws from validTitle and aborts the whole replay,
 * which callers catch.
 */
package com.velmevik.main.channellists

object ChannelListsReducer {
    const val MAX_LISTS: Int = 10
    const val MAX_TITLE: Int = 80
    const val MAX_MEMBERSHIPS: Int = 25_000

    fun apply(base: ChannelListsSnapshot, operations: List<ChannelListOperation>): ChannelListsSnapshot {
        val lists = base.lists.map { MutableListState(it.listId, it.title, it.channelIds.toMutableList()) }.toMutableList()
        var activeListId = base.activeListId
        operations.forEach { operation ->
            when (operation.type) {
                "create" -> {
                    // A create with a duplicate id, or one past the list cap, is dropped; the
                    // insert index comes from ChannelListOrderPolicy.boundedPosition for the
                    // current size.
                    if (!ChannelListIdentityPolicy.hasList(lists.map { it.id }, operation.listId) && lists.size < MAX_LISTS) {
                        lists.add(ChannelListOrderPolicy.boundedPosition(operation.position, lists.size), MutableListState(operation.listId, validTitle(operation.title), mutableListOf()))
                    }
                }
                "rename" -> lists.firstOrNull { it.id == operation.listId }?.let { it.title = validTitle(operation.title) }
                "move_list" -> moveList(lists, operation.listId, operation.position)
                "delete" -> {
                    // Deleting the active list does not clear activeListId here; the check after
                    // the loop does.
                    lists.removeAll { it.id == operation.listId }
                }
                "add_channel" -> addChannel(lists, operation.listId, operation.channelId, operation.position)
                "remove_channel" -> lists.firstOrNull { it.id == operation.listId }?.channels?.remove(operation.channelId)
                "move_channel" -> {
                    // A missing or non-positive channel id, or an absent target list, ends this
                    // operation before anything is removed from the source list.
                    val channelId = operation.channelId?.takeIf { it > 0 } ?: return@forEach
                    if (lists.none { it.id == operation.listId }) return@forEach
                    operation.sourceListId?.let { source -> lists.firstOrNull { it.id == source }?.channels?.remove(channelId) }
                    addChannel(lists, operation.listId, channelId, operation.position)
                }
                "replace_channels" -> {
                    val target = lists.firstOrNull { it.id == operation.listId } ?: return@forEach
                    // Non-positive ids and duplicates are dropped, so [5, 5, 0, 8] becomes [5, 8].
                    val incoming = operation.channelIds.orEmpty().filter { it > 0 }.distinct()
                    // The replacement is only applied if the total membership cap still holds.
                    val otherSize = lists.filter { it.id != target.id }.sumOf { it.channels.size }
                    if (incoming.size + otherSize <= MAX_MEMBERSHIPS) {
                        target.channels.clear()
                        target.channels.addAll(incoming)
                    }
                }
                "activate" -> {
                    if (ChannelListIdentityPolicy.hasList(lists.map { it.id }, operation.listId)) activeListId = operation.listId
                }
                "deactivate" -> activeListId = null
            }
        }
        // Clears an active id whose list a replayed delete removed, or that was already absent
        // from the base.
        if (activeListId != null && !ChannelListIdentityPolicy.hasList(lists.map { it.id }, activeListId)) activeListId = null
        // The base revision is carried over unchanged; only a confirmed server save assigns a new
        // one.
        return ChannelListsSnapshot(base.revision, lists.map { UserChannelList(it.id, it.title, it.channels.toList()) }, activeListId)
    }

    fun title(value: String): String = validTitle(value)

    private fun validTitle(value: String?): String {
        // Trims, strips characters below code 32, then keeps the first 80, so "  Ne\tws  " becomes
        // "News"; a result with nothing left makes require throw IllegalArgumentException.
        val title = value.orEmpty().trim().filter { it.code >= 32 }.take(MAX_TITLE)
        require(title.isNotEmpty()) { "title" }
        return title
    }

    private fun moveList(lists: MutableList<MutableListState>, listId: String?, rawPosition: Int?) {
        val index = ChannelListIdentityPolicy.indexOf(lists.map { it.id }, listId)
        if (index < 0) return
        val item = lists.removeAt(index)
        // The position is bounded against the size measured after the removal.
        lists.add(ChannelListOrderPolicy.boundedPosition(rawPosition, lists.size), item)
    }

    private fun addChannel(lists: MutableList<MutableListState>, listId: String?, channelId: Int?, rawPosition: Int?) {
        val id = channelId?.takeIf { it > 0 } ?: return
        val target = lists.firstOrNull { it.id == listId } ?: return
        // Removing first turns re-adding an existing channel into a move, and the size given to
        // boundedPosition is measured after that removal.
        val exists = target.channels.remove(id)
        // A channel already in the list is only repositioned, so the membership cap applies to new entries only.
        if (!exists && lists.sumOf { it.channels.size } >= MAX_MEMBERSHIPS) return
        target.channels.add(ChannelListOrderPolicy.boundedPosition(rawPosition, target.channels.size), id)
    }

    private data class MutableListState(
        val id: String,
        var title: String,
        val channels: MutableList<Int>,
    )
}
