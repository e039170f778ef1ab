/*
 * Runs a short-lived login session against a remote relay. create sends a fresh RSA public key and
 * returns a Session. poll asks the claim endpoint until a payload arrives. complete or cancel ends
 * the session, and fetchPlaylist downloads an encrypted byte blob. All requests run in submission
 * order on one shared background thread, and each result is posted to the main looper as a value
 * or a caught Exception. Only the Session returned by create holds the private key that poll and
 * fetchPlaylist need for decryption.
 */
package com.velmevik.main.login

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.spec.MGF1ParameterSpec
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Quick-login client: a fresh 2048-bit RSA key pair is generated per session; claimed payloads are
// decrypted with its private key.
object OttLoginClient {
    private const val ENDPOINT = "https://v2.ott-relay.example/api/v1/ott/sessions"
    /**
     * Equals 1800 seconds, which serves both as the default and as the upper bound for the
     * server's expires_in.
     */
    private const val SESSION_TTL_SECONDS = 30L * 60L
    private const val MAX_RESPONSE_CHARS = 16 * 1024

    /**
     * expiresAt is the server's value, stored unchanged. deadlineElapsedRealtimeMs is a local
     * deadline on the elapsed-realtime clock, so wall-clock changes do not move it.
     */
    data class Session(
        val sessionId: String,
        val claimToken: String,
        val url: String,
        val displayCode: String,
        val accepts: Set<String>,
        val expiresAt: Long,
        val deadlineElapsedRealtimeMs: Long,
        internal val privateKey: PrivateKey,
    )

