/*
 * Maps each restore category to the profile fields it covers, and builds a plan that splits
 * CATEGORIES into categories to write and categories left untouched. forSnapshot keeps a category
 * only if it was selected and at least one of its fields is present. Both lists follow CATEGORIES
 * order, and unknown selected names are ignored.
 */
package com.velmevik.main.playlistsettings

/**
 * Decides which profile categories a restore writes.
 */
data class ProfileRestorePlan(
    val categoriesToWrite: List<String>,
    val untouchedCategories: List<String>,
) {
    companion object {
        val CATEGORIES: List<String> = listOf("favorites", "lists", "order", "settings", "recents")

        const val WATCHED_RECORDS: String = "recents"
        private val categoryFields = mapOf(
            "favorites" to listOf("favorites"),
            "lists" to listOf("groups_show", "groups_num"),
            "order" to listOf("channels_show", "channels_num"),
            "settings" to listOf("settings"),
            "recents" to listOf("recent_films"),
        )

        /**
         * Union of all category fields: seven names from five categories. ProfileRestore checks
         * only these when it builds a snapshot.
         */
        val SNAPSHOT_FIELDS: Set<String> = categoryFields.values.flatten().toSet()

        /**
         * Snapshot fields of the selected categories, leaving out watched records.
         */
        @JvmStatic
        fun snapshotSectionsFor(selectedCategories: Collection<String>): Set<String> {
            val selected = selectedCategories.toSet()
            // For example, selecting "lists" and "recents" gives groups_show and groups_num;
            // watched records are reported separately by restoresWatchedRecords.
            return CATEGORIES
                .filter { it in selected && it != WATCHED_RECORDS }
                .flatMap { categoryFields.getValue(it) }
                .toSet()
        }

        @JvmStatic
        fun restoresWatchedRecords(selectedCategories: Collection<String>): Boolean =
            WATCHED_RECORDS in selectedCategories

        @JvmStatic
        fun forSnapshot(snapshot: ProfileRestoreSnapshot, selectedCategories: Collection<String>): ProfileRestorePlan {
            val selected = selectedCategories.toSet()
            val writes = CATEGORIES.filter { category ->
                category in selected
                    && categoryFields.getValue(category).any { field -> field in snapshot.presentFields }
            }
            // Untouched covers both unselected categories and selected ones that have no present
            // field.
            val untouched = CATEGORIES.filterNot(writes::contains)
            return ProfileRestorePlan(writes, untouched)
        }
    }
}
