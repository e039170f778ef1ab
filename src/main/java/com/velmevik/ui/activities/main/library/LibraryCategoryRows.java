/*
 * Static helpers for the library category rail that keep service rows apart from ordinary
 * categories. appendServiceRows adds one Category titled FILTERS_GROUP, which indexOfFiltersRow
 * later locates by that exact title. appliesOnHover treats the filters group and the filter keys
 * as rows that do not apply on hover.
 */
package com.velmevik.ui.activities.main.library;

import com.velmevik.main.managers.library.objects.Category;

import java.util.List;

/**
 * Pure row helpers for the library category rail.
 */
public final class LibraryCategoryRows {

    public static final String FILTERS_GROUP = "library_filters_group";
    public static final int HOVER_APPLY_DELAY_MS = 350;

    private LibraryCategoryRows() {
    }

    /**
     * Returns true for null and for any title not in the seven exact, case-sensitive keys:
     * "age_filter" gives false, while "Movies" or "Age_Filter" gives true.
     */
    public static boolean appliesOnHover(String title) {
        if (title == null) return true;
        return !(title.equals(FILTERS_GROUP)
                || title.equals("age_filter")
                || title.equals("sorting_filter")
                || title.equals("years_filter")
                || title.equals("genres_filter")
                || title.equals("languages_filter")
                || title.equals("clear_filters"));
    }

    /**
     * A null list is ignored. Calling this twice adds a second filters row, and indexOfFiltersRow
     * then finds only the first one.
     */
    public static void appendServiceRows(List<Category> items, String filtersValue) {
        if (items == null) return;
        items.add(row(FILTERS_GROUP, filtersValue));
    }

    /**
     * Skips null entries and returns the first matching index, or -1 when the list is null or has
     * no filters row.
     */
    public static int indexOfFiltersRow(List<Category> items) {
        if (items == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            Category category = items.get(i);
            if (category != null && FILTERS_GROUP.equals(category.getTitle())) {
                return i;
            }
        }
        return -1;
    }

    private static Category row(String title, String filter) {
        Category category = new Category();
        category.setTitle(title);
        // A null filtersValue leaves the new Category's filter at whatever its default is.
        if (filter != null) {
            category.setFilter(filter);
        }
        return category;
    }
}
