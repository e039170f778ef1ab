package com.velmevik.main.channelgroups

import java.util.ArrayList
import java.util.Collections

/**
 * Remembers one resolved ordering and one title list for a source list.
 *
 * A different source list instance, playlist revision or groups revision makes the next read
 * miss. Returned lists are unmodifiable copies so callers cannot corrupt the cache.
 */
class ChannelOrderCache<T> {
    private var orderedSource: List<T>? = null
    private var orderedPlaylistRevision = 0L
    private var orderedGroupsRevision = 0L
    private var ordered: List<T>? = null

    private var titlesSource: List<T>? = null
    private var titlesPlaylistRevision = 0L
    private var titles: List<String>? = null

    fun titles(source: List<T>, playlistRevision: Long): List<String>? {
        return titles?.takeIf {
            // Identity, not equality: a new list with the same contents still misses, so callers
            // must pass the same instance to get a hit.
            titlesSource === source && titlesPlaylistRevision == playlistRevision
        }
    }

    fun rememberTitles(source: List<T>, playlistRevision: Long, value: List<String>) {
        titlesSource = source
        titlesPlaylistRevision = playlistRevision
        // Copied so later changes to the caller's list cannot alter what is cached.
        titles = Collections.unmodifiableList(ArrayList(value))
    }

    fun ordered(
        source: List<T>,
        playlistRevision: Long,
        groupsRevision: Long,
    ): List<T>? {
        return ordered?.takeIf {
            orderedSource === source &&
                orderedPlaylistRevision == playlistRevision &&
                orderedGroupsRevision == groupsRevision
        }
    }

    fun rememberOrdered(
        source: List<T>,
        playlistRevision: Long,
        groupsRevision: Long,
        value: List<T>,
    ) {
        orderedSource = source
        orderedPlaylistRevision = playlistRevision
        orderedGroupsRevision = groupsRevision
        ordered = Collections.unmodifiableList(ArrayList(value))
    }

    /**
     * Revisions are left as they are; nulling the lists alone makes every read miss until the next
     * remember call.
     */
    fun clear() {
        titlesSource = null
        titles = null
        orderedSource = null
        ordered = null
    }
}
