/*
 * Predicate that matches only the map entry whose value is this exact member holder instance,
 * compared by identity, not equals.
 */
package com.velmevik.ui.activities.main.playlist

import com.velmevik.ui.activities.main.playlist.ChannelListsWorkspaceView.MemberHolder

    internal class MemberHolderMatcher(private val holder: MemberHolder) : (Map.Entry<Int, MemberHolder>) -> Boolean {
        override fun invoke(entry: Map.Entry<Int, MemberHolder>): Boolean = entry.value === holder
}
