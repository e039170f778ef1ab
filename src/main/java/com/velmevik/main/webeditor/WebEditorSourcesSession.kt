/*
 * Pairs with a browser editor through a relay and then serves change requests from it. start
 * snapshots the backend, seals the snapshot with a fresh key and creates a relay session; once
 * that succeeds, the tick and poll loops run on the handler. Each pending claim is opened, parsed
 * and applied, and its result is recorded in a Handled record. That record is acknowledged with a
 * sealed snapshot of the new state, and only then does polling resume. Every callback checks
 * alive(), which also expires the session at the relay deadline, and close stops the loops and
 * wipes the key.
 */
package com.velmevik.main.webeditor

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.velmevik.BuildConfig
import com.velmevik.main.playlist.WebEditorSourceChange
import java.security.MessageDigest

/**
 * Pairs with a browser editor through the relay, receives encrypted source or collection
 * changes, applies them and acknowledges each with an encrypted snapshot of the result.
 */
internal class WebEditorSourcesSession(
    private val backend: WebEditorSourceBackend,
    private val locale: String,
    private val deviceName: String,
    private val changed: (ViewState) -> Unit,
    private val relay: WebEditorRelayClient = WebEditorRelayClient(),
    private val handler: Handler = Handler(Looper.getMainLooper()),
    private val elapsed: () -> Long = SystemClock::elapsedRealtime,
    private val collection: WebEditorCollectionBackend? = null,
) : AutoCloseable {
    /**
     * CREATING lasts until relay creation succeeds and WAITING while polling. RECEIVED, APPLYING
     * and CONFIRMING cover one claim in flight, and polling is skipped during them. APPLIED or
     * REJECTED follow a successful acknowledgement, while ERROR and EXPIRED are always followed by
     * close.
     */
    enum class Phase { CREATING, WAITING, RECEIVED, APPLYING, CONFIRMING, APPLIED, REJECTED, ERROR, EXPIRED }

    /**
     * Sent to the changed callback; the four change flags are derived from the mutation held in
     * received at the moment of publishing.
     */
    class ViewState(
        val phase: Phase,
        val pairingUrl: String? = null,
        val displayCode: String = "",
        val secondsRemaining: Long = 0,
        val playlistChanges: Boolean = false,
        val libraryChanges: Boolean = false,
        val libraryRemoved: Boolean = false,
        val collectionChanges: Boolean = false,
    )

    private var phase = Phase.CREATING
    /**
     * One-way: once set, every entry point returns early and no callback is rescheduled.
     */
    private var closed = false
    private var started = false
    /**
     * Set while a claim request is outstanding so that overlapping poll posts cannot start a
     * second request.
     */
    private var polling = false
    /**
     * Null until relay creation succeeds; alive() treats null as not alive, so the loops and apply
     * paths do nothing before pairing.
     */
    private var owner: WebEditorRelayClient.Session? = null
    private var key: ByteArray? = null
    private var browserToken: String? = null
    private var pairingUrl: String? = null
    /**
     * Holds an opened claim between receive and applyReceived; applyReceived clears it so the same
     * claim is applied at most once.
     */
    private var received: Received? = null
    /**
     * Kept after acknowledgement so a redelivered claim with the same id can be answered from it
     * without applying again.
     */
    private var handled: Handled? = null

    fun start() {
        if (closed || started) return
        started = true
        publish()
        // publish runs the caller's callback, which may have closed the session.
        if (closed) return
        val snapshot = try {
            // Key and token are generated inside the try so any failure here ends in ERROR rather
            // than an exception.
            key = WebEditorEnvelope.generateKey()
            browserToken = WebEditorEnvelope.generateBrowserToken()
            requireNotNull(backend.snapshot())
        } catch (error: Exception) {
            creationFailure("snapshot", error.javaClass.simpleName)
            fail(); return
        }
        val initialPayload = try {
            WebEditorEnvelope.seal(
                plaintext = document(snapshot, notice = null),
                key = requireNotNull(key),
            )
        } catch (error: Exception) {
            creationFailure("encryption", error.javaClass.simpleName)
            fail(); return
        }
        relay.create(
            browserToken = requireNotNull(browserToken),
            locale = locale,
            deviceName = deviceName,
            revision = snapshot.source.revision,
            encryptedSnapshot = initialPayload,
        ) { outcome ->
            if (closed) return@create
            when (outcome) {
                is WebEditorRelayClient.Outcome.Failed -> {
                    creationFailure("relay", outcome.reason.name)
                    fail()
                }
                is WebEditorRelayClient.Outcome.Success -> {
                    owner = outcome.value
                    // The key is encoded as URL-safe Base64 without padding or wrapping and placed
                    // after the '#', a part of a URL that browsers do not send to the server.
                    pairingUrl = "https://relay.example/editor" +
                        "#session=${outcome.value.id}&key=${Base64.encodeToString(requireNotNull(key), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)}" +
                        "&token=${browserToken}"
                    phase = Phase.WAITING
                    // alive() also checks the new deadline, which may already have passed.
                    if (alive()) {
                        publish()
                        handler.post(tick)
                        handler.post(poll)
                    }
                }
            }
        }
    }

    fun applyReceived() {
        // Returns unless phase is RECEIVED, so repeated or late calls do nothing.
        if (!alive() || phase != Phase.RECEIVED) return
        val claim = received ?: return
        received = null
        phase = Phase.APPLYING
        publish()
        // publish may close or expire the session through the callback.
        if (!alive() || phase != Phase.APPLYING) return
        try {
            // Each backend callback is dropped unless the session is still alive and in APPLYING,
            // which discards late results after expiry or a phase change.
            when (val mutation = claim.mutation) {
                is WebEditorSourceDocument.Mutation.Sources -> backend.apply(mutation.patch, requireNotNull(owner).deadline) { result ->
                    if (alive() && phase == Phase.APPLYING) {
                        handled = Handled(claim.claim.id, digest(claim.claim.envelope), result)
                        acknowledgeHandled()
                    }
                }
                is WebEditorSourceDocument.Mutation.Collection -> {
                    // Collection changes must be based on the current source revision.
                    val backend = collection ?: throw IllegalStateException("collection")
                    // A missing snapshot gives null, which differs from any non-null base
                    // revision. For example, a base of "r5" against a current "r6" is acknowledged
                    // as CONFLICT without calling the collection backend.
                    val currentRevision = this.backend.snapshot()?.source?.revision
                    if (mutation.patch.baseRevision != currentRevision) {
                        handled = Handled(claim.claim.id, digest(claim.claim.envelope), WebEditorSourceBackend.Result.CONFLICT)
                        acknowledgeHandled()
                        return
                    }
                    // The outcome's notice is carried into the acknowledgement snapshot document.
                    backend.apply(mutation.patch, requireNotNull(owner).deadline) { outcome ->
                        if (alive() && phase == Phase.APPLYING) {
                            handled = Handled(
                                claim.claim.id,
                                digest(claim.claim.envelope),
                                outcome.result,
                                outcome.notice,
                            )
                            acknowledgeHandled()
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // The handled == null check keeps a record a callback may already have stored before
            // the exception was thrown.
            if (alive() && phase == Phase.APPLYING && handled == null) {
                handled = Handled(claim.claim.id, digest(claim.claim.envelope), WebEditorSourceBackend.Result.FAILED)
                acknowledgeHandled()
            }
        }
    }

    fun declineReceived() {
        if (!alive()) return
        if (phase != Phase.RECEIVED) return
        val claim = received ?: return
        received = null
        // CANCELLED is acknowledged as REJECTED with the CANCELLED reason.
        handled = Handled(claim.claim.id, digest(claim.claim.envelope), WebEditorSourceBackend.Result.CANCELLED)
        acknowledgeHandled()
    }

    private fun pollOnce() {
        // No claim is requested while one is being applied or confirmed; polling resumes from the
        // acknowledgement callback.
        if (!alive() || polling || phase == Phase.RECEIVED || phase == Phase.APPLYING || phase == Phase.CONFIRMING) return
        polling = true
        relay.claim(requireNotNull(owner)) { outcome ->
            polling = false; if (!alive()) return@claim
            when (outcome) {
                is WebEditorRelayClient.Outcome.Failed ->
                    if (outcome.reason == WebEditorRelayClient.Failure.EXPIRED) expire() else handler.postDelayed(poll, 4_000)
                is WebEditorRelayClient.Outcome.Success -> when (val claim = outcome.value) {
                    WebEditorRelayClient.Claim.Idle -> handler.postDelayed(poll, 2_000)
                    is WebEditorRelayClient.Claim.Pending -> receive(claim)
                }
            }
        }
    }

    private fun receive(claim: WebEditorRelayClient.Claim.Pending) {
        // A redelivered claim with the same payload repeats the saved result; different content
        // under the same id fails the session.
        handled?.let { terminal ->
            if (terminal.id != claim.id) return@let
            // Compares the SHA-256 digests of the envelopes in constant time.
            if (MessageDigest.isEqual(terminal.payloadDigest, digest(claim.envelope))) {
                acknowledgeHandled()
                return
            }
            fail()
            return
        }
        // A different id replaces the earlier record, so only the latest result is ever replayed.
        handled = null

        // A claim that cannot be opened and parsed, or needs a missing collection backend, is
        // rejected as invalid.
        val mutation = try {
            // A failed decryption, a parse error or the require check all throw here and end in
            // INVALID.
            WebEditorSourceDocument.parse(
                WebEditorEnvelope.open(claim.envelope, requireNotNull(key)),
                claim.id,
                claim.baseRevision,
            ).also { parsed ->
                require(parsed !is WebEditorSourceDocument.Mutation.Collection || collection != null)
            }
        } catch (_: Exception) {
            handled = Handled(claim.id, digest(claim.envelope), WebEditorSourceBackend.Result.INVALID)
            acknowledgeHandled()
            return
        }
        received = Received(claim, mutation)
        phase = Phase.RECEIVED
        // RECEIVED is passed straight through; applyReceived runs at once.
        applyReceived()
    }

    /**
     * The sealed snapshot and its revision are computed once and cached on the record, so each 4 s
     * retry sends the same ciphertext and revision.
     */
    private fun acknowledgeHandled() {
        if (!alive()) return
        val record = handled ?: return
        phase = Phase.CONFIRMING
        publish()
        if (!alive()) return
        if (record.encryptedSnapshot == null) {
            // If the current snapshot cannot be read or sealed, retry the acknowledgement later.
            try {
                val snapshot = requireNotNull(backend.snapshot())
                record.revision = snapshot.source.revision
                record.encryptedSnapshot = WebEditorEnvelope.seal(
                    document(snapshot, notice = record.notice),
                    requireNotNull(key),
                )
            } catch (_: Exception) {
                handler.postDelayed(retryAck, 4_000)
                return
            }
        }
        // UNCHANGED counts as applied, just as APPLIED does.
        val applied = record.result == WebEditorSourceBackend.Result.APPLIED ||
            record.result == WebEditorSourceBackend.Result.UNCHANGED
        relay.acknowledge(
            owner = requireNotNull(owner),
            mutationId = record.id,
            status = if (applied) WebEditorRelayClient.AckStatus.APPLIED else WebEditorRelayClient.AckStatus.REJECTED,
            revision = requireNotNull(record.revision),
            encryptedSnapshot = requireNotNull(record.encryptedSnapshot),
            reason = when (record.result) {
                WebEditorSourceBackend.Result.APPLIED,
                WebEditorSourceBackend.Result.UNCHANGED -> null
                WebEditorSourceBackend.Result.CONFLICT -> WebEditorRelayClient.Rejection.CONFLICT
                WebEditorSourceBackend.Result.INVALID -> WebEditorRelayClient.Rejection.INVALID
                // EXPIRED shares the CANCELLED reason; any other result, such as FAILED, maps to
                // FAILED.
                WebEditorSourceBackend.Result.CANCELLED,
                WebEditorSourceBackend.Result.EXPIRED -> WebEditorRelayClient.Rejection.CANCELLED
                else -> WebEditorRelayClient.Rejection.FAILED
            },
        ) { outcome ->
            if (!alive() || handled !== record) return@acknowledge
            when (outcome) {
                is WebEditorRelayClient.Outcome.Success -> {
                    phase = if (applied) Phase.APPLIED else Phase.REJECTED
                    publish()
                    // Polling restarts only after the acknowledgement is accepted.
                    handler.postDelayed(poll, 2_000)
                }
                is WebEditorRelayClient.Outcome.Failed ->
                    if (outcome.reason == WebEditorRelayClient.Failure.EXPIRED) expire() else handler.postDelayed(retryAck, 4_000)
            }
        }
    }

    /**
     * Has a side effect: once elapsed() reaches the deadline, which is in the same clock as
     * elapsed() (by default SystemClock.elapsedRealtime milliseconds), the session expires.
     */
    private fun alive(): Boolean {
        if (closed || owner == null) return false
        if (elapsed() >= requireNotNull(owner).deadline) { expire(); return false }
        return true
    }

    private fun publish() {
        if (closed) return
        val activeMutation = received?.mutation
        val sourceChanges = (activeMutation as? WebEditorSourceDocument.Mutation.Sources)?.patch
        // secondsRemaining rounds up, so 1500 ms gives 2, 1 ms gives 1 and -500 ms gives 0.
        // libraryRemoved means the patch sets library to an empty string.
        changed(ViewState(
            phase = phase,
            pairingUrl = pairingUrl,
            displayCode = owner?.displayCode.orEmpty(),
            secondsRemaining = owner?.let { ((it.deadline - elapsed()) + 999) / 1_000 }?.coerceAtLeast(0) ?: 0,
            playlistChanges = sourceChanges?.playlist != null,
            libraryChanges = sourceChanges?.library != null,
            libraryRemoved = sourceChanges?.library == "",
            collectionChanges = activeMutation is WebEditorSourceDocument.Mutation.Collection,
        ))
    }

    private fun expire() {
        if (closed) return
        phase = Phase.EXPIRED
        // The terminal state is published without details, and close runs even if the callback
        // throws.
        try { changed(ViewState(phase)) } finally { close() }
    }

    private fun fail() {
        if (closed) return
        phase = Phase.ERROR
        try { changed(ViewState(phase)) } finally { close() }
    }

    override fun close() {
        if (closed) return
        closed = true
        // Callbacks are removed first so no queued runnable touches the resources released below.
        handler.removeCallbacks(tick); handler.removeCallbacks(poll); handler.removeCallbacks(retryAck)
        // The nested finally blocks close the relay and wipe the secrets even if a backend close
        // throws.
        try {
            collection?.close()
            backend.close()
        } finally {
            try { relay.close() } finally {
                // Overwrites the key bytes before dropping the reference.
                key?.fill(0)
                key = null; browserToken = null; pairingUrl = null; received = null; handled = null
            }
        }
    }

    /**
     * Republishes the countdown every second and stops rescheduling as soon as alive() turns
     * false.
     */
    private val tick = object : Runnable { override fun run() { if (alive()) { publish(); handler.postDelayed(this, 1_000) } } }
    private val poll = Runnable { pollOnce() }
    private val retryAck = Runnable { acknowledgeHandled() }

    /**
     * The plaintext that gets sealed includes collection entries only when a collection backend is
     * present.
     */
    private fun document(snapshot: WebEditorSourceBackend.State, notice: String?): ByteArray = WebEditorSourceDocument.snapshot(
        current = snapshot.source,
        kind = snapshot.kind,
        collection = collection?.entries(),
        notice = notice,
    )

    private fun creationFailure(stage: String, reason: String) {
        // Logs only in debug builds, and only the stage and the exception class or failure name.
        if (BuildConfig.DEBUG) Log.w(
            "NicePlayerEditor",
            "create_failed stage=$stage reason=$reason",
        )
    }

    /**
     * Digests the UTF-8 bytes of the envelope string.
     */
    private fun digest(value: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))

    private class Received(val claim: WebEditorRelayClient.Claim.Pending, val mutation: WebEditorSourceDocument.Mutation)
    private class Handled(
        val id: String,
        val payloadDigest: ByteArray,
        val result: WebEditorSourceBackend.Result,
        val notice: String? = null,
    ) {
        // Filled on the first acknowledgement attempt and kept for retries and replays.
        var revision: String? = null
        var encryptedSnapshot: String? = null
    }
}
