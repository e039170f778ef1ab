/*
 * Container of collection elements under a collections tag; each is built by reflection and parsed
 * as its own LibraryObjects.
 */
package com.velmevik.main.managers.library.objects;

import com.velmevik.main.managers.library.base.LibraryObjects;

public class Collections extends LibraryObjects<Collection> {

    public Collections() {
    }

    @Override
    public String getTag() {
        return "collections";
    }

    @Override
    public String getItemTag() {
        return "collection";
    }
}
