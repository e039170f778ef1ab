/*
 * Forwards a channel and program pair to the fragment's playArchive, usable wherever a
 * two-argument callback is expected.
 */
package com.velmevik.ui.mobile.live

import com.velmevik.main.dto.ChannelItem
import com.velmevik.main.dto.TVProgramItem

internal class ArchivePlayRef(private val fragment: MobileLiveFragment) : (ChannelItem, TVProgramItem) -> Unit {
    override fun invoke(channel: ChannelItem, program: TVProgramItem) = fragment.playArchive(channel, program)
}
