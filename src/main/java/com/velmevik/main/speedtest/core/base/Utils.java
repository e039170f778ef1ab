/*
 * Speed-test helper whose sleep returns early when interrupted, leaving the thread's interrupt
 * flag cleared.
 */
package com.velmevik.main.speedtest.core.base;

public final class Utils {

    private Utils() {
    }

    /** Sleeps without reporting an interruption. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
