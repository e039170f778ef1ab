package com.velmevik.main.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velmevik.main.Utils;
import com.velmevik.main.reminders.ReminderScheduler;

/**
 * Boot receiver behind the boot-start switch: reschedules pending reminders when
 * {@link BootReminderRescheduleRule} allows it and, when {@link BootStartLaunchRule} allows it,
 * brings the app to the front. The launch intent and the boot-start preference come from a
 * swappable {@link LaunchProvider}.
 */
public class BootUpReceiver extends BroadcastReceiver {

    /** Decides whether boot-start is enabled and produces the launch intent to start. */
    public interface LaunchProvider {
        boolean isBootStartEnabled();
        Intent createLaunchIntent(Context context);
    }

    private static final String BOOT_START_PREF = "anyplayer2_boot_start";
    private static final int BOOT_START_ENABLED = 1;
    private static final String QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON";

    private static final LaunchProvider DEFAULT_LAUNCH_PROVIDER = new LaunchProvider() {
        @Override
        public boolean isBootStartEnabled() {
            return Utils.getIntPref(BOOT_START_PREF).intValue() == BOOT_START_ENABLED;
        }

        @Override
        public Intent createLaunchIntent(Context context) {
            return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
    };

    /**
     * volatile so a provider set on another thread is visible to onReceive. Never null, because
     * the setter substitutes the default.
     */
    private static volatile LaunchProvider launchProvider = DEFAULT_LAUNCH_PROVIDER;

    /** Replaces the launch provider; {@code null} restores the default one. */
    public static void setLaunchProvider(LaunchProvider provider) {
        launchProvider = provider == null ? DEFAULT_LAUNCH_PROVIDER : provider;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String received = intent.getAction();

        // 1. Rebuild pending reminders.
        if (BootReminderRescheduleRule.shouldReschedule(received)) {
            ReminderScheduler.rescheduleAll(context);
        }

        // 2. Auto-launch, if the launch rule allows it for this action and boot-start setting.
        LaunchProvider provider = launchProvider;
        if (!BootStartLaunchRule.shouldLaunch(received,
                provider.isBootStartEnabled())) return;

        Intent launchIntent = provider.createLaunchIntent(context);

        // getLaunchIntentForPackage returns null when the package has no launcher activity.
        if (launchIntent == null) return;

        // Starting an activity from a receiver's Context, which is not an Activity, requires
        // FLAG_ACTIVITY_NEW_TASK.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }
}
