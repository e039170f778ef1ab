package com.velmevik.main.managers

import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.access.AdultLock
import com.velmevik.main.dto.ChannelItem

/**
 * Policy for the recently viewed channel history.
 *
 * Channels in an adult group, password protected, not shown, or in a blocked or hidden group are
 * never listed.
 */
object ChannelHistory {

    /** Snapshot of the blocked and hidden groups used to decide whether a channel may be listed. */
    class Filter(
        private val blockedGroups: List<String> = Project.getProject().dbManager.getPasswordsGroups(),
        private val hiddenGroups: List<String> = Project.getProject().dbManager.getGroupsTitlesShow(),
    ) {
        /**
         * Group checks use exact string matching against the snapshot lists.
         */
        fun allows(channel: ChannelItem): Boolean =
            !AdultLock.isAdultGroup(channel.group) &&
                Utils.isEmpty(channel.password) &&
                channel.show &&
                channel.group !in blockedGroups &&
                channel.group !in hiddenGroups
    }

    /**
     * Null is never allowed. A new filter is built on each call, so both group lists are reloaded
     * every time.
     */
    @JvmStatic
    fun isAllowed(channel: ChannelItem?): Boolean = channel?.let { Filter().allows(it) } ?: false

    /**
     * Creates one decision snapshot, so callers can check many channels without reloading the
     * group lists for each one.
     */
    @JvmStatic
    fun filter(): Filter = Filter()

    /**
     * Removes persisted recent-channel rows for channels the filter now rejects. Runs once: the
     * settings marker is set afterwards. An empty list leaves the marker unset.
     */
    @JvmStatic
    fun cleanUpPersistedHistory(channels: List<ChannelItem>) {
        val project = Project.getProject()
        val db = project.getDBManager()
        // Checked before the empty test, so once the marker is set, no later call cleans up.
        if (db.getSettingsValue(CLEANUP_MARKER) == "1") return
        // Leaves the marker unset so that a later call with channels still runs the cleanup.
        if (channels.isEmpty()) return

        val filter = Filter()
        channels.forEach { if (!filter.allows(it)) db.deleteRecentChannel(it.id) }
        // Set only after every deletion; an exception during deletion leaves it unset and the
        // cleanup runs again.
        db.setSettingsValue(CLEANUP_MARKER, "1")
    }

    /** Returns the first allowed candidate in an already-ranked sequence. */
    @JvmStatic
    fun firstAllowed(
        channels: Iterable<ChannelItem>,
        filter: Filter = Filter(),
    ): ChannelItem? = channels.firstOrNull(filter::allows)

    /**
     * Unique allowed channels from the session history followed by the persisted recent IDs, at
     * most [LIMIT]. Every ID is resolved against the in-memory channel list.
     */
    @JvmStatic
    fun recent(): List<ChannelItem> {
        val channels = ChannelsManager.shared().getChannels()
        if (channels.isEmpty()) return emptyList()

        // If IDs repeat in the list, the last channel with that ID wins.
        val byId = HashMap<Int, ChannelItem>(channels.size).apply {
            channels.forEach { put(it.id, it) }
        }
        val decisions = filter()
        val result = mutableListOf<ChannelItem>()
        val seen = HashSet<Int>()

        fun addAllowed(id: Int?) {
            // An ID is marked seen even when rejected or unresolved, so a later duplicate is
            // skipped. Once LIMIT is reached, further IDs are ignored.
            if (id == null || result.size >= LIMIT || !seen.add(id)) return
            val channel = byId[id] ?: return
            if (decisions.allows(channel)) result += channel
        }

        // Session history goes first, so it ranks ahead of persisted IDs.
        SessionChannels.history().forEach { addAllowed(it.id) }
        Project.getProject().dbManager.getRecentChannelsIds().forEach(::addAllowed)
        return result
    }

    private const val CLEANUP_MARKER = "anyplayer2_priv_history_cleanup_v1"
    private const val LIMIT = 40
}
