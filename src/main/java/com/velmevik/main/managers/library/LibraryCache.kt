/*
 * Keeps an in-memory LibraryCacheIndex under one lock, deletes the files it evicts and rewrites
 * the index file after each change. initialize must run first: until then save writes nothing and
 * free space counts as unlimited. commitCard and recordImage compare the version a download
 * started with against the current one. isFresh, touch, touchImage and hasRoomForImages reach the
 * index without the lock.
 */
package com.velmevik.main.managers.library

import android.content.Context
import com.velmevik.main.library.cache.LibraryCacheIndex
import com.velmevik.main.library.cache.LibraryCacheKeys
import java.io.File

/**
 * Disk cache of library cards and posters. Entries belong to a cache version; invalidate() starts
 * a new version and deletes every file, so a download begun under the old version is not kept.
 * The index lives in one text file: the version on the first line, then one entry a line.
 */
object LibraryCache {
    private const val INDEX_FILE = "library_cache_index.txt"

    private val index = LibraryCacheIndex()
    private val lock = Any()
    private var indexFile: File? = null
    private var cacheDir: File? = null
    /**
     * Appended to each version so that two versions made in the same millisecond still differ.
     */
    private var serial = 0
    @Volatile
    private var version: String = newVersion()

    @JvmStatic
    fun initialize(context: Context) = synchronized(lock) {
        cacheDir = context.cacheDir
        indexFile = File(context.filesDir, INDEX_FILE)
        // A missing or unreadable file gives null, and a blank first line is skipped below. In
        // both cases the version made at class load stays and no entries are loaded.
        val lines = indexFile?.takeIf { it.exists() }?.runCatching { readLines() }?.getOrNull()
        val stored = lines?.firstOrNull()?.trim()
        if (!stored.isNullOrEmpty()) {
            version = stored
            index.load(lines.drop(1))
        }
        // Entries from other versions go first, then limits are applied against the current time
        // and free space. The result is saved so that file and index agree.
        deleteAll(index.dropOtherVersions(version))
        deleteAll(index.enforceLimits(System.currentTimeMillis(), freeBytes()))
        save()
    }

    @JvmStatic
    fun invalidate() = synchronized(lock) {
        version = newVersion()
        deleteAll(index.invalidate())
        save()
    }

    @JvmStatic
    fun currentVersion(): String = version

    @JvmStatic
    fun isCurrentVersion(requestVersion: String?): Boolean = requestVersion == version

    @JvmStatic
    fun isFresh(key: String?): Boolean = index.isFresh(key, System.currentTimeMillis(), version)

    @JvmStatic
    fun touch(key: String?) {
        index.touch(key, System.currentTimeMillis())
    }

    /** Moves a downloaded card to its cache path, unless the cache version changed meanwhile. */
    @JvmStatic
    fun commitCard(key: String?, tempPath: String, path: String, requestVersion: String?): Boolean =
        synchronized(lock) {
            val temp = File(tempPath)
            val target = File(path)
            if (!isCurrentVersion(requestVersion)) {
                temp.delete()
                return@synchronized false
            }
            // File.renameTo does not reliably replace an existing file, so the old card is removed
            // first.
            target.delete()
            if (!temp.renameTo(target)) {
                temp.delete()
                LibraryCacheLogger("commitCard(): rename failed : $path")
                return@synchronized false
            }
            record(key, path, target.length())
            true
        }

    @JvmStatic
    fun hasRoomForImages(): Boolean = index.hasRoom(freeBytes())

    @JvmStatic
    fun recordImage(url: String?, width: Int, path: String?, requestVersion: String?): Boolean =
        synchronized(lock) {
            // When no key can be made from the URL and width, nothing is recorded.
            val key = LibraryCacheKeys.imageKey(url, width) ?: return@synchronized false
            val file = path?.let(::File)
            if (!isCurrentVersion(requestVersion) || file == null || !file.exists()) return@synchronized false
            record(key, path, file.length())
        }

    @JvmStatic
    fun touchImage(url: String?, width: Int) {
        index.touch(LibraryCacheKeys.imageKey(url, width), System.currentTimeMillis())
    }

    private fun record(key: String?, path: String, bytes: Long): Boolean {
        // When the index refuses the entry, nothing is evicted or saved. Each accepted entry can
        // evict others, and their files are deleted.
        if (!index.record(key, path, bytes, System.currentTimeMillis(), version)) return false
        deleteAll(index.enforceLimits(System.currentTimeMillis(), freeBytes()))
        save()
        return true
    }

    private fun freeBytes(): Long = cacheDir?.usableSpace ?: Long.MAX_VALUE

    private fun deleteAll(paths: List<String>) {
        // Files already gone are skipped; only failed deletions are logged.
        paths.map(::File).filter { it.exists() && !it.delete() }
            .forEach { LibraryCacheLogger("not deleted : ${it.path}") }
    }

    private fun save() {
        val file = indexFile ?: return
        runCatching { file.writeText((listOf(version) + index.serialize()).joinToString("\n")) }
            .onFailure { LibraryCacheLogger("index not saved : ${it.message}") }
    }

    /**
     * The version is base-36 milliseconds plus the serial; e.g. 1,296 ms with serial 1 gives
     * "100-1".
     */
    private fun newVersion(): String = System.currentTimeMillis().toString(36) + "-" + ++serial
}
