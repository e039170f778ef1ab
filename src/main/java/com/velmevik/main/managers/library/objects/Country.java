/*
 * A single country element; the base parser reads its text into value.
 */
package com.velmevik.main.managers.library.objects;

import com.velmevik.main.managers.library.base.LibraryObject;

public class Country extends LibraryObject {

    public Country() {
    }

    @Override
    public String getTag() {
        return "country";
    }
}
