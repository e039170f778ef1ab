/*
 * Syncs a playlist-settings JSON snapshot with a remote service, encrypting it on the device with
 * AES-GCM under a key derived from the ott id, so that only ciphertext and its digest are sent.
 * The public entry points resolve an identity on the calling thread. They then queue the blocking
 * HTTP work on one single-threaded daemon executor, so requests run one at a time in submission
 * order, and post the outcome back to the main looper. Loading lists the account's profiles and
 * picks this device's own id, then a remembered earlier id, then the first listed profile. Saving
 * posts to this device's profile using a per-account, per-profile revision kept in
 * SharedPreferences, with one retry after a conflict. A snapshot with no payload comes back as an
 * object carrying a private marker, which callers strip with consumeEmptyRemoteMarker.
 */
package com.velmevik.main.playlistsettings

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import com.velmevik.IPTVApplication
import com.velmevik.main.Utils
import com.velmevik.main.identity.AccountIdentity
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private const val MAX_VISIBLE_RESTORE_PROFILES = 5

/**
 * Normalizes server timestamps to milliseconds. Non-positive values become 0. Values below
 * 100_000_000_000 are read as seconds and multiplied by 1000, so 1_700_000_000 becomes
 * 1_700_000_000_000. Larger values pass through unchanged.
 */
internal fun Long.playlistSettingsWireTimestampMs(): Long =
    if (this <= 0L) 0L else if (this < 100_000_000_000L) this * 1_000L else this

/**
 * Orders profiles newest first by updatedAt and keeps at most five. The sort is stable, so equal
 * timestamps keep their input order, and an empty list stays empty.
 */
internal fun List<PlaylistSettingsSyncClient.Profile>.visibleRestoreProfiles(): List<PlaylistSettingsSyncClient.Profile> =
    this
        .sortedByDescending { it.updatedAt }
        .take(MAX_VISIBLE_RESTORE_PROFILES)

object PlaylistSettingsSyncClient {
    private const val ENDPOINT = "https://sync.example/api/v1/playlist-settings"
    private const val PROFILES_ENDPOINT =
        "https://sync.example/api/v1/playlist-settings/profiles"
    private const val PROFILE_ENDPOINT =
        "https://sync.example/api/v1/playlist-settings/profile"
    // Written as the first envelope byte; decrypt rejects any envelope whose first byte differs.
    private const val ENVELOPE_VERSION: Byte = 1
    private const val IV_BYTES = 12
    // A 128-bit tag adds 16 bytes to the ciphertext. The smallest possible envelope is therefore 1
    // + 12 + 16 = 29 bytes, and decrypt requires strictly more than that.
    private const val TAG_BITS = 128
    // Applied to the UTF-8 plaintext both before encrypting and again after decrypting.
    private const val MAX_PLAINTEXT_BYTES = 300_000
    // Checked against the declared content length and again against the decoded string's character
    // count.
    private const val MAX_RESPONSE_CHARS = 1_000_000

