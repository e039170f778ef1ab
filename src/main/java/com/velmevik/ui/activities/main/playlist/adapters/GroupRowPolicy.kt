package com.velmevik.ui.activities.main.playlist.adapters

import com.velmevik.main.access.ChannelActionsPolicy
import com.velmevik.main.dto.GroupItem

/**
 * Pure helpers for the playlist group manager and the left category list.
 */
object GroupRowPolicy {

    /**
     * The groups that are fully favorited across a playlist: each distinct group maps to the list
     * of its channels' favorite flags, and only a group whose channels are ALL favorited counts,
     * matching [ChannelActionsPolicy.groupFavoriteState] == ALL.
     */
    @JvmStatic
    fun favoriteGroups(channels: List<Pair<String, Boolean>>): Set<String> =
        channels
            .groupBy({ it.first }, { it.second })
            .filterValues { ChannelActionsPolicy.groupFavoriteState(it) == ChannelActionsPolicy.GroupFavoriteState.ALL }
            .keys

    /**
     * The group-match checked state after toggling [position] to [selected]: single-select semantics,
     * so only the toggled position can be active, and clearing it leaves nothing active.
     * Out-of-range positions return the state unchanged.
     */
    @JvmStatic
    fun setActive(current: List<Boolean>, position: Int, selected: Boolean): List<Boolean> {
        // An out-of-range position returns the same list instance, not a copy.
        if (position !in current.indices) return current
        // Selecting rebuilds from indices, so any earlier active row is cleared, e.g.
        // [true,false,false] with 2 selected becomes [false,false,true]. Clearing only forces this
        // position off and leaves the others as they were.
        return if (selected) current.indices.map { it == position }
        else current.mapIndexed { i, v -> v && i != position }
    }

    /**
     * The currently active group-match position, or -1 when none. Single-select guarantees at most
     * one, so the first found is the one.
     */
    @JvmStatic
    fun activeIndex(selected: List<Boolean>): Int = selected.indexOfFirst { it }

    /**
     * The group-match keyboard cursor when (re)entering group focus: the active match if some group
     * checkbox is checked (so the cursor lands on it), otherwise 0.
     */
    @JvmStatic
    fun cursorIndexOrFirst(checked: List<Boolean>): Int = activeIndex(checked).coerceAtLeast(0)

    /** "All channels" and favorites rows are pinned and cannot be reordered. */
    @JvmStatic
    fun canMove(fromTitle: String, toTitle: String, allChannels: String, favorites: String): Boolean =
        fromTitle != allChannels && fromTitle != favorites &&
            toTitle != allChannels && toTitle != favorites

    /** "All channels" sorts first; the rest keep their relative order. */
    @JvmStatic
    fun allChannelsFirst(groups: List<GroupItem>?, allChannels: String): ArrayList<GroupItem> {
        // A null list yields an empty result. Every row titled allChannels moves to the front in
        // its original order.
        val pinned = groups.orEmpty().filter { it.title == allChannels }
        val rest = groups.orEmpty().filter { it.title != allChannels }
        // Always a new ArrayList, so callers may mutate it without touching the input.
        return ArrayList(pinned + rest)
    }

    /**
     * The divider's placement marker after the "new channels" entry, or the "recently watched" one
     * when there is no new-channels row to anchor it after.
     */
    @JvmStatic
    fun dividerAfterTitle(titles: List<String>, newChannels: String, recent: String): String =
        if (titles.contains(newChannels)) newChannels else recent

    /** Virtual/pinned group titles are relabelled with their translated names; real groups keep theirs. */
    @JvmStatic
    fun label(
        title: String,
        displayTitle: String,
        all: String,
        favorites: String,
        recent: String,
        edit: String,
        allLabel: String,
        favoritesLabel: String,
        recentLabel: String,
        editLabel: String,
        newChannels: String = "",
        newChannelsLabel: String = ""
    ): String = when {
        // Checks run in this order, so if two marker titles are equal, the earlier one's label
        // wins.
        title == all -> allLabel
        title == favorites -> favoritesLabel
        title == recent -> recentLabel
        title == edit -> editLabel
        // The empty default turns this branch off; without the guard, an empty-titled group would
        // get newChannelsLabel.
        newChannels.isNotEmpty() && title == newChannels -> newChannelsLabel
        else -> displayTitle
    }

    /**
     * Java callers cannot use the default arguments above, so this form forwards with new-channels
     * matching turned off.
     */
    @JvmStatic
    fun label(
        title: String,
        displayTitle: String,
        all: String,
        favorites: String,
        recent: String,
        edit: String,
        allLabel: String,
        favoritesLabel: String,
        recentLabel: String,
        editLabel: String
    ): String = label(title, displayTitle, all, favorites, recent, edit, allLabel, favoritesLabel, recentLabel, editLabel, "", "")

    /**
     * Forwards an empty newChannelsLabel, so a title equal to newChannels renders as an empty
     * string.
     */
    @JvmStatic
    fun label(
        title: String,
        displayTitle: String,
        all: String,
        favorites: String,
        recent: String,
        edit: String,
        allLabel: String,
        favoritesLabel: String,
        recentLabel: String,
        editLabel: String,
        newChannels: String
    ): String = label(title, displayTitle, all, favorites, recent, edit, allLabel, favoritesLabel, recentLabel, editLabel, newChannels, "")
}
