/*
 * A list of library items, tagged "items", whose entries use the tag "item"; loadByFile fills one
 * from a card's related block.
 */
package com.velmevik.main.managers.library.objects;

import com.velmevik.main.managers.library.base.LibraryObjects;

public class Items extends LibraryObjects<Item> {

    @Override
    public String getTag() {
        return "items";
    }

    @Override
    public String getItemTag() {
        return "item";
    }

}
