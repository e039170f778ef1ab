/*
 * Validates and serializes a group-and-channel selection document. A Baseline checks its aliases,
 * titles and group references when it is built. channels() renders a baseline as JSON.
 * parseMutation decodes the bytes as strict UTF-8 JSON, checks that the envelope matches the outer
 * delivery id and revision, and builds a Selection holding exactly one choice for each baseline
 * id. It then uses effective() to reject any selection that turns on no channel at all.
 * effective() returns the included channels whose group is also included, in selection order.
 */
package com.velmevik.main.webeditor

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import org.json.JSONArray
import org.json.JSONObject

internal object WebEditorChannelDocument {

    const val MAX_DOCUMENT_BYTES = 2 * 1024 * 1024
    const val MAX_GROUPS = 512
    const val MAX_CHANNELS = 20_000
    const val MAX_GROUP_TITLE = 80
    const val MAX_CHANNEL_TITLE = 120

    /**
     * Matches "g" followed by a number from 1 to 999 with no leading zero, so "g12" matches but
     * "g012" and "g0" do not; channel aliases work the same way up to five digits.
     */
    private val groupAlias = Regex("g[1-9][0-9]{0,2}")
    private val channelAlias = Regex("c[1-9][0-9]{0,4}")
    private val revisionPattern = Regex("[A-Za-z0-9_-]{1,128}")
    /**
     * Mutation ids must be 16 to 64 characters, while revisions may be 1 to 128.
     */
    private val mutationPattern = Regex("[A-Za-z0-9_-]{16,64}")

    class Group(val id: String, val title: String, val included: Boolean)

    class Channel(val id: String, val group: String, val title: String, val included: Boolean)

    /**
     * The lists are copied with toList, so if the caller changes its own lists afterwards, the
     * checked contents here stay the same.
     */
    class Baseline(groups: List<Group>, channels: List<Channel>) {
        val groups: List<Group> = groups.toList()
        val channels: List<Channel> = channels.toList()

        init {
            require(this.groups.isNotEmpty() && this.groups.size <= MAX_GROUPS) { "groups_size" }
            require(this.channels.isNotEmpty() && this.channels.size <= MAX_CHANNELS) { "channels_size" }
            val groupIds = HashSet<String>(this.groups.size)
            this.groups.forEach { group ->
                require(groupAlias.matches(group.id)) { "group_alias" }
                require(groupIds.add(group.id)) { "group_alias" }
                require(title(group.title, MAX_GROUP_TITLE)) { "group_title" }
            }
            val channelIds = HashSet<String>(this.channels.size)
            this.channels.forEach { channel ->
                require(channelAlias.matches(channel.id)) { "channel_alias" }
                require(channelIds.add(channel.id)) { "channel_alias" }
                require(title(channel.title, MAX_CHANNEL_TITLE)) { "channel_title" }
                // groupIds is fully built before this loop, so a channel may name any valid group
                // regardless of list order.
                require(channel.group in groupIds) { "channel_group" }
            }
        }
    }

    class GroupChoice(val id: String, val included: Boolean)

    class ChannelChoice(val id: String, val included: Boolean)

    class Selection(
        baseRevision: String,
        groups: List<GroupChoice>,
        channels: List<ChannelChoice>
    ) {
        val baseRevision: String = baseRevision
        val groups: List<GroupChoice> = groups.toList()
        val channels: List<ChannelChoice> = channels.toList()
    }

    fun channels(baseline: Baseline): JSONObject {
        val groups = JSONArray()
        baseline.groups.forEach {
            groups.put(JSONObject().put("id", it.id).put("title", it.title).put("included", it.included))
        }
        val channels = JSONArray()
        baseline.channels.forEach {
            channels.put(
                JSONObject()
                    .put("id", it.id)
                    .put("group", it.group)
                    .put("title", it.title)
                    .put("included", it.included)
            )
        }
        return JSONObject().put("groups", groups).put("channels", channels)
    }

