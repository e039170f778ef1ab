/*
 * arm() succeeds once: the first call sets leaving and returns true, later calls false.
 */
package com.velmevik.ui.activities.base;

public final class ScreenExitLatch {

    private boolean leaving;

    public boolean arm() {
        if (leaving) return false;
        leaving = true;
        return true;
    }

    public boolean isLeaving() {
        return leaving;
    }
}
