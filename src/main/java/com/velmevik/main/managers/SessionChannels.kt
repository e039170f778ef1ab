/*
 * Keeps an in-memory, process-wide list of allowed channels, most recent first, guarding every
 * read and write with a lock on that list. remember reorders ids through SessionChannelsPolicy,
 * then maps them back to items.
 */
package com.velmevik.main.managers

import com.velmevik.main.dto.ChannelItem
import kotlin.jvm.JvmStatic

object SessionChannels {

    private val history = ArrayList<ChannelItem>()

    @JvmStatic
    fun remember(channel: ChannelItem?) {
        if (channel == null) return
        if (!ChannelHistory.isAllowed(channel)) return
        synchronized(history) {
            // The new pair is added last, so it overrides any stored item with the same id.
            val byId = (history.map { it.id to it } + (channel.id to channel)).toMap()
            val orderedIds = SessionChannelsPolicy.remember(
                history.map { it.id },
                channel.id,
            )
            history.clear()
            history.addAll(orderedIds.mapNotNull(byId::get))
        }
    }

    @JvmStatic
    fun history(): List<ChannelItem> = synchronized(history) { ArrayList(history) }

    @JvmStatic
    fun isEmpty(): Boolean = synchronized(history) { history.isEmpty() }

    @JvmStatic
    fun clear() {
        synchronized(history) {
            SessionChannelsPolicy.clear()
            history.clear()
        }
    }
}
