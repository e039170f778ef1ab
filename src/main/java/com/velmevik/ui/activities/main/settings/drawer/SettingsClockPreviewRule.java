package com.velmevik.ui.activities.main.settings.drawer;

import androidx.annotation.Nullable;

/** Pure rules for the live TV-screen clock preview. */
final class SettingsClockPreviewRule {
    /**
     * Only 0..3 are on-screen corners.
     */
    static final int CORNER_OFF = 4;
    static final int SAMPLE_CORNER = 3;

    private SettingsClockPreviewRule() {
    }

    /**
     * On the corner or library section the focused, not yet saved value is previewed; elsewhere
     * the saved corner is used.
     */
    static int previewCorner(int cursorSection, int cursorValue, int persistedCorner,
                             int cornerSection, int librarySection) {
        if (cursorSection == cornerSection || cursorSection == librarySection) return cursorValue;
        return persistedCorner;
    }

    /** On appearance sections an OFF corner falls back to the library corner or a sample corner. */
    static int sampleCorner(int primaryCorner, int libraryCorner,
                            boolean appearanceSection) {
        if (appearanceSection && primaryCorner >= CORNER_OFF) {
            // The library corner is used only if it is itself on-screen (0..3); otherwise the
            // fixed sample corner is used.
            return libraryCorner >= 0 && libraryCorner < CORNER_OFF
                    ? libraryCorner : SAMPLE_CORNER;
        }
        return primaryCorner;
    }

    /** The clock screen itself and its choice screens (matched by prefix) show the clock preview. */
    static SettingsCatalog.Screen.Preview previewOf(@Nullable String cursorScopeId,
            String sharedScopeId, String tvClockRootScopeId) {
        // A null scope never shows a preview.
        if (cursorScopeId == null) return SettingsCatalog.Screen.Preview.NONE;
        // The shared scope must match exactly, while any scope starting with the clock root id
        // counts.
        if (cursorScopeId.equals(sharedScopeId)
                || cursorScopeId.startsWith(tvClockRootScopeId)) {
            return SettingsCatalog.Screen.Preview.CLOCK_LAYOUT;
        }
        return SettingsCatalog.Screen.Preview.NONE;
    }
}
