/*
 * Same behaviour as ListPlayChannelRef: forwards the channel to the fragment's playChannel.
 */
package com.velmevik.ui.mobile.live

import com.velmevik.main.dto.ChannelItem

internal class ListPlayChannelRef2(private val fragment: MobileLiveFragment) : (ChannelItem) -> Unit {
    override fun invoke(channel: ChannelItem) = fragment.playChannel(channel)
}
