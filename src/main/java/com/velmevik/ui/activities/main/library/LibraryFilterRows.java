/*
 * Builds the ordered list of filter keys. age_filter appears only when restriction is true, and it
 * always sits just before clear_filters. For example, rows(false) gives five keys and rows(true)
 * gives six.
 */
package com.velmevik.ui.activities.main.library;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure, Android-free list of library filter slots.
 */
public final class LibraryFilterRows {

    private LibraryFilterRows() {
    }

    public static List<String> rows(boolean restriction) {
        List<String> rows = new ArrayList<>();
        rows.add("sorting_filter");
        rows.add("years_filter");
        rows.add("genres_filter");
        rows.add("languages_filter");
        if (restriction) rows.add("age_filter");
        rows.add("clear_filters");
        return rows;
    }

    /**
     * Returns true only for the age key, and only when restriction is on.
     */
    public static boolean asksCode(String key, boolean restriction) {
        return restriction && "age_filter".equals(key);
    }
}
