/*
 * Runs relay requests for a web editor session on one background worker and posts each result back
 * through the delivery function, where the result is dropped if the client has closed. Create must
 * succeed first: it stores the session that claim and acknowledge check their owner against, and a
 * client allows only one create. Every request goes through work, which turns thrown exceptions
 * and unexpected HTTP statuses into Failure values. The transport enforces the fixed endpoint, the
 * action names and the body size limits. Close queues a cancel for the stored session and then
 * stops the worker.
 */
package com.velmevik.main.webeditor

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Stateful mobile client for the web editor relay sessions. */
internal class WebEditorRelayClient internal constructor(
    private val transport: Transport,
    private val worker: ExecutorService,
    private val deliver: ((() -> Unit) -> Unit),
    private val elapsed: (() -> Long),
) : AutoCloseable {
    /**
     * A single daemon thread runs requests one at a time, in the order they were submitted.
     * Callbacks are posted to the main looper. Deadlines use elapsedRealtime, which keeps counting
     * through deep sleep and ignores wall-clock changes.
     */
    constructor() : this(
        HttpTransport(),
        Executors.newSingleThreadExecutor { Thread(it, "niceplayer-editor-relay").apply { isDaemon = true } },
        { action -> Handler(Looper.getMainLooper()).post(action) },
        SystemClock::elapsedRealtime,
    )

    enum class Failure { NETWORK, INVALID, CONFLICT, EXPIRED, RATE_LIMITED }
    enum class Rejection(val wire: String) { CONFLICT("conflict"), INVALID("invalid"), FAILED("failed"), CANCELLED("cancelled") }
    enum class AckStatus(val wire: String) { APPLIED("applied"), REJECTED("rejected") }
    sealed class Outcome<out T> { class Success<T>(val value: T) : Outcome<T>(); class Failed(val reason: Failure) : Outcome<Nothing>() }
    /**
     * The deadline is on the elapsed() clock in milliseconds, not wall time.
     */
    class Session(val id: String, internal val token: String, val displayCode: String, val deadline: Long)
    sealed class Claim { object Idle : Claim(); class Pending(val id: String, val baseRevision: String, val envelope: String) : Claim() }

    interface Transport {
        @Throws(IOException::class, JSONException::class)
        fun post(action: String, token: String?, body: JSONObject): Reply
    }

    class Reply(val status: Int, val body: JSONObject)

    /**
     * These fields are read on the worker and delivery threads without the lock, so they are
     * marked volatile.
     */
    @Volatile private var closed = false
    /**
     * This flag is never reset, so a create that failed still blocks every later create with
     * INVALID.
     */
    private var creationStarted = false
    @Volatile private var session: Session? = null

    @Synchronized
    fun create(browserToken: String, locale: String, deviceName: String, revision: String, encryptedSnapshot: String, callback: (Outcome<Session>) -> Unit) {
        if (closed) return
        // The rejection still goes through deliver, so callers always get results asynchronously.
        if (creationStarted) {
            deliver { if (!closed) callback(Outcome.Failed(Failure.INVALID)) }
            return
        }
        creationStarted = true
        // The start time is taken before the request is queued, so the local deadline ends no
        // later than the server's. For example, started 10_000 and expires_in 600 give a deadline
        // of 610_000.
        val started = elapsed()
        work(callback) {
            // Validation runs inside work, so a failed require reaches the callback as INVALID
            // instead of being thrown to the caller.
            require(browserToken.matches(TOKEN) && revision.matches(REVISION)); require(locale in LOCALES && deviceName.length <= 80 && deviceName.none { it.isISOControl() })
            require(encryptedSnapshot.isNotEmpty() && encryptedSnapshot.length <= MAX_ENVELOPE_CHARS)
            val response = expect(transport.post("", null, JSONObject().put("schema", 1).put("browser_token", browserToken).put("locale", locale).put("device_name", deviceName).put("revision", revision).put("snapshot", encryptedSnapshot)), 201)
            val id = response.getString("session_id"); val token = response.getString("device_token"); val code = response.getString("display_code"); val ttl = response.getLong("expires_in")
            // Limiting ttl to 1..3600 seconds keeps ttl * 1_000 small and the deadline in the
            // future.
            require(id.matches(SESSION_ID) && token.matches(TOKEN) && code.matches(DISPLAY_CODE) && response.getInt("schema") == 1 && ttl in 1..3600); val deadline = started + ttl * 1_000
            Session(id, token, code, deadline).also { session = it }
        }
    }

    /**
     * Any status other than idle or pending, or a malformed pending field, yields INVALID.
     */
    fun claim(owner: Session, callback: (Outcome<Claim>) -> Unit) = work(callback) {
        checkOwner(owner); val response = expect(transport.post("claim", owner.token, credentials(owner)), 200)
        when (response.getString("status")) {
            "idle" -> Claim.Idle
            "pending" -> { val id = response.getString("mutation_id"); val base = response.getString("base_revision"); val envelope = response.getString("payload"); require(id.matches(MUTATION_ID) && base.matches(REVISION) && envelope.isNotEmpty() && envelope.length <= MAX_ENVELOPE_CHARS); Claim.Pending(id, base, envelope) }
            else -> throw Rejected(Failure.INVALID)
        }
    }

    /**
     * A reason is accepted only with REJECTED.
     */
    fun acknowledge(owner: Session, mutationId: String, status: AckStatus, revision: String, encryptedSnapshot: String, reason: Rejection? = null, callback: (Outcome<Unit>) -> Unit) = work<Unit>(callback) {
        checkOwner(owner); require(mutationId.matches(MUTATION_ID) && revision.matches(REVISION) && encryptedSnapshot.isNotEmpty() && encryptedSnapshot.length <= MAX_ENVELOPE_CHARS && (status == AckStatus.REJECTED || reason == null))
        val body = credentials(owner).put("mutation_id", mutationId).put("status", status.wire).put("revision", revision).put("snapshot", encryptedSnapshot)
        if (reason != null) body.put("reason", reason.wire)
        val response = expect(transport.post("ack", owner.token, body), 200)
        // The server must echo the mutation id, status and revision. Any mismatch or missing field
        // fails the require and reports INVALID.
        require(response.opt("mutation_id") == mutationId && response.opt("status") == status.wire && response.opt("revision") == revision)
    }

    // An expired session fails with EXPIRED instead of the generic requirement failure.
    private fun checkOwner(owner: Session) { require(owner == session); require(elapsed() < owner.deadline) { throw Rejected(Failure.EXPIRED) } }

    /**
     * Close and work share this lock, so no task can be submitted after shutdown. Shutdown lets
     * queued requests finish before the cancel runs. A cancel failure is ignored, and the session
     * is cleared either way.
     */
    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        worker.execute {
            session?.let { owner ->
                runCatching { transport.post("cancel", owner.token, credentials(owner)) }
            }
            session = null
        }
        worker.shutdown()
    }

    @Synchronized
    private fun <T> work(callback: (Outcome<T>) -> Unit, action: () -> T) {
        if (closed) return
        worker.execute {
            // Rejected is caught before the general Exception so its specific reason survives.
            // JSONException and failed require calls fall through to INVALID.
            val outcome = try { Outcome.Success(action()) } catch (error: Rejected) { Outcome.Failed(error.reason) } catch (_: IOException) { Outcome.Failed(Failure.NETWORK) } catch (_: Exception) { Outcome.Failed(Failure.INVALID) }
            // The closed flag is checked again on the delivery thread, so a close that happens
            // while a request is in flight suppresses its callback.
            deliver { if (!closed) callback(outcome) }
        }
    }

    /**
     * The token travels only in the Authorization header, and the body identifies the session by
     * id.
     */
    private fun credentials(owner: Session): JSONObject = JSONObject().put("session_id", owner.id)

    /**
     * Examples: 410 maps to EXPIRED, 503 to NETWORK, and an unfollowed 302 or an unexpected 200
     * where 201 was required maps to INVALID.
     */
    private fun expect(reply: Reply, status: Int): JSONObject = reply.body.takeIf { reply.status == status } ?: throw Rejected(when (reply.status) { 404, 410 -> Failure.EXPIRED; 409 -> Failure.CONFLICT; 429 -> Failure.RATE_LIMITED; in 500..599 -> Failure.NETWORK; else -> Failure.INVALID })
    private class Rejected(val reason: Failure) : Exception("editor request rejected")

    private class HttpTransport : Transport {
        // Redirects are disabled, so a 3xx reply reaches expect as a status code.
        private val http = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build()
        @Throws(IOException::class, JSONException::class)
        override fun post(action: String, token: String?, body: JSONObject): Reply {
            // An empty action posts to the base endpoint. Any other action is appended as a path
            // segment.
            require(action in setOf("", "claim", "ack", "cancel")); val bytes = body.toString().toByteArray(Charsets.UTF_8); require(bytes.size <= MAX_BODY_BYTES)
            val request = Request.Builder().url("$ENDPOINT${if (action.isEmpty()) "" else "/$action"}").post(bytes.toRequestBody("application/json; charset=utf-8".toMediaType())).apply { if (token != null) header("Authorization", "Bearer $token") }.build()
            // Non-2xx bodies are never read, and an empty object stands in for them.
            http.newCall(request).execute().use { response ->
                if (response.code !in 200..299) return Reply(response.code, JSONObject())
                val body = requireNotNull(response.body); val output = ByteArrayOutputStream()
                // The body is read in chunks and aborted as soon as it would exceed
                // MAX_BODY_BYTES, whatever length the server declared.
                body.byteStream().use { input -> val buffer = ByteArray(8192); while (true) { val count = input.read(buffer); if (count < 0) break; require(output.size() + count <= MAX_BODY_BYTES); output.write(buffer, 0, count) } }
                return Reply(response.code, JSONObject(output.toString("UTF-8")))
            }
        }
    }

    companion object {
        private const val ENDPOINT = "https://api.example/api/v1/editor/sessions"; private const val MAX_BODY_BYTES = 3 * 1024 * 1024; private const val MAX_ENVELOPE_CHARS = 2_796_204
        /**
         * Display codes use six characters from A–Z and 2–9, excluding I, O, 0 and 1.
         */
        internal val TOKEN = Regex("[A-Za-z0-9_-]{43}"); internal val SESSION_ID = Regex("[A-Za-z0-9_-]{22,64}"); private val MUTATION_ID = Regex("[A-Za-z0-9_-]{16,64}"); internal val REVISION = Regex("[A-Za-z0-9_-]{1,128}"); internal val DISPLAY_CODE = Regex("[A-HJ-NP-Z2-9]{6}")
        internal val LOCALES = setOf("ru", "en", "de", "lt", "lv", "et", "pl")
    }
}
