/*
 * A list of Year objects, tagged "years", whose entries use the tag "year".
 */
package com.velmevik.main.managers.library.objects;

import com.velmevik.main.managers.library.base.LibraryObjects;

public class Years extends LibraryObjects<Year> {

    @Override
    public String getTag() {
        return "years";
    }

    @Override
    public String getItemTag() {
        return "year";
    }

}
