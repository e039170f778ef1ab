/*
 * Holds the channel-list screen state as an immutable data class. Its defaults describe an empty
 * snapshot, no pending changes, no sync running and no error.
 */
package com.velmevik.main.channellists

/**
 * 频道列表的界面状态。
 *
 * [snapshot] 为要显示的快照，默认为空快照。[pendingChanges] 为未同步的变更数。
 * [syncing] 为真表示同步正在进行。[error] 为同步错误（网络、服务器、无效响应），没有错误时为 null。
 */
data class ChannelListsState(
    val snapshot: ChannelListsSnapshot = ChannelListsSnapshot(),
    val pendingChanges: Int = 0,
    val syncing: Boolean = false,
    val lastSyncMs: Long = 0L,
    val error: SyncError? = null,
) {
    enum class SyncError { NETWORK, SERVER, INVALID_RESPONSE }
}
