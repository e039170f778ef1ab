package com.velmevik.main.managers;

/**
 * Decides whether a freshly fetched playlist may replace the cache the service already holds.
 */
final class PlaylistReplacementPolicy {
    enum Decision { APPLY, KEEP_PREVIOUS_AND_REMEMBER, KEEP_PREVIOUS }

    /** Below this share of the last-known playlist, a fetch is treated as suspicious. */
    static final int MIN_SHARE_OF_PREVIOUS_PERCENT = 50;

    /** Treat `remembered` and `usable` as the same size when they differ by at most this much. */
    static final int REPEAT_TOLERANCE_PERCENT = 5;

    private PlaylistReplacementPolicy() { }

    /** A channel with no name or no URL cannot be played, so it does not count. */
    static boolean isUsableRow(String name, String urlData) {
        return present(name) && present(urlData);
    }

    /**
     * Keeps the previous playlist for an empty fetch, applies a fetch that keeps at least the
     * minimum share of the previous size or repeats the remembered shrunk size, and otherwise
     * keeps the previous playlist and remembers the new size.
     */
    static Decision decide(int usableChannels, int previousChannels, int rememberedShrunkChannels) {
        // An empty fetch never replaces the cache and is not remembered.
        if (usableChannels <= 0) {
            return Decision.KEEP_PREVIOUS;
        }
        // With no previous playlist, any non-empty fetch applies.
        if (previousChannels <= 0) {
            return Decision.APPLY;
        }
        // Widened to long so the multiplication cannot overflow. E.g. previous 1000: usable 500
        // gives 50000 >= 50000 and applies; 499 does not.
        if ((long) usableChannels * 100L
                >= (long) previousChannels * MIN_SHARE_OF_PREVIOUS_PERCENT) {
            return Decision.APPLY;
        }
        // The same shrunk size seen twice is accepted as a real change rather than a bad fetch.
        if (repeatsRememberedSize(usableChannels, rememberedShrunkChannels)) {
            return Decision.APPLY;
        }
        return Decision.KEEP_PREVIOUS_AND_REMEMBER;
    }

    private static boolean repeatsRememberedSize(int usableChannels, int rememberedShrunkChannels) {
        // A remembered size of 0 or less never matches.
        if (rememberedShrunkChannels <= 0) {
            return false;
        }
        long difference = Math.abs((long) usableChannels - rememberedShrunkChannels);
        // E.g. remembered 400: usable 415 gives 1500 <= 2000 and matches; 425 gives 2500 and does
        // not.
        return difference * 100L
                <= (long) rememberedShrunkChannels * REPEAT_TOLERANCE_PERCENT;
    }

    private static boolean present(String value) {
        // A whitespace-only value counts as absent.
        return value != null && !value.trim().isEmpty();
    }
}
