package com.velmevik.main.channellists

/**
 * The whole persisted state: the base snapshot plus the ordered outbox of
 * pending operations.
 */
data class StoredChannelLists(
  val schema: Int = 1,
  val base: ChannelListsSnapshot = ChannelListsSnapshot(),
  val outbox: List<ChannelListOperation> = emptyList(),
  val batchMutationId: String? = null,
  val lastSyncMs: Long = 0L,
  /**
   * List id → that list's ordered local members, each anchored after a
   * shared id.
   */
  val localMembersByList: Map<String, List<LocalChannelListOverlay.LocalMember>> = emptyMap(),
)
