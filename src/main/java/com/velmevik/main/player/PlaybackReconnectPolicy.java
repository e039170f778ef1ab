/*
 * Picks the reconnect plan from whether the source is live. Live sources retry endlessly every
 * 5000 ms, and others retry at most 5 times every 2000 ms. Integer.MAX_VALUE is the endless marker
 * that isEndless compares against.
 */
package com.velmevik.main.player;

final class PlaybackReconnectPolicy {
    static final int ENDLESS_ATTEMPTS = Integer.MAX_VALUE;

    private PlaybackReconnectPolicy() {
    }

    enum Plan {
        LIVE_SOURCE(ENDLESS_ATTEMPTS, 5_000L),
        STANDARD(5, 2_000L);

        private final int attemptLimit;
        private final long delayMs;

        Plan(int attemptLimit, long delayMs) {
            this.attemptLimit = attemptLimit;
            this.delayMs = delayMs;
        }

        int attemptLimit() {
            return attemptLimit;
        }

        long delayMs() {
            return delayMs;
        }

        boolean isEndless() {
            return attemptLimit == ENDLESS_ATTEMPTS;
        }
    }

    static Plan planFor(boolean liveSource) {
        return liveSource ? Plan.LIVE_SOURCE : Plan.STANDARD;
    }

    static int attemptLimit(boolean liveSource) {
        return planFor(liveSource).attemptLimit();
    }

    static long delayMs(boolean liveSource) {
        return planFor(liveSource).delayMs();
    }

    static boolean isEndless(boolean liveSource) {
        return planFor(liveSource).isEndless();
    }

    static boolean attemptsExhausted(int attemptsQty, int attemptLimit, boolean endless) {
        // For example, 5 attempts against a limit of 5 are exhausted, while an endless plan never
        // is.
        return !endless && attemptsQty >= attemptLimit;
    }

    static String attemptNumberForLog(int attemptsQty, int attemptLimit, boolean endless) {
        // For example, 3 attempts out of 5 log as "3/5", but only "3" in an endless plan.
        return endless ? String.valueOf(attemptsQty) : attemptsQty + "/" + attemptLimit;
    }

    static boolean showsAttemptCounter(boolean endless) {
        return !endless;
    }
}
