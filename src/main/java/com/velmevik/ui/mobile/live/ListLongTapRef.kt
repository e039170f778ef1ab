/*
 * Adapts a channel long-tap callback into a call to the fragment's onChannelLongTap.
 */
package com.velmevik.ui.mobile.live

import com.velmevik.main.dto.ChannelItem

internal class ListLongTapRef(private val fragment: MobileLiveFragment) : (ChannelItem) -> Unit {
    override fun invoke(channel: ChannelItem) = fragment.onChannelLongTap(channel)
}
