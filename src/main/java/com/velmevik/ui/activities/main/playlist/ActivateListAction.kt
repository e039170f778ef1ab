/*
 * Activates the captured channel list by its id in the repository and then closes the workspace
 * view; a null list does nothing.
 */
package com.velmevik.ui.activities.main.playlist

import com.velmevik.main.channellists.ChannelListsRepository
import com.velmevik.main.channellists.UserChannelList

    internal class ActivateListAction(private val li: UserChannelList?, private val view: ChannelListsWorkspaceView) : () -> Unit {
        override fun invoke() {
            li ?: return
            ChannelListsRepository.activateList(li.listId)
            view.close()
        }
}
