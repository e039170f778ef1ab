/*
 * Maps a stored legacy custom scheme to a named scheme through a per-hue lookup table, once per
 * color list version.
 */
package com.velmevik.ui.theme;

/** Version-gated migration from the single legacy custom hue to named tokens. */
public final class LegacyCustomHueMigration {
    public static final String LEGACY_CUSTOM_HUE_PREFERENCE = "anyplayer2_custom_hue";
    public static final int LEGACY_CUSTOM_SCHEME = 6;
    public static final int CURRENT_COLOR_LIST_VERSION = 1;

    /**
     * Indexed by the legacy hue; each entry is the scheme that replaces the legacy custom scheme.
     */
    private static final int[] NEAREST_NAMED_COLOR = {1, 2, 9, 8, 3, 7, 4, 13, 6, 5};

    public static final class Result {
        public final int scheme;
        public final int version;

        private Result(int scheme, int version) {
            this.scheme = scheme;
            this.version = version;
        }
    }

    private LegacyCustomHueMigration() {}

    /** Returns an unchanged result when the version guard has already fired. */
    public static Result migrate(int storedVersion, int storedScheme, int legacyHue) {
        if (storedVersion >= CURRENT_COLOR_LIST_VERSION) {
            return new Result(storedScheme, storedVersion);
        }
        // Only the legacy custom scheme 6 is remapped; other schemes keep their value but still
        // get the version bump.
        int scheme = storedScheme == LEGACY_CUSTOM_SCHEME ? mappedScheme(legacyHue) : storedScheme;
        return new Result(scheme, CURRENT_COLOR_LIST_VERSION);
    }

    public static int mappedScheme(int legacyHue) {
        // Hues outside the table's range map to SCHEME_ANYPLAYER2.
        if (legacyHue < 0 || legacyHue >= NEAREST_NAMED_COLOR.length) {
            return AnyPlayer2Theme.SCHEME_ANYPLAYER2;
        }
        return NEAREST_NAMED_COLOR[legacyHue];
    }
}
