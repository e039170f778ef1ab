package com.velmevik.main.playlistsettings

/**
 * Which local `RecentFilms` rows a cleanup may delete.
 *
 * For every mergeable identity (id, season, episode) only the freshest row survives:
 * the newest `updatedAt`, ties going to the higher pk. Every other row — older copies
 * of an identity and rows that are not mergeable — is deletable.
 */
object RecentsCleanupPlan {

    data class Row(
        val pk: Long,
        val id: Int,
        val seasonNum: Int,
        val episodeNum: Int,
        val title: String?,
        val updatedAt: Long,
    )

    /** [rows] in any cleanup-scan order; returns the pks that are safe to delete. */
    @JvmStatic
    fun deletable(rows: List<Row>): List<Long> {
        val champions = HashMap<RecentFilmsMergePolicy.Key, Row>()
        for (row in rows) {
            // Unmergeable rows never become champions, so every such pk is returned.
            if (!RecentsPayloadPolicy.mergeable(row.id, row.title)) continue
            val key = RecentFilmsMergePolicy.Key(row.id, row.seasonNum, row.episodeNum)
            val known = champions[key]
            // The pk tie-break makes the survivor independent of scan order: with both at
            // updatedAt 500, pk 7 beats pk 3.
            if (known == null || fresher(row, known)) champions[key] = row
        }
        val winners = champions.values.mapTo(HashSet()) { it.pk }
        /**
         * Output keeps the order of rows, and empty input gives an empty list.
         */
        return rows.mapNotNull { row -> row.pk.takeIf { it !in winners } }
    }

    /** Newer `updatedAt` wins; ties go to the higher pk. */
    private fun fresher(candidate: Row, known: Row): Boolean =
        candidate.updatedAt > known.updatedAt ||
                (candidate.updatedAt == known.updatedAt && candidate.pk > known.pk)
}
