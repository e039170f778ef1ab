/*
 * Drives CecKeyStreamFilter with timed DPAD_DOWN and DPAD_UP events and checks each Decision's
 * pass flag, stream state and log mark. HDMI-sourced presses are tracked as one stream: after a
 * few pulses it reports START, then REPEAT, drops near-duplicate pulses with their UP, and reports
 * STOP after a long gap. Events from a native keyboard device pass however fast they arrive, and
 * passing false as the second argument to onKeyEvent disables the filter. One filter instance per
 * test carries state across that test's calls.
 */
package com.velmevik.ui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CecKeyStreamFilterTest {

    /**
     * Events with this source are the ones the filter treats as HDMI-CEC input.
     */
    private static final int HDMI = InputDevice.SOURCE_HDMI;
    private final CecKeyStreamFilter filter = new CecKeyStreamFilter();

    /**
     * Down time and event time are both t, and the key code is fixed, so only time, action and
     * origin vary between calls.
     */
    private static KeyEvent key(int action, long t, int deviceId, int source) {
        return new KeyEvent(t, t, action, KeyEvent.KEYCODE_DPAD_DOWN, 0, 0, deviceId, 0, 0, source);
    }

    /**
     * Device id 5 with the HDMI source and the filter enabled, sent through the shared filter so
     * each call sees the state left by the previous one.
     */
    private CecKeyStreamFilter.Decision hdmi(int action, long t) {
        return filter.onKeyEvent(key(action, t, 5, HDMI), true);
    }

    @Test
    public void cecPulsesBecomeAHoldStreamAndDuplicatesAreDroppedWithTheirUp() {
        // Pulses come 200 ms apart; only the first is checked for NOT_APPLICABLE, the fourth at
        // 1600 is the one reported as START and the fifth at 1800 as REPEAT.
        assertEquals(CecKeyStreamFilter.StreamState.NOT_APPLICABLE, hdmi(KeyEvent.ACTION_DOWN, 1000).state);
        hdmi(KeyEvent.ACTION_DOWN, 1200);
        hdmi(KeyEvent.ACTION_DOWN, 1400);
        CecKeyStreamFilter.Decision start = hdmi(KeyEvent.ACTION_DOWN, 1600);
        assertTrue(start.pass);
        assertEquals(CecKeyStreamFilter.StreamState.START, start.state);
        assertEquals(CecKeyStreamFilter.StreamState.REPEAT, hdmi(KeyEvent.ACTION_DOWN, 1800).state);

        // A DOWN only 30 ms after the previous one is blocked as a duplicate and marked as a
        // filtered repeat.
        CecKeyStreamFilter.Decision duplicate = hdmi(KeyEvent.ACTION_DOWN, 1830);
        assertFalse(duplicate.pass);
        assertEquals("filtered:repeat", duplicate.logMark());
        // The UP 5 ms later belongs to the dropped duplicate, so it is blocked as well.
        assertFalse(hdmi(KeyEvent.ACTION_UP, 1835).pass);

        // After a 700 ms gap the next DOWN reports STOP, closing the stream.
        assertEquals(CecKeyStreamFilter.StreamState.STOP, hdmi(KeyEvent.ACTION_DOWN, 2500).state);
    }

    @Test
    public void nativeKeysAndTheDisabledFilterPassUntouched() {
        // Device id -1 counts as injected even with a keyboard source, while a real device id 3
        // with that source counts as neither.
        assertTrue(CecKeyStreamFilter.isInjectedOrHdmi(key(KeyEvent.ACTION_DOWN, 0, -1, InputDevice.SOURCE_KEYBOARD)));
        assertFalse(CecKeyStreamFilter.isInjectedOrHdmi(key(KeyEvent.ACTION_DOWN, 0, 3, InputDevice.SOURCE_KEYBOARD)));
        // Ten keyboard DOWNs 20 ms apart all pass: native keys are not filtered at any rate.
        for (long t = 0; t < 200; t += 20) {
            assertTrue(filter.onKeyEvent(key(KeyEvent.ACTION_DOWN, t, 3, InputDevice.SOURCE_KEYBOARD), true).pass);
        }
        hdmi(KeyEvent.ACTION_DOWN, 1000);
        // With the filter disabled, an HDMI DOWN 10 ms after the last one still passes and reports
        // no stream state.
        CecKeyStreamFilter.Decision off = filter.onKeyEvent(key(KeyEvent.ACTION_DOWN, 1010, 5, HDMI), false);
        assertTrue(off.pass);
        assertEquals(CecKeyStreamFilter.StreamState.NOT_APPLICABLE, off.state);
        // The disabled filter forgot the last press, so this is not a duplicate.
        assertTrue(hdmi(KeyEvent.ACTION_DOWN, 1020).pass);
    }
}
