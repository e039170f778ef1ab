package com.velmevik.main.db

/**
 * The recent-group ordering: most recently played first, never-played rows last, and ties in the
 * order the ids were given.
 */
object RecentFirstOrder {

    /** The permutation (as indices into [ids]) that lists [ids] most-recently-played first. */
    @JvmStatic
    fun order(ids: List<Int>, seenMs: Map<Int, Long>): List<Int> =
        ids.indices.sortedWith(
            compareBy(
                { seenMs[ids[it]] == null },  // never played sorts last
                { -(seenMs[ids[it]] ?: 0L) },  // then most recently played first
                { it }  // ties keep the input order
            )
        )
}
