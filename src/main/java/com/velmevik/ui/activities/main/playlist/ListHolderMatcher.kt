/*
 * Predicate that matches only the map entry whose value is this exact holder instance, compared by
 * identity rather than equality.
 */
package com.velmevik.ui.activities.main.playlist

import com.velmevik.ui.activities.main.playlist.ChannelListsWorkspaceView.ListHolder

    internal class ListHolderMatcher(private val holder: ListHolder) : (Map.Entry<String, ListHolder>) -> Boolean {
        override fun invoke(entry: Map.Entry<String, ListHolder>): Boolean = entry.value === holder
}
