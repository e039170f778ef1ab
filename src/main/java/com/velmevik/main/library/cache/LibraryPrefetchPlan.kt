package com.velmevik.main.library.cache

/** Immutable snapshot of distinct poster URLs for background download. */
data class LibraryPrefetchPlan(
    val posters: List<String>,
) {
    /**
     * Empty when no input passed the guard or the cap was zero.
     */
    val isEmpty: Boolean get() = posters.isEmpty()
    val size: Int get() = posters.size
}
