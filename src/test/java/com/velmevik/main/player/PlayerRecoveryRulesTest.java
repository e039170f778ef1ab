/*
 * Tests APPlayerError's reconnect timer through Recorder, a subclass whose APlayer reports fixed
 * decoded audio and video buffer counts and which counts playStoppedVideo calls instead of playing
 * anything. waitFor idles Robolectric's main looper between 50 ms sleeps so that work the timer
 * posts there can run. The second test checks StreamDomainRotation.select, which keeps the tried
 * state in the caller's boolean array, shared across calls, and starts a new round once every
 * domain has been tried.
 */
package com.velmevik.main.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velmevik.main.player.player.APlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

/** Job 9's rules: the reconnect timer and the stream-domain rotation. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRecoveryRulesTest {

    /** The player part under test with decoder counters it is given; records what the tick asks for. */
    private static final class Recorder extends APPlayerError {
        /**
         * Counts playStoppedVideo calls, the only restart the timer's tick is expected to ask for.
         */
        int restarts;

        Recorder(Activity activity, int audioDecoded, int videoDecoded) {
            this.activity = activity;
            // The overrides return the counts given to the constructor, so each Recorder sees an
            // unchanging audio-to-video gap on every tick.
            this.player = new APlayer(activity, 1, null) {
                @Override
                public int decodedAudioOutputBufferCount() {
                    return audioDecoded;
                }

                @Override
                public int decodedVideoOutputBufferCount() {
                    return videoDecoded;
                }
            };
        }

        @Override
        public void reconnectStoppedVideo(boolean tryNewUrl, boolean softwareDecoderStatus) {
        }

        @Override
        public void playStoppedVideo(boolean anotherStream, boolean softwareDecoderStatus, boolean keep) {
            restarts++;
        }

        @Override
        protected String playbackErrorTitle() {
            return "";
        }
    }

    /**
     * Gives up after 100 rounds of about 50 ms, roughly five seconds, and returns false instead of
     * failing.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void bufferingStartsTheReconnectCheckThatRestartsADesyncedStream() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 450 audio against 20 video buffers is a gap of 430.
        Recorder desynced = new Recorder(activity, 450, 20);
        desynced.startReconnectTimer(activity);
        assertNotNull(desynced.timerReconnect);
        // The tick finds audio and video more than 200 buffers apart, stops itself and restarts.
        assertTrue(waitFor(() -> desynced.restarts == 1));
        assertNull(desynced.timerReconnect);

        // 300 against 280 is a gap of only 20, so after 2.5 s of ticks there must be no restart
        // and the timer must still be set.
        Recorder healthy = new Recorder(activity, 300, 280);
        healthy.startReconnectTimer(activity);
        Thread.sleep(2_500);
        ShadowLooper.idleMainLooper();
        assertEquals(0, healthy.restarts);
        assertNotNull(healthy.timerReconnect);
        // Stopping by hand clears the field just as the desynced tick's self-stop did.
        healthy.stopReconnectTimer();
        assertNull(healthy.timerReconnect);

        // A finishing activity gets no timer.
        activity.finish();
        // The same 450 and 20 as the desynced recorder, so only the finishing activity keeps the
        // timer from being created.
        Recorder finishing = new Recorder(activity, 450, 20);
        finishing.startReconnectTimer(activity);
        assertNull(finishing.timerReconnect);
    }

    @Test
    public void streamDomainRotationSkipsTheFailedDomainAndWrapsWhenTried() {
        List<String> names = Arrays.asList("a.example", "b.example", "c.example");
        // Index-aligned with names; the same array is passed to each call, so later selections see
        // the earlier ones.
        boolean[] used = new boolean[3];
        // The failed a.example at index 0 is skipped and the next domain, index 1, is chosen
        // without a reset.
        StreamDomainRotation.Choice first = StreamDomainRotation.select(names, used, "a.example");
        assertEquals(1, first.index);
        assertFalse(first.poolReset);
        assertEquals(2, StreamDomainRotation.select(names, used, "b.example").index);
        // Every domain tried: a new round starts from the first one.
        StreamDomainRotation.Choice wrapped = StreamDomainRotation.select(names, used, "c.example");
        assertTrue(wrapped.poolReset);
        // After the reset the round starts again at index 0, the first domain, rather than at the
        // c.example that has just failed.
        assertEquals(0, wrapped.index);
        // Nothing to rotate over.
        assertEquals(StreamDomainRotation.NO_DOMAIN,
                StreamDomainRotation.select(Arrays.asList(), new boolean[0], null).index);
    }
}
