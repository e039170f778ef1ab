package com.velmevik.ui.activities.main.playlist.adapters;

/** Pure row presentation for dynamic constructor list screens. */
public final class ConstructorListRowPolicy {

    private ConstructorListRowPolicy() {}

    /** Builds display fields for either a real list or the static management row. */
    public static Presentation present(String title, int size, boolean management, boolean focused) {
        // The management row gets empty count text and showCount false, and its size is ignored.
        return new Presentation(title, management ? "" : String.valueOf(size), !management, management, focused);
    }

    /**
     * Immutable result, so a row's display fields cannot change after it is built.
     */
    public static final class Presentation {
        public final String title;
        public final String countText;
        public final boolean showCount;
        public final boolean showManageIcon;
        public final boolean checked;

        Presentation(String t, String c, boolean count, boolean manage, boolean on) {
            title = t; countText = c; showCount = count; showManageIcon = manage; checked = on;
        }
    }
}
