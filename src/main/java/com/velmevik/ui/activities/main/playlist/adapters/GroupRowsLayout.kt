package com.velmevik.ui.activities.main.playlist.adapters

/**
 * The position<->group-index arithmetic for the category rows. When [search] is true position 0 is
 * the search placeholder, shifting every category one row down; otherwise rows map 1:1 to categories.
 */
class GroupRowsLayout(private val search: Boolean = false) {

    /**
     * With search on, position 3 maps to group 2 and group 2 maps back to position 3. With search
     * off, positions and group indices are equal.
     */
    private val prefix get() = if (search) 1 else 0

    /** Category count plus the optional search prefix row. */
    fun count(groups: Int): Int = groups.coerceAtLeast(0) + prefix

    /** True for the search placeholder row (only ever position 0, and only when searching). */
    fun isSearch(position: Int): Boolean = search && position == 0

    /** The category index for an adapter position, or null for the search row or out-of-range. */
    fun groupIndex(position: Int, groups: Int): Int? =
        (position - prefix).takeIf { it in 0 until groups }

    /** The adapter position for a category index, or -1 for a negative index. */
    fun position(groupIndex: Int): Int = if (groupIndex < 0) -1 else groupIndex + prefix

    /**
     * Where the D-pad should land when leaving navigation for the category list: the first category
     * just past the search prefix, or 0 when there are no categories.
     */
    fun firstCategoryOrNavigation(groups: Int): Int = if (groups > 0) prefix else 0
}
