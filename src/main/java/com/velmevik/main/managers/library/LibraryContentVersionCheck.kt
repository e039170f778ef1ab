/*
 * Runs the media library content-version check as a participant in hourly maintenance, registering
 * with it at most once per process. Each check sweeps query scratch files on its first run, builds
 * the provider's version endpoint and fetches it. The fetched body, or an error reason, is passed
 * to a single shared ContentCatalogRefresh. That refresh was built with callbacks into this
 * object, the settings database, the cache manager, LibraryCache and LibraryManager, and it
 * decides which of them to call.
 */
package com.velmevik.main.managers.library

import com.velmevik.IPTVApplication
import com.velmevik.main.L
import com.velmevik.main.Project
import com.velmevik.main.library.content.ContentCatalogRefresh
import com.velmevik.main.library.content.ContentVersionSnapshot
import com.velmevik.main.managers.HourlyDataMaintenance
import com.velmevik.main.playlist.LibraryUrlOverride
import com.velmevik.main.playlist.PlaylistSource
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Takes part in hourly maintenance: asks the provider for the media library content version
 * and hands the answer to [ContentCatalogRefresh].
 */
object LibraryContentVersionCheck {
    private const val LOG_TAG = "LibraryContentVersion"
    /**
     * The identifier the hourly participant reports from id().
     */
    const val ID = "media-library-content"
    private val registered = AtomicBoolean(false)
    private val sweptScratch = AtomicBoolean(false)

    /**
     * The six callbacks are positional. In order they read the stored content version, persist a
     * snapshot, clear library caches, report the current cache version, reload the base catalogue
     * reporting success through done, and log a reason.
     */
    private val refresh = ContentCatalogRefresh(
        { settings("media_library_content_version") },
        ::save,
        {
            // The path LibraryManager reports as last published is passed as the exception, so
            // those files are not cleared with the other media library caches.
            Project.getProject().cacheManager.clearMediaLibraryCachesExcept(
                LibraryManager.shared().lastPublishedBaseCatalogPath()
            )
        },
        { LibraryCache.currentVersion() },
        { done: (Boolean) -> Unit ->
            LibraryManager.shared().loadBaseCatalog { loaded -> done(loaded) }
        },
        { reason: String -> L.log(LOG_TAG, reason, "Library") }
    )

    @JvmStatic
    fun register() {
        // compareAndSet lets only the first caller, on any thread, register; later calls return
        // without adding a second participant.
        if (!registered.compareAndSet(false, true)) return
        HourlyDataMaintenance.register(
            object : HourlyDataMaintenance.Participant {
                override fun id(): String = ID
                override fun checkForUpdate() = check()
            }
        )
    }

    @JvmStatic
    fun check() {
        // Leftover query scratch files are swept once per process.
        if (sweptScratch.compareAndSet(false, true)) {
            LibraryManager.shared().sweepQueryScratchFiles()
        }
        // With no endpoint the check ends here and refresh receives no answer for this round.
        val requestUrl = versionUrl() ?: return

        // The try covers exceptions thrown synchronously by the fetch call, and the callback
        // covers errors the fetch reports. In both cases refresh gets a null body plus a reason.
        try {
            Project.getProject().serverManager.fetchInputStreamByURL(
                IPTVApplication.getAppContext(),
                requestUrl
            ) { _, inputStream, error ->
                if (error != null) {
                    refresh.onVersionAnswer(null, error.message ?: "сеть не ответила")
                    return@fetchInputStreamByURL
                }

                // A null or unreadable stream yields null, and that null is still passed on with a
                // null error.
                val body = read(inputStream)
                // At most the first 200 characters of the body are logged.
                L.log(LOG_TAG, "ответ /content_version: ${body?.take(200) ?: "пусто"}", "Library", false)
                refresh.onVersionAnswer(body, null)
            }
        } catch (throwable: Throwable) {
            refresh.onVersionAnswer(null, throwable.message ?: throwable.javaClass.simpleName)
        }
    }

    private fun versionUrl(): String? {
        val template = Project.getProject().configManager.getUrlByDefaultDomain(
            "https://api.example/player/{ottId}",
            "Library"
        )
        // The template is first resolved against the default domain. LibraryUrlOverride then
        // derives the version endpoint from it and the playlist's library link, and a null result
        // stops the check.
        return LibraryUrlOverride.providerVersionEndpoint(template, PlaylistSource.libraryLink())
    }

    private fun read(inputStream: InputStream?): String? {
        // The body is capped at 65536 bytes. For example, reads of 40000 and then 30000 bytes make
        // the second call ask for only 25536, which fills the buffer and ends the loop, so
        // anything longer is cut off.
        return inputStream?.runCatching {
            val buffer = ByteArray(64 * 1024)
            var used = 0
            while (used < buffer.size) {
                val count = read(buffer, used, buffer.size - used)
                // End of stream (-1) and a zero-byte read both stop filling.
                if (count <= 0) break
                used += count
            }
            String(buffer, 0, used, StandardCharsets.UTF_8)
        }?.onFailure {
            // A read failure is logged and becomes null through getOrNull.
            L.log(LOG_TAG, "ответ версии не прочитан: ${it.message}", "Library", 4)
        }?.getOrNull()
    }

    /**
     * A missing cinema or serials section is stored as empty strings, so values from an earlier
     * snapshot are overwritten and do not linger.
     */
    private fun save(snapshot: ContentVersionSnapshot) {
        Project.getProject().dbManager.run {
            setSettingsValue("media_library_cinema_version", snapshot.cinema?.version ?: "")
            setSettingsValue("media_library_cinema_count", snapshot.cinema?.count ?: "")
            setSettingsValue("media_library_cinema_last_added", snapshot.cinema?.lastAdded ?: "")
            setSettingsValue("media_library_serials_version", snapshot.serials?.version ?: "")
            setSettingsValue("media_library_serials_count", snapshot.serials?.count ?: "")
            setSettingsValue("media_library_serials_last_added", snapshot.serials?.lastAdded ?: "")
            // The overall version is written after the section values, and it is the key the
            // refresh reads back through settings.
            setSettingsValue("media_library_content_version", snapshot.version)
        }
    }

    internal fun settings(key: String): String =
        Project.getProject().dbManager.getSettingsValue(key)
}
