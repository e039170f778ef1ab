/*
 * Each action method hands its work to run, which executes it on the shared worker, turns any
 * RuntimeException into Unavailable, then posts to the main looper to rebuild group lists before
 * calling back. Link actions first fetch and parse through download, which maps HTTP status codes
 * and exceptions to an ImportError instead of throwing. Every database write goes through gate, so
 * the write and the channel reload after it stay inside one exclusive production section. Since
 * the worker has one thread, jobs finish in the order they were submitted.
 */
package com.velmevik.main.playlist

import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import com.velmevik.main.L
import com.velmevik.main.M3uListPolicy
import com.velmevik.main.M3uSourceReader
import com.velmevik.main.Project
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.managers.PlaylistImportGate
import com.velmevik.main.server.components.OKHTTPConnector
import com.velmevik.main.server.components.UserAgentInterceptor
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Adds, refreshes, toggles and removes playlist sources off the main thread.
 *
 * Downloads and parsing run on a single background thread; database writes are serialized through
 * PlaylistImportGate.exclusiveProduction and followed by a channel reload. Results are delivered on
 * the main thread.
 */
object PlaylistSourcesController {

    /**
     * Outcome of a fetch, so a failed download can skip the database write (addLink) or record
     * only the failure (refresh).
     */
    private sealed class Download {
        class Parsed(val result: M3uListPolicy.SourceResult) : Download()
        class Failed(val error: PlaylistSourceStore.ImportError) : Download()
    }

    fun interface Callback {
        fun onDone(result: SourceCollectionActions.Result)
    }

    private const val TAG = "PlaylistSources"

    /**
     * One thread, so queued actions never overlap and their callbacks arrive in submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Built on first use: 15 s to connect, 60 s per read, with redirects followed, including
     * between http and https.
     */
    private val client: OkHttpClient by lazy {
        OKHTTPConnector.addCertificate(
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .addInterceptor(UserAgentInterceptor())
        ).build()
    }

    /**
     * Reads the database on the calling thread, bypassing both the worker and the gate.
     */
    @JvmStatic
    fun sources(): List<PlaylistSourceStore.Record> = SourceCollectionActions.list(db())

    @JvmStatic
    fun addLink(url: String, label: String, callback: Callback) {
        run(callback) {
            // The fetch runs before entering the gate, so a slow network call does not hold the
            // exclusive section.
            when (val download = download(url)) {
                is Download.Failed -> SourceCollectionActions.Result.Failed(download.error)
                is Download.Parsed -> gate {
                    // A fresh random UUID becomes the new source's id, so adding the same URL
                    // twice creates two records.
                    SourceCollectionActions.add(
                        db(),
                        java.util.UUID.randomUUID().toString(),
                        PlaylistSourceStore.Kind.LINK,
                        url,
                        label,
                        download.result,
                        System.currentTimeMillis()
                    )
                }
            }
        }
    }

    @JvmStatic
    fun refresh(sourceId: String, callback: Callback) {
        run(callback) {
            // Both checks throw IllegalArgumentException, which run catches as a RuntimeException
            // and reports as Unavailable, not Failed.
            val source = sources().firstOrNull { it.id == sourceId }
                ?: throw IllegalArgumentException("unknown source")
            if (source.kind != PlaylistSourceStore.Kind.LINK) throw IllegalArgumentException("only links refresh from the network")
            when (val download = download(source.locator)) {
                is Download.Failed -> gate {
                    SourceCollectionActions.recordFailure(db(), sourceId, download.error)
                    SourceCollectionActions.Result.Failed(download.error)
                }
                is Download.Parsed -> gate {
                    SourceCollectionActions.refresh(db(), sourceId, download.result, System.currentTimeMillis())
                }
            }
        }
    }

    @JvmStatic
    fun setEnabled(sourceId: String, enabled: Boolean, callback: Callback) {
        run(callback) {
            gate {
                SourceCollectionActions.setEnabled(db(), sourceId, enabled)
                // No list is parsed here, so Applied is returned with 0 as its second value.
                SourceCollectionActions.Result.Applied(sourceId, 0)
            }
        }
    }

    @JvmStatic
    fun remove(sourceId: String, callback: Callback) {
        run(callback) {
            gate {
                SourceCollectionActions.remove(db(), sourceId)
                SourceCollectionActions.Result.Applied(sourceId, 0)
            }
        }
    }

    private fun download(url: String): Download {
        return try {
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            response.use { http ->
                if (http.code == 401 || http.code == 403) return Download.Failed(PlaylistSourceStore.ImportError.ACCESS)
                if (!http.isSuccessful) return Download.Failed(PlaylistSourceStore.ImportError.NETWORK)
                val stream = http.body?.byteStream() ?: return Download.Failed(PlaylistSourceStore.ImportError.EMPTY)
                // Both the response and the stream are closed by use, even when the reader throws.
                stream.use { Download.Parsed(M3uSourceReader.read(it, url)) }
            }
        } catch (failure: IOException) {
            // Only the exception class name is logged, not its message or the URL.
            L.log(TAG, "download(): Error! : ${failure.javaClass.simpleName}", "Channels", 4)
            Download.Failed(PlaylistSourceStore.ImportError.NETWORK)
        } catch (e: IllegalArgumentException) {
            Download.Failed(PlaylistSourceStore.ImportError.FORMAT)
        }
    }

    private fun gate(block: () -> SourceCollectionActions.Result): SourceCollectionActions.Result {
        // The reload starts right after the write, inside the same exclusive section, so no other
        // import runs between them.
        return PlaylistImportGate.exclusiveProduction {
            val result = block()
            ChannelsManager.shared().getChannelsStart("PlaylistSourcesController")
            result
        }
    }

    private fun run(callback: Callback, action: () -> SourceCollectionActions.Result) {
        worker.execute {
            // Only RuntimeException is turned into Unavailable; whatever the action returned,
            // including Failed, passes through unchanged.
            val result = try { action() } catch (failure: RuntimeException) {
                L.log(TAG, "action(): Error! : rolled back : ${failure.javaClass.simpleName}", "Channels", 4)
                SourceCollectionActions.Result.Unavailable
            }
            // The callback is delivered on the main looper, after the group lists are rebuilt
            // there from the reloaded channels, as the other reloads do.
            main.post {
                ChannelsManager.shared().getChannelsByGroup()
                callback.onDone(result)
            }
        }
    }

    /**
     * Looked up again on each call instead of being cached.
     */
    private fun db(): SQLiteDatabase = Project.getProject().database.db
}
