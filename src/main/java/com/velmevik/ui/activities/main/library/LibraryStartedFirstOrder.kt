package com.velmevik.ui.activities.main.library

/** Pre-orders a listing so interrupted (resume-started) items sit at the top, NEWEST start first. */
object LibraryStartedFirstOrder {
    /**
     * Splits [items] into started items (placed first, newest start first) and the rest (kept
     * in their incoming relative order). When nothing is started, returns a copy of [items].
     */
    @JvmStatic
    fun <T> order(items: List<T>, startedAt: (T) -> Long?): List<T> {
        val started = ArrayList<Pair<T, Long>>()
        val rest = ArrayList<T>(items.size)
        for (it in items) {
            val at = startedAt(it)
            if (at != null) started.add(it to at) else rest.add(it)
        }
        // A new list is returned even when nothing is started, so the caller never shares the
        // input list.
        if (started.isEmpty()) return ArrayList(items)
        // The sort is stable, so started items with equal times keep their incoming order.
        val sortedStarted = started.sortedByDescending { it.second }.map { it.first }
        return ArrayList<T>(items.size).apply {
            addAll(sortedStarted)
            addAll(rest)
        }
    }
}
