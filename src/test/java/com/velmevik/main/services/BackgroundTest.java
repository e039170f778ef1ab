package com.velmevik.main.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velmevik.R;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.reminders.Reminder;
import com.velmevik.main.reminders.ReminderStore;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.Program;
import com.velmevik.ui.activities.main.playlist.VideoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 10: boot start and reminder rescheduling, a reminder firing on screen, HDMI unplug. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class BackgroundTest {

    @Test
    public void bootStartsTheProgramOnlyWhenTurnedOn() {
        Application app = RuntimeEnvironment.getApplication();
        boolean[] enabled = {false};
        BootUpReceiver.setLaunchProvider(new BootUpReceiver.LaunchProvider() {
            public boolean isBootStartEnabled() { return enabled[0]; }
            public Intent createLaunchIntent(Context context) { return new Intent(context, MainActivity.class); }
        });
        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());
        enabled[0] = true;
        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull("an update is no boot", shadowOf(app).getNextStartedActivity());
        new BootUpReceiver().onReceive(app, new Intent("android.intent.action.QUICKBOOT_POWERON"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        BootUpReceiver.setLaunchProvider(null);
    }

    @Test
    public void remindersAreRescheduledAfterBootAndUpdate() {
        assertTrue(BootReminderRescheduleRule.shouldReschedule(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(BootReminderRescheduleRule.shouldReschedule(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertFalse(BootReminderRescheduleRule.shouldReschedule(Intent.ACTION_SCREEN_ON));
    }

    @Test
    public void aFiredReminderCardSwitchesToItsChannel() {
        Program.signedIn("DEMO0001");
        MainActivity activity = Program.start();
        assertTrue(Program.waitFor(() -> ChannelsManager.shared().getChannelById(101) != null));
        ChannelsManager.shared().selectChannelAcrossGroups(ChannelsManager.shared().getChannelById(102));
        long now = AnyPlayer2Time.nowMs();
        ReminderStore.add(new Reminder(101, "First News", "Weather", now + 1000, now + 1_800_000), now);
        Intent alarm = new Intent(AlarmReceiver.ACTION_REMINDER)
                .putExtra(AlarmReceiver.EXTRA_CHANNEL_ID, 101)
                .putExtra(AlarmReceiver.EXTRA_START_MS, now + 1000);
        new AlarmReceiver().onReceive(activity, alarm);
        Program.waitFor(() -> true);
        assertNull(ReminderStore.find(101, now + 1000, now));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reminderCardLl_MainAct).getVisibility());
        // The card takes the remote before the screen: SWITCH plays the reminder's channel.
        Program.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof VideoFragment));
        assertEquals(101, ChannelsManager.shared().getCurrentChannel().getId());
        assertEquals(View.GONE, activity.findViewById(R.id.reminderCardLl_MainAct).getVisibility());
    }

    @Test
    public void hdmiUnplugStopsThePlayer() {
        MainActivity activity = Program.start();
        int[] stops = {0};
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stops[0]++;
            }
        }, new IntentFilter("onStopPlayer"));
        activity.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
        Program.waitFor(() -> true);
        assertEquals(0, stops[0]);
        activity.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", false));
        assertTrue(Program.waitFor(() -> stops[0] == 1));
    }
}
