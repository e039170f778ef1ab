/*
 * Loads the details of one library card (a film, or a series with its seasons and episodes) on the
 * main thread. `request` answers right away from a cache shared by all instances and schedules the
 * real load after a debounce. `startLoad` fetches the head item; for a series, `loadSeason` then
 * chains through the seasons one at a time, adding episode rows and notifying the listener after
 * each step. A generation counter makes scheduled runnables and late callbacks drop themselves
 * once a newer request or `cancel` has happened.
 */
package com.velmevik.ui.activities.main.library

import android.os.Handler
import android.os.Looper
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.L
import com.velmevik.main.Utils
import com.velmevik.main.library.cache.LibraryCacheKeys
import com.velmevik.main.managers.library.LibraryCache
import com.velmevik.main.managers.library.objects.Item

/**
 * Подгружает данные карточки библиотеки (фильм или сезоны и серии сериала).
 *
 * Загрузка стартует после дебаунса; результаты лежат в общем для всех экземпляров
 * кэше, который сбрасывается при смене версии LibraryCache.
 */
class LibraryDetailsLoader(private val localeSource: LocaleSource) {

    /**
     * The returned string is passed as `epoch` into the cache key and into every load call, so
     * each value gets its own cache entries.
     */
    fun interface LocaleSource {
        fun current(): String
    }

    fun interface Listener {
        fun onDetails(details: LibraryTitleDetails)
    }

    companion object {
        const val N = "LibraryDetailsLoader"

        /**
         * Сколько карточек держим в кэше (LRU).
         */
        private const val CACHE_SIZE = 24

        /**
         * Each `request` cancels the previous one, so during fast scrolling only the last item
         * still selected after a 350 ms pause starts loading.
         */
        private const val DEBOUNCE_MS = 350L

        /**
         * Guards the version check and the clear; callers use the returned map outside this lock.
         */
        private val cacheLock = Any()
        private var cachedVersion: String? = null
        /**
         * Общий для всех экземпляров LRU-кэш карточек: новая версия кэша сносит всё разом.
         */
        private val details = object : LinkedHashMap<String, LibraryTitleDetails>(16, 0.75f, true) {
            // Access order is on, so reads move an entry to the end; adding a 25th entry evicts
            // the least recently used one.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, LibraryTitleDetails>): Boolean =
                size > CACHE_SIZE
        }

        /**
         * Общий кэш деталей карточек; при смене версии LibraryCache очищается.
         */
        @JvmStatic
        fun sharedCache(): MutableMap<String, LibraryTitleDetails> {
            synchronized(cacheLock) {
                val version = LibraryCache.currentVersion()
                if (cachedVersion != version) { details.clear(); cachedVersion = version }
                return details
            }
        }
    }

    /**
     * Every access goes through `sharedCache`, so a version change is noticed on the next read or
     * write.
     */
    private val cache: MutableMap<String, LibraryTitleDetails> get() = sharedCache()
    private val handler = Handler(Looper.getMainLooper())

    var listener: Listener? = null
    private var pending: Runnable? = null
    /**
     * Captured as `gen` by runnables and load callbacks, which return without doing anything once
     * it differs.
     */
    private var generation = 0

    /**
     * Отменяет ожидающий запрос. Уже пришедшие данные кэша не трогаем.
     */
    fun cancel() {
        pending?.let { handler.removeCallbacks(it) }
        pending = null
        // This also drops load callbacks that are still in flight. An entry they leave with
        // `loading` set is resumed by the partial-entry branch of `request`.
        generation++
    }

    /**
     * Синхронно возвращает уже закэшированные детали карточки (или null),
     * а загрузку запускает лишь после дебаунса.
     */
    fun request(item: Item?): LibraryTitleDetails? {
        cancel()
        if (item == null) return null
        val itemUrl = item.url ?: return null
        if (Utils.isEmpty(itemUrl)) return null
        val epoch = localeSource.current()
        val itemUrlKey = LibraryCacheKeys.detailUrl(itemUrl,epoch)
        if (itemUrlKey.isEmpty()) return null
        val details = cache[itemUrlKey]
        // Finished entries, failed ones included, are returned without reloading until they are
        // evicted or the version changes.
        if (details != null && !details.loading) return details

        val gen = generation
        if (details != null) {
            // Карточка ещё грузится: дочитываем заголовок или оставшиеся сезоны.
            val next = Runnable {
                if (gen != generation) return@Runnable
                // If the head never arrived, the whole load restarts; otherwise it continues from
                // `nextSeason`.
                if (!details.headDone) startLoad(itemUrl, itemUrlKey, gen, epoch)
                else loadSeason(details, gen, epoch)
            }
            pending = next
            handler.postDelayed(next, DEBOUNCE_MS)
            return details
        }
        val next = Runnable {
            if (gen != generation) return@Runnable
            startLoad(itemUrl, itemUrlKey, gen, epoch)
        }
        pending = next
        handler.postDelayed(next, DEBOUNCE_MS)
        return null
    }

