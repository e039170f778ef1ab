/*
 * Pure rules that turn channel list state into what the workspace shows: fixed panel sizes in dp,
 * whether the empty hint and sync time appear, and one sync status with its string resource.
 * syncStatus chooses the status and syncStatusRes maps it to text.
 */
package com.velmevik.ui.activities.main.playlist

import androidx.annotation.StringRes

import com.velmevik.R
import com.velmevik.main.channellists.ChannelListsState

/** Pure layout and sync-status rules for the Channel Lists workspace. */
object ChannelListsWorkspacePresentation {
    enum class SyncStatus {
        SYNCING,
        OFFLINE,
        INVALID,
        SERVER_ERROR,
        PENDING,
        AWAITING_CHOICE,
        SYNCED,
        SYNCED_AT,
    }

    const val LEFT_PANEL_DP = 496
    const val RIGHT_PANEL_DP = 324
    const val GAP_DP = 20
    const val TAG_COLUMN_MIN_WIDTH_DP = 150

    fun tagColumnUsesContentWidth(): Boolean = true

    /**
     * The hint appears only when the snapshot holds no lists at all.
     */
    fun showProviderOnlyHint(state: ChannelListsState): Boolean = state.snapshot.lists.isEmpty()

    /**
     * The sync time is shown only after a sync has been recorded, and only while nothing is
     * syncing, pending or in error.
     */
    fun showsSyncTime(state: ChannelListsState): Boolean =
        state.lastSyncMs > 0L && !state.syncing && state.pendingChanges == 0 && state.error == null

    @JvmStatic
    fun syncStatus(state: ChannelListsState, applyAllowed: Boolean): SyncStatus = when {
        state.syncing -> SyncStatus.SYNCING
        state.error == ChannelListsState.SyncError.NETWORK -> SyncStatus.OFFLINE
        state.error == ChannelListsState.SyncError.INVALID_RESPONSE -> SyncStatus.INVALID
        // Any error other than the two named above is reported as a server error.
        state.error != null -> SyncStatus.SERVER_ERROR
        state.pendingChanges > 0 -> SyncStatus.PENDING
        !applyAllowed -> SyncStatus.AWAITING_CHOICE
        showsSyncTime(state) -> SyncStatus.SYNCED_AT
        else -> SyncStatus.SYNCED
    }

    @JvmStatic
    @StringRes
    fun syncStatusRes(status: SyncStatus): Int = when (status) {
        SyncStatus.SYNCING -> R.string.anyplayer2_lists_syncing
        SyncStatus.OFFLINE -> R.string.anyplayer2_lists_offline
        SyncStatus.INVALID -> R.string.anyplayer2_lists_invalid_error
        SyncStatus.SERVER_ERROR -> R.string.anyplayer2_lists_server_error
        SyncStatus.PENDING -> R.string.anyplayer2_lists_pending
        SyncStatus.AWAITING_CHOICE -> R.string.anyplayer2_lists_awaiting_choice
        // Both synced states use the same string; SYNCED_AT differs only in that showsSyncTime was
        // true.
        SyncStatus.SYNCED, SyncStatus.SYNCED_AT -> R.string.anyplayer2_lists_synced
    }
}
