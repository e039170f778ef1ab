package com.velmevik.main.managers.library

/**
 * Hands out request tickets and publishes a base catalogue path only for the newest ticket.
 */
class BaseCatalogPublication {
    private val lock = Any()
    private var generation = 0L
    private var publishedPath: String? = null

    fun beginRequest(): Long =
        synchronized(lock) {
            generation += 1
            generation
        }

    fun publish(ticket: Long, path: String): Boolean =
        synchronized(lock) {
            // A ticket older than the latest beginRequest is refused, so a slower earlier request
            // never replaces a newer path.
            if (ticket != generation) return false
            publishedPath = path
            true
        }

    fun currentPath(): String? =
        synchronized(lock) { publishedPath }
}
