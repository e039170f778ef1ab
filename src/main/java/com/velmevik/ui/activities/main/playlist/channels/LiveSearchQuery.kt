package com.velmevik.ui.activities.main.playlist.channels

import com.velmevik.main.dto.ChannelItem

/**
 * Matching and result shaping for the Live-tab search overlay: decides which rows a query yields.
 *
 * Case-insensitive substring search (Kotlin `contains(..., ignoreCase = true)`) on title text.
 */
object LiveSearchQuery {
    const val MAX_RESULTS = 30
    private const val SEPARATOR = " \u00b7 "

    @JvmStatic
    fun matches(title: String, query: String): Boolean = title.contains(query, ignoreCase = true)

    /** Filter + cap the channel catalog. Blank query yields nothing. */
    @JvmStatic
    @JvmOverloads
    fun channels(all: List<ChannelItem>, query: String, limit: Int = MAX_RESULTS): List<ChannelItem> {
        // Trimming makes a whitespace-only query yield nothing. Surrounding spaces no longer block
        // a match.
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        // Catalog order is kept and the list is cut at limit. For example, 45 matches with the
        // default limit give the first 30.
        return all.filter { matches(it.title, q) }.take(limit)
    }

    /** Subtitle for a programme hit: date · time · channel title (empty parts are dropped). */
    @JvmStatic
    fun programSubtitle(date: String, time: String, channelTitle: String): String =
        listOf(date, time, channelTitle).filter { it.isNotEmpty() }.joinToString(SEPARATOR)
}
