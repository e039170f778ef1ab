/*
 * Shared predicates the library XML parsers use to end elements, skip or cap items and close
 * fields.
 */
package com.velmevik.main.managers.library.base;

public final class LibraryObjectPolicy {
    private LibraryObjectPolicy() {
    }

    /**
     * Case-insensitive; a null tag never matches anything.
     */
    public static boolean matchesTag(String tag, String name) {
        return tag != null && tag.equalsIgnoreCase(name);
    }

    public static boolean skipForOffset(int offset) {
        return offset > 0;
    }

    public static boolean reachedLimit(int itemCount, int itemsPerPage) {
        return itemCount >= itemsPerPage;
    }

    /**
     * A substring test: the closing name only has to contain the field name.
     */
    public static boolean closesField(String field, String name) {
        return field != null && name.contains(field);
    }
}
