package com.velmevik.main.channellists

/**
 * Lists stay visible; only the active selection is hidden.
 */
internal fun gatedSnapshot(snapshot: ChannelListsSnapshot, allowed: Boolean): ChannelListsSnapshot =
    if (allowed) snapshot else snapshot.copy(activeListId = null)
