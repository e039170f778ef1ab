package com.velmevik.main.services;

import android.content.Intent;

/**
 * Alarms do not survive a reboot or an update of the app, so each of those puts the stored
 * reminders back.
 */
final class BootReminderRescheduleRule {
    private static final String QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON";

    private BootReminderRescheduleRule() {
    }

    static boolean shouldReschedule(String action) {
        return Intent.ACTION_BOOT_COMPLETED.equals(action)
                || QUICKBOOT_POWERON.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
    }
}
