/*
 * Serves the Settings source screen. Listing, adding, refreshing, enabling and removing sources
 * are passed straight to PlaylistSourcesController. link and file stage a new source in a
 * PlaylistQrTransaction and then fetch its channels. Each asynchronous result is posted to the
 * main looper and dropped unless the generation captured at its start still matches. cancel raises
 * that generation, stops any pending import and fetch, and rolls back the transaction. close
 * cancels and stops the import thread, and after it link and file return at once.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.playlist.PlaylistDocumentFileOwnership
import com.velmevik.main.playlist.PlaylistDocumentImport
import com.velmevik.main.playlist.PlaylistQrTransaction
import com.velmevik.main.playlist.PlaylistSource
import com.velmevik.main.playlist.PlaylistSourcesController
import com.velmevik.main.playlist.SourceCollectionActions
import java.util.concurrent.Executors

class SettingsSourceLoader(
    context: Context
) : SettingsSourceBackend {

    private val context = context.applicationContext
    /**
     * Every import and fetch callback is posted here, so generation, request and document change
     * on the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private val transaction = PlaylistQrTransaction.forSettings()
    /**
     * Raised by each cancel. Callbacks compare it with the value they captured to detect that they
     * are stale.
     */
    private var generation = 0L
    /**
     * Id of the channel fetch in flight, or 0 when none is running.
     */
    private var request = 0L
    private var document: PlaylistDocumentImport.Handle? = null
    private var closed = false

    override fun sources() = PlaylistSourcesController.sources()

    override fun addSource(
        url: String,
        done: (SourceCollectionActions.Result) -> Unit
    ) = PlaylistSourcesController.addLink(url, "") { result -> done(result) }

    override fun refreshSource(
        id: String,
        done: (SourceCollectionActions.Result) -> Unit
    ) = PlaylistSourcesController.refresh(id) { result -> done(result) }

    override fun setSourceEnabled(
        id: String,
        enabled: Boolean,
        done: (SourceCollectionActions.Result) -> Unit
    ) = PlaylistSourcesController.setEnabled(id, enabled) { result -> done(result) }

    override fun removeSource(
        id: String,
        done: (SourceCollectionActions.Result) -> Unit
    ) = PlaylistSourcesController.remove(id) { result -> done(result) }

    override fun currentLink(): String = PlaylistSource.link()

    override fun libraryLink(): String = PlaylistSource.libraryLink()

    /**
     * Returns an empty string unless the current source is of kind FILE.
     */
    override fun fileName(): String =
        if (PlaylistSource.kind() == PlaylistSource.Kind.FILE) {
            PlaylistSource.label()
        } else ""

    override fun saveLibraryLink(value: String?) {
        PlaylistSource.saveLibraryLink(value)
    }

    override fun link(
        url: String,
        library: String,
        done: (Boolean) -> Unit
    ) {
        if (closed) return
        // Abandons any earlier import or fetch first. The generation is read after this, so it
        // belongs to this request alone.
        cancel()
        val owner = generation
        val token = transaction.begin()
        val staged = transaction.stageLink(
            token,
            url,
            library,
            ""
        ) ?: return
        fetch(owner, token, staged, done)
    }

    override fun file(
        uri: Uri,
        library: String,
        done: (Boolean) -> Unit
    ) {
        if (closed) return
        cancel()
        val owner = generation
        lateinit var importHandle: PlaylistDocumentImport.Handle
        importHandle = PlaylistDocumentImport.import(context, uri, executor) { result ->
            handler.post {
                // A result that arrives after close or a newer request is dropped, and a
                // successful import's file is discarded rather than staged.
                if (closed || owner != generation) {
                    (result as? PlaylistDocumentImport.Result.Success)?.value?.discard()
                    return@post
                }
                // The import has finished, so cancel no longer needs its handle.
                document = null
                when (result) {
                    is PlaylistDocumentImport.Result.Success -> {
                        val token = transaction.begin()
                        val file = result.value
                        val staged = transaction.stageFile(
                            token,
                            PlaylistDocumentFileOwnership(file),
                            file.displayName,
                            file.origin,
                            library,
                            ""
                        ) ?: return@post
                        fetch(owner, token, staged, done)
                    }
                    is PlaylistDocumentImport.Result.Failure -> done(false)
                }
            }
        }
        document = importHandle
    }

    private fun fetch(
        owner: Long,
        token: Int,
        staged: PlaylistQrTransaction.StagedSource,
        done: (Boolean) -> Unit
    ) {
        // The transaction supplies the action passed to the fetch, and wasCommitted later reads
        // back whether that action committed the source.
        val action = transaction.commitAction(token)
        request = ChannelsManager.shared().fetchChannels(staged.source, action) { _ ->
            handler.post {
                if (closed || owner != generation) return@post
                request = 0L
                val committed = transaction.wasCommitted(token)
                // An uncommitted fetch rolls the staged source back before done is called with
                // false.
                if (!committed) transaction.cancel()
                done(committed)
            }
        }
    }

    override fun cancel() {
        generation += 1L
        document?.cancel()
        document = null
        // Asks ChannelsManager to stop the fetch only when an id is held.
        if (request != 0L) {
            ChannelsManager.shared().cancelFetch(request)
        }
        request = 0L
        transaction.cancel()
    }

    override fun close() {
        // Set before cancel, so late callbacks see closed even if their generation still matched.
        closed = true
        cancel()
        executor.shutdown()
    }
}
