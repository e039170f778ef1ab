/*
 * Parses a filter element into three always-present lists of years, genres and languages. Each
 * child start tag is classified by LibraryFilterPolicy.groupForTag and handed to the matching
 * list, which reads up to its own closing tag. Other tags are passed over, and reading stops at
 * the closing filter tag.
 */
package com.velmevik.main.managers.library.objects;

import com.velmevik.main.managers.library.base.LibraryObject;

import org.xmlpull.v1.XmlPullParser;

public class Filters extends LibraryObject {
    Years years;
    Genres genres;
    Languages languages;

    public Filters() {
        years = new Years();
        genres = new Genres();
        languages = new Languages();
    }

    public Years getYears() {
        return years;
    }

    public Genres getGenres() {
        return genres;
    }

    public Languages getLanguages() {
        return languages;
    }

    @Override
    public String getTag() {
        return "filter";
    }

    /**
     * No fields or loose text are kept, so getValue on a Filters returns null.
     */
    @Override
    public void parse(XmlPullParser xpp, int offset) throws Exception {
        int eventType = xpp.getEventType();
        final String objectTag = getTag();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                final String name = xpp.getName();
                switch (LibraryFilterPolicy.groupForTag(name)) {
                    case GENRES: {
                        // Genres parses from its own start tag and creates its list there, so a
                        // second genres block adds to the same list.
                        genres.parse(xpp, 0);
                        break;
                    }
                    case YEARS: {
                        years.parse(xpp, 0);
                        break;
                    }
                    case LANGUAGES: {
                        languages.parse(xpp, 0);
                        break;
                    }
                    default:
                        break;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                final String name = xpp.getName();
                // End
                if (name.equalsIgnoreCase(objectTag)) {
                    break;
                }
            }
            // Next
            eventType = xpp.next();
        }
    }
}
