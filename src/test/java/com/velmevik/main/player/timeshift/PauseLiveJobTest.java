package com.velmevik.main.player.timeshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.KeyEvent;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.velmevik.host.Device;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.Program;
import com.velmevik.ui.activities.main.playlist.VideoFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 4 from the program's start: PAUSE on a channel without provider archive plays on from the local ring. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class PauseLiveJobTest {
    private MainActivity activity;
    private int channelId;

    private Player exo() {
        return activity.playerView.getChildCount() == 0 ? null : ((PlayerView) activity.playerView.getChildAt(0)).getPlayer();
    }

    private Uri uri() {
        Player p = exo();
        return p == null || p.getCurrentMediaItem() == null ? null : p.getCurrentMediaItem().localConfiguration.uri;
    }

    private boolean playing(boolean ring) {
        Player p = exo();
        return p != null && p.getPlaybackState() == Player.STATE_READY && p.getPlayWhenReady()
                && ring == TimeshiftDataSourceDispatcher.isTimeshiftUri(uri());
    }

    /** The wall-clock moment the player shows: where its ring reader started plus the position. */
    private long shownMs() {
        long anchor = TimeshiftRuntime.readerAnchorMs(channelId);
        return anchor == Long.MIN_VALUE || exo() == null ? Long.MIN_VALUE : anchor + exo().getCurrentPosition();
    }

    @After
    public void tearDown() {
        TimeshiftRuntime.resetForTests();
    }

    @Test
    public void pauseStepsInTheRingAndReturnsToLive() {
        Device.setUp();
        Program.watching();
        activity = Program.start();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof VideoFragment && playing(false)));
        // Film Club has no provider archive: its live goes through the local ring.
        ChannelItem film = null;
        for (ChannelItem c : ChannelsManager.shared().getCurrentChannels()) {
            if (c.getTvgRec() == 0) film = c;
        }
        channelId = film.getId();
        Program.key(activity, KeyEvent.KEYCODE_0 + Integer.parseInt(film.getNumUIStr()));
        assertTrue(Program.waitFor(() -> ChannelsManager.shared().getCurrentChannel().getId() == channelId
                && playing(true) && shownMs() > TimeshiftRuntime.recordedWindowMs(channelId)[0] + 1_500));

        // PAUSE stops the picture; the ring records on, to disk.
        Program.key(activity, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(Program.waitFor(() -> !exo().getPlayWhenReady() && TimeshiftRuntime.isDiskActive(channelId)));
        long paused = shownMs();
        assertTrue(Program.waitFor(() -> TimeshiftRuntime.recordedWindowMs(channelId)[1] > paused + 2_000));

        // LEFT steps back 30 s (at most to the start of the recording); RIGHT steps forward again.
        // A step that lands in the loaded buffer plays on, a step that reopens the ring stays paused.
        Program.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(Program.waitFor(() -> shownMs() != Long.MIN_VALUE && shownMs() < paused - 1_000));
        long back = shownMs();
        Program.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(Program.waitFor(() -> shownMs() > back + 1_000));

        // TV goes back to live: the recording is dropped and the ring's live head plays.
        Program.key(activity, KeyEvent.KEYCODE_TV);
        assertTrue(Program.waitFor(() -> playing(true) && uri().getQueryParameter("t") == null
                && !TimeshiftRuntime.isDiskActive(channelId)));
        assertEquals(String.valueOf(channelId), uri().getHost());
    }
}
