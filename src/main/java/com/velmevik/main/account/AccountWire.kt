/*
 * Turns the backend's JSON answers for starting a pairing, polling it and fetching the device
 * config into typed values, and answers null when anything fails a check. Each public parser runs
 * its body through parse, which requires a JSON object at the root and turns any runtime exception
 * into null. The small readers return a field only when it has the expected JSON kind, so a field
 * of the wrong type reads as absent. Identifiers, tokens and codes must match the regexes below
 * before they are wrapped, and no state is kept between calls.
 */
package com.velmevik.main.account

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

/**
 * The client's side of the account wire protocol. It decides nothing: it reads
 * what the backend sends and turns it into typed answers.
 *
 * Kept free of Android and of the network.
 */
object AccountWire {
    /** Fixed site, not user-configured. */
    const val SITE = "https://v2.account-portal.example"

    /**
     * ID allows 8 to 43 characters, while TOKEN needs exactly 43, both from letters, digits, '_'
     * and '-'; pair, secret and token are checked with TOKEN, and device, playlist and list ids
     * with ID.
     */
    private val ID = Regex("^[A-Za-z0-9_-]{8,43}$")
    private val TOKEN = Regex("^[A-Za-z0-9_-]{43}$")
    /**
     * The code must be six characters taken only from the listed uppercase letters and digits, so
     * for example "ABC123" fails because B, 1 and 2 are not in the set.
     */
    private val CODE = Regex("^[ACDEFGHJKMNPQRTUVWXY34679]{6}$")

    /** [toString] shows only the code; pair and secret stay out of it. */
    class PairStart(
        val pair: String,
        val code: String,
        val secret: String,
        val expiresInSeconds: Long,
    ) {
        // Inserted without encoding; when built by pairStart, pair has passed TOKEN, so it holds
        // only characters that need no escaping in a query.
        val url get() = "$SITE/account/?pair=$pair"
        override fun toString() = "PairStart(code=$code)"
    }

    sealed class Poll {
        class Waiting(val expiresInSeconds: Long) : Poll()
        class Linked(val deviceId: String, val token: String) : Poll() {
            /**
             * Leaves the token out so a logged poll result does not expose it.
             */
            override fun toString() = "Linked(deviceId=$deviceId)"
        }

        object Expired : Poll()
    }

    /** A playlist entry of the device config. */
    class Playlist(
        val id: String,
        val name: String,
        val url: String,
        val library: String,
        val file: Boolean,
        val updatedAt: Long = 0,
    ) {
        /**
         * Name, url and library are left out of the text.
         */
        override fun toString() = "Playlist(id=$id, file=$file)"
    }

    class ChannelList(
        val id: String,
        val name: String,
        val version: Int,
        val groups: Map<String, Boolean>,
        val channels: Map<String, Boolean>,
        val defaultGroup: Boolean,
    )

    class Config(
        val revision: Long,
        val deviceId: String,
        val name: String,
        val note: String,
        val email: String,
        val playlists: List<Playlist>,
        val list: ChannelList?,
    )

    sealed class ConfigAnswer {
        class Changed(val config: Config) : ConfigAnswer()

        /** The config did not change; only the revision is given. */
        class Unchanged(val revision: Long) : ConfigAnswer()
    }

    /**
     * Yields null for missing, null, object or array values, so the readers below never call
     * asJsonPrimitive on the wrong kind.
     */
    private fun pt(value: JsonElement?) =
        value?.takeIf(JsonElement::isJsonPrimitive)?.asJsonPrimitive

    private fun string(json: JsonObject, name: String): String? =
        pt(json[name])?.takeIf(JsonPrimitive::isString)?.asString

    private fun long(json: JsonObject, name: String): Long? =
        pt(json[name])?.takeIf(JsonPrimitive::isNumber)?.asLong

    private fun obj(json: JsonObject, name: String): JsonObject? =
        json[name]?.takeIf(JsonElement::isJsonObject)?.asJsonObject

    private fun arr(json: JsonObject, name: String): JsonArray? =
        json[name]?.takeIf(JsonElement::isJsonArray)?.asJsonArray

    /**
     * A syntax error, or any runtime exception thrown by block, becomes null, just as a root that
     * is an array or primitive does.
     */
    private fun <T> parse(body: String, block: (JsonObject) -> T?): T? = try {
        JsonParser.parseString(body).let { if (it.isJsonObject) block(it.asJsonObject) else null }
    } catch (_: RuntimeException) {
        null
    }

