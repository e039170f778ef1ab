/*
 * Keeps an in-memory index of recent items, with one map keyed by numeric id and one keyed by URL,
 * both filled once in the constructor. record resolves an item by id first, falling back to URL,
 * and marker, state and startedAt all build on that lookup. From the stored time, duration and
 * progress they derive a resume point, a tile state or a start time.
 */
package com.velmevik.ui.activities.main.library

import com.velmevik.main.dto.RecentFilmItem
import com.velmevik.main.library.RecentProgress

/**
 * In-memory snapshot of recent items: per-item lookup + resume marker.
 */
class LibraryRecentProgress(recentItems: List<RecentFilmItem>?) {

    private val byId = mutableMapOf<Int, RecentFilmItem>()
    private val byUrl = mutableMapOf<String, RecentFilmItem>()

    init {
        for (rec in recentItems.orEmpty()) {
            // When ids or URLs repeat, the first record wins, because later duplicates are
            // skipped. Blank URLs are never indexed.
            if (!byId.containsKey(rec.id)) byId[rec.id] = rec
            if (rec.url.isNotBlank() && !byUrl.containsKey(rec.url)) byUrl[rec.url] = rec
        }
    }

    fun record(itemId: String?, itemUrl: String?): RecentFilmItem? {
        // A parseable id takes precedence. For "42" only byId is consulted, so a miss returns null
        // even when itemUrl would match.
        val id = itemId?.toIntOrNull()
        return when {
            id != null -> byId[id]
            itemUrl != null -> itemUrl.takeIf { it.isNotBlank() }?.let { byUrl[it] }
            else -> null
        }
    }

    fun marker(itemId: String?, itemUrl: String?): Marker? {
        val rec = record(itemId, itemUrl) ?: return null
        if (rec.viewed) return null
        val posMs = RecentProgress.resumePosition(rec.videoTime, rec.duration, rec.progress)
        if (posMs <= 0L) return null
        // The fraction comes from the duration when it is known: posMs 30000 over duration 120000
        // gives 0.25, which becomes 250 permille. Otherwise the stored progress is used. The
        // result is clamped to 0..1 so the permille stays within 0..PROGRESS_MAX.
        val progress = when {
            rec.duration > 0L -> posMs.toFloat() / rec.duration.toFloat()
            rec.progress > 0f -> rec.progress
            else -> 0f
        }.coerceIn(0f, 1f)
        return Marker(rec, posMs, (PROGRESS_MAX * progress).toInt())
    }

    /** Resume-progress tile state of the item. */
    fun state(itemId: String?, itemUrl: String?): LibraryTileState {
        val rec = record(itemId, itemUrl) ?: return LibraryTileState.of(false, false, 0L)
        return LibraryTileState.of(
            true, rec.viewed,
            RecentProgress.resumePosition(rec.videoTime, rec.duration, rec.progress)
        )
    }

    /** Last update time of a STARTED item; null otherwise. */
    fun startedAt(itemId: String?, itemUrl: String?): Long? {
        val rec = record(itemId, itemUrl) ?: return null
        return if (state(itemId, itemUrl) == LibraryTileState.STARTED) rec.updatedAt else null
    }

    data class Marker(val recent: RecentFilmItem, val resumeMs: Long, val progressPermille: Int)

    companion object {
        const val PROGRESS_MAX = 1000
    }
}
