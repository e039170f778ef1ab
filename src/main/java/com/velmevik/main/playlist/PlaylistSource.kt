/*
 * Stores the one current playlist source, either a link or a file, as string settings read and
 * written through the project's dbManager. A library link is kept separately. Each getter returns
 * an empty string for an absent value, and the kind setting decides whether the link fields or the
 * file fields are meaningful.
 */
package com.velmevik.main.playlist

import com.velmevik.main.Project

object PlaylistSource {

    private const val KEY_KIND = "playlist_source_kind"
    private const val KEY_LINK = "playlist_source_link"
    private const val KEY_FILE = "playlist_source_file"
    private const val KEY_LABEL = "playlist_source_label"

    private const val KEY_ORIGIN = "playlist_source_origin"

    private const val KIND_LINK = "link"

    private const val KIND_FILE = "file"

    enum class Kind {
        NONE,
        LINK,
        FILE,
    }

    @JvmStatic
    fun kind(): Kind =
        when (read(KEY_KIND)) {
            KIND_LINK -> Kind.LINK
            KIND_FILE -> Kind.FILE
            else -> Kind.NONE
        }

    @JvmStatic
    fun present(): Boolean = kind() != Kind.NONE

    @JvmStatic
    fun link(): String = read(KEY_LINK)

    @JvmStatic
    fun filePath(): String = read(KEY_FILE)

    @JvmStatic
    fun label(): String = read(KEY_LABEL)

    @JvmStatic
    fun origin(): String = read(KEY_ORIGIN)

    @JvmStatic
    fun saveLink(url: String?) {
        // Both save methods write every source key and blank the other kind's fields, so nothing
        // from a previous source is left behind. The normalised link also becomes the label.
        val link = PlaylistSourcePolicy.normaliseLink(url)
        write(KEY_KIND, KIND_LINK)
        write(KEY_LINK, link)
        write(KEY_FILE, "")
        write(KEY_LABEL, link)
        write(KEY_ORIGIN, "")
    }

    @JvmStatic
    fun saveFile(path: String?, label: String?, origin: String?) {
        write(KEY_KIND, KIND_FILE)
        write(KEY_LINK, "")
        write(KEY_FILE, path ?: "")
        write(KEY_LABEL, label ?: "")
        write(KEY_ORIGIN, origin ?: "")
    }

    @JvmStatic
    fun clear() {
        write(KEY_KIND, "")
        write(KEY_LINK, "")
        write(KEY_FILE, "")
        write(KEY_LABEL, "")
        write(KEY_ORIGIN, "")
        // clear also empties the library link, which neither save method touches.
        write(KEY_LIBRARY_LINK, "")
    }

    private const val KEY_LIBRARY_LINK = "playlist_library_link"
    @JvmStatic
    fun libraryLink(): String = read(KEY_LIBRARY_LINK)

    @JvmStatic
    fun saveLibraryLink(url: String?) {
        write(KEY_LIBRARY_LINK, PlaylistSourcePolicy.normaliseLink(url))
    }

    private fun read(key: String): String =
        Project.getProject().dbManager.getSettingsValue(key) ?: ""

    private fun write(key: String, value: String) {
        Project.getProject().dbManager.setSettingsValue(key, value)
    }
}
