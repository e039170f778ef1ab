package com.velmevik.main.channellists

/**
 * "Which channels belong to the active list" — the single active-list filter.
 *
 * Exactly one playing "list" exists at a time:
 *   • [PROVIDER] (no active id / unknown active id) — there is no custom list, so ALL channels
 *     pass.
 *   • [of]`(activeList)` — exactly the channels of that list are playing (membership set).
 *
 * [ids] is the raw member id set: duplicates are collapsed by the set, and a stale id simply
 * never matches a loaded channel. Order is irrelevant because membership is a set, never an index.
 */
class ActiveListMembership private constructor(
    // The active list itself; null for the provider (pass-through) state.
    val list: UserChannelList?,
    val ids: Set<Int>?,
) {
    /** Whether a channel with [channelId] belongs to the playing set. Provider state allows all. */
    fun allows(channelId: Int): Boolean = ids == null || channelId in ids

    /**
     * PROVIDER is a shared instance, and of(null) returns it, so the pass-through state never
     * holds a list or an id set.
     */
    companion object {
        /** Provider view — no custom list active, every channel passes. */
        @JvmField
        val PROVIDER = ActiveListMembership(null, null)

        /**
         * Membership of an explicit [activeList]. A null list means the provider view. The list's
         * channel ids form the member id set (duplicates collapsed by the set).
         */
        @JvmStatic
        fun of(activeList: UserChannelList?): ActiveListMembership =
            if (activeList == null) PROVIDER
            else ActiveListMembership(activeList, activeList.channelIds.toHashSet())

        /**
         * Membership for [snapshot]'s active list. A null active id or an unknown id degrades to
         * [PROVIDER].
         */
        @JvmStatic
        fun from(snapshot: ChannelListsSnapshot): ActiveListMembership {
            // No active id means no custom list is playing, so every channel passes.
            val activeId = snapshot.activeListId ?: return PROVIDER
            // An id matching no list gives null here, and of(null) then returns PROVIDER rather
            // than a membership that would hide every channel.
            return of(snapshot.lists.firstOrNull { it.listId == activeId })
        }
    }
}
