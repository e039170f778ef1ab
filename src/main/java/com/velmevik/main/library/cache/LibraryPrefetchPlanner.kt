package com.velmevik.main.library.cache

/** Pure plan builder: dedupe URLs, filter with [LibraryPrefetchGuard], cap count. */
object LibraryPrefetchPlanner {
    const val DEFAULT_MAX_ITEMS = 36

    @JvmStatic
    @JvmOverloads
    fun build(posterUrls: List<String>, maxItems: Int = DEFAULT_MAX_ITEMS): LibraryPrefetchPlan {
        if (posterUrls.isEmpty() || maxItems <= 0) {
            return LibraryPrefetchPlan(emptyList())
        }
        val posters = LinkedHashSet<String>()
        // The cap applies after dedupe and filtering, so later valid URLs still fill the plan. 36
        // copies of one URL yield a single poster.
        for (raw in posterUrls) {
            if (posters.size >= maxItems) break
            val url = raw?.trim()
            if (LibraryPrefetchGuard.isPrefetchable(url)) {
                posters.add(url!!)
            }
        }
        return LibraryPrefetchPlan(posters.toList())
    }
}
