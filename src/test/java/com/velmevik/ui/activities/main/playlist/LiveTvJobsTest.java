/*
 * Drives the live TV screen end to end under Robolectric on a television configuration. Each test
 * starts MainActivity through the Program helper and waits until VideoFragment is shown with its
 * media3 player ready. It then sends remote keys and checks views, the ChannelsManager singleton
 * and the player's URL. The private helpers reach the player through whatever screen is shown, so
 * they give null while another screen is up. State passes only through the activity field and
 * shared singletons such as ChannelsManager, ReminderStore and AppStatusManager, and
 * Program.waitFor polling lets asynchronous switches and cards settle before each assertion.
 */
package com.velmevik.ui.activities.main.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.velmevik.R;
import com.velmevik.main.Project;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.managers.AppStatusManager;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.player.player.APlayer;
import com.velmevik.main.reminders.Reminder;
import com.velmevik.main.reminders.ReminderScheduler;
import com.velmevik.main.reminders.ReminderStore;
import com.velmevik.main.services.AlarmReceiver;
import com.velmevik.main.setup.SetupWizard;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.Program;
import com.velmevik.ui.activities.main.playlist.adapters.EpgDayRail;
import com.velmevik.ui.activities.main.playlist.adapters.EpgDaysAdapter;
import com.velmevik.ui.activities.main.playlist.channels.ChannelsListFragment;
import com.velmevik.ui.controls.recycler.FastRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** The live TV jobs from the program's start: MainActivity hosts VideoFragment, streams from the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class LiveTvJobsTest {
    /**
     * Set by live() or Program.start(); every helper reads the screen through it, so it must be
     * assigned before aplayer() or any key press.
     */
    private MainActivity activity;

    /** Starts the program on a device that signed in and finished setup; returns the playing live screen. */
    private VideoFragment live() {
        // Program.watching() runs before start() so that the activity comes up already in the
        // watching state.
        Program.watching();
        activity = Program.start();
        // Both the screen type and a ready player are required, so every test begins with playback
        // established, and a timeout fails here rather than later on a null player.
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof VideoFragment && playing()));
        return (VideoFragment) Program.screen(activity);
    }

    private APlayer aplayer() {
        VideoFragment f = (VideoFragment) Program.screen(activity);
        // Null when no screen, no player wrapper or no APlayer exists; the cast assumes the shown
        // screen is a VideoFragment, so callers check the screen type first where another screen
        // may be up.
        return f == null || f.player == null ? null : f.player.getPlayer();
    }

    private boolean playing() {
        APlayer p = aplayer();
        // Only STATE_READY counts; idle, buffering and ended states all read as not playing.
        return p != null && p.playerExo != null && p.playerExo.getPlaybackState() == Player.STATE_READY;
    }

    private String playingUrl() {
        APlayer p = aplayer();
        // The URL the player was last given; tests compare it to see that a new stream really
        // opened, not just that a channel id changed.
        return p == null ? null : p.url;
    }

    private static ChannelItem current() {
        // The channel actually playing, as opposed to getSelectedChannel, which job2 shows moving
        // ahead of it while the badge is up.
        return ChannelsManager.shared().getCurrentChannel();
    }

    /**
     * Returns the first direct child whose label view labelId shows exactly the given text, or
     * null; children without that label are skipped, and contentEquals compares the characters of
     * any CharSequence the label holds.
     */
    private View row(ViewGroup rows, int labelId, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(labelId);
            if (label != null && text.contentEquals(label.getText())) return rows.getChildAt(i);
        }
        return null;
    }

    @Test
    public void job1_watchesTheCurrentChannelInThePlayerView() {
        VideoFragment f = live();
        // The fragment must also be registered under its tag, not merely be the screen on show.
        assertSame(f, activity.getSupportFragmentManager().findFragmentByTag(VideoFragment.VIDEO_FRAGMENT_TAG));
        ChannelItem channel = current();
        assertNotNull(channel);
        assertEquals(channel.getTitle(), f.badgeTitleTv.getText().toString());
        // media3 plays the provider's stream inside the activity's player view.
        assertTrue(playingUrl().contains("streams.example"));
        // The PlayerView sits as the first child of the activity's playerView container; the same
        // ExoPlayer instance proves this view renders this player.
        PlayerView view = (PlayerView) activity.playerView.getChildAt(0);
        assertSame(aplayer().playerExo, view.getPlayer());
        // playWhenReady must be true, so READY means the stream is running and not paused.
        assertTrue(aplayer().playerExo.getPlayWhenReady());
    }

    @Test
    public void job2_changesChannelByStepNumberAndLastChannel() {
        VideoFragment f = live();
        ChannelItem first = current();
        String firstUrl = playingUrl();
        // CHANNEL_UP shows the next channel on the badge at once and switches after the pause.
        Program.key(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        // The selection moves with the key at once, while current() stays on the old channel until
        // the delayed switch.
        ChannelItem next = ChannelsManager.shared().getSelectedChannel();
        assertNotEquals(first.getId(), next.getId());
        assertEquals(next.getTitle(), f.badgeTitleTv.getText().toString());
        assertEquals(View.VISIBLE, f.badgeLl.getVisibility());
        assertEquals(first.getId(), current().getId());
        // A different URL and a ready player are both required, so the new stream has truly opened
        // and not only the id changed.
        assertTrue(Program.waitFor(() -> current().getId() == next.getId()
                && !firstUrl.equals(playingUrl()) && playing()));
        // LAST_CHANNEL goes back to the channel watched before.
        Program.key(activity, KeyEvent.KEYCODE_LAST_CHANNEL);
        // Going back must also reopen the first channel's own URL.
        assertTrue(Program.waitFor(() -> current().getId() == first.getId() && firstUrl.equals(playingUrl())));
        // The badge's pause ends any number entry begun while it shows; digits follow once it has gone.
        assertTrue(Program.waitFor(() -> f.badgeLl.getVisibility() != View.VISIBLE));
        // INFO then tells of the channel LAST_CHANNEL went back to.
        Program.key(activity, KeyEvent.KEYCODE_INFO);
        // Read right after the key, so the chrome text is expected to update at once.
        assertEquals(first.getTitle(), f.channelTv.getText().toString());
        // Digits: a known number plays that channel, an unknown one answers "not found".
        ChannelItem third = ChannelsManager.shared().getChannelByNumUIStr("3");
        // A single digit completes on its own; no OK key is sent before the channel is expected to
        // play.
        Program.key(activity, KeyEvent.KEYCODE_3);
        assertTrue(Program.waitFor(() -> current().getId() == third.getId() && playing()
                && !firstUrl.equals(playingUrl())));
        assertTrue(Program.waitFor(() -> f.badgeLl.getVisibility() != View.VISIBLE));
        // The entry over, the "next" row is the next programme's again: its caption and its time.
        assertTrue(Program.waitFor(() -> third.getTVProgramLive() != null));
        Program.key(activity, KeyEvent.KEYCODE_INFO);
        assertEquals(activity.getString(R.string.next), f.nextCapTv.getText().toString());
        assertEquals(View.VISIBLE, f.nextTimeTv.getVisibility());
        // A channel taken by number is the one LAST_CHANNEL goes back to.
        Program.key(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        assertTrue(Program.waitFor(() -> current().getId() != third.getId()
                && f.badgeLl.getVisibility() != View.VISIBLE));
        Program.key(activity, KeyEvent.KEYCODE_LAST_CHANNEL);
        // Checked without waiting: with the badge gone, LAST_CHANNEL changes the current channel
        // at once.
        assertEquals(third.getId(), current().getId());
        assertTrue(Program.waitFor(() -> f.badgeLl.getVisibility() != View.VISIBLE));
        // 99 is expected to match no channel: the status below appears and the current channel
        // stays on channel 3.
        Program.key(activity, KeyEvent.KEYCODE_9);
        Program.key(activity, KeyEvent.KEYCODE_9);
        assertTrue(Program.waitFor(() -> AppStatusManager.shared().hasStatus("channel-number-entry")));
        assertEquals(third.getId(), current().getId());
    }

    @Test
    public void job2_firstRunZapsToAnotherGroupsChannel() {
        // Signed in and set up, no group chosen yet: the start's own defaults decide the group.
        Program.signedIn("DEMO0001");
        SetupWizard.markDone();
        activity = Program.start();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof VideoFragment && playing()));
        ChannelItem first = current();
        String firstUrl = playingUrl();
        Program.key(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        // Same check as job2, now with whatever group the start picks: the selection moves at once
        // and the player later reaches a different stream.
        ChannelItem next = ChannelsManager.shared().getSelectedChannel();
        assertNotEquals(first.getId(), next.getId());
        assertTrue(Program.waitFor(() -> current().getId() == next.getId()
                && !firstUrl.equals(playingUrl()) && playing()));
    }

    @Test
    public void job3_infoShowsChannelProgrammeAndClock() {
        // Stored before start so the live screen already reads it; with this value the clock view
        // is expected to be visible.
        Project.getProject().getDBManager().setSettingsValue("clock_settings_tv", "cs_right_up");
        VideoFragment f = live();
        ChannelItem channel = current();
        Program.key(activity, KeyEvent.KEYCODE_INFO);
        assertEquals(View.VISIBLE, f.chromeLl.getVisibility());
        assertEquals(channel.getTitle(), f.channelTv.getText().toString());
        assertEquals(channel.getNumUIStr(), f.logoNumberTv.getText().toString());
        assertEquals(View.VISIBLE, f.clockCl.getVisibility());
        // The clock text fills asynchronously, so it is polled and not read right after INFO.
        assertTrue("clock", Program.waitFor(() -> f.clock3Tv.getText().length() > 0));
        // The stand-in's streams carry no video, so there are no format chips to show.
        assertTrue(Program.waitFor(() -> f.programTv.getText().length() > 0));
        // Past the live programme's end (the clock set by hand), INFO shows the programme on air then.
        assertTrue(Program.waitFor(() -> channel.getTVProgramLive() != null));
        Program.key(activity, KeyEvent.KEYCODE_INFO);
        assertEquals(channel.getTVProgramLive().getTitle(), f.programTv.getText().toString());
        // One second past the live programme's stop lies in the following programme; for a stop of
        // 1,000,000 ms the manual clock becomes 1,001,000 ms, and getTVProgramArchive at that time
        // gives the expected title.
        long boundary = channel.getTVProgramLive().getStop();
        String following = channel.getTVProgramArchive(boundary + 1000).getTitle();
        AnyPlayer2Time.setManualNow(boundary + 1000);
        // The finally block undoes the manual clock even when the assertion fails, so the changed
        // time does not outlive this test.
        try {
            Program.key(activity, KeyEvent.KEYCODE_INFO);
            assertEquals(following, f.programTv.getText().toString());
        } finally {
            // A server time near the device's stores no offset: the clock is the device's again.
            AnyPlayer2Time.saveServerOffset(System.currentTimeMillis());
        }
    }

    @Test
    public void job6_menuChangesThePictureScale() {
        VideoFragment f = live();
        // MENU opens the action menu panel.
        Program.key(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, f.menuLl.getVisibility());
        // Rows are found by their visible label strings, so the test follows the shown text and
        // not the row order.
        View scale = row(f.menuRowsLl, R.id.labelTv_AnyPlayer2PlayerAction,
                activity.getString(R.string.anyplayer2_vodplayer_action_scale));
        assertNotNull(scale);
        scale.performClick();
        // The result is not asserted; if the panel never opens, row() gives null and the
        // assertNotNull below fails.
        Program.waitFor(() -> f.optionLl.getVisibility() == View.VISIBLE);
        View zoom = row(f.optionRowsLl, R.id.labelTv_AnyPlayer2PlayerOption,
                activity.getString(R.string.anyplayer2_vodplayer_scale_zoom));
        assertNotNull(zoom);
        zoom.performClick();
        // Applying the mode is asynchronous, so it is polled; the PlayerView's resize mode is then
        // checked to match zoom.
        assertTrue(Program.waitFor(() -> aplayer().getDisplayMode() == 1));
        PlayerView view = (PlayerView) activity.playerView.getChildAt(0);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
        // BACK closes the captions panel as it closes the other option panels.
        assertTrue(Program.waitFor(() -> f.player.getTextTrackFormats().size() > 0));
        Program.key(activity, KeyEvent.KEYCODE_MENU);
        row(f.menuRowsLl, R.id.labelTv_AnyPlayer2PlayerAction,
                activity.getString(R.string.anyplayer2_player_captions_action)).performClick();
        assertTrue(Program.waitFor(() -> f.optionLl.getVisibility() == View.VISIBLE));
        Program.key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(Program.waitFor(() -> f.optionLl.getVisibility() != View.VISIBLE));
    }

    @Test
    public void job8_firedReminderSwitchesToItsChannel() {
        VideoFragment f = live();
        ChannelItem playing = current();
        // otherThan gives the last listed channel that differs from the playing one.
        ChannelItem other = otherThan(playing);
        long now = AnyPlayer2Time.nowMs();
        // The programme starts 30,000 ms and ends 1,800,000 ms (30 minutes) from now, so it is
        // still due when the alarm fires.
        Reminder reminder = new Reminder(other.getId(), other.getTitle(), "Night Mix", now + 30_000, now + 1_800_000);
        // The reminder is stored first; the intent carries only the channel id and start time, and
        // the assertion below shows firing removes that entry.
        ReminderStore.add(reminder, now);
        ReminderScheduler.schedule(activity, reminder);
        // The OS alarm fires: the card with the countdown shows, RIGHT switches.
        Intent alarm = new Intent(AlarmReceiver.ACTION_REMINDER)
                .putExtra(AlarmReceiver.EXTRA_CHANNEL_ID, other.getId())
                .putExtra(AlarmReceiver.EXTRA_START_MS, reminder.getStartMs());
        // onReceive is called directly, so the card appears without waiting for the scheduled
        // time.
        new AlarmReceiver().onReceive(activity, alarm);
        // The result is not checked here; the assertion after it states the same condition.
        Program.waitFor(() -> activity.findViewById(R.id.reminderCardLl_MainAct).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reminderCardLl_MainAct).getVisibility());
        assertFalse(ReminderStore.has(other.getId(), reminder.getStartMs(), now));
        Program.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        int target = other.getId();
        assertTrue(Program.waitFor(() -> current().getId() == target && playing()));
        // The switch happens inside the same VideoFragment; the screen is not replaced.
        assertSame(f, Program.screen(activity));
    }

    @Test
    public void job7_guideListsTheGroupsChannelsAndOkPlays() {
        live();
        ChannelItem playing = current();
        // UP on the live screen opens the channel guide.
        Program.key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof ChannelsListFragment));
        androidx.recyclerview.widget.RecyclerView list =
                Program.screen(activity).getView().findViewById(R.id.channelsRv_ChannelsListFrag);
        // The list fills asynchronously; its item count must match the current group's channels
        // exactly.
        assertTrue(Program.waitFor(() -> list.getAdapter() != null
                && list.getAdapter().getItemCount() == ChannelsManager.shared().getCurrentChannels().size()));
        // OK on the focused channel plays it in the player.
        Program.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof VideoFragment && playing()));
        assertEquals(playing.getId(), current().getId());
    }

    @Test
    public void reminderCardNamesItsButtonsCountsDownAndStayKeepsTheChannel() {
        live();
        ChannelItem playing = current();
        ChannelItem other = otherThan(playing);
        long now = AnyPlayer2Time.nowMs();
        Reminder reminder = new Reminder(other.getId(), other.getTitle(), "Night Mix", now + 30_000, now + 1_800_000);
        ReminderStore.add(reminder, now);
        // Fired at once through the receiver, as in job8.
        fire(reminder);
        View card = activity.findViewById(R.id.reminderCardLl_MainAct);
        assertTrue(Program.waitFor(() -> card.getVisibility() == View.VISIBLE));
        assertEquals("Stay", text(R.id.reminderStayTv_MainAct));
        assertEquals("Switch now", text(R.id.reminderSwitchTv_MainAct));
        assertEquals("OK stay · → switch now", text(R.id.reminderHintTv_MainAct));
        // The pattern accepts "second" or "seconds"; the number shown depends on how much time has
        // passed.
        assertTrue(text(R.id.reminderCountdownTv_MainAct).matches("Switching in \\d+ seconds?"));
        // OK stays: the card goes and its countdown no longer switches.
        Program.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, card.getVisibility());
        // Runs the main looper 11 seconds ahead so any countdown callback still queued would have
        // run; the channel must still be the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(playing.getId(), current().getId());
    }

    @Test
    public void aSkippedReminderLeavesTheCountdownOfTheShownOne() {
        live();
        ChannelItem playing = current();
        ChannelItem other = otherThan(playing);
        long now = AnyPlayer2Time.nowMs();
        Reminder due = new Reminder(other.getId(), other.getTitle(), "Night Mix", now + 30_000, now + 1_800_000);
        // Its programme is over by the time it fires, so it is skipped.
        Reminder over = new Reminder(playing.getId(), playing.getTitle(), "Morning News", now - 3_600_000, now - 1_000);
        ReminderStore.add(due, now);
        ReminderStore.add(over, now);
        fire(due);
        View card = activity.findViewById(R.id.reminderCardLl_MainAct);
        assertTrue(Program.waitFor(() -> card.getVisibility() == View.VISIBLE));
        fire(over);
        // The skipped reminder must leave the card shown.
        assertEquals(View.VISIBLE, card.getVisibility());
        // The countdown of the shown card runs out and switches.
        int target = other.getId();
        // No key is pressed; only the shown card's countdown can make this switch.
        assertTrue(Program.waitFor(() -> current().getId() == target && playing()));
    }

    /**
     * Keeps overwriting, so it returns the last channel in the current list that differs from
     * playing, or null if none does.
     */
    private static ChannelItem otherThan(ChannelItem playing) {
        ChannelItem other = null;
        for (ChannelItem c : ChannelsManager.shared().getCurrentChannels()) {
            if (c.getId() != playing.getId()) other = c;
        }
        return other;
    }

    /** The OS alarm of the reminder fires. */
    private void fire(Reminder reminder) {
        // Builds the same intent job8 builds by hand: the reminder action with channel id and
        // start time as extras.
        new AlarmReceiver().onReceive(activity, new Intent(AlarmReceiver.ACTION_REMINDER)
                .putExtra(AlarmReceiver.EXTRA_CHANNEL_ID, reminder.getChannelId())
                .putExtra(AlarmReceiver.EXTRA_START_MS, reminder.getStartMs()));
    }

    private String text(int id) {
        // The view with this id must exist in the activity and be a TextView, or this call throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void guideGroupsWalkDownAndUpThroughEveryGroup() {
        live();
        Program.key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof ChannelsListFragment));
        // LEFT moves focus from the channels to the group list.
        Program.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);     // the groups
        FastRecyclerView groups = Program.screen(activity).getView().findViewById(R.id.itemsRv_GroupsCategoriesView);
        // Walks from the checked group down to the last row, then back up to row 0, so every group
        // is visited; for from 1 and last 4 the positions go 2, 3, 4, then 3, 2, 1, 0.
        int last = groups.getAdapter().getItemCount() - 1;
        int from = groups.getCheckedPos();
        for (int row = from + 1; row <= last; row++) {
            Program.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
            // Copied to an effectively final local so the lambda can use it; each step must land
            // on exactly the next row, so a skipped row fails.
            int expected = row;
            assertTrue("down to " + row, Program.waitFor(() -> groups.getCheckedPos() == expected));
        }
        for (int row = last - 1; row >= 0; row--) {
            Program.key(activity, KeyEvent.KEYCODE_DPAD_UP);
            int expected = row;
            assertTrue("up to " + row, Program.waitFor(() -> groups.getCheckedPos() == expected));
        }
    }

    @Test
    public void guideDayRailShowsTheDayAfterTodayWhenItsProgrammesCome() {
        live();
        Program.key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof ChannelsListFragment));
        androidx.recyclerview.widget.RecyclerView rail =
                Program.screen(activity).getView().findViewById(R.id.dateRailRv_ChannelsListFrag);
        EpgDaysAdapter days = (EpgDaysAdapter) rail.getAdapter();
        ChannelItem channel = current();
        List<TVProgramItem> programs = ChannelsManager.shared().getTVPrograms(channel, -1);
        // Start of tomorrow: now plus 86,400,000 ms, cut back to the start of that day in the
        // app's time zone.
        long midnight = EpgDayRail.startOfDay(AnyPlayer2Time.nowMs() + 86_400_000L, AnyPlayer2Time.zone());
        // The rail drawn anew with the guide up to midnight, then the whole guide with tomorrow's programmes.
        days.setChannel(otherThan(channel));
        days.setChannel(channel);
        // Only programmes that start before midnight, so no entry for tomorrow exists yet.
        days.applyPrograms(programs.stream().filter(p -> p.getStart() < midnight).collect(Collectors.toList()));
        // Waits until the rail has laid out one child per day item.
        assertTrue(Program.waitFor(() -> rail.getChildCount() == days.getItemCount()));
        int before = days.getItemCount();
        days.applyPrograms(programs);
        // The full guide must add exactly one day, tomorrow, to the rail.
        assertEquals(before + 1, days.getItemCount());
        assertTrue(Program.waitFor(() -> rail.getChildCount() == days.getItemCount()));
    }
}
