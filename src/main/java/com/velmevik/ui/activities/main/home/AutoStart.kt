package com.velmevik.ui.activities.main.home

import com.velmevik.main.dto.ChannelItem
import com.velmevik.main.managers.ChannelHistory
import com.velmevik.main.managers.ChannelsManager
import kotlin.jvm.JvmStatic

/**
 * AutoStart picks the channel to launch into when auto start is enabled:
 * the most recently watched channel, or, when there is no history, the
 * first channel allowed for auto start.
 */
object AutoStart {

    /** The channel to auto start on the home screen. */
    @JvmStatic
    fun channelForAutoStart(): ChannelItem? = selectFromHistory(
        ChannelHistory.recent()
    ) {
        // Runs only when the history is empty, so the channel list is not queried when a recent
        // channel exists. A null result means there is nothing to start.
        ChannelsManager.shared().selectFirstAllowedForAutoStart()
    }

    /**
     * Resolves the auto start channel from the saved [history] (newest first)
     * or, when there is none, from the [firstAllowed] fallback.
     */
    internal fun selectFromHistory(
        history: List<ChannelItem>,
        firstAllowed: () -> ChannelItem?
    ): ChannelItem? = history.firstOrNull() ?: firstAllowed()
}
