package com.velmevik.main.playlist

/**
 * Visibility of the video Library feature.
 */
object LibraryAccessPolicy {

    /**
     * True only when the library link is non-empty after normalisation by the
     * playlist policy.
     */
    @JvmStatic
    fun visible(libraryLink: String?): Boolean {
        // Only emptiness after normaliseLink matters here; acceptsLink is not consulted.
        return PlaylistSourcePolicy.normaliseLink(libraryLink).isNotEmpty()
    }

    /** Evaluate the current library link. */
    @JvmStatic
    fun visible(): Boolean = visible(PlaylistSource.libraryLink())
}
