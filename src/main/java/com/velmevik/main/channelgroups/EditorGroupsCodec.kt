/*
 * Converts the Editor Groups setting between a JSON string and EditorGroupsState. parse returns a
 * default state for blank input, input that is not a JSON object, or another schema, and otherwise
 * drops bad entries while keeping the rest. The private JsonObject helpers return null or a
 * fallback instead of throwing. format writes the state without re-checking it, so limits and
 * title cleaning apply again on the next parse.
 */
package com.velmevik.main.channelgroups

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Strict, fail-closed decoder for the Editor Groups feature.
 * The accepted shape is deliberately small and bounded:
 *
 * `{"v":1,"enabled":true,"own":[{"id":"aZ_-9","title":"Weekend","num":51,"channels":[1,2]}],
 * "renamed":[{"title":"Provider name","name":"Preferred name"}]}`
 */
object EditorGroupsCodec {
    /**
     * Caps enforced while parsing: accepted own groups, channel ids summed across all groups, and
     * characters per title.
     */
    const val SCHEMA = 1
    const val MAX_OWN = 10
    const val MAX_MEMBERSHIPS = 25_000
    const val MAX_TITLE = 80

    private const val KEY_SCHEMA = "v"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_OWN = "own"
    private const val KEY_RENAMED = "renamed"
    private const val KEY_ID = "id"
    private const val KEY_TITLE = "title"
    private const val KEY_NUM = "num"
    private const val KEY_CHANNELS = "channels"
    private const val KEY_NAME = "name"

    fun parse(raw: String?): EditorGroupsState {
        if (raw.isNullOrBlank()) return EditorGroupsState()
        val root = runCatching { JsonParser.parseString(raw) }.getOrNull()
            ?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return EditorGroupsState()
        // A missing or non-numeric "v" falls back to 1 and is accepted; any other number yields
        // the default state.
        if (root.int(KEY_SCHEMA, 1) != SCHEMA) return EditorGroupsState()

        val own = ArrayList<OwnGroup>()
        val ids = HashSet<String>()
        var membershipCount = 0
        for (element in root.arrayOrNull(KEY_OWN) ?: JsonArray()) {
            // Only accepted groups count toward MAX_OWN; skipped entries do not, and later entries
            // repeating an id are dropped.
            if (own.size >= MAX_OWN) break
            val group = element.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            val id = group.string(KEY_ID) ?: continue
            if (!validId(id) || !ids.add(id)) continue
            val title = title(group.string(KEY_TITLE)) ?: continue
            val channels = ArrayList<Int>()
            val seen = HashSet<Int>()
            for (channelElement in group.arrayOrNull(KEY_CHANNELS) ?: JsonArray()) {
                val id = runCatching { channelElement.asInt }.getOrNull() ?: continue
                // Zero, negative and repeated ids are dropped; the membership cap is shared by all
                // groups, so once 25,000 ids are kept, later groups are still added but with no
                // channels.
                if (id <= 0 || !seen.add(id) || membershipCount >= MAX_MEMBERSHIPS) continue
                channels += id
                membershipCount++
            }
            own += OwnGroup(
                id = id,
                title = title,
                num = group.int(KEY_NUM, 0),
                channels = channels,
            )
        }

        val renamed = LinkedHashMap<String, String>()
        for (element in root.arrayOrNull(KEY_RENAMED) ?: JsonArray()) {
            val pair = element.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            val key = pair.string(KEY_TITLE).orEmpty()
            if (key.isBlank()) continue
            // Keys are kept unchanged unless blank; a value that cleans to empty skips the entry,
            // and a repeated key overwrites the earlier value while keeping its first position.
            renamed[key] = title(pair.string(KEY_NAME)) ?: continue
        }
        return EditorGroupsState(
            enabled = root.bool(KEY_ENABLED, true),
            own = own,
            renamed = renamed,
        )
    }

    fun format(state: EditorGroupsState): String {
        val root = JsonObject()
        root.addProperty(KEY_SCHEMA, SCHEMA)
        root.addProperty(KEY_ENABLED, state.enabled)
        root.add(KEY_OWN, JsonArray().also { array ->
            state.own.take(MAX_OWN).forEach { group ->
                array.add(JsonObject().also { item ->
                    item.addProperty(KEY_ID, group.id)
                    item.addProperty(KEY_TITLE, group.title)
                    item.addProperty(KEY_NUM, group.num)
                    item.add(KEY_CHANNELS, JsonArray().also { channels ->
                        group.channels.forEach(channels::add)
                    })
                })
            }
        })
        root.add(KEY_RENAMED, JsonArray().also { array ->
            state.renamed.forEach { (key, value) ->
                array.add(JsonObject().also { item ->
                    item.addProperty(KEY_TITLE, key)
                    item.addProperty(KEY_NAME, value)
                })
            }
        })
        return root.toString()
    }

    fun title(value: String?): String? = (value ?: "")
        .trim()
        .filter { it.code >= 32 }
        .take(MAX_TITLE)
        .takeIf { it.isNotEmpty() }

    fun validId(value: String): Boolean = value.matches(Regex("[A-Za-z0-9_-]{1,64}"))

    private fun JsonObject.arrayOrNull(name: String): JsonArray? =
        get(name)?.takeIf { it.isJsonArray }?.asJsonArray

    /**
     * Any primitive is read as text, so a numeric or boolean value becomes its string form.
     */
    private fun JsonObject.string(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Returns fallback when the key is missing, not a number, or cannot be read as an int.
     */
    private fun JsonObject.int(name: String, fallback: Int): Int =
        get(name)
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.let { runCatching { it.asInt }.getOrNull() }
            ?: fallback

    private fun JsonObject.bool(name: String, fallback: Boolean): Boolean =
        get(name)
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
            ?.let { runCatching { it.asBoolean }.getOrNull() }
            ?: fallback
}
