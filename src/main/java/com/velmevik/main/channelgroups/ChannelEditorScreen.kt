package com.velmevik.main.channelgroups

/**
 * Editor decisions with no UI types of their own, kept apart from the
 * activities so they can be tested on their own.
 */
object ChannelEditorScreen {

    enum class Caption { SELECTED, GROUP, ALL_FLAT }

    /**
     * What the channel-list title names: a selection comes first; with
     * groups on the title names the viewed group; with groups off it names
     * the flat list of all channels.
     */
    @JvmStatic
    fun caption(selected: Int, groupsEnabled: Boolean): Caption = when {
        // A selection takes precedence even when groups are off.
        selected > 0 -> Caption.SELECTED
        groupsEnabled -> Caption.GROUP
        else -> Caption.ALL_FLAT
    }

    /**
     * Favorite adds when any selected row is not yet a favorite; only when
     * all of them already are does it not add.
     */
    @JvmStatic
    fun favoriteAdds(alreadyFavorite: List<Boolean>): Boolean =
        alreadyFavorite.any { !it }

    /**
     * Display title for a group key: the reserved keys map to their labels,
     * any other key to its display title. The key is compared whole, never
     * split.
     */
    @JvmStatic
    fun groupTitle(
        key: String,
        allKey: String,
        favoritesKey: String,
        allLabel: String,
        favoritesLabel: String
    ): String = when (key) {
        // The favorites key is tested before the all key, so if both keys are equal the favorites
        // label wins. Any key equal to a reserved key gets its label, never a display title.
        favoritesKey -> favoritesLabel
        allKey -> allLabel
        else -> EditorGroupsStore.displayTitle(key)
    }
}
