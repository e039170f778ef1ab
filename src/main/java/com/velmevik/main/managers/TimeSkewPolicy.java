/*
 * Clock-skew arithmetic on millisecond readings from the device and a server: signed offset,
 * absolute gap, and whether the gap should prompt the user.
 */
package com.velmevik.main.managers;

public final class TimeSkewPolicy {
    /**
     * One hour in ms; the check is strict, so a gap of exactly one hour does not prompt.
     */
    private static final long PROMPT_THRESHOLD_MS = 3_600_000L;

    private TimeSkewPolicy() {
    }

    public static boolean hasServerTime(final long serverTimeMs) {
        // Zero or negative readings count as no server time.
        return serverTimeMs > 0;
    }

    public static long offsetMs(final long deviceTimeMs, final long serverTimeMs) {
        return serverTimeMs - deviceTimeMs;
    }

    public static long absoluteDifferenceMs(final long deviceTimeMs, final long serverTimeMs) {
        return serverTimeMs >= deviceTimeMs
                ? serverTimeMs - deviceTimeMs
                : deviceTimeMs - serverTimeMs;
    }

    public static boolean needsCorrectionPrompt(final long differenceMs) {
        return differenceMs > PROMPT_THRESHOLD_MS;
    }
}
