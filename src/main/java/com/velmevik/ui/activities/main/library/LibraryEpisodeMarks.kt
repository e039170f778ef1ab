package com.velmevik.ui.activities.main.library

import com.velmevik.main.dto.RecentFilmItem
import com.velmevik.main.library.RecentProgress

/**
 * Отметки серий из истории просмотра: по ключу сезон × номер серии.
 *
 * Долю просмотра считаем по позиции и длительности, а без длительности —
 * по сохранённому прогрессу.
 */
class LibraryEpisodeMarks(records: List<RecentFilmItem>?) {

    data class Mark(
        val viewed: Boolean,
        val resumeMs: Long,
        val progressPermille: Int
    ) {
        val started: Boolean get() = !viewed && resumeMs > 0L
    }

    private val byKey = HashMap<Long, Mark>()
    private val recordByKey = HashMap<Long, RecentFilmItem>()

    init {
        // На каждый ключ берём первую встретившуюся запись.
        for (record in records ?: emptyList()) {
            val key = key(record.seasonNum, record.episodeNum)
            // Only the first record for a key counts, so the order of records decides which
            // duplicate wins.
            if (byKey.containsKey(key)) continue
            byKey[key] = mark(record)
            recordByKey[key] = record
        }
    }

    private fun mark(record: RecentFilmItem): Mark {
        if (record.viewed) return Mark(viewed = true, resumeMs = 0, progressPermille = 0)
        val resumeMs = RecentProgress.resumePosition(record.videoTime, record.duration, record.progress)
        // Without a resume position there is no progress, even when record.progress is above zero.
        if (resumeMs <= 0) return Mark(viewed = false, resumeMs = 0, progressPermille = 0)
        val fraction = when {
            // Example: resumeMs 30000 and duration 120000 give 0.25, which is 250 permille.
            record.duration > 0 -> (resumeMs.toFloat() / record.duration)
            record.progress > 0f -> record.progress
            else -> 0f
        }.coerceIn(0f, 1f)
        // toInt truncates, so 0.9996 becomes 999, not 1000.
        return Mark(viewed = false, resumeMs = resumeMs, progressPermille = (fraction * PROGRESS_MAX).toInt())
    }

    fun of(seasonNumber: Int, episodeNumber: Int): Mark? = byKey[key(seasonNumber, episodeNumber)]

    /** Запись истории просмотра для серии. */
    fun recordOf(seasonNumber: Int, episodeNumber: Int): RecentFilmItem? =
        recordByKey[key(seasonNumber, episodeNumber)]

    /** Миллисекунды для старта с того же места (0 — смотреть с начала). */
    fun resumeMs(seasonNumber: Int, episodeNumber: Int): Long = of(seasonNumber, episodeNumber)?.resumeMs ?: 0

    /**
     * Example: season 2, episode 5 gives 200005. Keys stay distinct only while episodeNumber is
     * below KEY_BASE.
     */
    private fun key(seasonNumber: Int, episodeNumber: Int): Long =
        seasonNumber.toLong() * KEY_BASE + episodeNumber

    companion object {
        const val PROGRESS_MAX = 1000
        private const val KEY_BASE = 100_000L
    }
}
