/*
 * Tracks reconnect attempts that started with no bytes read. After a reset, startAttempt(0)
 * returns false, and the next startAttempt(0) returns true. Any positive byte count restarts the
 * count.
 */
package com.velmevik.main.player;

final class StallReconnectPolicy {
    private int attemptsWithoutBytes;

    void reset() {
        attemptsWithoutBytes = 0;
    }

    boolean startAttempt(long bytesBeforeAttempt) {
        if (bytesBeforeAttempt > 0) {
            attemptsWithoutBytes = 0;
        }
        boolean rotateDomain = attemptsWithoutBytes > 0;
        attemptsWithoutBytes++;
        return rotateDomain;
    }

    int attemptsWithoutBytes() {
        return attemptsWithoutBytes;
    }
}
