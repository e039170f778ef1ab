package com.velmevik.ui.activities.main.library;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure builder for the active library filters summary shown in the header line.
 * Android-free so it stays easy to test.
 */
public final class LibraryFiltersSummary {

    static final String SEPARATOR = ", ";

    private LibraryFiltersSummary() {
    }

    /**
     * Joins the trimmed, non-empty filter values into a single line.
     *
     * @return the summary, or empty when nothing is filtered.
     */
    public static String text(String sorting, String year, String genre, String language, String age) {
        // Parts keep the order sorting, year, genre, language, age. (" Name ", null, "", "en",
        // null) gives "Name, en".
        List<String> parts = new ArrayList<>();
        add(parts, sorting);
        add(parts, year);
        add(parts, genre);
        add(parts, language);
        add(parts, age);
        if (parts.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(parts.get(0));
        for (int i = 1; i < parts.size(); i++) {
            builder.append(SEPARATOR).append(parts.get(i));
        }
        return builder.toString();
    }

    /**
     * Returns the category name when the applied value is not blank,
     * otherwise empty.
     */
    public static String nameIfApplied(String applied, String name) {
        // A value of only whitespace counts as not applied.
        boolean set = applied != null && !applied.trim().isEmpty();
        return set ? name : "";
    }

    // Number of non-empty filter values.
    public static int count(String sorting, String year, String genre, String language, String age) {
        // Uses the same filtering as text, so the count always equals the number of parts joined
        // there.
        List<String> parts = new ArrayList<>();
        add(parts, sorting);
        add(parts, year);
        add(parts, genre);
        add(parts, language);
        add(parts, age);
        return parts.size();
    }

    /**
     * Null and whitespace-only values are dropped. Kept values are trimmed.
     */
    private static void add(List<String> parts, String value) {
        if (value == null) return;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return;
        parts.add(trimmed);
    }
}
