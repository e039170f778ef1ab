/*
 * Maps each restore category key to the string resource IDs for its title and subtitle. Both maps
 * cover the five keys in ProfileRestorePlan.CATEGORIES. getValue throws NoSuchElementException for
 * any other key, so a new category needs an entry in both maps.
 */
package com.velmevik.main.playlistsettings

import com.velmevik.R

/**
 * String resources for the titles and subtitles of the restore categories.
 */
object ProfileRestoreLabels {
    const val SUMMARY_LIMIT = 12

    private val TITLES = mapOf(
        "favorites" to R.string.anyplayer2_setup_restore_cat_favorites,
        "lists" to R.string.anyplayer2_setup_restore_cat_lists,
        "order" to R.string.anyplayer2_setup_restore_cat_order,
        "settings" to R.string.anyplayer2_setup_restore_cat_settings,
        "recents" to R.string.anyplayer2_setup_restore_cat_recents,
    )

    private val SUBTITLES = mapOf(
        "favorites" to R.string.anyplayer2_setup_restore_cat_favorites_sub,
        "lists" to R.string.anyplayer2_setup_restore_cat_lists_sub,
        "order" to R.string.anyplayer2_setup_restore_cat_order_sub,
        "settings" to R.string.anyplayer2_setup_restore_cat_settings_sub,
        "recents" to R.string.anyplayer2_setup_restore_cat_recents_sub,
    )

    /**
     * Returns an Int resource ID, not the text; the caller resolves it through Android resources.
     */
    @JvmStatic
    fun title(category: String): Int = TITLES.getValue(category)

    @JvmStatic
    fun subtitle(category: String): Int = SUBTITLES.getValue(category)
}
