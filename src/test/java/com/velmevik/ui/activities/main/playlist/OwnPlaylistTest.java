/*
 * Adds a playlist URL as a channel source through the Settings source screen and its on-screen
 * keyboard. It then picks one of that source's channels through the guide, the groups and All
 * channels, and checks that media3 plays it. Views are found by their shown string resources with
 * a recursive search, and the channel row by matching its ChannelsManager position against the
 * visible title views in layout order. Each step polls Program.waitFor because screens and lists
 * fill asynchronously.
 */
package com.velmevik.ui.activities.main.playlist;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.player.player.APlayer;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.Program;
import com.velmevik.ui.activities.main.playlist.channels.ChannelsListFragment;
import com.velmevik.ui.activities.main.settings.drawer.SettingsSourceFragment;
import com.velmevik.ui.activities.main.settings.drawer.SettingsSourceKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** A user's own plain playlist (README: the stand-in's /own/playlist.m3u), added in Settings as a source, plays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class OwnPlaylistTest {
    /**
     * Its prefix, up to /own/, is what later marks channels and streams as coming from this
     * source.
     */
    private static final String OWN = "https://playlist.example/own/playlist.m3u";

    /**
     * Depth-first search returning the first TextView whose text equals the string resource
     * exactly; null when no view in the tree matches.
     */
    private static TextView find(View root, int text) {
        if (root instanceof TextView && IPTVApplication.getStringUI(text).contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The clickable row of the channel list that shows this channel, found by its place in the list. */
    private static View row(View root, ChannelItem channel) {
        List<View> titles = new ArrayList<>();
        titles(root, titles);
        // Assumes the visible titles come in the same order as channel positions; a position
        // outside the collected titles gives null.
        int at = ChannelsManager.shared().getChannelPosById(channel.getId());
        if (at < 0 || at >= titles.size()) return null;
        View row = titles.get(at);
        while (!row.isClickable() && row.getParent() instanceof View) row = (View) row.getParent();
        return row;
    }

    private static void titles(View view, List<View> out) {
        // Only shown titles count, so hidden rows do not shift the positions.
        if (view.getId() == R.id.titleTv_ChannelsListSputnikItem && view.isShown()) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) titles(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void aPlaylistAddedAsASourcePlaysItsDirectStreams() {
        Program.watching();
        MainActivity activity = Program.start();
        // Opens the source settings directly instead of through the menu.
        activity.openChannelSourceFullScreen();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof SettingsSourceFragment));
        View root = Program.screen(activity).requireView();
        find(root, R.string.niceplayer_sources_add).performClick();
        assertTrue(Program.waitFor(() -> find(root, R.string.niceplayer_source_edit_done) != null));
        // The keyboard is taken as the grandparent of its Done label; the cast fails if that
        // nesting changes.
        SettingsSourceKeyboard keyboard = (SettingsSourceKeyboard) find(root, R.string.niceplayer_source_edit_done).getParent().getParent();
        keyboard.getEditor().setText(OWN);
        find(keyboard, R.string.niceplayer_source_edit_done).performClick();
        // The added label appears once the source has been saved.
        assertTrue(Program.waitFor(() -> find(root, R.string.niceplayer_sources_added) != null));

        activity.onBackPressed();
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof VideoFragment));
        ChannelItem own = null;
        // Takes the first channel whose URL belongs to the own playlist.
        for (ChannelItem channel : ChannelsManager.shared().getChannels()) {
            if (own == null && channel.getUrl().startsWith("https://playlist.example/own/")) own = channel;
        }
        assertNotNull(own);
        // As a user picks it: the guide, the groups, All channels, then the channel's row.
        Program.key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(Program.waitFor(() -> Program.screen(activity) instanceof ChannelsListFragment));
        Program.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        View list = Program.screen(activity).requireView();
        assertTrue(Program.waitFor(() -> find(list, R.string.all_channels) != null));
        find(list, R.string.all_channels).performClick();
        // Effectively final copy for the lambdas below.
        ChannelItem chosen = own;
        assertTrue(Program.waitFor(() -> row(list, chosen) != null));
        // Clicking the row chooses the channel; BACK then returns to the video screen.
        row(list, chosen).performClick();
        Program.key(activity, KeyEvent.KEYCODE_BACK);
        // Requires a ready player on a stream from the own playlist and the chosen channel as
        // current, not just the id.
        assertTrue(Program.waitFor(() -> {
            VideoFragment video = Program.screen(activity) instanceof VideoFragment ? (VideoFragment) Program.screen(activity) : null;
            APlayer player = video == null || video.player == null ? null : video.player.getPlayer();
            return player != null && player.playerExo != null && player.playerExo.getPlaybackState() == Player.STATE_READY
                    && player.url.startsWith("https://playlist.example/own/")
                    && ChannelsManager.shared().getCurrentChannel().getId() == chosen.getId();
        }));
    }
}
