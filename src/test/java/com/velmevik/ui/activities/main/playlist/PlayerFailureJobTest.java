/*
 * Drives a playback failure from the app's start. It plays channel 3 by number, opens the guide,
 * walks to its oldest programme and plays it as archive, which is answered with HTTP 404. It then
 * checks that the archive start is older than one day and collects the distinct ExoPlayer
 * instances seen while waiting for the playback_failed status. Last, it checks that status's
 * detail text and the failure ring.
 */
package com.velmevik.ui.activities.main.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.Player;

import com.velmevik.R;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.managers.AppStatusManager;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.player.PlaybackCenterKind;
import com.velmevik.main.player.player.APlayer;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.Program;
import com.velmevik.ui.activities.main.playlist.channels.ChannelsListFragment;
import com.velmevik.ui.controls.PlaybackCenterRingView;
import com.velmevik.ui.controls.recycler.FastRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 9 from the program's start: a stream the provider stand-in refuses, the reconnects, then the failure plate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class PlayerFailureJobTest {
    private MainActivity activity;

    private APlayer aplayer() {
        // Null on any other screen, so the helpers can be polled while the guide is up.
        VideoFragment f = Program.screen(activity) instanceof VideoFragment ? (VideoFragment) Program.screen(activity) : null;
        return f == null || f.player == null ? null : f.player.getPlayer();
    }

    private boolean playing(int channelId) {
        APlayer p = aplayer();
        // Needs a ready player and the expected channel as current.
        return p != null && p.playerExo != null && p.playerExo.getPlaybackState() == Player.STATE_READY
                && ChannelsManager.shared().getCurrentChannel().getId() == channelId;
    }

    @Test
    public void job9_archiveBeyondTheProvidersDepthReconnectsThenShowsTheFailure() {
        Program.watching();
        activity = Program.start();
        // Channel 3 keeps one day of archive, while the guide reaches further back.
        ChannelItem kids = ChannelsManager.shared().getChannelByNumUIStr("3");
        assertEquals(1, kids.getTvgRec());
        Program.key(activity, KeyEvent.KEYCODE_3);
        assertTrue(Program.waitFor(() -> playing(kids.getId())));

        // Guide: the channel's oldest programme, OK.
        Program.key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof ChannelsListFragment));
        FastRecyclerView programmes = Program.screen(activity).getView().findViewById(R.id.tvProgramsRv_ChannelsListFrag);
        Program.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        // RIGHT moves to the programme list; a checked row above 0 means there are older
        // programmes to walk back through.
        assertTrue(Program.waitFor(() -> programmes.getAdapter() != null && programmes.getCheckedPos() > 0));
        // Each PAGE_UP must lower the checked row; the loop ends at row 0, the oldest programme.
        while (programmes.getCheckedPos() > 0) {
            int row = programmes.getCheckedPos();
            Program.key(activity, KeyEvent.KEYCODE_PAGE_UP);
            assertTrue(Program.waitFor(() -> programmes.getCheckedPos() < row));
        }
        Program.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);

        // The player asks for that archive; the stand-in answers 404, the player retries and then gives up.
        Pattern archive = Pattern.compile("/" + kids.getId() + "/archive-(\\d+)-now\\.ts");
        assertTrue(Program.waitFor(() -> aplayer() != null && aplayer().url != null && archive.matcher(aplayer().url).find()));
        Matcher m = archive.matcher(aplayer().url);
        assertTrue(m.find());
        // The start must be more than 86,400,000 ms (one day) before now, deeper than the
        // channel's archive.
        assertTrue(Long.parseLong(m.group(1)) * 1000 < AnyPlayer2Time.nowMs() - 86_400_000L);
        // Each reconnect opens the stream in a new player; after the last attempt the failure plate shows.
        Set<Object> opened = Collections.newSetFromMap(new IdentityHashMap<>());
        BooleanSupplier failed = () -> {
            // Only players present at a poll are seen, so a player opened and replaced between
            // polls is missed and the count is a lower bound.
            if (aplayer() != null && aplayer().playerExo != null) opened.add(aplayer().playerExo);
            return AppStatusManager.shared().hasStatus("playback_failed");
        };
        // Up to three waits in turn, for a retry run that may outlast one waitFor.
        assertTrue(Program.waitFor(failed) || Program.waitFor(failed) || Program.waitFor(failed));
        // At least five distinct players must have been seen before the failure.
        assertTrue(opened.size() >= 5);
        String detail = null;
        // Keeps the detail of the last playback_failed item in the snapshot.
        for (AppStatusManager.StatusItem item : AppStatusManager.shared().snapshot()) {
            if (item.id.equals("playback_failed")) detail = item.detail;
        }
        // The detail must be the response-code message formatted with 404.
        assertEquals(activity.getString(R.string.invalid_response_code_exception, 404), detail);
        PlaybackCenterRingView ring = activity.findViewById(R.id.playbackCenterRingV_MainAct);
        assertTrue(Program.waitFor(() -> ring.getKind() == PlaybackCenterKind.FAILED
                && activity.findViewById(R.id.playbackCenterLl_MainAct).getVisibility() == View.VISIBLE));
    }
}
