package com.velmevik.ui.mobile.library

/**
 * The selection rule of the mobile Filters screen: "All" is the empty value and clears every
 * other choice; any other value toggles in or out of the selection.
 */
object MobileLibraryFilterPolicy {

    /** The value of the "All" choice. */
    const val ALL = ""

    /** Languages, years and genres filters allow several values at once. */
    @JvmStatic
    fun isMultiSelect(key: String?): Boolean = when (key) {
        "languages_filter",
        "years_filter",
        "genres_filter" -> true
        else -> false
    }

    /** True for a filter section with a value list to tap on this card. */
    @JvmStatic
    fun hasValues(key: String?): Boolean = isMultiSelect(key) || key == "sorting_filter"

    /**
     * The next selection after tapping [picked]: "All" clears everything, a value not yet
     * selected is added, a selected value is removed. Returns a new list, never mutates
     * [selected].
     */
    @JvmStatic
    fun pick(selected: List<String>, picked: String): List<String> = when {
        // All is checked first, so the empty value is never stored in a selection.
        picked == ALL -> emptyList()
        // A selected value is removed, e.g. ["a","b"] tapped "a" gives ["b"]; an unselected one is
        // appended, so tapping "c" gives ["a","b","c"].
        selected.contains(picked) -> selected.filterNot { it == picked }
        else -> selected + picked
    }

    /** True when nothing is selected, which reads as ALL being ticked. */
    @JvmStatic
    fun isAllPicked(selected: List<String>): Boolean = selected.isEmpty()
}
