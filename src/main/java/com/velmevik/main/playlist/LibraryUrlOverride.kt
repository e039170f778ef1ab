package com.velmevik.main.playlist

/**
 * Library URL-override policy.
 *
 * A push claim may carry a "library" field, the library base URL. A link that
 * fails acceptance yields an empty url rather than the saved one.
 */
object LibraryUrlOverride {
    /** The only tag namespace a library override may replace. */
    const val LIBRARY_TAG = "Library"

    /**
     * The replacement base for [tag], or null when the override must not
     * apply at all.
     *
     * @param tag library-code tag being fetched.
     * @param savedLibraryLink the claim's raw library value (null = none saved).
     * @return the saved link, or "" when a link was saved but is not acceptable.
     */
    @JvmStatic
    fun resolve(tag: String?, savedLibraryLink: String?): String? {
        // Exact, case-sensitive match; a null or other tag never gets an override.
        if (tag != LIBRARY_TAG) return null
        if (savedLibraryLink.isNullOrEmpty()) return null // explicit save of nothing: no claim
        // A link failing the playlist policy yields "" instead of the link.
        return if (PlaylistSourcePolicy.acceptsLink(savedLibraryLink)) savedLibraryLink else ""
    }

    /**
     * The provider version endpoint for a library request.
     * Returns null when a library link is saved or the provider base is
     * missing, so a custom URL root never receives the provider version request.
     */
    @JvmStatic
    fun providerVersionEndpoint(providerBase: String?, savedLibraryLink: String?): String? {
        // A saved library link suppresses the provider request even when a provider base exists.
        if (!savedLibraryLink.isNullOrEmpty() || providerBase.isNullOrEmpty()) return null
        // No separator handling: base "b" gives "b/content_version", base "b/" gives
        // "b//content_version".
        return providerBase + "/content_version"
    }
}
