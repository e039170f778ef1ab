/*
 * A measurement counts as available when either ping or download is positive.
 */
package com.velmevik.main.speedtest;

public final class ConnectionVerdictPolicy {

    private ConnectionVerdictPolicy() {
    }

    public static boolean isAvailable(float pingMs, float downloadMbps) {
        return pingMs > 0 || downloadMbps > 0;
    }
}
