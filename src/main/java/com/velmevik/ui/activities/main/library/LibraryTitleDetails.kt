package com.velmevik.ui.activities.main.library

import com.velmevik.main.managers.library.objects.Film
import com.velmevik.main.managers.library.objects.Item

/**
 * Per-item page state.
 */
class LibraryTitleDetails(@JvmField val url: String) {
    @JvmField var film: Film? = null
    @JvmField var seasons: List<@JvmSuppressWildcards Item>? = null
    @JvmField var nextSeason: Int = 0
    @JvmField var serialAge: String? = null
    /** The series's own provider id. */
    @JvmField var serialId: String? = null
    /**
     * episodes is filled in place and never replaced, so held references stay valid.
     */
    @JvmField val episodes = ArrayList<LibraryEpisodeRow>()
    @JvmField val seasonEpisodes = HashMap<Int, List<Item>>()
    @JvmField var loading = true
    @JvmField var failed = false
    @JvmField var headDone = false

    /**
     * A title counts as a serial once seasons is set, even to an empty list.
     */
    val isSerial: Boolean get() = seasons != null

    /** The episode cached at [pos], or null when [pos] is out of range. */
    fun episodeAt(pos: Int): LibraryEpisodeRow? = episodes.getOrNull(pos)
}
