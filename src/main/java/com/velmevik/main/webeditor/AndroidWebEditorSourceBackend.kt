/*
 * Applies web-editor patches to the stored playlist source in one of two ways: it writes the
 * library link directly inside a database transaction, or it stages a link import that a channel
 * fetch commits through a guarded commit action. apply tears down any running attempt, then decide
 * resolves the patch against a fresh read and either settles at once or hands off to
 * replacePlaylist. Only one Attempt is current at a time, and stop, settle, concludeFetch and
 * finish together make sure each attempt's callback runs at most once, posted through deliver.
 * Both snapshot and the guarded commit identify a revision by a SHA-256 fingerprint over every
 * source field.
 */
package com.velmevik.main.webeditor

import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.velmevik.main.Project
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.managers.PlaylistImportGate
import com.velmevik.main.playlist.PlaylistQrTransaction
import com.velmevik.main.playlist.PlaylistSource
import com.velmevik.main.playlist.WebEditorSourceChange
import com.velmevik.main.webeditor.WebEditorSourceBackend.Result
import java.security.MessageDigest

/** Adapter between the source change engine and Android data owners. */
internal class AndroidWebEditorSourceBackend internal constructor(
    private val store: SourceStore,
    private val imports: StagedImport,
    private val elapsed: () -> Long,
    private val deliver: (() -> Unit) -> Unit,
) : WebEditorSourceBackend {
    /**
     * Production wiring posts callbacks to the main looper and measures deadlines on the
     * elapsed-realtime clock, which keeps counting through deep sleep.
     */
    constructor() : this(
        ProductionSourceStore,
        ProductionStagedImport(),
        { SystemClock.elapsedRealtime() },
        { action -> Handler(Looper.getMainLooper()).post { action() } },
    )

    /**
     * The production store maps these to SQLite transactions, so endTransaction without a prior
     * markSuccessful rolls back whatever was written in between.
     */
    internal interface SourceStore {
        fun beginTransaction()
        fun markSuccessful()
        fun endTransaction()
        fun readSource(): SourceRows
        fun saveLibrary(value: String)
    }

    /**
     * A token from begin identifies one import, and stage returning null means staging was
     * refused. fetch returns a request id that cancelFetch accepts, and wasCommitted reports
     * whether that token's import became durable.
     */
    internal interface StagedImport {
        fun begin(): Int
        fun stage(token: Int, playlist: String, library: String): PlaylistImportGate.Source?
        fun commitAction(token: Int): PlaylistImportGate.CommitAction
        fun fetch(
            source: PlaylistImportGate.Source,
            action: PlaylistImportGate.CommitAction,
            deadlineElapsedMs: Long,
            terminal: () -> Unit,
        ): Long
        fun cancelFetch(requestId: Long)
        fun cancelTransaction()
        fun wasCommitted(token: Int): Boolean
    }

    /**
     * Once set, closed is never cleared, so every later apply finishes with CANCELLED.
     */
    private var closed = false
    private var current: Attempt? = null
    /**
     * Holds the reason a guarded commit refused, for concludeFetch to report instead of a bare
     * FAILED.
     */
    @Volatile
    private var refusal: Result? = null

    /**
     * The read runs inside a transaction so all six fields come from one state; a non-link source
     * exports an empty playlist.
     */
    override fun snapshot(): WebEditorSourceBackend.State {
        val rows = consistentRead()
        return WebEditorSourceBackend.State(
            WebEditorSourceChange.Snapshot(fingerprint(rows), exportedPlaylist(rows), rows.library),
            exportedKind(rows.kind),
        )
    }

    override fun apply(
        patch: WebEditorSourceChange.Patch,
        deadlineElapsedMs: Long,
        done: (Result) -> Unit,
    ) {
        val attempt = Attempt(deadlineElapsedMs, done)
        // A closed backend still delivers CANCELLED through done instead of dropping the callback.
        if (closed) { finish(attempt, Result.CANCELLED); return }
        // The previous attempt gets CANCELLED, or APPLIED if its import had already committed.
        stop(Result.CANCELLED)
        current = attempt
        // Equal counts as expired; for example, elapsed 5000 against a deadline of 5000 yields
        // EXPIRED without touching the store.
        if (elapsed() >= deadlineElapsedMs) { settle(attempt, Result.EXPIRED); return }
        when (val decision = decide(patch, attempt)) {
            is Decision.Done -> settle(attempt, decision.result)
            is Decision.Replace -> replacePlaylist(attempt, patch.baseRevision, decision.playlist, decision.library)
        }
    }

    override fun cancel() = stop(Result.CANCELLED)

    override fun close() {
        closed = true
        stop(Result.CANCELLED)
    }

    private sealed class Decision {
        class Done(val result: Result) : Decision()
        class Replace(val playlist: String, val library: String) : Decision()
    }

    /**
     * Unchanged, Conflict, Invalid and ReplacePlaylist mark the transaction successful without
     * writing, while LibraryOnly commits only if writeLibrary marks it. Any RuntimeException from
     * begin, read, resolve, write or end becomes FAILED.
     */
    private fun decide(patch: WebEditorSourceChange.Patch, attempt: Attempt): Decision {
        var written: String? = null
        val decision = try { store.beginTransaction(); try {
            val rows = store.readSource()
            when (val resolved = WebEditorSourceChange.resolve(snapshotOf(rows), patch)) {
                is WebEditorSourceChange.Result.Unchanged -> success(Decision.Done(Result.UNCHANGED))
                is WebEditorSourceChange.Result.Conflict -> success(Decision.Done(Result.CONFLICT))
                is WebEditorSourceChange.Result.Invalid -> success(Decision.Done(Result.INVALID))
                is WebEditorSourceChange.Result.ReplacePlaylist -> success(Decision.Replace(resolved.playlist, resolved.library))
                is WebEditorSourceChange.Result.LibraryOnly -> {
                    val result = writeLibrary(resolved.library, attempt)
                    if (result == Result.APPLIED) written = resolved.library
                    Decision.Done(result)
                }
            }
        } finally { store.endTransaction() } } catch (_: RuntimeException) { return Decision.Done(Result.FAILED) }
        // Verify the written library under a consistent read before claiming
        // success; disagreement is reported as FAILED.
        val expected = written ?: return decision
        // runCatching turns a failing re-read into false, so the attempt reports FAILED even if
        // the write may have committed.
        val durable = runCatching { consistentRead().library == expected }.getOrDefault(false)
        return if (durable) decision else Decision.Done(Result.FAILED)
    }

    /**
     * On a mismatched readback or a passed deadline, markSuccessful is skipped, so decide's
     * endTransaction rolls the write back.
     */
    private fun writeLibrary(library: String, attempt: Attempt): Result {
        // Read back under the same transaction before reporting APPLIED.
        store.saveLibrary(library)
        if (store.readSource().library != library) return Result.FAILED
        if (elapsed() >= attempt.deadlineElapsedMs) return Result.EXPIRED
        store.markSuccessful()
        return Result.APPLIED
    }

    private fun <T> success(value: T): T { store.markSuccessful(); return value }

    /**
     * The return happens inside try, but finally still ends the transaction after readSource has
     * marked it successful.
     */
    private fun consistentRead(): SourceRows { store.beginTransaction(); try {
        return store.readSource().also { store.markSuccessful() }
    } finally { store.endTransaction() } }

    private fun replacePlaylist(attempt: Attempt, baseRevision: String, playlist: String, library: String) {
        // Cleared first so a reason left by an earlier attempt's guarded action cannot be reported
        // for this one.
        refusal = null
        try {
            attempt.token = imports.begin()
            val source = imports.stage(attempt.token, playlist, library)
                ?: run { imports.cancelTransaction(); settle(attempt, Result.FAILED); return }
            attempt.requestId = imports.fetch(
                source,
                guarded(
                    baseRevision,
                    playlist,
                    library,
                    attempt.deadlineElapsedMs,
                    imports.commitAction(attempt.token),
                ),
                attempt.deadlineElapsedMs,
            ) { deliver { concludeFetch(attempt, attempt.token) } }
        } catch (_: RuntimeException) {
            // Wrapped so that a failing cancel cannot keep settle from reporting FAILED.
            runCatching { imports.cancelTransaction() }
            settle(attempt, Result.FAILED)
        }
    }

    internal fun concludeFetch(attempt: Attempt, token: Int) {
        // A superseded or already-finished attempt is ignored, for example when stop has already
        // reported it.
        if (current !== attempt || attempt.finished) return
        current = null
        attempt.requestId = 0
        val applied = imports.wasCommitted(token)
        if (!applied) imports.cancelTransaction()
        // The result is APPLIED when the token committed; otherwise it is the refusal recorded by
        // the guarded action, falling back to FAILED.
        finish(attempt, if (applied) Result.APPLIED else refusal ?: Result.FAILED)
    }

    private fun guarded(
        baseRevision: String,
        playlist: String,
        library: String,
        deadlineElapsedMs: Long,
        inner: PlaylistImportGate.CommitAction,
    ): PlaylistImportGate.CommitAction = object : PlaylistImportGate.CommitAction {
        // Tracks whether this wrapper still owns a store transaction it opened in committed.
        private var open = false
        override fun committed() {
            // The transaction stays open across inner.committed so the revision check, the
            // import's writes and the verification share one transaction.
            store.beginTransaction(); open = true
            var ok = true
            try {
                // A fingerprint mismatch means the source changed after the patch's snapshot. The
                // error leaves the transaction open for rollback to end.
                if (fingerprint(store.readSource()) != baseRevision) {
                    refusal = Result.CONFLICT
                    error("web_editor_source_revision_changed")
                }
                inner.committed()
                // Verifies that the inner commit left a LINK source with exactly the requested
                // link and library.
                ok = store.readSource().let {
                    it.kind == PlaylistSource.Kind.LINK &&
                        it.link == playlist && it.library == library
                }
                if (!ok) {
                    refusal = Result.FAILED
                    error("web_editor_source_write_unverified")
                }
            } catch (error: RuntimeException) {
                throw error
            }
        }

        override fun finalizeAcceptance(): Boolean {
            // With nothing open there is nothing to accept, so the wrapper does not block
            // acceptance.
            if (!open) return true
            // A false return leaves refusal set so concludeFetch can report EXPIRED rather than
            // FAILED.
            if (elapsed() >= deadlineElapsedMs) { refusal = Result.EXPIRED; return false }
            // markSuccessful followed by endTransaction commits the wrapper's writes, and any
            // failure there is recorded as FAILED.
            return try { store.markSuccessful(); store.endTransaction(); open = false; true }
            catch (_: RuntimeException) { refusal = Result.FAILED; false }
        }

        override fun rollback() {
            // finally ends the store transaction even if the inner rollback throws, and ending
            // without markSuccessful discards the writes.
            try { inner.rollback() } finally { closeUnsuccessfully() }
        }

        override fun complete() { inner.complete() }
        override fun publish() { inner.publish() }

        private fun closeUnsuccessfully() {
            // The open check lets rollback run more than once without ending the transaction
            // twice.
            if (!open) return
            open = false
            runCatching { store.endTransaction() }
        }
    }

    private fun stop(result: Result) {
        val attempt = current ?: return
        current = null
        // requestId is zeroed before cancelling, so the same fetch is not cancelled again by a
        // later stop.
        val cancelled = attempt.requestId
        attempt.requestId = 0
        if (cancelled != 0L) imports.cancelFetch(cancelled)
        // A committed import is reported as APPLIED even when teardown
        // reaches it first.
        val durable = attempt.token != 0 && imports.wasCommitted(attempt.token)
        if (attempt.token != 0) imports.cancelTransaction()
        finish(attempt, if (durable) Result.APPLIED else result)
    }

    /**
     * current is cleared only when it still is this attempt, so settling a superseded attempt
     * never drops the newer one.
     */
    private fun settle(attempt: Attempt, result: Result) {
        if (current === attempt) current = null
        finish(attempt, result)
    }

    private fun finish(attempt: Attempt, result: Result) {
        // The finished flag makes finish idempotent, and done is posted through deliver rather
        // than called inline.
        if (attempt.finished) return
        attempt.finished = true
        deliver { attempt.done(result) }
    }

    /**
     * requestId 0 and token 0 mean that no fetch and no import exist for the attempt.
     */
    internal class Attempt(val deadlineElapsedMs: Long, val done: (Result) -> Unit) {
        var finished = false
        var requestId = 0L
        var token = 0
    }

    internal class SourceRows(
        val kind: PlaylistSource.Kind,
        val link: String,
        val file: String,
        val label: String,
        val origin: String,
        val library: String,
    )

    /**
     * Builds the same snapshot as snapshot() but without opening its own transaction, for use
     * inside decide's transaction.
     */
    private fun snapshotOf(rows: SourceRows) =
        WebEditorSourceChange.Snapshot(fingerprint(rows), exportedPlaylist(rows), rows.library)

    private fun exportedPlaylist(rows: SourceRows) =
        if (rows.kind == PlaylistSource.Kind.LINK) rows.link else ""

    /**
     * Each field is fed as name:byteLength: followed by its bytes, so boundaries cannot shift
     * between fields. For example, link "ab" with file "c" hashes differently from link "a" with
     * file "bc". The result is 64 lowercase hex characters.
     */
    private fun fingerprint(rows: SourceRows): String {
        val sha = MessageDigest.getInstance("SHA-256")
        feed(sha, "v", "1"); feed(sha, "kind", rows.kind.name); feed(sha, "link", rows.link)
        feed(sha, "file", rows.file); feed(sha, "label", rows.label)
        feed(sha, "origin", rows.origin); feed(sha, "library", rows.library)
        return sha.digest().joinToString("") { "%02x".format(it) }
    }

    private fun feed(sha: MessageDigest, field: String, value: String) {
        // Kotlin's toByteArray encodes as UTF-8, so the length prefix counts bytes, not
        // characters.
        val bytes = value.toByteArray()
        sha.update("$field:${bytes.size}:".toByteArray()); sha.update(bytes)
    }

    private fun exportedKind(kind: PlaylistSource.Kind) = when (kind) {
        PlaylistSource.Kind.LINK -> WebEditorSourceDocument.SourceKind.LINK
        PlaylistSource.Kind.FILE -> WebEditorSourceDocument.SourceKind.FILE
        // A NONE kind is exported as LEGACY.
        PlaylistSource.Kind.NONE -> WebEditorSourceDocument.SourceKind.LEGACY
    }

    private object ProductionSourceStore : SourceStore {
        /**
         * The database is looked up on every call, so each begin, mark and end reaches whatever
         * database the project holds at that moment.
         */
        private fun database(): SQLiteDatabase = Project.getProject().database.db
        override fun beginTransaction() = database().beginTransaction()
        override fun markSuccessful() = database().setTransactionSuccessful()
        override fun endTransaction() = database().endTransaction()
        /**
         * The six values come from separate PlaylistSource calls; every caller in this class wraps
         * readSource in a transaction.
         */
        override fun readSource() = SourceRows(
            PlaylistSource.kind(),
            PlaylistSource.link(),
            PlaylistSource.filePath(),
            PlaylistSource.label(),
            PlaylistSource.origin(),
            PlaylistSource.libraryLink(),
        )
        override fun saveLibrary(value: String) = PlaylistSource.saveLibraryLink(value)
    }

    private class ProductionStagedImport : StagedImport {
        private val gate = PlaylistQrTransaction.forSettings()
        override fun begin() = gate.begin()
        override fun stage(token: Int, playlist: String, library: String) =
            gate.stageLink(token, playlist, library, "")?.source
        override fun commitAction(token: Int) = gate.commitAction(token)
        override fun fetch(
            source: PlaylistImportGate.Source,
            action: PlaylistImportGate.CommitAction,
            deadlineElapsedMs: Long,
            terminal: () -> Unit,
        ) = ChannelsManager.shared().fetchChannels(source, action, deadlineElapsedMs) { terminal() }
        override fun cancelFetch(requestId: Long) = ChannelsManager.shared().cancelFetch(requestId)
        override fun wasCommitted(token: Int) = gate.wasCommitted(token)
        override fun cancelTransaction() = gate.cancel()
    }
}
