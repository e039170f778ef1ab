/*
 * Computes how many bytes the offline download cache may use, as a percentage of the space it
 * could occupy, with an optional cap.
 */
package com.velmevik.main.player.offline;

public final class OfflineCacheBudgetPolicy {
    private OfflineCacheBudgetPolicy() {
    }

    public static String downloadDirectoryName() {
        return "downloads";
    }

    public static long initialBudget(
            long availableSpace,
            float percent,
            boolean disableLimit,
            long infiniteCacheSize
    ) {
        return applyMode(availableSpace, percent, disableLimit, infiniteCacheSize);
    }

    public static long refreshedBudget(
            long availableSpace,
            long cacheSize,
            float percent,
            boolean disableLimit,
            long infiniteCacheSize
    ) {
        // Counts space the cache already holds as part of the total. Example: 8 GB free plus 2 GB
        // cached at 50 gives 5 GB.
        return applyMode(availableSpace + cacheSize, percent, disableLimit, infiniteCacheSize);
    }

    private static long applyMode(
            long projectedTotal,
            float percent,
            boolean disableLimit,
            long infiniteCacheSize
    ) {
        // percent is on a 0–100 scale, so 10 GB at 12.5 gives 1.25 GB; the cast truncates toward
        // zero.
        long calculated = (long) (projectedTotal * percent / 100);
        // When the limit is on, the result is capped at infiniteCacheSize; when disableLimit is
        // true, the uncapped percentage is returned.
        return !disableLimit
                && calculated > infiniteCacheSize
                ? infiniteCacheSize
                : calculated;
    }
}
