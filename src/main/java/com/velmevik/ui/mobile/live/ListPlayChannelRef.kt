/*
 * Adapts a channel callback into a call to the fragment's playChannel with that channel.
 */
package com.velmevik.ui.mobile.live

import com.velmevik.main.dto.ChannelItem

internal class ListPlayChannelRef(private val fragment: MobileLiveFragment) : (ChannelItem) -> Unit {
    override fun invoke(channel: ChannelItem) = fragment.playChannel(channel)
}