    private fun seriesWord(): String = IPTVApplication.getStringUI(R.string.series)
    private fun startLoad(itemUrl: String, itemUrlKey: String, gen: Int, epoch: String) {
        // Reuses a partial entry left by an earlier cancelled load rather than starting a new one.
        val details = cache.getOrPut(itemUrlKey) { LibraryTitleDetails(itemUrl) }
        val head = Item()
        try {
            head.load(itemUrl,epoch) { film, items, id, _, ex ->
                handler.post {
                    if (gen != generation) return@post
                    details.headDone = true
                    if (ex != null || (film == null && items == null)) {
                        L.log(N, "startLoad(): карточка не пришла: " + itemUrl, "Library", 4)
                        details.loading = false
                        details.failed = true
                        notifyDetails(details)
                        return@post
                    }
                    if (film != null) { details.film = film; details.loading = false; notifyDetails(details); return@post }
                    val seasons = items?.getItems() ?: ArrayList<Item>()
                    details.seasons = seasons
                    details.serialId = id
                    details.serialAge = head.ageMpaa
                    if (seasons.isEmpty()) {
                        details.loading = false
                        details.failed = true
                        notifyDetails(details)
                        return@post
                    }
                    // The season list reaches the listener before any episode rows.
                    notifyDetails(details)
                    loadSeason(details, gen, epoch)
                }
            }
        } catch (e: Exception) {
            L.log(N, "startLoad(): Error! : " + e.message, "Library", 4)
            details.headDone = true
            details.loading = false
            details.failed = true
            notifyDetails(details)
        }
    }

    private fun loadSeason(details: LibraryTitleDetails, gen: Int, epoch: String) {
        // Ends without notifying the listener.
        val seasons = details.seasons ?: run { details.loading = false; return }
        val index = details.nextSeason
        if (index >= seasons.size) {
            details.loading = false
            // Failure means no episodes at all. For example, with three seasons of which only the
            // second loaded, the card still succeeds.
            details.failed = details.episodes.isEmpty()
            notifyDetails(details)
            return
        }
        val season = seasons[index]
        try {
            season.load(epoch) { _, seasonItems, _, _, ex ->
                handler.post {
                    if (gen != generation) return@post
                    val episodes = seasonItems?.getItems()
                    // A failed or empty season is only logged; `nextSeason` still advances, so the
                    // later seasons are still loaded.
                    if (ex != null || episodes == null || episodes.isEmpty()) {
                        // Пустой сезон (загрузка сорвалась) не ломает остальные.
                        L.log(N, "loadSeason(): сезон " + index + " пуст: " + details.url, "Library", 4)
                    } else {
                        Utils.setSerialItemsTitle(episodes, seriesWord())
                        details.seasonEpisodes.put(index, episodes)
                        appendRows(details, seasons.size, index, episodes)
                    }
                    details.nextSeason = index + 1
                    notifyDetails(details)
                    // Each season starts only after the previous callback has run, and this
                    // recursion ends at the bounds check above.
                    loadSeason(details, gen, epoch)
                }
            }
        } catch (e: Exception) {
            L.log(N, "loadSeason(): Error! : " + e.message, "Library", 4)
            // No notification is sent here; the loop moves straight on to the next season.
            details.nextSeason = index + 1
            loadSeason(details, gen, epoch)
        }
    }

    /**
     * Indices are zero-based while labels are one-based. For example, with 2 seasons,
     * `seasonIndex` 0 and `episodeIndex` 2 with the title "unknown", the label becomes "S1 · "
     * followed by the series word and 3.
     */
    private fun appendRows(details: LibraryTitleDetails, seasonCount: Int, seasonIndex: Int, episodes: List<Item>) {
        episodes.forEachIndexed { episodeIndex, episode ->
            details.episodes.add(LibraryEpisodeRow(
                    episode, seasonIndex, episodeIndex,
                    LibraryEpisodeLabels.label(seasonCount, seasonIndex + 1, episodeIndex + 1, episode.title, seriesWord())))
        }
    }

    /**
     * With no listener set, updates are simply dropped, but the cache is still filled.
     */
    private fun notifyDetails(details: LibraryTitleDetails) {
        listener?.onDetails(details)
    }
}
