/*
 * A single library object identified by the tag "lang".
 */
package com.velmevik.main.managers.library.objects;

import com.velmevik.main.managers.library.base.LibraryObject;

public class Language extends LibraryObject {
    @Override
    public String getTag() {
        return "lang";
    }
}
