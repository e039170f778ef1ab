/*
 * Container of country elements under a countries tag, each parsed into a Country whose text
 * becomes its value.
 */
package com.velmevik.main.managers.library.objects;

import com.velmevik.main.managers.library.base.LibraryObjects;

public class Countries extends LibraryObjects<Country> {

    public Countries() {
    }

    @Override
    public String getTag() {
        return "countries";
    }

    @Override
    public String getItemTag() {
        return "country";
    }
}
