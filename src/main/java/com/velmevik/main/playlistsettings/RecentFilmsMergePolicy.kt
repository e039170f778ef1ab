package com.velmevik.main.playlistsettings

/** "Newest updatedAt wins" merge rules for RecentFilms sync. */
object RecentFilmsMergePolicy {

    /** Identity of a recently-watched row — same [id] can exist once per episode. */
    data class Key(val id: Int, val seasonNum: Int, val episodeNum: Int)

    enum class Verdict { INSERT, REPLACE, KEEP_LOCAL, SKIP }

    /** An arrival: which row, and how fresh a copy it is. */
    data class Arrival(
        val key: Key,
        /** The arrival's `updated_at` stamp. */
        val updatedAt: Long,
        /** `false` marks an arrival that must be skipped instead of merged. */
        val mergeable: Boolean = true,
    )

    /**
     * Verdict for one arrival against the device's current row with the same identity.
     * No local row INSERTs; strictly-newer REPLACEs; tie / older KEEP_LOCAL.
     */
    @JvmStatic
    fun verdict(localUpdatedAt: Long?, incomingUpdatedAt: Long): Verdict = when {
        localUpdatedAt == null -> Verdict.INSERT
        /**
         * Strictly newer only: local 100 against incoming 100 keeps local, while 101 replaces, so
         * replaying a payload changes nothing.
         */
        incomingUpdatedAt > localUpdatedAt -> Verdict.REPLACE
        else -> Verdict.KEEP_LOCAL
    }

    /**
     * [verdict] for each arrival, in order, against [local] — the device's rows keyed by
     * identity, each mapped to its `updated_at`.
     *
     * The local snapshot is carried forward as arrivals are applied (an INSERT or REPLACE
     * sticks; a KEEP_LOCAL leaves it alone), so a payload that carries the same identity
     * twice cannot let the older copy win. The caller's `local` snapshot is never mutated.
     */
    @JvmStatic
    fun verdicts(local: Map<Key, Long?>, arrivals: List<Arrival>): List<Verdict> {
        // A copy, so the stamps recorded below never reach the caller's map.
        val current = HashMap(local)
        return arrivals.map { arrival ->
            // An unmergeable arrival is SKIPped and never mutates `current`.
            if (!arrival.mergeable) return@map Verdict.SKIP
            // An absent key and a key mapped to null both read as null here, and both INSERT.
            val v = verdict(current[arrival.key], arrival.updatedAt)
            // Local 100 with arrivals 200 then 150 for one key gives REPLACE, then KEEP_LOCAL
            // against 200. The stored stamp only ever rises.
            if (v != Verdict.KEEP_LOCAL) current[arrival.key] = arrival.updatedAt
            v
        }
    }

    /** The [local] identities that are not among the [incoming] ones, in [local]'s order. */
    @JvmStatic
    fun untouched(local: Collection<Key>, incoming: Collection<Key>): List<Key> {
        val arrived = incoming.toSet()
        return local.filterNot { it in arrived }
    }
}
