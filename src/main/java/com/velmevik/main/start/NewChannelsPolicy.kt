/*
 * Tracks which channel titles appeared between two playlist loads, and when, then filters them to
 * titles still present.
 */
package com.velmevik.main.start

object NewChannelsPolicy {
    data class Entry(val title: String, val addedAtMs: Long)

    @JvmStatic
    fun update(
        before: Set<String>,
        after: List<String>,
        previous: List<Entry>,
        nowMs: Long,
    ): List<Entry> {
        /**
         * With no earlier titles nothing counts as new, so a first load yields an empty list.
         */
        if (before.isEmpty()) return emptyList()
        val afterTitles = after
            .asSequence()
            .filter { it.isNotBlank() }
            .toCollection(LinkedHashSet())
        /**
         * An unchanged title set keeps the previous entries and their timestamps; any change
         * replaces them. Blanks are dropped and duplicates collapse: before {A, B}, after [A, B,
         * C, C, ""] gives [Entry(C, nowMs)].
         */
        if (afterTitles == before) return previous
        return afterTitles
            .filter { it !in before }
            .map { Entry(it, nowMs) }
    }

    @JvmStatic
    fun visible(entries: List<Entry>, present: Set<String>): List<Entry> =
        entries.filter { it.title in present }

    @JvmStatic
    fun addedAtMs(entries: List<Entry>): Long = entries.maxOfOrNull { it.addedAtMs } ?: 0L
}
