package com.velmevik.main.channelgroups

import com.velmevik.main.dto.ChannelItem

/**
 * Which rows one group's list shows. The All group shows every channel,
 * Favorites shows favorite channels. With [channelsOf]'s `ownMembers`
 * supplied, a group shows exactly those channel ids, so a channel may
 * belong to several groups at once. Without it, a channel belongs to the
 * group named by its own group title. Deleted channels and channels of
 * deleted groups are excluded in every case.
 */
object ChannelEditorMembership {

    /** @param ownMembers this group's member channel ids, or null when the
     *         caller can't supply them. */
    @JvmStatic
    fun channelsOf(
        all: List<ChannelItem>,
        group: String,
        allTitle: String,
        favoritesTitle: String,
        ownMembers: Set<Int>?,
        deletedChannelIds: Set<Int>,
        deletedGroups: Set<String>
    ): List<ChannelItem> {
        val out = ArrayList<ChannelItem>()
        for (c in all) {
            // Both exclusions run before group matching, so All and Favorites drop these channels
            // too.
            if (c.id in deletedChannelIds) continue
            if (c.group in deletedGroups) continue   // a deleted group shows no channels
            // The order of these checks matters. The All and Favorites titles are tested first, so
            // ownMembers is ignored for them.
            when {
                group == allTitle -> out.add(c)
                group == favoritesTitle -> if (c.isFavorite) out.add(c)
                // An empty but non-null ownMembers set gives an empty list. It never falls back to
                // matching the group title.
                ownMembers != null -> if (c.id in ownMembers) out.add(c)
                else -> if (c.group == group) out.add(c)
            }
        }
        return out
    }

}
