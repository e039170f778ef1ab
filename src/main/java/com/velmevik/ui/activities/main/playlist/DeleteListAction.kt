/*
 * Asks the view to confirm deleting the captured list; a null list does nothing.
 */
package com.velmevik.ui.activities.main.playlist

import com.velmevik.main.channellists.UserChannelList

    internal class DeleteListAction(private val li: UserChannelList?, private val view: ChannelListsWorkspaceView) : () -> Unit {
        override fun invoke() { li?.let(view::showDeleteConfirmation) }
}
