/*
 * AccountStore keeps a device's pairing, profile and sync markers in one private SharedPreferences
 * file. Linking and unlinking wipe that file, so any earlier profile and sync state is dropped.
 * The main playlist id and stamp sit under plain keys, while extras and catalog fingerprints are
 * each one JSON object string, which every change reads, edits and writes back whole. All writes
 * use apply(), which updates the in-memory values at once and saves to disk in the background.
 */
package com.velmevik.main.account

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * The pairing state and applied-sync markers.
 *
 * The device token is kept together with the device id in one preferences
 * namespace; linking and unlinking clear the whole namespace.
 */
class AccountStore(private val prefs: SharedPreferences) {

    constructor(context: Context) :
        this(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))

    /**
     * A stored token whose length is not 43 reads as null, so linked is false even though the
     * value stays in storage.
     */
    val token: String? get() = prefs.getString(K_TOKEN, null)?.takeIf { it.length == 43 }
    val linked: Boolean get() = token != null
    val deviceId: String get() = prefs.getString(K_DEVICE, "").orEmpty()
    val name: String get() = prefs.getString(K_NAME, "").orEmpty()
    val note: String get() = prefs.getString(K_NOTE, "").orEmpty()
    val email: String get() = prefs.getString(K_EMAIL, "").orEmpty()
    /**
     * -1 means nothing has been applied yet, and forgetApplied brings this back by removing the
     * key.
     */
    val appliedRevision: Long get() = prefs.getLong(K_REVISION, -1L)
    val appliedList: String get() = prefs.getString(K_LIST, "").orEmpty()

    fun link(deviceId: String, token: String) {
        // clear() runs before the puts in the same edit, so only the new device id and token are
        // kept.
        prefs.edit().clear().putString(K_DEVICE, deviceId).putString(K_TOKEN, token).apply()
    }

    fun unlink() { prefs.edit().clear().apply() }

    fun saveProfile(name: String, note: String, email: String) {
        prefs.edit()
            .putString(K_NAME, name)
            .putString(K_NOTE, note)
            .putString(K_EMAIL, email)
            .apply()
    }

    fun saveApplied(revision: Long, listStamp: String) {
        prefs.edit().putLong(K_REVISION, revision).putString(K_LIST, listStamp).apply()
    }

    fun forgetApplied() {
        prefs.edit().remove(K_REVISION).remove(K_LIST).apply()
    }


    /**
     * What this device has applied, read back from what is persisted.
     * Extras without a source are skipped.
     */
    fun syncState(): AccountSyncPlan.State = AccountSyncPlan.State(
        mainPlaylistId = prefs.getString(K_MAIN, null),
        mainStamp = prefs.getString(K_MAIN_STAMP, "").orEmpty(),
        extras = buildMap {
            for ((id, el) in json(K_EXTRAS).entrySet()) {
                // Non-object entries and entries with no source are skipped. A missing stamp reads
                // as empty, which never matches a 24-character computed stamp, so the plan will
                // remove the extra and add it again.
                val o = if (el.isJsonObject) el.asJsonObject else continue
                val source = o["source"]?.asString ?: continue
                put(id, AccountSyncPlan.Extra(source, o["stamp"]?.asString.orEmpty()))
            }
        },
    )

    fun saveMain(playlistId: String, stamp: String) {
        prefs.edit().putString(K_MAIN, playlistId).putString(K_MAIN_STAMP, stamp).apply()
    }

    fun saveExtra(playlistId: String, sourceId: String, stamp: String) {
        // Saving under an existing playlistId replaces that entry, because the map has one entry
        // per id.
        val all = json(K_EXTRAS)
        all.add(
            playlistId,
            JsonObject().apply {
                addProperty("source", sourceId)
                addProperty("stamp", stamp)
            },
        )
        prefs.edit().putString(K_EXTRAS, all.toString()).apply()
    }

    fun dropExtra(playlistId: String) {
        val all = json(K_EXTRAS)
        // Removing an id that is not present leaves the object as it was, but it is still written
        // back.
        all.remove(playlistId)
        prefs.edit().putString(K_EXTRAS, all.toString()).apply()
    }

    fun catalogFingerprint(playlistId: String): String =
        json(K_CATALOGS)[playlistId]?.asString.orEmpty()

    fun saveCatalogFingerprint(playlistId: String, fingerprint: String) {
        val all = json(K_CATALOGS).apply { addProperty(playlistId, fingerprint) }
        prefs.edit().putString(K_CATALOGS, all.toString()).apply()
    }

    // A missing, malformed or non-object value reads as an empty object.
    private fun json(key: String): JsonObject = try {
        // Malformed JSON, or a value such as "[1]" that is not an object, throws a
        // RuntimeException and gives an empty object.
        JsonParser.parseString(prefs.getString(key, "{}") ?: "{}").asJsonObject
    } catch (_: RuntimeException) {
        JsonObject()
    }

    companion object {
        const val PREFS = "niceplayer_account_v1"
        private const val K_DEVICE = "device_id"
        private const val K_TOKEN = "device_token"
        private const val K_NAME = "name"
        private const val K_NOTE = "note"
        private const val K_EMAIL = "email"
        private const val K_REVISION = "applied_revision"
        private const val K_LIST = "applied_list"

        private const val K_MAIN = "main_playlist"
        private const val K_MAIN_STAMP = "main_stamp"
        private const val K_EXTRAS = "extras"
        private const val K_CATALOGS = "catalogs"
    }

    override fun toString(): String = "AccountStore(linked=$linked)"
}
