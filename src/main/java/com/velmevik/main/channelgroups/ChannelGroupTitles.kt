package com.velmevik.main.channelgroups

/**
 * Pure selection of titles that can seed an editor's group list. Source
 * order is preserved; exact duplicates and case-insensitive collisions vanish.
 */
object ChannelGroupTitles {

    @JvmStatic
    @JvmOverloads
    fun newTitles(
        playlistGroups: Iterable<String>,
        reserved: Iterable<String>,
        canonical: (String) -> String = { key(it) }
    ): List<String> {
        // exact holds reserved titles and titles already seen, so an exact repeat of either is
        // skipped.
        val exact = HashSet<String>()
        val canonicalTitles = HashSet<String>()
        for (title in reserved) {
            // Empty titles are never reserved and never returned.
            if (title.isEmpty()) continue
            exact.add(title)
            canonicalTitles.add(canonical(title))
        }

        val result = ArrayList<String>()
        for (title in playlistGroups) {
            if (title.isEmpty() || !exact.add(title)) continue
            // The first spelling wins. With reserved "News", "NEWS" is dropped, and of "Sport",
            // "SPORT" only "Sport" is kept.
            if (canonicalTitles.add(canonical(title))) {
                result.add(title)
            }
        }
        return result
    }

    /**
     * Case-insensitive collision key: each character is folded to upper case
     * first, then to lower case.
     */
    @JvmStatic
    fun key(title: String): String =
        title.map { it.uppercaseChar().lowercaseChar() }.joinToString(separator = "")
}
