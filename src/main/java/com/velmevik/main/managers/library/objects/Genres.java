/*
 * Container of genre elements under a genres tag, each parsed into a Genre.
 */
package com.velmevik.main.managers.library.objects;

import com.velmevik.main.managers.library.base.LibraryObjects;

public class Genres extends LibraryObjects<Genre> {

    public Genres() {
    }

    @Override
    public String getTag() {
        return "genres";
    }

    @Override
    public String getItemTag() {
        return "genre";
    }
}
