package com.velmevik.main.managers

import com.velmevik.main.dto.RecentFilmItem

/**
 * Rows that still require their own resolve after a merge into a locale: rows
 * with a url that either carry a different locale or have no id yet.
 */
object RecentsAfterMergePlan {
    /** Empty when there are no rows or the locale is blank. */
    @JvmStatic
    fun toResolve(rows: List<RecentFilmItem>?, locale: String?): List<RecentFilmItem> {
        if (rows.isNullOrEmpty() || locale.isNullOrBlank()) return emptyList()
        // Blank-url rows are never returned, and the locale comparison is exact, so different case
        // counts as a different locale.
        return rows.filter { it.url.isNotBlank() && (it.locale != locale || it.id == 0) }
    }
}
