/*
 * Adapts one nested catalog entry to the library Item type, treating it as a folder when it has a
 * folder URL and as a playable leaf when it has a stream URL. The constructor refuses entries that
 * have both URLs, neither URL or a blank one. It then derives two SHA-256 based ids: the item
 * identity from the catalog identity and the destination, and catalogKey from the catalog identity
 * alone. Leaf items also build a NestedCatalogFilm from those ids, which asFilm returns. Most
 * descriptive getters return fixed empty strings.
 */
package com.velmevik.main.library.content

import com.velmevik.main.managers.library.objects.Film
import com.velmevik.main.managers.library.objects.Item
import java.security.MessageDigest

/**
 * Library item wrapping a nested catalog entry that is either a folder or a playable film.
 */
class NestedCatalogItem(
    val entry: IptvXmlCatalog.Entry,
    catalogIdentity: String,
    val documentUrl: String,
) : Item() {

    private val identity: String
    private val destination: String
    private val folder: Boolean
    val catalogKey: String
    private val film: Film?

    init {
        val folderUrl = entry.folderUrl
        val streamUrl = entry.streamUrl
        require(catalogIdentity.isNotBlank()) { REFUSED }
        require(folderUrl == null || folderUrl.isNotBlank()) { REFUSED }
        require(streamUrl == null || streamUrl.isNotBlank()) { REFUSED }
        // Exactly one destination must be set: both null gives false != false and both set gives
        // true != true, so either case is refused.
        require((folderUrl == null) != (streamUrl == null)) { REFUSED }
        folder = folderUrl != null
        // checkNotNull cannot fail here, because the check above guarantees streamUrl is set
        // whenever folderUrl is null.
        destination = folderUrl ?: checkNotNull(streamUrl)
        identity = stableId(catalogIdentity, destination)
        // Hashing with an empty destination gives every item of the same catalog identity the same
        // key.
        catalogKey = stableId(catalogIdentity, "")
        film = if (folder) {
            null
        } else {
            NestedCatalogFilm(
                identity,
                catalogKey,
                entry,
                destination,
            )
        }
    }

    val isFolder: Boolean
        get() = folder

    fun asFilm(): Film? = film

    override fun getId(): String = identity

    override fun getName(): String = entry.title

    override fun getDescription(): String = entry.description

    /**
     * Poster and logo both come from logoUrl and are empty when it is null.
     */
    override fun getPoster(): String = entry.logoUrl.orEmpty()

    override fun getLogo(): String = entry.logoUrl.orEmpty()

    override fun getUrl(): String = destination

    override fun getType(): String = if (folder) FOLDER_TYPE else "Фильм"

    override fun getAgeMpaa(): String = if (entry.adult) ADULT_AGE else ""

    /**
     * Fields that the entry does not carry are returned as empty strings.
     */
    override fun getYear(): String = ""

    override fun getLength(): String = ""

    override fun getGenres(): String = ""

    override fun getCountries(): String = ""

    override fun getRating(): String = ""

    override fun getDirector(): String = ""

    override fun getActors(): String = ""

    override fun getAdded(): String = ""

    override fun toString(): String = "NestedCatalogItem(${if (folder) FOLDER_TYPE else "leaf"}, $identity)"

    companion object {
        const val ID_PREFIX = "xml:"
        const val FOLDER_TYPE = "folder"
        const val ADULT_AGE = "18+"
        const val REFUSED = "nested catalog entry is not a single valid destination"
        private const val HEX = "0123456789abcdef"

        private fun stableId(catalogIdentity: String, destination: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(catalogIdentity)
            digest.update(destination)
            val bytes = digest.digest()
            // SHA-256 yields 32 bytes, so each id is the prefix plus 64 lowercase hex characters;
            // a byte of -1 becomes "ff" and a byte of 10 becomes "0a".
            return ID_PREFIX + buildString(bytes.size * 2) {
                for (value in bytes) {
                    val unsigned = value.toInt() and 0xFF
                    append(HEX[unsigned ushr 4])
                    append(HEX[unsigned and 0x0F])
                }
            }
        }

        // Length-prefixes each part so that different splits of the same text hash differently.
        private fun MessageDigest.update(part: String) {
            val bytes = part.toByteArray(Charsets.UTF_8)
            val size = bytes.size
            // The length goes first as four big-endian bytes, so "ab" feeds 00 00 00 02 and then
            // its two UTF-8 bytes.
            update(byteArrayOf((size ushr 24).toByte(), (size ushr 16).toByte(), (size ushr 8).toByte(), size.toByte()))
            update(bytes)
        }
    }
}
