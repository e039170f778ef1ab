package com.velmevik.ui.activities.main.library

import com.velmevik.main.managers.library.objects.Item

/** One episode line of a series card: the episode, its zero-based season and episode, its label. */
class LibraryEpisodeRow(
    @JvmField val item: Item,
    @JvmField val seasonIndex: Int,
    @JvmField val episodeIndex: Int,
    @JvmField val label: String,
)
