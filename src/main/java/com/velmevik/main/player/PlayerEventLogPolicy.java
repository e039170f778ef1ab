/*
 * Attaches the event log in debug builds or when diagnostics are on.
 */
package com.velmevik.main.player;

public final class PlayerEventLogPolicy {
    private PlayerEventLogPolicy() {
    }

    public static boolean shouldAttach(boolean isDebugBuild, boolean diagnosticsOn) {
        return isDebugBuild || diagnosticsOn;
    }
}
