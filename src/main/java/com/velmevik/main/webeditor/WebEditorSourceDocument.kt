/*
 * Converts between the app's source state and the JSON documents exchanged with a web editor page.
 * snapshot turns a Snapshot, and optionally collection rows and a notice, into UTF-8 JSON bytes.
 * parse checks incoming bytes and routes on the body's "kind": "collection" yields a
 * CollectionPatch, and any other value goes to parseMutation for a playlist and library patch.
 * Both parsers check the byte size and the outer id and revision first, then demand exact key sets
 * and matching body ids. Any failure becomes IllegalArgumentException("source_document").
 */
package com.velmevik.main.webeditor

import com.velmevik.main.playlist.PlaylistSourcePolicy
import com.velmevik.main.playlist.WebEditorSourceChange
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import org.json.JSONArray
import org.json.JSONObject

internal object WebEditorSourceDocument {
    /**
     * 131072 bytes, measured on the raw bytes before any decoding.
     */
    private const val MAX_DOCUMENT_BYTES = 128 * 1024
    const val MAX_LINK_LENGTH = 8192
    const val COLLECTION_CAPABILITY = "sources.collection"
    private const val MAX_COLLECTION_EDITS = 64
    /**
     * Regex.matches needs the whole string to match, so REVISION allows 1 to 128 characters and
     * MUTATION 16 to 64, so a 15-character id fails.
     */
    private val REVISION = Regex("[A-Za-z0-9_-]{1,128}")
    private val MUTATION = Regex("[A-Za-z0-9_-]{16,64}")
    private val SOURCE_ID = Regex("[A-Za-z0-9_-]{1,64}")

    /** One row of the source collection as reported to the page. */
    class CollectionEntry(
        val id: String,
        val name: String,
        val main: Boolean,
        val enabled: Boolean,
        /** Optional error state, written only when present. */
        val error: String?,
    )

    /**
     * baseRevision is always the outer revision. enable keeps the document's key order, and remove
     * has no duplicates and shares no id with enable.
     */
    class CollectionPatch(
        val baseRevision: String,
        val add: String?,
        val enable: Map<String, Boolean>,
        val remove: List<String>,
    )

    /** A parsed mutation: either a base sources patch or a collection patch. */
    sealed class Mutation {
        class Sources(val patch: WebEditorSourceChange.Patch) : Mutation()
        class Collection(val patch: CollectionPatch) : Mutation()
    }

    enum class SourceKind(val wire: String) { LINK("link"), FILE("file"), LEGACY("legacy") }

    /**
     * Passes no collection, so the capabilities hold only "sources" and no notice is written.
     */
    fun snapshot(current: WebEditorSourceChange.Snapshot, kind: SourceKind): ByteArray =
            snapshot(current, kind, null, null)

