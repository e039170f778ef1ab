/*
 * Holds the fields of one details element; each getter returns the text of the first parsed child
 * whose name contains its key.
 */
package com.velmevik.main.managers.library.objects;

import com.velmevik.main.access.EpisodeAge;
import com.velmevik.main.managers.library.base.LibraryObject;

public class Film extends LibraryObject {

    public Film() {
    }

    @Override
    public String getTag() {
        return "details";
    }

    public String getId() {
        return getValue("id");
    }

    public String getName() {
        return getValue("name");
    }

    public String getPosterUrl() {
        return getValue("poster");
    }

    public String getYear() {
        return getValue("year");
    }

    public String getLength() {
        return getValue("length");
    }

    public String getGenres() {
        return getValue("genres");
    }

    public String getCountries() {
        return getValue("countries");
    }

    /**
     * Substring matching means rating also matches rating_kp and rating_imdb, so this returns
     * whichever of those children appears first in the element.
     */
    public String getRating() {
        return getValue("rating");
    }

    public String getRatingKp() {
        return getValue("rating_kp");
    }

    public String getRatingImdb() {
        return getValue("rating_imdb");
    }

    public String getDirector() {
        return getValue("director");
    }

    public String getActors() {
        return getValue("actors");
    }

    public String getDescription() {
        return getValue("description");
    }

    /**
     * The key comes from EpisodeAge.providerTag() rather than from a literal.
     */
    public String getAgeMpaa() {
        return getValue(EpisodeAge.providerTag());
    }

    public String getStreamUrl() {
        return getValue("stream_url");
    }
}
