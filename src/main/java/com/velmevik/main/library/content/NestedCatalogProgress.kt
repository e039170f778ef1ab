/*
 * Builds a "continue watching" item from a nested-catalog history record, passing the record's
 * values by position and filling the remaining slots with zeros and empty strings.
 */
package com.velmevik.main.library.content

import com.velmevik.main.dto.RecentFilmItem

/**
 * Converts a nested-catalog history record into a "continue watching" item.
 */
internal object NestedCatalogProgress {
    /**
     * The record's url fills two slots and updatedAt fills two slots, so each pair always carries
     * the same value.
     */
    @JvmStatic
    fun asRecent(record: NestedCatalogHistory.Record): RecentFilmItem = RecentFilmItem(
        0,
        record.title,
        record.url,
        record.poster,
        record.url,
        "",
        "",
        0,
        0,
        record.duration,
        record.progress,
        record.viewed,
        record.updatedAt,
        record.age,
        record.locale,
        record.updatedAt,
        record.position,
    )
}
