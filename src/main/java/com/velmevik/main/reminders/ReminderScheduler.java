/*
 * Turns each reminder into an RTC_WAKEUP alarm that broadcasts to AlarmReceiver. The trigger time
 * is worked out in app time and converted to system time through AnyPlayer2Time. An exact alarm is
 * used where allowed, otherwise a one-minute window. schedule and cancel build the PendingIntent
 * the same way, from the request code, action and data URI, so cancel matches the alarm that
 * schedule set.
 */
package com.velmevik.main.reminders;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.velmevik.main.services.AlarmReceiver;
import com.velmevik.main.time.AnyPlayer2Time;

import java.util.List;

/**
 * Schedules and cancels the OS alarm for each reminder.
 */
public final class ReminderScheduler {

    /** Reminders fire this long before the programme starts. */
    public static final long LEAD_MS = 60_000L;
    private static final long INEXACT_WINDOW_MS = 60_000L;

    private ReminderScheduler() {
    }

    public static long triggerAtAppMs(long startMs, long nowAppMs) {
        // For a start of 10:00:00 the trigger is 09:59:00; if now is already 09:59:30, the trigger
        // is now, so a late reminder fires at once.
        return Math.max(nowAppMs, startMs - LEAD_MS);
    }

    @SuppressLint("MissingPermission")
    public static void schedule(Context context, Reminder reminder) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With no AlarmManager, scheduling silently does nothing.
        if (alarmManager == null) return;

        long triggerAppMs = triggerAtAppMs(reminder.getStartMs(), AnyPlayer2Time.nowMs());
        long triggerMs = AnyPlayer2Time.toSystemMs(triggerAppMs);
        PendingIntent pending = pendingIntent(context, reminder);
        if (canScheduleExact(alarmManager)) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pending);
        } else {
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, triggerMs, INEXACT_WINDOW_MS, pending);
        }
    }

    public static void cancel(Context context, Reminder reminder) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        alarmManager.cancel(pendingIntent(context, reminder));
    }

    public static void rescheduleAll(Context context) {
        // all() has already pruned expired reminders, so only live ones are armed again.
        List<Reminder> reminders = ReminderStore.all(AnyPlayer2Time.nowMs());
        for (Reminder reminder : reminders) {
            schedule(context, reminder);
        }
    }

    private static boolean canScheduleExact(AlarmManager alarmManager) {
        // Before Android S exact alarms need no check; from S onward the user's grant decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || alarmManager.canScheduleExactAlarms();
    }

    private static PendingIntent pendingIntent(Context context, Reminder reminder) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.velmevik.action.REMINDER");
        // The per-reminder data URI keeps the intents of different reminders distinct for
        // PendingIntent matching.
        intent.setData(Uri.parse("anyplayer2-reminder://" + reminder.getKey()));
        intent.putExtra("reminder_channel_id", reminder.getChannelId());
        intent.putExtra("reminder_start_ms", reminder.getStartMs());
        // FLAG_UPDATE_CURRENT replaces the extras when the same reminder is scheduled again.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, reminder.getRequestCode(), intent, flags);
    }
}
