/*
 * Normalises user-supplied playlist links and screens links and file names.
 */
package com.velmevik.main.playlist

object PlaylistSourcePolicy {

    private const val NBSP = '\u00A0'
    private const val BOM = '\uFEFF'
    private val SCHEMES = listOf("http://", "https://")
    private val FILE_SUFFIXES = listOf(".m3u", ".m3u8")

    @JvmStatic
    fun normaliseLink(raw: String?): String {
        if (raw == null) return ""
        val builder = StringBuilder(raw.length)
        for (index in raw.indices) {
            val char = raw[index]
            if (char.isISOControl() || char == NBSP || char == BOM) continue
            builder.append(char)
        }
        return builder.toString().trim()
    }

    @JvmStatic
    fun acceptsLink(raw: String?): Boolean {
        val link = normaliseLink(raw)
        if (link.contains(' ')) return false
        val scheme = SCHEMES.firstOrNull { link.startsWith(it, ignoreCase = true) } ?: return false
        return link.length > scheme.length
    }

    @JvmStatic
    fun isPlaylistFile(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        return FILE_SUFFIXES.any { name.endsWith(it, ignoreCase = true) }
    }
}
