package com.velmevik.ui.controls.recycler.layouts;

/** Deceleration timing shared by the smooth scrollers. */
public final class ScrollTimingPolicy {
    private static final int FAST_DECELERATION_MILLIS = 900;
    private static final float DEFAULT_MILLISECONDS_PER_INCH = 25f;

    /** Divisor that stretches the density-based scroll time into the slow deceleration time. */
    private static final float DECELERATION_RATIO = 0.3356f;

    private ScrollTimingPolicy() {}

    /**
     * Returns a fixed duration for the fast mode; otherwise derives the duration
     * from the scroll distance and screen density.
     */
    public static int timeForDeceleration(int distancePx, int densityDpi, boolean slow) {
        if (!slow) {
            return FAST_DECELERATION_MILLIS;
        }
        // Density below 1 is treated as 1 so the division cannot be by zero. The sign of the
        // distance is dropped.
        int safeDensityDpi = Math.max(1, densityDpi);
        int scrollingMillis = (int) Math.ceil(
                Math.abs((double) distancePx) * DEFAULT_MILLISECONDS_PER_INCH / safeDensityDpi);
        // 480 px at 160 dpi gives ceil(480 * 25 / 160) = 75 ms, and 75 / 0.3356 rounds up to 224
        // ms.
        return (int) Math.ceil(scrollingMillis / DECELERATION_RATIO);
    }
}
