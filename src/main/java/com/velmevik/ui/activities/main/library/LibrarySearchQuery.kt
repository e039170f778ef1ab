package com.velmevik.ui.activities.main.library

object LibrarySearchQuery {

    /**
     * The minimum length is measured after trimming, so "  ab  " is too short.
     */
    const val MIN_LENGTH: Int = 3

    @JvmStatic
    fun normalize(raw: String?): String = raw?.trim().orEmpty()

    /** True when the query is long enough to be searched. */
    @JvmStatic
    fun searchable(query: String?): Boolean = normalize(query).length >= MIN_LENGTH

    /** True when a searchable query produced no rows, so the "nothing found" message applies. */
    @JvmStatic
    fun saysNothingFound(query: String?, results: Int): Boolean =
        searchable(query) && results == 0
}
