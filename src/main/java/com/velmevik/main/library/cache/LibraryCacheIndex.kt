package com.velmevik.main.library.cache

/**
 * In-memory LRU index plus bookkeeping for cache eviction. Pure (no disk or
 * clock access): callers pass timestamps and free-space values in, so the
 * eviction policy is fully unit-testable.
 */
class LibraryCacheIndex(
    private val config: LibraryCacheConfig = LibraryCacheConfig(),
) {
    /**
     * Keeps insertion order, and touch() removes then re-inserts a key, so the most recently
     * touched entry sits last. totalBytes must always equal the sum of the entries' bytes.
     */
    private val entries = LinkedHashMap<String, LibraryCacheEntry>()
    private var totalBytes = 0L
    private var dirty = false
    private val lock = Any()

    val size: Int get() = synchronized(lock) { entries.size }
    val bytes: Long get() = synchronized(lock) { totalBytes }
    val isDirty: Boolean get() = synchronized(lock) { dirty }

    /** Force the next [serialize] call to include the index even with no entry changes. */
    fun markDirty() = synchronized(lock) { dirty = true }

    fun isFresh(key: String?, nowMs: Long, version: String): Boolean {
        if (key.isNullOrEmpty()) return false
        synchronized(lock) {
            val entry = entries[key] ?: return false
            if (entry.version != version) return false
            val age = nowMs - entry.storedAtMs
            // Fresh only when 0 <= age < ttl. With ttl 60000 and storedAt 1000, now 61000 gives
            // age 60000, which is stale. Negative age (clock moved back) is also stale.
            return age >= 0 && age < config.ttlMs
        }
    }

    /** Move the key to most-recently-used. Returns true when the key is known. */
    fun touch(key: String?, nowMs: Long): Boolean {
        if (key.isNullOrEmpty()) return false
        synchronized(lock) {
            val existing = entries.remove(key) ?: return false
            entries[key] = existing.copy(lastAccessMs = nowMs)
            dirty = true
        }
        return true
    }

    /**
     * Record a freshly downloaded entry. Replaces any existing entry for the
     * key. Rejects keys/paths that cannot be written to the index file.
     */
    fun record(key: String?, path: String?, bytes: Long, nowMs: Long, version: String): Boolean {
        if (!LibraryCacheKeys.isStorableKey(key)) return false
        if (!LibraryCacheKeys.isStorableKey(path)) return false
        if (!LibraryCacheKeys.isStorableKey(version)) return false
        if (bytes < 0) return false
        synchronized(lock) {
            // The old size is subtracted before the new one is added. Replacing a 500-byte entry
            // with an 800-byte one raises the total by 300.
            entries.remove(key)?.let { totalBytes -= it.bytes }
            entries[key!!] = LibraryCacheEntry(
                key = key,
                path = path!!,
                bytes = bytes,
                storedAtMs = nowMs,
                lastAccessMs = nowMs,
                version = version,
            )
            totalBytes += bytes
            dirty = true
        }
        return true
    }

    /** Drop every entry (server change). Returns the file paths to delete. */
    fun invalidate(): List<String> = synchronized(lock) {
        val paths = entries.values.map { it.path }
        entries.clear()
        totalBytes = 0L
        dirty = true
        paths
    }

    /**
     * Drop every entry stored for a version other than [version]. Returns the
     * file paths to delete. Entries matching [version] are kept.
     */
    fun dropOtherVersions(version: String): List<String> = synchronized(lock) {
        // Keys are collected first because removing entries while iterating values() would throw
        // ConcurrentModificationException.
        val stale = entries.values.filter { it.version != version }.map { it.key }
        val paths = ArrayList<String>(stale.size)
        stale.forEach { key ->
            removeLocked(key)?.let { paths.add(it.path) }
        }
        if (paths.isNotEmpty()) dirty = true
        paths
    }

    /**
     * Strictly greater, so free space exactly equal to minFreeBytes counts as no room.
     */
    fun hasRoom(freeBytes: Long): Boolean = freeBytes > config.minFreeBytes

    /**
     * Reclaim TTL-expired entries, then evict images (then network entries)
     * least-recently-used first while over the count/byte budget. Returns the
     * file paths to delete.
     */
    fun enforceLimits(nowMs: Long, freeBytes: Long): List<String> = synchronized(lock) {
        val evicted = ArrayList<String>()

        // 1. TTL pruning.
        entries.values
            .filter { (nowMs - it.storedAtMs) >= config.ttlMs || (nowMs - it.storedAtMs) < 0 }
            .map { it.key }
            .forEach { key ->
                removeLocked(key)?.let { evicted.add(it.path) }
            }

        // 2. Low free space: stop caching entirely and reclaim what is there.
        if (!hasRoom(freeBytes)) {
            entries.values.map { it.key }.forEach { key ->
                removeLocked(key)?.let { evicted.add(it.path) }
            }
            if (evicted.isNotEmpty()) dirty = true
            return@synchronized evicted
        }

        // 3. LRU eviction: images first, then network JSON, oldest first.
        while (entries.size > config.maxEntries || totalBytes > config.maxBytes) {
            // Any image is evicted before any network entry, regardless of access time. The loop
            // breaks once nothing is left, so a budget that cannot be met never spins.
            val victim = leastRecentlyUsedLocked(imagesFirst = true)
                ?: leastRecentlyUsedLocked(imagesFirst = false)
                ?: break
            removeLocked(victim)?.let { evicted.add(it.path) }
        }
        if (evicted.isNotEmpty()) dirty = true
        evicted
    }

    /** Serialized entry lines (oldest-access first) and clear the dirty flag. */
    fun serialize(): List<String> = synchronized(lock) {
        // The flag is cleared before the lines are built, so it stays cleared even if the caller
        // fails to write them.
        dirty = false
        sortedByAccessLocked().map { it.serialize() }
    }

    fun load(lines: Iterable<String>) = synchronized(lock) {
        entries.clear()
        totalBytes = 0L
        for (line in lines) {
            val entry = LibraryCacheEntry.parse(line) ?: continue
            // Unparseable lines are skipped. For a duplicate key the later line wins, and its
            // predecessor's bytes come off the total.
            entries.remove(entry.key)?.let { totalBytes -= it.bytes }
            entries[entry.key] = entry
            totalBytes += entry.bytes
        }
        dirty = false
    }

    // --- internal helpers; all require [lock] held ---

    private fun sortedByAccessLocked(): List<LibraryCacheEntry> =
        entries.values.sortedBy { it.lastAccessMs }

    private fun leastRecentlyUsedLocked(imagesFirst: Boolean): String? =
        entries.values
            .filter { LibraryCacheKeys.isImageKey(it.key) == imagesFirst }
            .minByOrNull { it.lastAccessMs }
            ?.key

    private fun removeLocked(key: String): LibraryCacheEntry? {
        val removed = entries.remove(key) ?: return null
        totalBytes -= removed.bytes
        // The total is clamped so it never goes negative.
        if (totalBytes < 0L) totalBytes = 0L
        return removed
    }
}
