/*
 * Orders and filters channel items by a SourceCatalogScope. Items are queued by id so that
 * duplicates of one id are handed out in input order. Each id from scope.ordered takes the next
 * queued item, which is kept only if that id is visible.
 */
package com.velmevik.main.playlist

import com.velmevik.main.dto.ChannelItem
import java.util.ArrayDeque
import java.util.HashMap
import kotlin.jvm.JvmStatic

object SourceCatalogView {

    @JvmStatic
    fun shown(channels: List<ChannelItem>, scope: SourceCatalogScope): ArrayList<ChannelItem> {
        val byId = HashMap<Int, ArrayDeque<ChannelItem>>(channels.size)
        for (channel in channels) {
            byId.getOrPut(channel.id) { ArrayDeque() }.addLast(channel)
        }
        val result = ArrayList<ChannelItem>(channels.size)
        for (id in scope.ordered(channels.map { it.id })) {
            // Throws if ordered returns an id that was not in the input, or returns an id more
            // times than it appears there.
            val channel = byId.getValue(id).removeFirst()
            if (scope.visible(id)) result.add(channel)
        }
        return result
    }
}