    /** `null` means malformed. */
    fun pairStart(body: String): PairStart? = parse(body) { root ->
        val pair = string(root, "pair") ?: return@parse null
        val code = string(root, "code") ?: return@parse null
        val secret = string(root, "secret") ?: return@parse null
        if (!TOKEN.matches(pair) || !TOKEN.matches(secret) || !CODE.matches(code)) return@parse null
        // A missing expires_in counts as 1800 and any value is clamped to 1..1800, so 0 gives 1
        // and 5000 gives 1800.
        PairStart(pair, code, secret, (long(root, "expires_in") ?: 1800L).coerceIn(1L, 1800L))
    }

    /** `null` means malformed or an unknown state. */
    fun poll(body: String): Poll? = parse(body) { root ->
        when (string(root, "state")) {
            "waiting" -> Poll.Waiting((long(root, "expires_in") ?: 0L).coerceAtLeast(0L))
            "expired" -> Poll.Expired
            "linked" -> {
                val deviceId = string(root, "device") ?: return@parse null
                val token = string(root, "token") ?: return@parse null
                // A linked answer is rejected as a whole if either value fails its pattern, rather
                // than being passed on half-checked.
                if (!ID.matches(deviceId) || !TOKEN.matches(token)) return@parse null
                Poll.Linked(deviceId, token)
            }
            else -> null
        }
    }

    /** `null` means malformed; a playlist that is not a file needs an http(s) URL. */
    fun config(body: String): ConfigAnswer? = parse(body) { root ->
        val revision = long(root, "revision") ?: return@parse null
        val unchanged = root["unchanged"]
        // Gson reads a primitive as boolean by parsing its text unless it is a JSON boolean, so
        // the string "true" counts and 1 does not; only the revision is needed on this path.
        if (unchanged != null && unchanged.isJsonPrimitive && unchanged.asBoolean) {
            return@parse ConfigAnswer.Unchanged(revision)
        }
        val device = obj(root, "device") ?: return@parse null
        val deviceId = string(device, "id")?.takeIf(ID::matches) ?: return@parse null
        val playlists = mutableListOf<Playlist>()
        val ids = HashSet<String>()
        // A missing or non-array playlists field rejects the config, while an empty array is
        // accepted.
        for (element in arr(root, "playlists") ?: return@parse null) {
            if (!element.isJsonObject) return@parse null
            val item = element.asJsonObject
            val id = string(item, "id")?.takeIf(ID::matches) ?: return@parse null
            // A repeated playlist id rejects the whole config, not just the later entry.
            if (!ids.add(id)) return@parse null
            val url = string(item, "url").orEmpty()
            val file = item["file"]?.let { it.isJsonPrimitive && it.asBoolean } ?: false
            // File playlists may have an empty url; others need an http or https URL with no
            // whitespace, matched case-insensitively.
            if (!file && !url.matches(Regex("^https?://\\S+$", RegexOption.IGNORE_CASE))) return@parse null
            playlists += Playlist(
                id = id,
                name = string(item, "name").orEmpty().take(60),
                url = url,
                library = string(item, "library").orEmpty(),
                file = file,
                updatedAt = long(item, "updated_at") ?: 0L,
            )
        }

        // With no list object the config carries a null list, but a list that is present with a
        // bad doc, id or map rejects the whole config.
        val cloud = obj(root, "list")?.let { l ->
            val doc = obj(l, "doc") ?: return@parse null

            // Keys must contain ':'; a missing map counts as empty.
            fun map(name: String): Map<String, Boolean>? {
                val source = obj(doc, name) ?: return emptyMap()
                val out = LinkedHashMap<String, Boolean>()
                for ((key, value) in source.entrySet()) {
                    // One bad entry makes the whole map null, which the ChannelList build below
                    // turns into rejection.
                    if (!value.isJsonPrimitive || !value.asJsonPrimitive.isBoolean || ':' !in key) return null
                    out[key] = value.asBoolean
                }
                return out
            }

            // defaultGroup is true unless doc holds a primitive for it; name is kept without a
            // length cap.
            ChannelList(
                id = string(l, "id")?.takeIf(ID::matches) ?: return@parse null,
                name = string(l, "name").orEmpty(),
                version = (long(l, "version") ?: 0L).toInt(),
                groups = map("groups") ?: return@parse null,
                channels = map("channels") ?: return@parse null,
                defaultGroup = doc["default_group"]?.takeIf(JsonElement::isJsonPrimitive)?.asBoolean ?: true,
            )
        }

        // The account object is optional, and a missing one or missing email gives an empty email.
        val account = obj(root, "account")
        // Device name and note are cut to 40 and 200 characters with take, as playlist names are
        // cut to 60.
        ConfigAnswer.Changed(
            Config(
                revision = revision,
                deviceId = deviceId,
                name = string(device, "name").orEmpty().take(40),
                note = string(device, "note").orEmpty().take(200),
                email = account?.let { string(it, "email") }.orEmpty(),
                playlists = playlists,
                list = cloud,
            ),
        )
    }
}
