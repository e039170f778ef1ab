/*
 * Turns an owner push JSON object into a Claim whose source is link, file or invalid. The claim
 * carries playlist and library links normalised by the playlist policy, a trimmed zone and an
 * optional checked file descriptor. parse only pulls raw values out of the JSON and hands them to
 * parseFields, so the decision logic runs on plain values. usable then judges a parsed claim. A
 * file descriptor is kept only when its name, byte count and hash all pass their checks; otherwise
 * it is null.
 */
package com.velmevik.main.playlist

import java.math.BigDecimal
import org.json.JSONObject

/**
 * Owner push claim payload.
 *
 * A payload without a source field is treated as a link claim. A present
 * source discriminator must be one of the two known values; an unknown value
 * is invalid.
 */
object PlaylistClaimPayload {

    data class FileClaim(
            val name: String,
            val bytes: Long,
            val sha256: String
    )

    enum class Source {
        LINK,
        FILE,
        INVALID
    }

    data class Claim(
            val source: Source,
            val playlist: String,
            val library: String,
            val zone: String,
            val file: FileClaim? = null
    )

    private const val FIELD_SOURCE = "source"
    private const val FIELD_PLAYLIST = "playlist"
    private const val FIELD_PLAYLIST_ALIAS = "playlist_url"
    private const val FIELD_LIBRARY = "library"
    private const val FIELD_ZONE = "zone"
    private const val FIELD_FILE = "file"
    private const val FIELD_FILE_NAME = "name"
    private const val FIELD_FILE_BYTES = "bytes"
    private const val FIELD_FILE_SHA256 = "sha256"
    private const val MAX_FILE_BYTES = 20L * 1024L * 1024L
    private const val MAX_LABEL_CHARS = 120
    private val SHA256 = Regex("[0-9a-fA-F]{64}")

    @JvmStatic
    fun parse(payload: JSONObject?): Claim {
        if (payload == null) {
            return Claim(Source.INVALID, "", "", "")
        }
        // A missing or non-object file field gives null here, so all three raw file values become
        // null and no descriptor is built. The as? casts likewise drop a name or hash that is not
        // a JSON string.
        val file = payload.optJSONObject(FIELD_FILE)
        return parseFields(
                hasSource = payload.has(FIELD_SOURCE),
                sourceValue = payload.optString(FIELD_SOURCE),
                playlistValue = payload.optString(FIELD_PLAYLIST)
                        .ifBlank { payload.optString(FIELD_PLAYLIST_ALIAS) },
                libraryValue = payload.optString(FIELD_LIBRARY),
                zoneValue = payload.optString(FIELD_ZONE),
                rawName = file?.opt(FIELD_FILE_NAME) as? String,
                rawBytes = file?.opt(FIELD_FILE_BYTES) as? Number,
                rawHash = file?.opt(FIELD_FILE_SHA256) as? String
        )
    }

    /**
     * Core of [parse], working on primitive values.
     */
    internal fun parseFields(
            hasSource: Boolean,
            sourceValue: String,
            playlistValue: String,
            libraryValue: String,
            zoneValue: String,
            rawName: String?,
            rawBytes: Number?,
            rawHash: String?
    ): Claim {
        // Only the presence of the key picks the LINK default, so a source key holding an empty
        // string maps to INVALID.
        val source = if (!hasSource) Source.LINK else when (sourceValue) {
            "link" -> Source.LINK
            "file" -> Source.FILE
            else -> Source.INVALID
        }

        return Claim(
                source = source,
                playlist = PlaylistSourcePolicy.normaliseLink(playlistValue),
                library = PlaylistSourcePolicy.normaliseLink(libraryValue),
                zone = zoneValue.trim(),
                file = parseFile(rawName, rawBytes, rawHash)
        )
    }

    /**
     * Link mode requires a currently accepted playlist; file mode requires a
     * valid file descriptor; an invalid source is never usable.
     */
    @JvmStatic
    fun usable(claim: Claim): Boolean {
        return when (claim.source) {
            Source.LINK -> PlaylistSourcePolicy.acceptsLink(claim.playlist)
            Source.FILE -> claim.file != null
            Source.INVALID -> false
        }
    }

    private fun parseFile(rawName: String?, rawBytes: Number?, rawHash: String?): FileClaim? {
        if (rawName == null || rawBytes == null || rawHash == null) return null
        val name = safeLabel(rawName)
        val bytes = exactLong(rawBytes) ?: return null
        val sha256 = rawHash.lowercase()
        val claim = FileClaim(name, bytes, sha256)
        // The name is tested after safeLabel, so a path made only of separators or control
        // characters is rejected. bytes must lie in 1..20 MiB, so 0 or 20971521 fail. The pattern
        // accepts hex in either case, and the stored hash is lowercased.
        return claim.takeIf {
            it.name.isNotBlank() &&
                    it.bytes in 1..MAX_FILE_BYTES &&
                    SHA256.matches(rawHash)
        }
    }

    private fun safeLabel(raw: String): String {
        // Keeps the last segment under either separator, so "a/b\c.m3u" becomes "c.m3u". It then
        // strips control characters, trims and caps the length.
        return raw.substringAfterLast('/')
                .substringAfterLast('\\')
                .filterNot(Char::isISOControl)
                .trim()
                .take(MAX_LABEL_CHARS)
    }

    /**
     * Going through the decimal text lets a whole-valued double such as 5.0 give 5, while 5.5 or a
     * value beyond Long range gives null.
     */
    private fun exactLong(value: Number): Long? {
        return runCatching { BigDecimal(value.toString()).longValueExact() }.getOrNull()
    }
}
