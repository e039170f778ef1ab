/*
 * Maps a list tag to its filter group ignoring case, so "Genres" becomes GENRES, while null, empty
 * or unknown tags map to NONE.
 */
package com.velmevik.main.managers.library.objects;

public final class LibraryFilterPolicy {

    public enum Group { GENRES, YEARS, LANGUAGES, NONE }

    private LibraryFilterPolicy() { }

    public static Group groupForTag(String tag) {
        if (tag == null || tag.isEmpty()) return Group.NONE;
        if (tag.equalsIgnoreCase("genres")) return Group.GENRES;
        if (tag.equalsIgnoreCase("years")) return Group.YEARS;
        if (tag.equalsIgnoreCase("langs")) return Group.LANGUAGES;
        return Group.NONE;
    }

}
