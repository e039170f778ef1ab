/*
 * Servers are measured in list order, so the next index is the completed count; a stop decision
 * carries index -1.
 */
package com.velmevik.main.speedtest;

/**
 * Decides which server to measure next. The total timeout prevents starting another server after
 * the budget is exhausted.
 */
public final class MeasurementPlanPolicy {

    private MeasurementPlanPolicy() {
    }

    public static Decision next(int serverCount,
                                int completedCount,
                                long elapsedMs,
                                long totalTimeoutMs) {
        // Elapsed time equal to the timeout still measures, and only exceeding it stops. Example:
        // 3 servers, 1 completed and 10000 of 10000 ms gives measure at index 1.
        if (serverCount <= 0 || completedCount >= serverCount || elapsedMs > totalTimeoutMs) {
            return Decision.stop();
        }
        return Decision.measure(completedCount);
    }

    public static final class Decision {
        public final boolean shouldStop;
        public final int nextIndex;

        private Decision(boolean shouldStop, int nextIndex) {
            this.shouldStop = shouldStop;
            this.nextIndex = nextIndex;
        }

        private static Decision stop() {
            return new Decision(true, -1);
        }

        private static Decision measure(int nextIndex) {
            return new Decision(false, nextIndex);
        }
    }
}
