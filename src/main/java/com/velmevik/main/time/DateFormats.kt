package com.velmevik.main.time

import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

/**
 * Shared [SimpleDateFormat] cache.
 *
 * One instance is cached per thread per pattern and locale. `SimpleDateFormat`
 * is NOT thread-safe, so per-thread reuse needs no locking.
 *
 * The timezone is re-applied on each call, so a cached instance always carries
 * the zone the current caller asked for.
 */
object DateFormats {

    private val perThread = object : ThreadLocal<HashMap<String, SimpleDateFormat>>() {
        override fun initialValue(): HashMap<String, SimpleDateFormat> = HashMap()
    }

    /**
     * Returns a cached [SimpleDateFormat] for [pattern] + [locale], re-zoned to
     * the current default timezone.
     */
    @JvmStatic
    @JvmOverloads
    fun of(pattern: String, locale: Locale = Locale.US): SimpleDateFormat =
        of(pattern, locale, TimeZone.getDefault())

    /**
     * Like [of] but pinned to UTC, for date handling that must not shift the day
     * with the device timezone.
     */
    @JvmStatic
    @JvmOverloads
    fun utc(pattern: String, locale: Locale = Locale.US): SimpleDateFormat =
        of(pattern, locale, TimeZone.getTimeZone("UTC"))

    /**
     * Returns a cached [SimpleDateFormat] for [pattern] + [locale], set to the
     * caller-supplied [zone]. The cache key holds only pattern and locale; the
     * zone is applied to the shared instance on every call.
     */
    @JvmStatic
    fun of(pattern: String, locale: Locale, zone: TimeZone): SimpleDateFormat {
        val map = perThread.get() ?: HashMap()
        // The key holds only pattern and locale, so callers asking for different zones share one
        // instance per thread.
        val key = "$pattern $locale"
        val fmt = map.getOrPut(key) { SimpleDateFormat(pattern, locale) }
        // The zone must be set on every call because the cached instance may still carry the zone
        // a previous caller on this thread asked for.
        fmt.timeZone = zone
        // The same object comes back to later callers on this thread, and they may re-zone it.
        // Finish using it before calling again with another zone.
        return fmt
    }
}
