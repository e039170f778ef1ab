package com.velmevik.ui.activities.main.library

/**
 * Groups the flattened episode rows by their [seasonIndex], and locates a
 * single episode within a season.
 */
class LibrarySeasonEpisodeMap(
    rows: List<LibraryEpisodeRow>,
    private val processedSeasonCount: Int,
) {
    /**
     * Copies the rows so later changes to the caller's list cannot shift locations.
     */
    private val rows: List<LibraryEpisodeRow> = ArrayList(rows)

    /** Every [LibraryEpisodeRow] belonging to [seasonIndex]. */
    fun rowsForSeason(seasonIndex: Int): List<LibraryEpisodeRow> {
        if (seasonIndex < 0) return emptyList()
        return rows.filter { it.seasonIndex == seasonIndex }
    }

    /**
     * Whether [seasonIndex] lies within the first [processedSeasonCount] seasons.
     */
    fun isSeasonProcessed(seasonIndex: Int): Boolean =
        seasonIndex in 0 until processedSeasonCount

    data class Location(val seasonIndex: Int, val positionInSeason: Int)

    /** Locates the episode with [itemId] as a (season, position-within-season) pair. */
    fun locate(itemId: String): Location? {
        if (itemId.isEmpty()) return null
        /**
         * With duplicate ids, the first row in the list is used.
         */
        val globalIdx = rows.indexOfFirst { it.item.id == itemId }
        if (globalIdx < 0) return null
        val season = rows[globalIdx].seasonIndex
        /**
         * Rows with a negative season index cannot be located.
         */
        if (season < 0) return null
        // Position within the season is the count of that season's rows before it.
        val posInSeason = rows.subList(0, globalIdx).count { it.seasonIndex == season }
        /**
         * Example: with row seasons [0, 1, 0, 1], the row at index 3 is season 1, position 1.
         */
        return Location(season, posInSeason)
    }
}
