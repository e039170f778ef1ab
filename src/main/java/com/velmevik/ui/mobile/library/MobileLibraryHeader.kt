package com.velmevik.ui.mobile.library

/**
 * The mobile library's top-bar strings: the caption joining the active filters and the category,
 * and the counter of shown entries and active filters.
 */
object MobileLibraryHeader {

    const val NO_COUNT = "\u2014"

    /**
     * Used by both title and counter, e.g. counter(null, 2, "filters") gives "— · filters 2".
     */
    const val SEPARATOR = " \u00b7 "

    /** Filters first, category second; each drops out when it is empty. */
    @JvmStatic
    fun title(filtersUpper: String, category: String): String {
        // Both parts are trimmed, so a whitespace-only part drops out, and two empty parts give
        // "".
        val filters = filtersUpper.trim()
        val current = category.trim()
        return when {
            filters.isEmpty() -> current
            current.isEmpty() -> filters
            else -> filters + SEPARATOR + current
        }
    }

    /** The counter: the count (or [NO_COUNT] when unknown), then the filters word and number. */
    @JvmStatic
    fun counter(count: Int?, filtersOn: Int, filtersWord: String): String =
        (count?.toString() ?: NO_COUNT) + SEPARATOR + filtersWord + " " + filtersOn
}
