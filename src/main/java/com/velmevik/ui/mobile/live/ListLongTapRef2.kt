/*
 * Same behaviour as ListLongTapRef: passes the channel to the fragment's onChannelLongTap.
 */
package com.velmevik.ui.mobile.live

import com.velmevik.main.dto.ChannelItem

internal class ListLongTapRef2(private val fragment: MobileLiveFragment) : (ChannelItem) -> Unit {
    override fun invoke(channel: ChannelItem) = fragment.onChannelLongTap(channel)
}
