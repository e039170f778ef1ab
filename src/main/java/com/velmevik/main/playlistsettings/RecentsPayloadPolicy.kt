package com.velmevik.main.playlistsettings

import com.velmevik.ui.activities.main.library.LibraryEpisodeLabels

/** Which recent-films rows can be merged by identity. */
object RecentsPayloadPolicy {

    /**
     * Whether a row can be reconciled against the local one: it needs a non-zero id
     * and a title that is not a provider placeholder.
     */
    @JvmStatic
    fun mergeable(id: Int, title: String?): Boolean =
        id != 0 && !LibraryEpisodeLabels.isProviderPlaceholder(title)
}
