/*
 * Prefetch job keyed by URL; retry copies with attempt incremented.
 */
package com.velmevik.main.library.cache

data class LibraryPrefetchTask(val url: String, val attempt: Int = 0) {
    val key: String get() = url
    fun retry(): LibraryPrefetchTask = copy(attempt = attempt + 1)
}
