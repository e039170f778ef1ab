/*
 * Adapts one IptvXmlCatalog.Entry and a resolved stream address into the Film type, so a catalog
 * item can be listed like any film. Title, description, poster and adult flag come from the entry.
 * The constructor's identity string serves as both the film id and nestedIdentity.
 */
package com.velmevik.main.library.content

import com.velmevik.main.managers.library.objects.Film

internal class NestedCatalogFilm(
    private val identity: String,
    override val nestedCatalogKey: String,
    private val entry: IptvXmlCatalog.Entry,
    private val stream: String
) : Film(), NestedCatalogFilmIdentity {
    override val nestedIdentity: String get() = identity
    override fun getId(): String = identity
    override fun getName(): String = entry.title
    override fun getDescription(): String = entry.description
    override fun getPosterUrl(): String = entry.logoUrl.orEmpty()
    /**
     * Adult entries get "18+", and all others get an empty string.
     */
    override fun getAgeMpaa(): String = if (entry.adult) "18+" else ""
    override fun getStreamUrl(): String = stream
    // The catalog entry carries none of the following fields, so they stay empty.
    override fun getYear(): String = ""; override fun getLength(): String = ""; override fun getGenres(): String = ""
    override fun getCountries(): String = ""; override fun getRating(): String = ""; override fun getRatingKp(): String = ""
    override fun getRatingImdb(): String = ""; override fun getDirector(): String = ""; override fun getActors(): String = ""
    override fun toString(): String = "NestedCatalogFilm($identity)"
}
