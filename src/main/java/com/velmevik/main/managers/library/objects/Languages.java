/*
 * A list of Language objects, tagged "langs", whose entries use the tag "lang".
 */
package com.velmevik.main.managers.library.objects;

import com.velmevik.main.managers.library.base.LibraryObjects;

public class Languages extends LibraryObjects<Language> {

    @Override
    public String getTag() {
        return "langs";
    }

    @Override
    public String getItemTag() {
        return "lang";
    }

}