    // Hashed ahead of the ott id to form the current AES key, with the trailing NUL separating the
    // prefix from the id. Changing any byte changes the key, so existing snapshots become
    // unreadable unless the old prefix is also listed for decryption.
    private val keyPrefix = "AnyPlayer 2 playlist settings v1\u0000".toByteArray(Charsets.UTF_8)
    // A separate prefix for hashing ANDROID_ID into profile ids, so profile ids are derived
    // differently from key material.
    private val profileIdPrefix = "AnyPlayer 2 profile id v1\u0000".toByteArray(Charsets.UTF_8)
    // Older key prefixes, still tried when decrypting snapshots written by earlier versions
    private val legacyKeyPrefixes = listOf("ARLI TV playlist settings v1\u0000".toByteArray(Charsets.UTF_8))
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // One thread serializes all sync calls. It is a daemon thread, so it does not keep the JVM
    // alive.
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "anyplayer2-playlist-settings").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    private val random = SecureRandom()
    // With redirects disabled, a 3xx status reaches the callers as a non-200 code and is raised as
    // SyncException.
    private val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()

    // Receives either a result or an error. It is posted to the main thread, except when the
    // identity is missing, in which case it is called synchronously on the caller's thread.
    fun interface Callback {
        fun done(settings: JSONObject?, error: Exception?)
    }

    // Carries no error: any failure arrives as a null summary, together with the requested profile
    // id so callers can match replies.
    fun interface SummaryCallback {
        fun done(profileId: String, summary: Summary?)
    }

    data class Summary(val lists: Int, val favorites: Int)

    // The revision is clamped to at least 0 and updatedAt is in milliseconds. A 404 from the
    // profile list produces a single entry with id "legacy" and legacy set to true.
    data class Profile(
            val profileId: String,
            val deviceName: String,
            val revision: Int,
            val updatedAt: Long,
            val legacy: Boolean
    )

    fun interface ProfilesCallback {
        fun done(profiles: List<Profile>?, error: Exception?)
    }

    @JvmStatic
    fun load(callback: Callback) {
        val identity = identity()
        // A missing stored ott id or account key fails immediately, before anything is queued.
        if (identity == null) {
            callback.done(null, IllegalStateException("account"))
            return
        }
        executor.execute {
            val result = runCatching { loadDefaultBlocking(identity) }
            // A throwable that is not an Exception arrives as a null error alongside a null
            // result.
            main.post { callback.done(result.getOrNull(), result.exceptionOrNull() as? Exception) }
        }
    }

    @JvmStatic
    fun listProfiles(ottId: String, callback: ProfilesCallback) {
        val identity = identity(ottId)
        if (identity == null) {
            callback.done(null, IllegalStateException("account"))
            return
        }
        executor.execute {
            val result = runCatching { listProfilesBlocking(identity) }
            main.post { callback.done(result.getOrNull(), result.exceptionOrNull() as? Exception) }
        }
    }

    @JvmStatic
    fun loadProfile(ottId: String, profileId: String, callback: Callback) {
        val identity = identity(ottId)
        if (identity == null) {
            callback.done(null, IllegalStateException("account"))
            return
        }
        executor.execute {
            val result = runCatching { loadProfileBlocking(identity, profileId) }
            main.post { callback.done(result.getOrNull(), result.exceptionOrNull() as? Exception) }
        }
    }

    @JvmStatic
    fun loadSummary(ottId: String, profileId: String, callback: SummaryCallback) {
        val identity = identity(ottId)
        if (identity == null) {
            callback.done(profileId, null)
            return
        }
        executor.execute {
            val result = runCatching { summaryBlocking(identity, profileId) }
            main.post { callback.done(profileId, result.getOrNull()) }
        }
    }

    @JvmStatic
    fun save(settings: JSONObject, callback: Callback) {
        val identity = identity()
        if (identity == null) {
            callback.done(null, IllegalStateException("account"))
            return
        }

        // Serialized on the calling thread, so changes made to the JSONObject after this call do
        // not affect the queued save.
        val source = settings.toString()
        executor.execute {
            val result = runCatching { saveBlocking(identity, source) }
            main.post { callback.done(result.getOrNull(), result.exceptionOrNull() as? Exception) }
        }
    }

    // Returns whether the marker was set and removes it from the object, so a second call on the
    // same object returns false.
    @JvmStatic
    fun consumeEmptyRemoteMarker(settings: JSONObject): Boolean {
        val empty = settings.optBoolean(EMPTY_REMOTE_MARKER, false)
        settings.remove(EMPTY_REMOTE_MARKER)
        return empty
    }

    // An empty profile list yields the marker object. profileId() may write preferences, for
    // example by persisting a new id.
    private fun loadDefaultBlocking(identity: Identity): JSONObject {
        val profiles = listProfilesBlocking(identity)
        if (profiles.isEmpty()) return JSONObject().put(EMPTY_REMOTE_MARKER, true)

        val own = profileId()
        val legacy = legacyProfileId()
        // For profiles [A, B], with the own id absent and the remembered legacy id equal to B, B
        // is selected; with neither id present, A is selected.
        val selected = profiles.firstOrNull { it.profileId == own }
            ?: profiles.firstOrNull { legacy != null && it.profileId == legacy }
            ?: profiles.first()
        return loadProfileBlocking(identity, selected.profileId)
    }

    private fun summaryBlocking(identity: Identity, profileId: String): Summary {
        val snapshot = loadProfileBlocking(identity, profileId)
        val groups = snapshot.optJSONArray("groups_show")
        val favorites = snapshot.optJSONArray("favorites")
        return Summary(groups?.length() ?: 0, favorites?.length() ?: 0)
    }

    private fun listProfilesBlocking(identity: Identity): List<Profile> {
        val request = Request.Builder()
                .url("$PROFILES_ENDPOINT?account=${identity.account}")
                .get()
                .build()
        val response = execute(request)
        // On a 404, one synthetic "legacy" profile is returned, which loadProfileBlocking routes
        // to the single-snapshot endpoint.
        if (response.code == 404) {
            return listOf(Profile("legacy", "", 0, 0L, true))
        }
        if (response.code != 200) throw SyncException(response.code, "profiles")
        val wire = JSONObject(response.body)
        // The profile list must declare schema 2, while snapshots are validated as schema 1 in
        // decodeSnapshot.
        if (wire.optInt("schema", -1) != 2) throw IllegalArgumentException("schema")
        // A missing profiles array gives an empty list, which loadDefaultBlocking turns into the
        // empty-remote marker.
        val array = wire.optJSONArray("profiles") ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val id = item.optString("profile_id")
                // Entries without a profile id are skipped rather than failing the whole list.
                if (id.isBlank()) continue
                add(Profile(
                        profileId = id,
                        deviceName = item.optString("device_name"),
                        revision = item.optInt("revision", 0).coerceAtLeast(0),
                        updatedAt = item.optLong("updated_at", 0L)
                                .playlistSettingsWireTimestampMs(),
                        legacy = item.optBoolean("legacy", false)
                ))
            }
        }
    }

    private fun loadProfileBlocking(identity: Identity, profileId: String): JSONObject {
        // The id "legacy" is reserved for the single-snapshot endpoint and never reaches the
        // profile URL.
        if (profileId == "legacy") return loadLegacyBlocking(identity)

        val request = Request.Builder()
                .url("$PROFILE_ENDPOINT?account=${identity.account}&profile_id=$profileId")
                .get()
                .build()
        val response = execute(request)
        if (response.code != 200) throw SyncException(response.code, "load_profile")
        return decodeSnapshot(identity, JSONObject(response.body), profileId)
    }

    private fun loadLegacyBlocking(identity: Identity): JSONObject {
        val request = Request.Builder()
                .url("$ENDPOINT?account=${identity.account}")
                .get()
                .build()
        val response = execute(request)
        if (response.code != 200) throw SyncException(response.code, "load")
        return decodeSnapshot(identity, JSONObject(response.body), "legacy")
    }

    private fun decodeSnapshot(
            identity: Identity,
            wire: JSONObject,
            profileId: String
    ): JSONObject {
        // The schema and a non-negative revision are validated before the payload is touched.
        if (wire.optInt("schema", -1) != 1) throw IllegalArgumentException("schema")
        val revision = wire.optInt("revision", -1)
        if (revision < 0) throw IllegalArgumentException("revision")

        // A null or empty payload means no settings are stored remotely. The digest is required
        // only when a payload is present.
        val payload = if (wire.isNull("payload")) null else wire.optString("payload", "")
                .takeIf { it.isNotEmpty() }
        val digest = if (wire.isNull("payload_sha256")) {
            null
        } else {
            wire.optString("payload_sha256", "")
        }
        val settings = if (payload == null) {
            JSONObject().put(EMPTY_REMOTE_MARKER, true)
        } else {
            if (digest.isNullOrBlank()) {
                throw IllegalArgumentException("payload_sha256")
            }
            JSONObject(decrypt(identity.ottId, payload, digest))
        }
        // The revision is stored only after decryption and JSON parsing succeed, so a failed
        // decode leaves the saved base revision unchanged. Legacy snapshots store theirs under the
        // profile key "legacy".
        storeRevision(identity.account, profileId, revision)
        return settings
    }

    private fun saveBlocking(identity: Identity, source: String): JSONObject {
        // Encrypts once, so a retry resends the identical envelope. The base revision is 0 for a
        // profile never seen before.
        val bytes = source.toByteArray(Charsets.UTF_8)
        if (bytes.size > MAX_PLAINTEXT_BYTES) throw IllegalArgumentException("settings_size")
        val envelope = encrypt(identity.ottId, bytes)
        val profile = profileId()
        var baseRevision = revision(identity.account, profile)
        // One retry after a revision conflict, based on the server's current revision
        repeat(2) { attempt ->
            val mutationId = UUID.randomUUID().toString()
            val body = JSONObject()
                    .put("account", identity.account)
                    .put("profile_id", profile)
                    .put("device_name", deviceName())
                    .put("base_revision", baseRevision)
                    .put("mutation_id", mutationId)
                    .put("snapshot", JSONObject()
                            .put("schema", 1)
                            .put("payload", envelope.payload)
                            .put("payload_sha256", envelope.digest))
            val request = Request.Builder()
                    .url(PROFILE_ENDPOINT)
                    .post(body.toString().toRequestBody(jsonType))
                    .build()
            val response = execute(request)
            // The body is parsed as JSON before the status code is checked, so a non-JSON response
            // raises a JSON error instead of a SyncException.
            val wire = JSONObject(response.body)
            // A success must report ok, echo this mutation id and return exactly the base revision
            // plus one; for example, base 4 must come back as revision 5.
            if (response.code == 200) {
                val revision = wire.optInt("revision", -1)
                if (!wire.optBoolean("ok", false) ||
                        wire.optString("mutation_id") != mutationId ||
                        revision != baseRevision + 1) {
                    throw IllegalArgumentException("write_response")
                }
                storeRevision(identity.account, profile, revision)
                return JSONObject()
                        .put("result", "OK")
                        .put("revision", revision)
                        .put("profile_id", profile)
            }
            // Only a 409 on the first attempt is retried. Any other status, or a second conflict,
            // throws with the message "save:<code>".
            if (response.code != 409 || attempt != 0) {
                throw SyncException(response.code, "save")
            }
            // The conflict body must carry current.revision. That revision becomes the new base
            // and is persisted, and the loop then resends the same envelope with it.
            val current = wire.optJSONObject("current")
                    ?: throw SyncException(409, "conflict")
            baseRevision = current.optInt("revision", -1)
            if (baseRevision < 0) throw IllegalArgumentException("conflict_revision")
            storeRevision(identity.account, profile, baseRevision)
        }
        throw SyncException(409, "conflict")
    }

    // Runs synchronously on the executor thread, and use closes the response. A declared length of
    // -1 (unknown) passes the first size check and is caught by the character count.
    private fun execute(request: Request): WireResponse {
        client.newCall(request).execute().use { response ->
            val body = response.body ?: throw SyncException(response.code, "empty_body")
            if (body.contentLength() > MAX_RESPONSE_CHARS.toLong()) {
                throw IllegalStateException("response_size")
            }
            val text = body.string()
            if (text.length > MAX_RESPONSE_CHARS) throw IllegalArgumentException("response_size")
            return WireResponse(response.code, text)
        }
    }

    // Envelope layout: version byte, IV, then ciphertext with GCM tag
    private fun encrypt(ottId: String, plaintext: ByteArray): Envelope {
        // Uses a fresh random 12-byte IV for every encryption, since GCM under one key must never
        // repeat an IV.
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(ottId), GCMParameterSpec(TAG_BITS, iv))
        val ciphertextAndTag = cipher.doFinal(plaintext)
        // A 100-byte plaintext gives 116 bytes of ciphertext plus tag, so the envelope is 1 + 12 +
        // 116 = 129 bytes.
        val envelope = ByteArray(1 + iv.size + ciphertextAndTag.size)
        envelope[0] = ENVELOPE_VERSION
        System.arraycopy(iv, 0, envelope, 1, iv.size)
        System.arraycopy(ciphertextAndTag, 0, envelope, 1 + iv.size, ciphertextAndTag.size)
        // The digest covers the whole envelope, not the plaintext, so it can be checked before any
        // decryption is attempted.
        return Envelope(
                payload = Base64.encodeToString(envelope, Base64.NO_WRAP),
                digest = sha256(envelope)
        )
    }

    private fun decrypt(ottId: String, payload: String, expectedDigest: String): String {
        val envelope = Base64.decode(payload, Base64.NO_WRAP)
        if (envelope.size <= 1 + IV_BYTES + TAG_BITS / 8 ||
                envelope[0] != ENVELOPE_VERSION) {
            throw IllegalArgumentException("envelope")
        }
        val actualDigest = sha256(envelope)
        // Compares the hex strings byte for byte in constant time, so the expected digest must
        // match sha256's lowercase hex exactly.
        if (!MessageDigest.isEqual(actualDigest.toByteArray(Charsets.US_ASCII),
                        expectedDigest.toByteArray(Charsets.US_ASCII))) {
            throw IllegalArgumentException("payload_sha256")
        }
        val iv = envelope.copyOfRange(1, 1 + IV_BYTES)
        val ciphertextAndTag = envelope.copyOfRange(1 + IV_BYTES, envelope.size)
        var failure: Exception? = null
        var plaintext: ByteArray? = null
        // Tries the current prefix first and then each older prefix. A wrong key fails GCM tag
        // verification and throws, so the first key that authenticates wins; if all fail, the last
        // error is rethrown.
        for (prefix in listOf(keyPrefix) + legacyKeyPrefixes) {
            try {
                plaintext = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(
                            Cipher.DECRYPT_MODE,
                            key(ottId, prefix),
                            GCMParameterSpec(TAG_BITS, iv)
                    )
                }.doFinal(ciphertextAndTag)
                break
            } catch (error: Exception) {
                failure = error
            }
        }
        if (plaintext == null) {
            throw failure ?: IllegalArgumentException("decrypt")
        }
        // The size limit is checked again after decryption, because the server's ciphertext length
        // only bounds it indirectly.
        if (plaintext.size > MAX_PLAINTEXT_BYTES) {
            throw IllegalArgumentException("settings_size")
        }
        return String(plaintext, Charsets.UTF_8)
    }

    // The AES key is SHA-256 of the prefix followed by the UTF-8 ott id. The 32-byte digest yields
    // an AES-256 key.
    private fun key(ottId: String, prefix: ByteArray = keyPrefix): SecretKeySpec {
        val digest = MessageDigest.getInstance("SHA-256").apply {
            update(prefix)
            update(ottId.toByteArray(Charsets.UTF_8))
        }.digest()
        return SecretKeySpec(digest, "AES")
    }

    private fun identity(): Identity? {
        val ottId = Utils.getStringPref("ott_id")
        if (ottId.isNullOrBlank()) return null
        return identity(ottId)
    }

    private fun identity(ottId: String): Identity? {
        if (ottId.isBlank()) return null
        // Sync is impossible without an account key, so a null here makes every public call report
        // the identity failure.
        val account = AccountIdentity.accountKey(ottId) ?: return null
        return Identity(ottId, account)
    }

    private fun preferences(): SharedPreferences {
        return IPTVApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    // Prefers the id derived from ANDROID_ID. Without one, it reuses a stored id or persists a new
    // "device_" id built from 32 random hex characters. When the derived id replaces a different
    // stored id, the old one is kept as the legacy id so loadDefaultBlocking can still find
    // snapshots saved under it.
    private fun profileId(): String {
        val stable = stableProfileId()
        val existing = preferences().getString(PREF_PROFILE_ID, null)?.takeIf(String::isNotBlank)
        if (stable == null) return existing
                ?: ("device_" + UUID.randomUUID().toString().replace("-", "")).also {
                    preferences().edit().putString(PREF_PROFILE_ID, it).apply()
                }
        if (existing == stable) return stable
        preferences().edit().apply {
            putString(PREF_PROFILE_ID, stable)
            if (existing != null) putString(PREF_LEGACY_PROFILE_ID, existing)
            apply()
        }
        return stable
    }

    private fun legacyProfileId(): String? {
        return preferences().getString(PREF_LEGACY_PROFILE_ID, null)?.takeIf(String::isNotBlank)
    }

    // Derived from ANDROID_ID; null when the id is missing, the shared emulator value or all zeros
    private fun stableProfileId(): String? {
        // A failure while reading the setting is treated the same as a missing id.
        val source = runCatching {
            Settings.Secure.getString(
                    IPTVApplication.getAppContext().contentResolver,
                    Settings.Secure.ANDROID_ID
            )
        }.getOrNull()?.trim().orEmpty()
        if (source.isEmpty() || source.equals(SHARED_ANDROID_ID, ignoreCase = true) ||
                source.all { it == '0' }) {
            return null
        }
        // Keeps the first 32 hex characters, which are 16 bytes of the hash, giving ids such as
        // "device_" followed by 32 hex characters.
        val digest = MessageDigest.getInstance("SHA-256").apply {
            update(profileIdPrefix)
            update(source.toByteArray(Charsets.UTF_8))
        }.digest().joinToString("") { "%02x".format(it) }.take(32)
        return "device_$digest"
    }

    private fun deviceName(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        val name = when {
            manufacturer.isBlank() -> model.ifBlank { "Android TV" }
            model.isBlank() -> manufacturer
            // If the model already starts with the manufacturer, only the model is used.
            // For example, manufacturer "Maker" and model "Maker X1" give "Maker X1".
            model.startsWith(manufacturer, ignoreCase = true) -> model
            else -> "$manufacturer $model"
        }
        // The name sent as device_name is capped at 80 characters.
        return name.take(80)
    }

    // Revisions are keyed by both account and profile, for example "acct:device_ab12…", so
    // switching accounts never reuses another account's base revision.
    private fun revisionKey(account: String, profileId: String) = "$account:$profileId"

    private fun revision(account: String, profileId: String): Int {
        // A missing key reads as 0, which saveBlocking uses as the base for a profile's first
        // write.
        return preferences().getInt(revisionKey(account, profileId), 0).coerceAtLeast(0)
    }

    private fun storeRevision(account: String, profileId: String, revision: Int) {
        preferences().edit()
                .putInt(revisionKey(account, profileId), revision.coerceAtLeast(0))
                .apply()
    }

    // Produces lowercase hex with two digits per byte, always 64 characters.
    private fun sha256(value: ByteArray): String {
        return MessageDigest.getInstance("SHA-256")
                .digest(value)
                .joinToString("") { "%02x".format(it) }
    }

    private data class Identity(val ottId: String, val account: String)
    private data class Envelope(val payload: String, val digest: String)
    private data class WireResponse(val code: Int, val body: String)

    // The message joins the operation and the HTTP code, for example "save:500" or "profiles:404".
    private class SyncException(val code: Int, operation: String) :
            Exception("$operation:$code")

    private const val PREFS = "anyplayer2_playlist_settings_sync_v1"
    private const val PREF_PROFILE_ID = "profile_id"
    private const val PREF_LEGACY_PROFILE_ID = "legacy_profile_id"
    // Injected into returned settings to signal that no remote payload exists, and removed by
    // consumeEmptyRemoteMarker.
    private const val EMPTY_REMOTE_MARKER = "_anyplayer2_empty_remote"
    private const val SHARED_ANDROID_ID = "9774d56d682e549c"
}
