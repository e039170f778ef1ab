package com.velmevik.main.channellists

/**
 * Remembers the last snapshot produced by [reduce] and reuses it while the
 * same stored instance is passed in.
 */
class ReducedListsCache(private val reduce: (StoredChannelLists) -> ChannelListsSnapshot) {
    private var from: StoredChannelLists? = null
    private var value: ChannelListsSnapshot? = null

    fun of(stored: StoredChannelLists): ChannelListsSnapshot {
        // Identity check, not equals: an equal but distinct instance is reduced again and replaces
        // the single cached entry.
        value?.let { reduced -> if (from === stored) return reduced }
        return reduce(stored).also {
            from = stored
            value = it
        }
    }
}
