package com.velmevik.main.speedtest.core.ping;

/**
 * Framework-free lifecycle rules for the ping stream.
 */
public final class PingStreamPolicy {

    private PingStreamPolicy() {
    }

    /** The constructor coerces a count below one to a single ping. */
    public static int initialPingCount(int configured) {
        return configured >= 1 ? configured : 1;
    }

    /** Retries while fewer downloads than the maximum have failed. */
    public static boolean shouldRetryDownload(int completedFailedAttempts, int maxAttempts) {
        // With a maximum of 2, the first failure (count 1) retries and the second (count 2) stops.
        return completedFailedAttempts < maxAttempts;
    }

    public static PingDecision afterPong(int remainingPings) {
        // For example, 1 remaining gives 0 and done. Any result at or below zero is also done.
        int next = remainingPings - 1;
        return new PingDecision(next, next <= 0);
    }

    public static final class PingDecision {
        public final int remaining;
        public final boolean done;

        private PingDecision(int remaining, boolean done) {
            this.remaining = remaining;
            this.done = done;
        }
    }
}
