/*
 * Parses a JSON body through MiniJson into a snapshot with a top-level version and optional cinema
 * and serials sections. parse yields null rather than throwing for blank input, failed parsing, a
 * non-object root, or a missing or blank version.
 */
package com.velmevik.main.library.content

/** Content version info, parsed from a JSON document. */
data class ContentVersionSnapshot(
    val version: String,
    val cinema: Section? = null,
    val serials: Section? = null,
) {
  data class Section(
      val version: String,
      val count: String,
      val lastAdded: String,
  )

  companion object {
    @JvmStatic
    fun parse(body: String?): ContentVersionSnapshot? {
      if (body.isNullOrBlank()) return null
      // runCatching turns any MiniJson exception into null.
      val root = runCatching { MiniJson.parse(body) }.getOrNull() as? Map<*, *> ?: return null
      val version = root.stringOf("version")?.takeIf { it.isNotBlank() } ?: return null
      return ContentVersionSnapshot(
          version = version,
          cinema = root.sectionOf("cinema"),
          serials = root.sectionOf("serials"),
      )
    }

    private fun Map<*, *>.stringOf(key: String): String? = this[key] as? String

    /**
     * Accepts a JSON string or number, so count 12 and "12" both give "12".
     */
    private fun Map<*, *>.scalarOf(key: String): String? = when (val value = this[key]) {
      is String -> value
      is MiniJson.Number -> value.text
      else -> null
    }

    /**
     * A section is dropped unless it is an object with a non-blank version string; missing count
     * or last_added become empty strings.
     */
    private fun Map<*, *>.sectionOf(key: String): Section? {
      val section = this[key] as? Map<*, *> ?: return null
      val version = section.stringOf("version")?.takeIf { it.isNotBlank() } ?: return null
      return Section(
          version = version,
          count = section.scalarOf("count").orEmpty(),
          lastAdded = section.stringOf("last_added").orEmpty(),
      )
    }
  }
}
