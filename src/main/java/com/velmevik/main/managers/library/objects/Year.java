/*
 * A single library object identified by the tag "year".
 */
package com.velmevik.main.managers.library.objects;

import com.velmevik.main.managers.library.base.LibraryObject;

public class Year extends LibraryObject {
    @Override
    public String getTag() {
        return "year";
    }
}
