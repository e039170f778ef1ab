/*
 * Checks two things: RemoteKeyPolicy.actionOf, which maps a screen Mode and an Android key code to
 * an Action, and ChannelNumberEntryPolicy.append, which grows a typed channel number one digit at
 * a time. These are plain JUnit tests with no Robolectric runner. They call the static policies
 * using only KeyEvent constants.
 */
package com.velmevik.ui.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;

import com.velmevik.ui.remote.RemoteKeyPolicy.Action;
import com.velmevik.ui.remote.RemoteKeyPolicy.Mode;

import org.junit.Test;

public class RemoteKeyPolicyTest {

    @Test
    public void digitsDialTheChannelOnlyWhereANumberCanBeEntered() {
        assertEquals(Action.DIGIT, RemoteKeyPolicy.actionOf(Mode.LIVE_PLAYER, KeyEvent.KEYCODE_7));
        assertEquals(Action.DIGIT, RemoteKeyPolicy.actionOf(Mode.CHANNELS, KeyEvent.KEYCODE_NUMPAD_3));
        assertEquals(Action.NONE, RemoteKeyPolicy.actionOf(Mode.LIVE_PANEL, KeyEvent.KEYCODE_7));
        assertEquals(Action.NONE, RemoteKeyPolicy.actionOf(Mode.LIBRARY, KeyEvent.KEYCODE_7));
        assertEquals(3, RemoteKeyPolicy.digitOf(KeyEvent.KEYCODE_NUMPAD_3));
        // A key that is not a digit yields the NO_DIGIT marker instead of a number.
        assertEquals(RemoteKeyPolicy.NO_DIGIT, RemoteKeyPolicy.digitOf(KeyEvent.KEYCODE_DPAD_UP));
    }

    @Test
    public void volumeStaysWithTheSystemInEveryMode() {
        // The loop walks Mode.values(), so any new Mode value is covered without editing the test.
        for (Mode mode : Mode.values()) {
            assertEquals(Action.SYSTEM, RemoteKeyPolicy.actionOf(mode, KeyEvent.KEYCODE_VOLUME_MUTE));
        }
    }

    @Test
    public void liveTransportIsLimitedToPlayAndPause() {
        assertEquals(Action.PLAY_PAUSE, RemoteKeyPolicy.actionOf(Mode.LIVE_PLAYER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // Rewind does nothing on the live player but maps to REWIND in ARCHIVE.
        assertEquals(Action.NONE, RemoteKeyPolicy.actionOf(Mode.LIVE_PLAYER, KeyEvent.KEYCODE_MEDIA_REWIND));
        assertEquals(Action.REWIND, RemoteKeyPolicy.actionOf(Mode.ARCHIVE, KeyEvent.KEYCODE_MEDIA_REWIND));
        assertEquals(Action.NONE, RemoteKeyPolicy.actionOf(Mode.SETTINGS, KeyEvent.KEYCODE_MEDIA_PLAY));
    }

    @Test
    public void modeKeysFollowTheScreen() {
        assertEquals(Action.LIVE, RemoteKeyPolicy.actionOf(Mode.LIBRARY, KeyEvent.KEYCODE_TV));
        // The TV key switches to live from the library but is ignored on the live player.
        assertEquals(Action.NONE, RemoteKeyPolicy.actionOf(Mode.LIVE_PLAYER, KeyEvent.KEYCODE_TV));
        assertEquals(Action.NONE, RemoteKeyPolicy.actionOf(Mode.WIZARD, KeyEvent.KEYCODE_MENU));
        assertEquals(Action.NONE, RemoteKeyPolicy.actionOf(Mode.SETTINGS, KeyEvent.KEYCODE_SETTINGS));
        assertEquals(Action.PAGE_DOWN, RemoteKeyPolicy.actionOf(Mode.CHANNELS, KeyEvent.KEYCODE_PAGE_DOWN));
        assertEquals(Action.NONE, RemoteKeyPolicy.actionOf(Mode.LIVE_PLAYER, KeyEvent.KEYCODE_PAGE_DOWN));
    }

    @Test
    public void channelNumberDropsLeadingZerosAndStopsAtFourDigits() {
        // Trace: a 0 on an empty entry stays null. Then 1 gives "1" and 0 gives "10". The NO_DIGIT
        // of DPAD_UP leaves "10". Then 2 and 3 give "1023", and 4 and 5 are dropped at the
        // four-digit cap.
        String n = ChannelNumberEntryPolicy.append(null, 0);
        assertNull(n);
        n = ChannelNumberEntryPolicy.append(n, 1);
        n = ChannelNumberEntryPolicy.append(n, 0);
        n = ChannelNumberEntryPolicy.append(n, RemoteKeyPolicy.digitOf(KeyEvent.KEYCODE_DPAD_UP));
        for (int d = 2; d <= 5; d++) n = ChannelNumberEntryPolicy.append(n, d);
        assertEquals("1023", n);
    }
}