    /**
     * Serialises the current sources. When [collection] is non-null, the collection capability and
     * its rows (possibly none) are included as well.
     */
    fun snapshot(
        current: WebEditorSourceChange.Snapshot,
        kind: SourceKind,
        collection: List<CollectionEntry>?,
        notice: String?,
    ): ByteArray {
        // Each failed require throws IllegalArgumentException carrying the short message in
        // braces.
        require(REVISION.matches(current.revision)) { "revision" }
        require(
            current.playlist.length <= MAX_LINK_LENGTH &&
                current.library.length <= MAX_LINK_LENGTH,
        ) { "link_size" }
        // Only an active link returns its address to the page; other kinds send an empty playlist.
        val visibleLink = if (kind == SourceKind.LINK) current.playlist else ""
        // Kept in a variable so the collection capability can be added after the document is
        // assembled.
        val capabilities = JSONArray().put("sources")
        val document = JSONObject()
            .put("schema", 1)
            .put("revision", current.revision)
            .put("capabilities", capabilities)
            .put(
                "sources",
                JSONObject()
                    .put("kind", kind.wire)
                    .put("playlist", visibleLink)
                    .put("library", current.library),
            )
        if (collection != null) {
            capabilities.put(COLLECTION_CAPABILITY)
            val entries = JSONArray()
            for (entry in collection) {
                // Every row needs a valid wire id and a bounded name.
                require(SOURCE_ID.matches(entry.id) && entry.name.length <= 255) { "collection" }
                val row = JSONObject()
                    .put("id", entry.id).put("name", entry.name)
                    .put("main", entry.main).put("enabled", entry.enabled)
                // A null error leaves the key out rather than writing JSON null.
                if (entry.error != null) row.put("error", entry.error)
                entries.put(row)
            }
            document.put("collection", entries)
            // The notice is written only along with a collection, so with a null collection it is
            // dropped.
            if (notice != null) document.put("notice", notice)
        }
        return document.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Untrusted bytes are validated fail-closed. The body's mutation id and base revision must equal
     * the outer values; they are never accepted in their place.
     */
    fun parse(bytes: ByteArray, outerId: String, outerRevision: String): Mutation {
        // Empty input fails here as well as input over 131072 bytes.
        require(bytes.isNotEmpty() && bytes.size <= MAX_DOCUMENT_BYTES) { "document_size" }
        require(MUTATION.matches(outerId) && REVISION.matches(outerRevision)) { "delivery" }
        val validated = try {
            // REPORT makes malformed UTF-8 throw instead of being replaced with substitute
            // characters.
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            JSONObject(decoder.decode(ByteBuffer.wrap(bytes)).toString())
        } catch (e: Exception) { throw IllegalArgumentException("source_document") }
        // A missing kind also takes this path, and parseMutation then decodes the bytes again and
        // demands kind "sources".
        if (validated.opt("kind") != "collection") {
            return Mutation.Sources(parseMutation(bytes, outerId, outerRevision))
        }
        // Every failure below, including require calls and type errors from getJSONObject or
        // getJSONArray, is rethrown as "source_document".
        return try {
            // Set equality: any extra key or any missing key fails.
            require(keys(validated) == setOf("schema", "mutation_id", "base_revision", "kind", "changes"))
            require(validated.opt("schema") == 1)
            require(validated.opt("mutation_id") == outerId &&
                validated.opt("base_revision") == outerRevision)
            val changes = validated.getJSONObject("changes")
            val fields = keys(changes)
            // changes must hold at least one field, and only add, enable or remove.
            require(fields.isNotEmpty() &&
                fields.all { it == "add" || it == "enable" || it == "remove" })
            val add: String? = if ("add" in fields) {
                val raw = changes.get("add")
                // The link must already be in normalised form, so a link that normaliseLink would
                // change is rejected rather than rewritten.
                require(raw is String && raw.length <= MAX_LINK_LENGTH &&
                    PlaylistSourcePolicy.acceptsLink(raw) &&
                    PlaylistSourcePolicy.normaliseLink(raw) == raw)
                raw
            } else null
            val enable = linkedMapOf<String, Boolean>()
            if ("enable" in fields) {
                val flags = changes.getJSONObject("enable")
                for (key in keys(flags)) {
                    val value = flags.get(key)
                    require(SOURCE_ID.matches(key) && value is Boolean)
                    enable[key] = value
                }
                // An "enable" object that is present but empty fails, as does one with more than
                // 64 ids.
                require(enable.isNotEmpty() && enable.size <= MAX_COLLECTION_EDITS)
            }
            val remove = mutableListOf<String>()
            if ("remove" in fields) {
                val ids = changes.getJSONArray("remove")
                // remove must list 1 to 64 ids.
                require(ids.length() in 1..MAX_COLLECTION_EDITS)
                for (index in 0 until ids.length()) {
                    val id = ids.get(index)
                    // Duplicates are refused: for ["a","a"] the second "a" is already in remove.
                    require(id is String && SOURCE_ID.matches(id) && id !in remove)
                    remove.add(id)
                }
            }
            // An id may not be both switched and removed in the same document.
            require(remove.none { it in enable })
            Mutation.Collection(
                CollectionPatch(outerRevision, add, enable, remove),
            )
        } catch (e: Exception) { throw IllegalArgumentException("source_document") }
    }

    /**
     * Repeats the size and delivery checks so it can also be called directly, not only from parse.
     */
    fun parseMutation(
        bytes: ByteArray,
        outerId: String,
        outerRevision: String,
    ): WebEditorSourceChange.Patch {
        require(bytes.isNotEmpty() && bytes.size <= MAX_DOCUMENT_BYTES) { "document_size" }
        require(MUTATION.matches(outerId) && REVISION.matches(outerRevision)) { "delivery" }
        try {
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val document = JSONObject(decoder.decode(ByteBuffer.wrap(bytes)).toString())
            require(
                keys(document) ==
                    setOf("schema", "mutation_id", "base_revision", "kind", "changes"),
            )
            // kind must be exactly "sources", unlike parse, which sends every kind except
            // "collection" here.
            require(document.opt("schema") == 1 && document.opt("kind") == "sources")
            require(
                document.opt("mutation_id") == outerId &&
                    document.opt("base_revision") == outerRevision,
            )
            val changes = document.getJSONObject("changes")
            val fields = keys(changes)
            require(
                fields.isNotEmpty() &&
                    fields.all { it == "playlist" || it == "library" },
            )
            // A field that is absent becomes null. Because changes is non-empty, at least one of
            // the two links is non-null.
            return WebEditorSourceChange.Patch(
                outerRevision,
                readLink(changes, "playlist"),
                readLink(changes, "library"),
            )
        } catch (e: Exception) {
            throw IllegalArgumentException("source_document")
        }
    }

    /**
     * Checks only the type and the length. Unlike a collection add, the link is not passed through
     * PlaylistSourcePolicy, and an empty string is accepted.
     */
    private fun readLink(values: JSONObject, key: String): String? {
        if (key !in keys(values)) return null
        val value = values.get(key)
        require(value is String && value.length <= MAX_LINK_LENGTH)
        return value
    }

    /**
     * The set of key names in the object.
     */
    private fun keys(value: JSONObject): Set<String> =
        value.keys().asSequence().toSet()
}
