/*
 * Duplicates the captured list under a copy name from the view, unless the workspace already holds
 * too many lists. A null list does nothing.
 */
package com.velmevik.ui.activities.main.playlist

import com.velmevik.main.channellists.ChannelListsRepository
import com.velmevik.main.channellists.UserChannelList

    internal class DuplicateListAction(private val li: UserChannelList?, private val view: ChannelListsWorkspaceView) : () -> Unit {
        override fun invoke() {
            li ?: return
            // With 10 or more lists, the limit message is shown and no copy is made.
            if (view.currentState.snapshot.lists.size >= 10) {
                view.showLimitReached()
            } else {
                view.closeActionsPanel()
                ChannelListsRepository.duplicateList(li.listId, view.copyName(li.title))
            }
        }
}
