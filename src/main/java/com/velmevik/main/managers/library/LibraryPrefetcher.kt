/*
 * Prepares catalogue-page posters in the background. Each page's non-null items become poster
 * URLs, and a single low-priority daemon thread builds a plan from them and submits it to a
 * LibraryPrefetchQueue. The queue calls Runner to warm each image and record it in LibraryCache.
 * Session state (generation, locale, cache version) is guarded by sessionLock. Each page captures
 * its generation and rechecks it before planning and again before submitting, so work from a
 * replaced or cancelled session is dropped.
 */
package com.velmevik.main.managers.library

import com.velmevik.main.L
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.library.cache.LibraryPrefetchPlanner
import com.velmevik.main.library.cache.LibraryPrefetchQueue
import com.velmevik.main.library.cache.LibraryPrefetchTask
import com.velmevik.main.managers.library.objects.Item
import java.util.concurrent.Executors

/**
 * Фоновая подготовка постеров страниц каталога.
 *
 * Сессии разделены генерацией: отмена, смена локали или cache-версии отбрасывает ещё не
 * отправленные в очередь результаты.
 */
object LibraryPrefetcher {
    private const val LOG_TAG = "LibraryPrefetch"

    private val queue = LibraryPrefetchQueue(runner = Runner())
    /**
     * With one thread, plans are built one at a time in the order pages arrive. Because the thread
     * is a daemon, it does not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "anyplayer2-library-prefetch").apply {
            priority = Thread.MIN_PRIORITY
            isDaemon = true
        }
    }
    private val sessionLock = Any()
    /**
     * Bumped on a locale or cache-version change and on cancel(). Captured values are compared
     * against it in isCurrentSession.
     */
    private var sessionGeneration = 0
    /**
     * cancel() resets this to null. A later page with a non-null locale therefore starts a new
     * session, while a null-locale page with an unchanged cache version reuses the generation that
     * cancel() created.
     */
    private var activeLocale: String? = null
    private var activeCacheVersion: String? = null

    @JvmStatic
    fun onCatalogPage(items: List<Item?>?, locale: String?) {
        // Null or empty pages return without touching session state.
        if (items.isNullOrEmpty()) return
        val currentCacheVersion = LibraryCache.currentVersion()
        val generation = synchronized(sessionLock) {
            // For example, switching locale from en to de under the same cache version bumps the
            // generation and cancels pending tasks. A changed cache version resets the queue
            // instead.
            if (activeLocale != locale || activeCacheVersion != currentCacheVersion) {
                sessionGeneration += 1
                activeLocale = locale
                // A new cache version resets the queue; a locale change only cancels pending tasks.
                if (activeCacheVersion != currentCacheVersion) queue.resetForNewCatalogVersion()
                else queue.cancel()
                activeCacheVersion = currentCacheVersion
            }
            sessionGeneration
        }
        val posters = items.filterNotNull().map { item -> Utils.checkPosterUrl(item.poster) }
        // A page made only of null items reaches this point with no posters and stops.
        if (posters.isEmpty()) return
        worker.execute {
            if (!isCurrentSession(generation, locale, currentCacheVersion)) return@execute
            // Nothing is planned while the image cache has no room.
            if (!LibraryCache.hasRoomForImages()) return@execute
            // Planning runs outside the lock, so onCatalogPage and cancel are not blocked while it
            // builds.
            val plan = LibraryPrefetchPlanner.build(posters)
            synchronized(sessionLock) {
                // The check and the submit share one lock hold. A concurrent cancel() either bumps
                // the generation first, so the plan is dropped, or runs its queue.cancel() after
                // the submit.
                if (plan.isEmpty || !isCurrentSession(generation, locale, currentCacheVersion)) return@execute
                L.log(LOG_TAG, "onCatalogPage(): постеров ${plan.posters.size}", "Library")
                queue.submit(plan)
            }
        }
    }

    @JvmStatic
    fun cancel() {
        synchronized(sessionLock) {
            sessionGeneration += 1
            activeLocale = null
        }
        queue.cancel()
    }

    private fun isCurrentSession(
        generation: Int,
        locale: String?,
        cacheVersion: String?
    ): Boolean = synchronized(sessionLock) {
        // The live LibraryCache version is compared as well, so a cache-version change invalidates
        // queued work even before a new page arrives.
        generation == sessionGeneration &&
            locale == activeLocale &&
            cacheVersion == activeCacheVersion &&
            LibraryCache.currentVersion() == cacheVersion
    }

    private class Runner : LibraryPrefetchQueue.Runner {
        override fun start(task: LibraryPrefetchTask, done: (Boolean) -> Unit) {
            // The version is captured before the download so recordImage is told which cache
            // version the image was fetched under.
            val requestVersion = LibraryCache.currentVersion()
            runCatching {
                val imageManager = Project.getProject().imageManager
                // The width given to cachedImagePath matches the one warmed here, so the recorded
                // path refers to this size.
                imageManager.warmupImage(task.url, 220, 328) { success ->
                    val recorded = success && LibraryCache.recordImage(
                        task.url,
                        220,
                        imageManager.cachedImagePath(task.url, 220),
                        requestVersion
                    )
                    // The result is true only when warming succeeded and recordImage accepted the
                    // entry. A synchronous throw is reported as false through onFailure.
                    done(recorded)
                }
            }.onFailure { done(false) }
        }
    }
}
