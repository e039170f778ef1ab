/*
 * Merges local member overlays into shared channel-list snapshots, and turns a batch of list
 * operations into the shared operations to submit plus the new overlays. prepare starts from
 * display(shared, local). For each operation it checks capacity, applies the operation with
 * ChannelListsReducer and rewrites or drops it using isLegacy. It then carries the applied
 * snapshot forward, so later operations see earlier ones. Finally each list is split back into
 * shared and local members. display and requireCapacity both enforce a 25000 combined channel
 * limit.
 */
package com.velmevik.main.channellists

/**
 * 本地成员覆盖与共享频道列表的合并及变更预处理。
 *
 * 在合并列表（共享基础 + 操作 + 本地成员覆盖）上逐个推进变更，
 * 并决定每个变更要提交的共享形式：
 *
 *  * `replace_channels`：只保留其中的共享频道。
 *  * `move_channel` / `add_channel`：只保留共享频道的操作；若带有位置，
 *    则按变更后目标列表中的共享顺序重新计算，频道不在其中时清除位置。
 *    本地频道的操作被丢弃。
 *  * `remove_channel`：只保留共享频道的操作，其余丢弃。
 *  * 其他操作原样保留。
 */
object LocalChannelListEdits {

    data class Result(
        /** 要提交的共享操作。*/
        val operations: List<ChannelListOperation>,
        /** 每个列表的新本地成员覆盖（仅非空条目）。*/
        val localMembers: Map<String, List<LocalChannelListOverlay.LocalMember>>,
    )

    /**
     * 删除不在合并列表中的本地成员条目。
     */
    fun pruneAbsentLists(stored: StoredChannelLists): StoredChannelLists {
        /**
         * Replays the outbox over the base, so the kept overlay keys reflect pending operations as
         * well as the stored base.
         */
        val mergedIds = ChannelListsReducer.apply(stored.base, stored.outbox)
            .lists.map { it.listId }.toSet()
        return stored.copy(
            localMembersByList = stored.localMembersByList.filterKeys { it in mergedIds },
        )
    }

    /** 合并共享频道与本地成员用于显示；频道总数超过上限时抛出异常。*/
    fun display(
        shared: ChannelListsSnapshot,
        local: Map<String, List<LocalChannelListOverlay.LocalMember>>,
    ): ChannelListsSnapshot = shared.copy(
        lists = shared.lists.map { list ->
            list.copy(
                channelIds = LocalChannelListOverlay.merge(
                    list.channelIds,
                    local[list.listId].orEmpty(),
                ),
            )
        },
    ).also { snapshot ->
        require(snapshot.lists.sumOf { it.channelIds.size.toLong() } <= 25000L) {
            "combined channel count exceeds the limit"
        }
    }

    /**
     * 预处理变更：在合并状态上逐个应用操作，先检查容量，
     * 再得出要提交的共享操作以及最终的本地成员覆盖。
     */
    fun prepare(
        shared: ChannelListsSnapshot,
        local: Map<String, List<LocalChannelListOverlay.LocalMember>>,
        operations: List<ChannelListOperation>,
        isLegacy: (Int) -> Boolean,
    ): Result {
        // mixed holds shared and local channels together, so capacity and positions are judged
        // against the displayed lists.
        var mixed = display(shared, local)
        val ops = ArrayList<ChannelListOperation>()
        operations.forEach { op ->
            requireCapacity(mixed, op)
            val next = ChannelListsReducer.apply(mixed, listOf(op))
            val resolved = next.lists.firstOrNull { it.listId == op.listId }
            // Shared ids of the affected list in their order after this operation; this is empty
            // when the list is absent from the result.
            val target = resolved?.channelIds?.filter(isLegacy).orEmpty()

            val out: ChannelListOperation? = when (op.type) {
                "replace_channels" -> op.copy(
                    channelIds = op.channelIds.orEmpty().filter(isLegacy),
                )

                "move_channel", "add_channel" -> {
                    val id = op.channelId
                    if (id == null || !isLegacy(id)) {
                        null // 仅本地频道：不提交
                    } else {
                        val pos = op.position
                        // Example: if the list after the change is [9, 4, 7], 9 is local, and 7
                        // was placed at position 2, then the shared order is [4, 7] and the
                        // submitted position becomes 1.
                        val sharedPos = if (pos == null) {
                            null
                        } else {
                            // 按变更后目标列表中的共享顺序重新计算位置；
                            // 频道不在其中时清除位置。
                            target.indexOf(id).takeIf { it >= 0 }
                        }
                        op.copy(position = sharedPos)
                    }
                }

                "remove_channel" -> {
                    val id = op.channelId
                    if (id == null || !isLegacy(id)) null else op
                }

                else -> op
            }
            if (out != null) ops += out
            // mixed advances even when nothing is submitted, so local-only changes reach later
            // operations and the final split.
            mixed = next
        }

        // LinkedHashMap keeps the lists' order; only lists that still have local members get an
        // entry.
        val overlay = LinkedHashMap<String, List<LocalChannelListOverlay.LocalMember>>()
        mixed.lists.forEach { list ->
            val split = LocalChannelListOverlay.split(list.channelIds, isLegacy = isLegacy)
            if (split.localMembers.isNotEmpty()) {
                overlay[list.listId] = split.localMembers
            }
        }
        return Result(ops.toList(), overlay.toMap())
    }

    /**
     * 按合并后的形状估算操作后的频道总数，超过上限时抛出异常。
     * 目标列表未知时跳过；移动/添加的频道 id 为空或非正数时跳过。
     */
    private fun requireCapacity(snapshot: ChannelListsSnapshot, op: ChannelListOperation) {
        val existing = snapshot.lists.firstOrNull { it.listId == op.listId } ?: return
        val sizeAfter = when (op.type) {
            "replace_channels" -> {
                val result = op.channelIds.orEmpty().filter { it > 0 }.distinct()
                // Example: with lists of 10 and 5 channels, replacing the 5-channel list with [3,
                // 3, 8] gives 15 - 5 + 2 = 12.
                snapshot.lists.sumOf { it.channelIds.size.toLong() } - existing.channelIds.size + result.size
            }
            "add_channel" -> {
                val id = op.channelId ?: return
                if (id <= 0) return
                // Adding a channel the list already holds does not grow the total.
                snapshot.lists.sumOf { it.channelIds.size.toLong() } + if (existing.channelIds.contains(id)) 0L else 1L
            }
            "move_channel" -> {
                val id = op.channelId ?: return
                if (id <= 0) return
                var size = snapshot.lists.sumOf { it.channelIds.size.toLong() }
                // A move between lists frees a slot only if the source list holds the channel; a
                // move within one list changes nothing here.
                if (op.sourceListId != op.listId &&
                    snapshot.lists.any { it.listId == op.sourceListId && it.channelIds.contains(id) }
                ) size -= 1L
                if (!existing.channelIds.contains(id)) size += 1L
                size
            }
            else -> snapshot.lists.sumOf { it.channelIds.size.toLong() }
        }
        if (sizeAfter > 25000L) {
            throw IllegalArgumentException("combined channel count exceeds the limit")
        }
    }
}
