package com.velmevik.ui.activities.main.library

import com.velmevik.R

/** Sorting options. */
object LibrarySortingOptions {
    /**
     * These values are compared with the current criterion in reverseAfterPick, so each must be
     * distinct.
     */
    const val BY_NAME = "name"
    const val BY_YEAR = "year"
    const val BY_ADDED = "added"

    class Option(
        @JvmField val value: String,
        @JvmField val titleRes: Int,
        /** Whether the criterion defaults to reverse order (by_year/by_date true; by_name false). */
        @JvmField val reverseByDefault: Boolean,
    )

    /**
     * Example: while sorting by year in reverse, picking year gives ascending and picking added
     * gives reverse. A null current never matches, so the default applies.
     */
    @JvmStatic
    fun options(): List<Option> = listOf(
        Option(BY_NAME, R.string.by_name, reverseByDefault = false),
        Option(BY_YEAR, R.string.by_year, reverseByDefault = true),
        Option(BY_ADDED, R.string.by_date, reverseByDefault = true),
    )

    /**
     * Reverse-order toggle logic for the picked option: picking the CURRENT
     * criterion flips the ascending/descending direction, switching to a NEW criterion takes
     * its default direction (name=asc, year/date=desc).
     */
    @JvmStatic
    fun reverseAfterPick(picked: Option, current: String?, currentReverse: Boolean): Boolean =
        if (picked.value == current) !currentReverse else picked.reverseByDefault
}
