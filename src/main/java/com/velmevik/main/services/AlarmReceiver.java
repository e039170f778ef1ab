/*
 * Handles the reminder alarm broadcast. It reads the channel id and start time from the intent,
 * looks up the stored reminder at the current time, removes it from the store, then delivers it
 * through ReminderBus.
 */
package com.velmevik.main.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velmevik.main.reminders.Reminder;
import com.velmevik.main.reminders.ReminderBus;
import com.velmevik.main.reminders.ReminderStore;
import com.velmevik.main.time.AnyPlayer2Time;

public class AlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_REMINDER = "com.velmevik.action.REMINDER";
    public static final String EXTRA_CHANNEL_ID = "reminder_channel_id";
    public static final String EXTRA_START_MS = "reminder_start_ms";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_REMINDER.equals(intent.getAction())) return;

        // Zero is the default for a missing extra, so a zero id or start time means the value was
        // absent and the intent is dropped.
        int channelId = intent.getIntExtra(EXTRA_CHANNEL_ID, 0);
        long startMs = intent.getLongExtra(EXTRA_START_MS, 0L);
        if (channelId == 0 || startMs == 0L) return; // minimal validation

        long now = AnyPlayer2Time.nowMs();
        Reminder reminder = ReminderStore.find(channelId, startMs, now);
        if (reminder == null) return; // reminder no longer stored

        ReminderStore.remove(channelId, startMs, now);
        ReminderBus.deliver(reminder);
    }
}
