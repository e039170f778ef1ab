/*
 * Container of category elements under a categories tag; each is built and parsed as a Category
 * through the base class.
 */
package com.velmevik.main.managers.library.objects;

import com.velmevik.main.managers.library.base.LibraryObjects;

public class Categories extends LibraryObjects<Category> {

    public Categories() {
    }

    @Override
    public String getTag() {
        return "categories";
    }

    @Override
    public String getItemTag() {
        return "category";
    }
}