    sealed class PollResult {
        data class Waiting(val expiresAt: Long) : PollResult()
        data class Submitted(val payload: JSONObject) : PollResult()
    }

    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Being single-threaded, the executor serialises every call in this object, and the daemon
     * flag keeps the thread from holding the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "anyplayer2-ott-login").apply { isDaemon = true }
    }
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    fun create(locale: String, deviceName: String, callback: (Session?, Exception?) -> Unit) {
        executor.execute {
            val result = runCatching {
                // A new key pair is made on every create call, and its generation stays off the
                // main thread.
                val generator = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
                val keyPair = generator.generateKeyPair()
                val response = post(
                    ENDPOINT,
                    JSONObject()
                        .put("public_key", Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP))
                        .put("locale", locale)
                        .put("device_name", deviceName)
                        .put("accepts", JSONArray(listOf("link", "file"))),
                )
                // Any status other than 201 fails with "create:<code>". A missing session_id,
                // claim_token, url or expires_at throws from getString or getLong.
                require(response.first == 201) { "create:${response.first}" }
                val body = response.second
                Session(
                    sessionId = body.getString("session_id"),
                    claimToken = body.getString("claim_token"),
                    url = body.getString("url"),
                    displayCode = body.optString("display_code").trim(),
                    accepts = parseAccepts(body),
                    expiresAt = body.getLong("expires_at"),
                    deadlineElapsedRealtimeMs = SystemClock.elapsedRealtime() +
                        (body.optLong("expires_in", SESSION_TTL_SECONDS).coerceIn(1L, SESSION_TTL_SECONDS) * 1000L),
                    privateKey = keyPair.private,
                )
            }
            // A Throwable that is not an Exception fails the cast, so the callback then receives
            // two nulls.
            main.post { callback(result.getOrNull(), result.exceptionOrNull() as? Exception) }
        }
    }

    fun poll(session: Session, callback: (PollResult?, Exception?) -> Unit) {
        executor.execute {
            val result = runCatching {
                val response = post("$ENDPOINT/claim", credentials(session))
                when (response.first) {
                    // A 200 response carries the encrypted payload. A 202 response means keep
                    // waiting and falls back to the stored expiresAt when the server omits
                    // expires_at. A 410 response surfaces as SessionGoneException with the
                    // server's error text.
                    200 -> PollResult.Submitted(decrypt(session.privateKey, response.second.getString("ciphertext")))
                    202 -> PollResult.Waiting(response.second.optLong("expires_at", session.expiresAt))
                    410 -> throw SessionGoneException(response.second.optString("error"))
                    else -> error("claim:${response.first}")
                }
            }
            main.post { callback(result.getOrNull(), result.exceptionOrNull() as? Exception) }
        }
    }

    fun complete(session: Session, callback: (Exception?) -> Unit) {
        finish(session, "complete", callback)
    }

    fun cancel(session: Session) {
        // The callback is empty, so the result of a cancel is discarded.
        finish(session, "cancel") {}
    }

    fun fetchPlaylist(session: Session, callback: (ByteArray?, Exception?) -> Unit) {
        executor.execute {
            val result = runCatching {
                val request = Request.Builder()
                    .url("$ENDPOINT/playlist/fetch")
                    .post(credentials(session).toString().toRequestBody(jsonType))
                    .build()
                // The raw response is read here instead of through post, because the body is
                // binary and is capped by readBounded instead of MAX_RESPONSE_CHARS. The use block
                // closes the response on every path.
                http.newCall(request).execute().use { response ->
                    when (response.code) {
                        200 -> PlaylistTransferEnvelope.decrypt(
                            session.privateKey,
                            PlaylistTransferEnvelope.readBounded(
                                requireNotNull(response.body).byteStream(),
                                20_972_580,
                            ),
                        )
                        410 -> throw SessionGoneException("fetch")
                        else -> error("fetch:${response.code}")
                    }
                }
            }
            main.post { callback(result.getOrNull(), result.exceptionOrNull() as? Exception) }
        }
    }

    private fun finish(session: Session, action: String, callback: (Exception?) -> Unit) {
        executor.execute {
            val result = runCatching {
                val response = post("$ENDPOINT/$action", credentials(session))
                // A 410 response counts as success, so ending a session the server has already
                // dropped does not report an error.
                require(response.first == 200 || response.first == 410) { "$action:${response.first}" }
            }
            main.post { callback(result.exceptionOrNull() as? Exception) }
        }
    }

    private fun credentials(session: Session): JSONObject = JSONObject()
        .put("session_id", session.sessionId)
        .put("claim_token", session.claimToken)

    /**
     * The envelope is Base64 JSON with version v = 1, an RSA-wrapped AES key in k, the GCM IV in
     * i, and the ciphertext with its tag in c. A wrong key or altered data makes doFinal throw.
     */
    private fun decrypt(privateKey: PrivateKey, encodedEnvelope: String): JSONObject {
        val envelope = JSONObject(String(Base64.decode(encodedEnvelope, Base64.DEFAULT)))
        require(envelope.getInt("v") == 1) { "envelope" }
        // SHA-256 is set for both the OAEP digest and MGF1, so the sender must wrap the key with
        // those same parameters.
        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
            init(
                Cipher.DECRYPT_MODE,
                privateKey,
                OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT),
            )
        }
        val key = rsa.doFinal(Base64.decode(envelope.getString("k"), Base64.DEFAULT))
        val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, Base64.decode(envelope.getString("i"), Base64.DEFAULT)),
            )
        }
        return JSONObject(String(gcm.doFinal(Base64.decode(envelope.getString("c"), Base64.DEFAULT))))
    }

    private fun post(url: String, body: JSONObject): Pair<Int, JSONObject> {
        val request = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(jsonType))
            .build()
        return http.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            require(raw.length <= MAX_RESPONSE_CHARS) { "response_size" }
            response.code to if (raw.isBlank()) JSONObject() else JSONObject(raw)
        }
    }

    // A missing accepts list means link only; unknown or duplicate values are rejected.
    private fun parseAccepts(body: JSONObject): Set<String> {
        val values = body.optJSONArray("accepts") ?: return setOf("link")
        val result = mutableSetOf<String>()
        for (index in 0 until values.length()) {
            val value = values.optString(index)
            // add returns false on a repeat, so ["link","link"] fails on its second item. A
            // non-string entry is turned into text by optString and fails unless that text is link
            // or file.
            require((value == "link" || value == "file") && result.add(value)) { "accepts" }
        }
        // Examples: ["file"] and [] both fail here, while ["link","file"] returns both values.
        require("link" in result) { "accepts" }
        return result
    }

    /**
     * The message holds the server's error text from poll, or "fetch" from fetchPlaylist.
     */
    class SessionGoneException(status: String) : Exception(status)
}
