/*
 * Checks catch-up playback through the running app under Robolectric on a television
 * configuration: it starts live, opens the channel's programme guide, picks the programme before
 * the one on air, steps forward, restarts and returns to live. The helpers read from whatever
 * fragment Program.screen reports. video() narrows that fragment to VideoFragment and player()
 * reaches its player. playingUrl() returns the URL only once ExoPlayer is ready, and
 * archiveStart() parses the programme start out of that URL. Each key press is followed by a
 * Program.waitFor on these helpers, because the screen and the stream change through posted work
 * rather than at once.
 */
package com.velmevik.ui.activities.main.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;

import com.velmevik.R;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.managers.TVProgramManager;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.player.player.APlayer;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.Program;
import com.velmevik.ui.activities.main.playlist.channels.ChannelsListFragment;
import com.velmevik.ui.controls.recycler.FastRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 5 from the program's start: catch-up of a past programme from the guide, streamed by the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class ArchiveJobTest {
    /**
     * Group 2 is the number after "archive-", and archiveStart multiplies it by 1000, so a URL
     * containing "/7/archive-120-now.ts?token=" gives 120000 ms; group 1 is captured but not read.
     */
    private static final Pattern ARCHIVE = Pattern.compile("/(\\d+)/archive-(\\d+)-now\\.ts\\?token=");
    private MainActivity activity;

    private VideoFragment video() {
        // Returns null while another screen, such as the guide, is on top, so the cast never runs
        // on the wrong fragment type.
        return Program.screen(activity) instanceof VideoFragment ? (VideoFragment) Program.screen(activity) : null;
    }

    private APPlayerImpl player() {
        return video() == null ? null : video().player;
    }

    private String playingUrl() {
        APlayer p = player() == null ? null : player().getPlayer();
        // Stays null until ExoPlayer reports STATE_READY, so waiting for a non-null value means a
        // stream is actually playing and not just requested.
        return p != null && p.playerExo != null && p.playerExo.getPlaybackState() == Player.STATE_READY ? p.url : null;
    }

    /** The programme start (ms) of the archive stream that plays, or 0. */
    private long archiveStart() {
        String url = playingUrl();
        Matcher m = url == null ? null : ARCHIVE.matcher(url);
        // find() lets the pattern sit anywhere in the URL; a live URL has no "archive-" part and
        // yields 0, which the test reads as "not playing the archive".
        return m != null && m.find() ? Long.parseLong(m.group(2)) * 1000 : 0;
    }

    private void menu(int label) {
        VideoFragment f = video();
        Program.key(activity, KeyEvent.KEYCODE_MENU);
        // The menu's rows exist only once it is visible, so the scan below must come after this
        // wait.
        assertTrue(Program.waitFor(() -> f.menuLl.getVisibility() == View.VISIBLE));
        String text = activity.getString(label);
        ViewGroup rows = f.menuRowsLl;
        View row = null;
        // Rows without the label view are skipped; if several rows carry the text, the last one
        // wins.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.labelTv_AnyPlayer2PlayerAction);
            if (name != null && text.contentEquals(name.getText())) row = rows.getChildAt(i);
        }
        // The label text doubles as the failure message, naming the action that was not found.
        assertNotNull(text, row);
        row.performClick();
    }

    @Test
    public void job5_pastProgrammeFromTheGuideStepsRestartsAndGoesBackToLive() {
        Program.watching();
        activity = Program.start();
        // The current channel is read only after the live stream is ready.
        assertTrue(Program.waitFor(() -> playingUrl() != null));
        ChannelItem channel = ChannelsManager.shared().getCurrentChannel();
        assertTrue(channel.getTvgRec() > 0);
        // Kept so the final step can check that Live returns to exactly this URL.
        String liveUrl = playingUrl();

        // Guide: the channel's programmes, one up from the one on air, OK plays it from the archive.
        Program.key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof ChannelsListFragment));
        FastRecyclerView programmes = Program.screen(activity).getView().findViewById(R.id.tvProgramsRv_ChannelsListFrag);
        Program.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        // More than one row and a checked position above 0 ensure that a programme exists before
        // the checked one.
        assertTrue(Program.waitFor(() -> programmes.getAdapter() != null && programmes.getAdapter().getItemCount() > 1
                && programmes.getCheckedPos() > 0));
        // The row checked on entering the list is taken as the one on air.
        int onAirRow = programmes.getCheckedPos();
        Program.key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(Program.waitFor(() -> programmes.getCheckedPos() == onAirRow - 1));
        Program.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Program.waitFor(() -> archiveStart() > 0));
        long start = archiveStart();
        assertTrue(playingUrl().contains("streams.example/" + channel.getId() + "/"));
        // The player's start time must match the programme start parsed from the URL.
        assertEquals(start, player().getVideoTimeStart());

        // RIGHT steps 30 s on from the place reached; the archive then plays from there.
        long reached = player().getVideoTimeStart() + player().getPlayer().playerExo.getCurrentPosition();
        Program.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        long stepped = player().getVideoTime();
        // The window from 30 s up to 35 s leaves room for playback that advances between the two
        // reads.
        assertTrue(stepped - reached >= 30_000 && stepped - reached < 35_000);
        // Waits for the archive scroll to end and for the reopened stream to have reached the
        // stepped time.
        assertTrue(Program.waitFor(() -> playingUrl() != null && !player().isArchiveScrollFlag()
                && player().getVideoTimeStart() + player().getPlayer().playerExo.getCurrentPosition() >= stepped));

        // Restart plays the programme on air from its start.
        menu(R.string.anyplayer2_player_action_restart);
        // The programme on air is looked up at the current time, so its start is later than the
        // earlier programme's start.
        long onAir = TVProgramManager.shared().getTVProgramArchive(channel.getId(), channel.getTitle(), AnyPlayer2Time.nowMs()).getStart();
        assertTrue(start < onAir);
        assertTrue(Program.waitFor(() -> archiveStart() == onAir));

        // Live leaves the archive for the channel's live stream.
        menu(R.string.anyplayer2_player_action_live);
        // An empty getUrlArchive() means archive mode is left, and the URL must be the live one
        // saved at the start.
        assertTrue(Program.waitFor(() -> liveUrl.equals(playingUrl()) && player().getUrlArchive().isEmpty()));
    }
}
