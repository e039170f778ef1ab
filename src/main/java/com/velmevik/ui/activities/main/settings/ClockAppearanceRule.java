package com.velmevik.ui.activities.main.settings;

/**
 * Maps the stored clock size and background setting keys to the values the clock view uses.
 */
public final class ClockAppearanceRule {
    public static final int BACKGROUND_STANDARD = 0;
    public static final int BACKGROUND_DARK = 1;
    public static final int BACKGROUND_NONE = 2;
    public static final int BACKGROUND_NONE_BRIGHT = 3;

    private ClockAppearanceRule() {
    }

    /** Resolves a size key to a scale multiplier; unknown keys give 1. */
    public static float sizeMultiplier(String size) {
        if (size == null) return 1f;
        // Multiplies the base size: 20 becomes 17 small, 23 large and 26 very large.
        if (size.contentEquals("cs_small")) return 0.85f;
        if (size.contentEquals("cs_large")) return 1.15f;
        if (size.contentEquals("cs_very_large")) return 1.3f;
        return 1f;
    }

    public static int background(String background) {
        // Null and unknown keys both fall back to the standard background.
        if (background == null) return BACKGROUND_STANDARD;
        if (background.contentEquals("cs_dark")) return BACKGROUND_DARK;
        if (background.contentEquals("cs_no_background")) return BACKGROUND_NONE;
        if (background.contentEquals("cs_no_background_bright")) {
            return BACKGROUND_NONE_BRIGHT;
        }
        return BACKGROUND_STANDARD;
    }

    /** Only the standard and dark backgrounds show a plate. */
    public static boolean hasPlate(String background) {
        // An unknown or null key resolves to standard, so it shows a plate.
        int kind = background(background);
        return kind == BACKGROUND_STANDARD || kind == BACKGROUND_DARK;
    }
}
