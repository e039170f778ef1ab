/*
 * Deletes the captured list by id from the repository, then hides the modal; unlike the other list
 * actions, this list cannot be null.
 */
package com.velmevik.ui.activities.main.playlist

import com.velmevik.main.channellists.ChannelListsRepository
import com.velmevik.main.channellists.UserChannelList

    internal class RemoveListAction(private val li: UserChannelList, private val view: ChannelListsWorkspaceView) : () -> Unit {
        override fun invoke() { ChannelListsRepository.deleteList(li.listId); view.hideModal() }
}
