/*
 * Builds the two live-tile footer rows: the first caption goes with the current channel's title,
 * or an empty string when there is none, and the second with the active list's title and channel
 * count, joined by LiveSections.channelListValue.
 */
package com.velmevik.ui.activities.main.playlist.channels

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.channellists.ChannelListsRepository
import com.velmevik.main.managers.ChannelsManager

/**
 * The live-TV footer caption rows (the current channel and the channel list).
 */
object LiveSectionsFooter {

    class Row(val captionRes: Int, val value: String)

    @JvmStatic
    fun rows(): List<Row> {
        val captions = LiveSections.footerCaptions()
        val current = ChannelsManager.shared().currentChannel
        val activeListId = ChannelListsRepository.activeListId()
        val activeList = activeListId?.let { id ->
            ChannelListsRepository.state().snapshot.lists.find { it.listId == id }
        }
        val listTitle = activeList?.title ?: IPTVApplication.getStringUI(R.string.anyplayer2_lists_provider)
        /**
         * When no list id is active, or no list in the snapshot matches it, the title falls back
         * to the provider string and the count to all channels.
         */
        val channelsQty = (activeList?.channelIds ?: ChannelsManager.shared().channels).size

        return listOf(
            Row(
                captions[0],
                current?.title ?: ""
            ),
            Row(captions[1], LiveSections.channelListValue(listTitle, Utils.getValidChannelsQtyStr(channelsQty)))
        )
    }
}
