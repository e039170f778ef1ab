package com.velmevik.main.managers

import com.velmevik.ui.activities.main.library.LibraryEpisodeLabels

/**
 * Translates an item resolve response into recents row edits.
 */
object RecentsResolvePlan {
    /** A zero id, blank locale and values without real text are left out. */
    @JvmStatic
    @JvmOverloads
    fun fields(
        id: Int,
        title: String?,
        locale: String?,
        poster: String? = null,
        length: String? = null
    ): LinkedHashMap<String, Any> {
        // Insertion order is kept, so columns come out as id, title, poster, length, locale.
        val columns = LinkedHashMap<String, Any>()
        if (id != 0) columns["id"] = id
        put(columns, "title", title)
        put(columns, "poster", poster)
        put(columns, "length", length)
        if (!locale.isNullOrBlank()) columns["locale"] = locale
        return columns
    }

    private fun put(columns: LinkedHashMap<String, Any>, column: String, value: String?) {
        val real = LibraryEpisodeLabels.realText(value)
        // An empty realText result leaves the column out of the edit rather than writing an empty
        // value.
        if (real.isNotEmpty()) columns[column] = real
    }
}