    fun parseMutation(
        bytes: ByteArray,
        outerId: String,
        outerRevision: String,
        baseline: Baseline
    ): Selection {
        // Size is checked before any decoding, so an oversized or empty body fails without being
        // parsed.
        require(bytes.isNotEmpty() && bytes.size <= MAX_DOCUMENT_BYTES) { "document_size" }
        require(mutationPattern.matches(outerId) && revisionPattern.matches(outerRevision)) { "delivery" }
        return try {
            // Reject malformed UTF-8 instead of silently replacing it
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val json = JSONObject(decoder.decode(ByteBuffer.wrap(bytes)).toString())
            // The envelope must carry exactly these five keys with no extras, and it must repeat
            // the outer id and revision.
            require(
                keys(json) == setOf("schema", "mutation_id", "base_revision", "kind", "changes") &&
                    json.opt("schema") == 1 &&
                    json.opt("kind") == "channels" &&
                    json.opt("mutation_id") == outerId &&
                    json.opt("base_revision") == outerRevision
            )
            val changes = json.getJSONObject("changes")
            require(keys(changes) == setOf("groups", "channels"))
            val groups = rows(changes.getJSONArray("groups"), baseline.groups.map { it.id }, ::GroupChoice)
            val channels = rows(changes.getJSONArray("channels"), baseline.channels.map { it.id }, ::ChannelChoice)
            val selection = Selection(outerRevision, groups, channels)
            // A selection that switches every channel off, directly or through its group, is
            // rejected.
            require(effective(selection, baseline).isNotEmpty())
            selection
        } catch (_: Exception) {
            throw IllegalArgumentException("channel_document")
        }
    }

    /**
     * For example, with g1 included, g2 excluded, c1 (g1, included), c2 (g2, included) and c3 (g1,
     * excluded), the result is ["c1"]: c2 is dropped because of its group and c3 because of its
     * own flag.
     */
    fun effective(selection: Selection, baseline: Baseline): List<String> {
        require(selection.groups.size == baseline.groups.size) { "groups_size" }
        require(selection.channels.size == baseline.channels.size) { "channels_size" }
        val groupIds = HashSet<String>(baseline.groups.size).apply {
            baseline.groups.forEach { add(it.id) }
        }
        // Equal sizes plus a successful remove for each entry prove the selection ids are the
        // baseline ids in some order, with no duplicates or unknown ids.
        selection.groups.forEach {
            require(groupIds.remove(it.id)) { "group_alias" }
        }
        require(groupIds.isEmpty()) { "group_alias" }
        val channelIds = HashSet<String>(baseline.channels.size).apply {
            baseline.channels.forEach { add(it.id) }
        }
        selection.channels.forEach {
            require(channelIds.remove(it.id)) { "channel_alias" }
        }
        require(channelIds.isEmpty()) { "channel_alias" }
        val includedGroups = HashSet<String>(selection.groups.size).apply {
            selection.groups.forEach {
                if (it.included) add(it.id)
            }
        }
        val groups = HashMap<String, String>(baseline.channels.size).apply {
            baseline.channels.forEach { put(it.id, it.group) }
        }
        return ArrayList<String>(selection.channels.size).apply {
            selection.channels.forEach {
                val group = groups[it.id]
                // This cannot fail once the alias checks above have passed.
                require(group != null) { "channel_alias" }
                if (it.included && group in includedGroups) add(it.id)
            }
        }
    }

    /**
     * Each row must be exactly {"id": String, "included": Boolean}, and together the ids must
     * cover expected exactly once each; rows keep their array order.
     */
    private fun <T> rows(
        array: JSONArray,
        expected: List<String>,
        create: (String, Boolean) -> T
    ): List<T> {
        require(array.length() == expected.size)
        val remaining = HashSet<String>(expected)
        return ArrayList<T>(expected.size).apply {
            for (index in 0 until array.length()) {
                val row = array.opt(index)
                require(row is JSONObject && keys(row) == setOf("id", "included"))
                val id = row.opt("id")
                val included = row.opt("included")
                require(id is String && included is Boolean)
                // remove returns false for an unknown or repeated id, and that fails the row.
                require(remaining.remove(id))
                add(create(id, included))
            }
            require(remaining.isEmpty())
        }
    }

    /**
     * A title must be non-empty, no longer than max UTF-16 chars, and free of control characters
     * such as newlines or tabs.
     */
    private fun title(value: String, max: Int): Boolean =
        value.isNotEmpty() && value.length <= max && value.none(Char::isISOControl)

    private fun keys(json: JSONObject): Set<String> = json.keys().asSequence().toSet()
}
