package com.velmevik.main.library.content

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Acts on the provider's content version: a new version clears the library caches and reloads
 * the base catalog. The version is stored only once that reload succeeded under the cache
 * version it started with, so a failed refresh is tried again at the next check.
 */
class ContentCatalogRefresh(
    private val storedVersion: () -> String?,
    private val save: (ContentVersionSnapshot) -> Unit,
    private val clearCaches: () -> Unit,
    private val cacheVersion: () -> String,
    private val reloadBase: ((Boolean) -> Unit) -> Unit,
    private val log: (String) -> Unit,
) {
    private val running = AtomicBoolean(false)

    fun onVersionAnswer(body: String?, error: String?) {
        if (error != null) return log("версия не получена: $error")
        val snapshot = ContentVersionSnapshot.parse(body) ?: return log("ответ версии не разобран")
        if (snapshot.version == storedVersion()) return
        if (!running.compareAndSet(false, true)) return
        log("новая версия ${snapshot.version}: кэши сброшены, базовый каталог загружается")
        clearCaches()
        val startedUnder = cacheVersion()
        reloadBase { loaded ->
            running.set(false)
            if (loaded && cacheVersion() == startedUnder) save(snapshot)
            else log("базовый каталог не обновлён, повтор при следующей проверке")
        }
    }
}
