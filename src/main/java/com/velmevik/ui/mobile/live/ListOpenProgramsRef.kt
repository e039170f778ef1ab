/*
 * Adapts a channel callback into a call to the fragment's openPrograms for that channel.
 */
package com.velmevik.ui.mobile.live

import com.velmevik.main.dto.ChannelItem

internal class ListOpenProgramsRef(private val fragment: MobileLiveFragment) : (ChannelItem) -> Unit {
    override fun invoke(channel: ChannelItem) = fragment.openPrograms(channel)
}
