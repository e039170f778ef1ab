/*
 * A single genre element whose text the base parser stores as value.
 */
package com.velmevik.main.managers.library.objects;

import com.velmevik.main.managers.library.base.LibraryObject;

public class Genre extends LibraryObject {

    public Genre() {
    }

    @Override
    public String getTag() {
        return "genre";
    }
}
