/*
 * A collection element with name and url fields and one nested item list, which the parse hook
 * hands to items whenever an items start tag appears.
 */
package com.velmevik.main.managers.library.objects;

import com.velmevik.main.managers.library.base.LibraryObjects;

import org.xmlpull.v1.XmlPullParser;

public class Collection extends LibraryObjects<Items> {
    public Items items;

    public Collection() {
        items = new Items();
    }

    @Override
    public String getTag() {
        return "collection";
    }

    @Override
    public String getItemTag() {
        return null;
    }

    public String getName() {
        return getValue("name");
    }

    public String getUrl() {
        return getValue("url");
    }

    /**
     * Returning true keeps the base parser from treating items as a plain field.
     */
    @Override
    public Boolean parse(String field, XmlPullParser xpp) throws Exception {
        boolean result = false;
        if (field.equalsIgnoreCase("items")) {
            items.parse(xpp, 0);
            result = true;
        }
        return result;
    }
}
