package com.velmevik.main.channellists

import kotlin.jvm.JvmStatic

/**
 * Splits a mixed channel-list member list into shared ids plus an anchored
 * local overlay, and merges the two back into one ordered list.
 *
 * Each local id is anchored after the nearest preceding shared id, so local
 * ids follow their anchor when the shared list changes.
 */
object LocalChannelListOverlay {

    /** One locally-added member and its insertion anchor. [afterLegacyId] null
     * means "before the first shared id" (insert at the very front). */
    data class LocalMember(val channelId: Int, val afterLegacyId: Int?)

    data class Split(val sharedIds: List<Int>, val localMembers: List<LocalMember>)

    private const val ERROR_NON_POSITIVE = "channel id is not positive"
    private const val ERROR_DUPLICATE = "duplicate channel id"
    private const val ERROR_COLLISION = "local channel id collides with a shared id"
    private const val ERROR_CAPACITY = "combined channel count exceeds the limit"

    /**
     * Decompose a mixed member list into `(shared members, anchored local
     * overlay)`.
     *
     * Non-positive → reject; duplicates anywhere → reject; more than [limit]
     * ids → reject. Ids for which [isLegacy] holds are shared; every other id
     * is local and anchors to the nearest preceding shared id (or null at the
     * front).
     */
    @JvmStatic
    fun split(
            mixed: List<Int>,
            limit: Int = 25000,
            isLegacy: (Int) -> Boolean
    ): Split {
        val ids = mixed.toList()
        require(ids.all { it > 0 }) { ERROR_NON_POSITIVE }
        // Duplicates are checked before the limit, so an oversized list with repeats fails as a
        // duplicate, not on capacity.
        require(ids.distinct().size == ids.size) { ERROR_DUPLICATE }
        require(ids.size <= limit) { ERROR_CAPACITY }
        val shared = ArrayList<Int>()
        val local = ArrayList<LocalMember>()
        // Null until the first shared id is seen, so locals ahead of every shared id anchor to the
        // front.
        var lastShared: Int? = null
        for (id in ids) {
            if (isLegacy(id)) {
                shared.add(id)
                lastShared = id
            } else {
                // Locals following the same shared id keep their input order, which merge
                // preserves, so merging a split with unchanged shared ids gives back the mixed
                // list.
                local.add(LocalMember(id, lastShared))
            }
        }
        return Split(shared, local)
    }

    /**
     * Deterministic expansion of shared members plus the local overlay into
     * one mixed member list.
     *
     * Unanchored local members go first; local members whose anchor is not
     * among the shared ids are appended at the end instead of being dropped.
     */
    @JvmStatic
    fun merge(
            sharedIds: List<Int>,
            localMembers: List<LocalMember>,
            limit: Int = 25000
    ): List<Int> {
        val shared = sharedIds.toList()
        val locals = localMembers.toList()
        require(shared.all { it > 0 }) { ERROR_NON_POSITIVE }
        require(shared.distinct().size == shared.size) { ERROR_DUPLICATE }
        require(locals.all { it.channelId > 0 }) { ERROR_NON_POSITIVE }
        // An anchor is either null or a positive id; any other anchor is rejected rather than
        // treated as absent.
        require(locals.all { it.afterLegacyId == null || it.afterLegacyId > 0 }) { ERROR_NON_POSITIVE }
        require(locals.map { it.channelId }.distinct().size == locals.size) { ERROR_DUPLICATE }
        val sharedSet = shared.toHashSet()
        require(locals.none { it.channelId in sharedSet }) { ERROR_COLLISION }
        // Capacity counts shared and local ids together, summed as Long.
        require(shared.size.toLong() + locals.size <= limit) { ERROR_CAPACITY }
        // Example: shared [10, 20], locals (5, null), (7, 10), (8, 99) merge to [5, 10, 7, 20, 8].
        val byAnchor = LinkedHashMap<Int, MutableList<Int>>()
        val front = ArrayList<Int>()
        val legacyAbsent = ArrayList<Int>()
        for (member in locals) {
            when (val anchor = member.afterLegacyId) {
                null -> front.add(member.channelId)
                else -> if (anchor in sharedSet) {
                    byAnchor.getOrPut(anchor) { ArrayList() }.add(member.channelId)
                } else {
                    // Locals whose anchor is missing keep their relative order at the tail.
                    legacyAbsent.add(member.channelId)
                }
            }
        }
        val result = ArrayList<Int>(shared.size + locals.size)
        result.addAll(front)
        for (id in shared) {
            result.add(id)
            byAnchor[id]?.let { result.addAll(it) }
        }
        result.addAll(legacyAbsent)
        return result
    }
}
