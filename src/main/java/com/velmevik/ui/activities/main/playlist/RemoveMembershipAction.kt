/*
 * Removes one channel from the list that the members adapter currently shows, using the
 * membership's channel id.
 */
package com.velmevik.ui.activities.main.playlist

import com.velmevik.main.channellists.ChannelListsRepository
import com.velmevik.ui.activities.main.playlist.ChannelListsWorkspaceView.MembersAdapter
import com.velmevik.ui.activities.main.playlist.ChannelListsWorkspaceView.Membership

    internal class RemoveMembershipAction(private val adapter: MembersAdapter, private val membership: Membership) : () -> Unit {
        override fun invoke() {
            // If the adapter has no list id, nothing is removed.
            val listId = adapter.listId ?: return
            ChannelListsRepository.removeChannel(listId, membership.channelId)
        }
}
