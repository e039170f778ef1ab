/*
 * Reads one XML element into a list of child-name/text pairs plus one loose text value, advancing
 * a pull parser until the element's own closing tag. It stops on that tag, so the caller's next()
 * steps past it. Subclasses supply only the tag through getTag and read fields through getValue.
 */
package com.velmevik.main.managers.library.base;

import androidx.core.util.Pair;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public abstract class LibraryObject extends LibraryBase {
    protected ArrayList<Pair<String, String>> values;
    String value;

    public String getValue() {
        return value;
    }

    /**
     * Returns the text of the first pair whose field name contains key as a substring, or null
     * when nothing was parsed or nothing matches.
     */
    public String getValue(String key) {
        if (values == null) {
            return null;
        }
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).first.contains(key)) {
                return values.get(i).second;
            }
        }
        return null;
    }

    public void parse(XmlPullParser xpp, int offset) throws Exception {
        int eventType = xpp.getEventType();
        String field = null;
        final String objectTag = getTag();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                final String name = xpp.getName();
                field = name;
            } else if (eventType == XmlPullParser.END_TAG) {
                final String name = xpp.getName();
                // End
                if (LibraryObjectPolicy.matchesTag(objectTag, name)) {
                    break;
                }
                // Cancel field name
                field = null;
            } else if (eventType == XmlPullParser.TEXT) {
                if (field != null) {
                    // Create array list
                    if (values == null) {
                        values = new ArrayList<>();
                    }
                    values.add(new Pair<>(field, xpp.getText()));
                } else {
                    // Text with no open field goes here, for example Drama in <genre>Drama</genre>
                    // when parsing starts just past the start tag; each later such text replaces
                    // it.
                    value = xpp.getText();
                }
            }
            // Next
            eventType = xpp.next();
        }
    }

    public abstract String getTag();
}
