package com.velmevik.main.speedtest.core.ping;

/**
 * Decisions on whether a ping schedule continues and whether it reports errors.
 */
public final class PingSchedulePolicy {

    private PingSchedulePolicy() {
    }

    /** Continue only after an accepted pong while no stop was requested. */
    public static boolean shouldContinue(boolean stopRequested, boolean pongAccepted) {
        // A rejected pong ends the schedule even without a stop request.
        return !stopRequested && pongAccepted;
    }

    /** Errors are reported only while no stop was requested. */
    public static boolean shouldReportError(boolean stopRequested) {
        // Failures after a stop request, such as those from closing a connection, are not
        // reported.
        return !stopRequested;
    }
}
