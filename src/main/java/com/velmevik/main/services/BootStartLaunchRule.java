package com.velmevik.main.services;

import android.content.Intent;

/**
 * Boot start: only a device boot (normal or quick boot) opens the app, and only when the user
 * turned boot start on.
 */
final class BootStartLaunchRule {
    private static final String QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON";

    private BootStartLaunchRule() {
    }

    static boolean shouldLaunch(String action, boolean bootStartEnabled) {
        return bootStartEnabled
                && (Intent.ACTION_BOOT_COMPLETED.equals(action) || QUICKBOOT_POWERON.equals(action));
    }
}
