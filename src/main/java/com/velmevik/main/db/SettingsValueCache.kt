package com.velmevik.main.db

import java.util.concurrent.ConcurrentHashMap

/**
 * A process-scoped read cache for settings values. Only names in [CACHED] are cached.
 */
object SettingsValueCache {

    /** The UI language setting. */
    const val APP_LANGUAGE = "app_language"

    private val CACHED = setOf(APP_LANGUAGE)

    private val values = ConcurrentHashMap<String, String>()

    @JvmStatic
    fun caches(name: String?): Boolean = name != null && name in CACHED

    @JvmStatic
    fun peek(name: String?): String? = if (caches(name)) values[name!!] else null

    @JvmStatic
    fun remember(name: String?, value: String?) {
        // Nulls are never stored, so a null from peek always means a miss.
        if (caches(name) && value != null) values[name!!] = value
    }

    /** Drops every cached value, so the next read is a miss. */
    @JvmStatic
    fun invalidate() = values.clear()
}
