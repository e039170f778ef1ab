package com.velmevik.main.library.content

import com.velmevik.main.managers.library.objects.Film

/**
 * Exposes an IptvXmlCatalog entry as a Film; id and nestedIdentity are the same identity.
 */
private class NestedCatalogFilm(
    private val identity: String,
    override val nestedCatalogKey: String,
    private val entry: IptvXmlCatalog.Entry,
    private val stream: String
) : Film(), NestedCatalogFilmIdentity {
    override val nestedIdentity: String get() = identity
    override val id: String get() = identity
    override val name: String get() = entry.title
    override val description: String get() = entry.description
    /**
     * A missing logo becomes an empty URL.
     */
    override val posterUrl: String get() = entry.logoUrl.orEmpty()
    /**
     * Only adult entries get "18+"; the rest stay unrated.
     */
    override val ageMpaa: String get() = if (entry.adult) "18+" else ""
    override val streamUrl: String get() = stream
    // The catalog entry carries none of the following fields, so they stay empty.
    override val year: String get() = ""; override val length: String get() = ""; override val genres: String get() = ""
    override val countries: String get() = ""; override val rating: String get() = ""; override val ratingKp: String get() = ""
    override val ratingImdb: String get() = ""; override val director: String get() = ""; override val actors: String get() = ""
    override fun toString(): String = "NestedCatalogFilm($identity)"
}
