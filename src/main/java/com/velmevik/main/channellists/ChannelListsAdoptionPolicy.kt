package com.velmevik.main.channellists

/** How to handle an incoming Channel Lists snapshot, and the non-destructive fallback. */
object ChannelListsAdoptionPolicy {
    enum class Decision { ADOPT, KEEP_LOCAL_AND_REMEMBER }

    /**
     * Adopt [incoming] when it is safe, otherwise keep [local] unchanged and remember [incoming].
     *
     * A snapshot is safe only when it retains every locally stored list id and does not carry a
     * lower revision. An unsafe snapshot is still adopted when its fingerprint matches
     * [rememberedFingerprint].
     */
    fun decide(local: ChannelListsSnapshot, incoming: ChannelListsSnapshot, rememberedFingerprint: String?): Decision {
        // An equal revision counts as safe; a lower revision, or any local list id missing from
        // the incoming snapshot, does not.
        val safe = incoming.revision >= local.revision &&
            local.lists.all { existing -> incoming.lists.any { it.listId == existing.listId } }
        if (safe) return Decision.ADOPT
        // The same unsafe snapshot arriving a second time matches the remembered fingerprint and
        // is adopted.
        return if (rememberedFingerprint == fingerprint(incoming)) Decision.ADOPT
        else Decision.KEEP_LOCAL_AND_REMEMBER
    }

    /** Compact fingerprint of a snapshot (revision, list ids, title and membership hashes, active id). */
    fun fingerprint(snapshot: ChannelListsSnapshot): String = buildString {
        append("rev=").append(snapshot.revision)
        // List order is part of the fingerprint, and titles and channel id lists enter only as
        // their hash codes.
        snapshot.lists.forEach { append('|').append(it.listId).append(':').append(it.title.hashCode()).append(':').append(it.channelIds.hashCode()) }
        append("|active=").append(snapshot.activeListId ?: "")
    }
}
