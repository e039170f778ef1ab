/*
 * Tests HoldRepeat's tap-or-hold and repeating modes with a hand-driven Scheduler standing in for
 * the real clock and message queue. Every time passed to onKey is first written into the fake
 * clock, so HoldRepeat's timers and the event times agree. Delayed actions run only when advanceTo
 * reaches their due time, which lets a test check the state just before and exactly at a deadline.
 * The taps and holds counters record which callback okHold fired.
 */
package com.velmevik.ui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class HoldRepeatTest {

    /** A clock and a queue the test drives by hand. */
    private static final class Clock implements HoldRepeat.Scheduler {
        /**
         * Current time in ms, set directly by the tests or by advanceTo.
         */
        long now;
        /**
         * actions and due are parallel lists: index i in each describes the same pending runnable.
         */
        final List<Runnable> actions = new ArrayList<>();
        final List<Long> due = new ArrayList<>();

        @Override public long nowMs() { return now; }
        @Override public void postDelayed(Runnable action, long delayMs) { actions.add(action); due.add(now + delayMs); }
        @Override public void remove(Runnable action) {
            int i;
            // Removes every pending copy of the action, not only the first, keeping both lists
            // aligned.
            while ((i = actions.indexOf(action)) >= 0) { actions.remove(i); due.remove(i); }
        }

        void advanceTo(long t) {
            now = t;
            // After running an action the index resets to -1 so the scan restarts from the top,
            // because the action may have posted or removed others and shifted both lists.
            for (int i = 0; i < actions.size(); i++) {
                if (due.get(i) <= t) { Runnable r = actions.remove(i); due.remove(i); r.run(); i = -1; }
            }
        }
    }

    private final Clock clock = new Clock();
    private int taps;
    private int holds;
    private final HoldRepeat okHold = HoldRepeat.tapOrHold(() -> taps++, () -> holds++, clock);

    /**
     * Sends DPAD_CENTER at time t with the given repeat count and injected flag, returning whether
     * okHold consumed it.
     */
    private boolean ok(int action, int repeat, long t, boolean injected) {
        clock.now = t;
        return okHold.onKey(KeyEvent.KEYCODE_DPAD_CENTER, action, repeat, t, injected);
    }

    @Test
    public void aNativeShortPressIsLeftToTheCallerAndALongOneHolds() {
        // A native press released after 100 ms is not consumed on either edge, so the click is
        // left to the caller, and no hold fires.
        assertFalse(ok(KeyEvent.ACTION_DOWN, 0, 1000, false));
        assertFalse(ok(KeyEvent.ACTION_UP, 0, 1100, false));
        assertEquals(0, holds);

        assertFalse(ok(KeyEvent.ACTION_DOWN, 0, 2000, false));
        // At repeat count 1 the press is still not consumed; from repeat count 2, 600 ms in, the
        // rest of the press, UP included, is consumed, and the single hold counted below shows it
        // fired once for the whole press.
        assertFalse(ok(KeyEvent.ACTION_DOWN, 1, 2500, false));
        assertTrue(ok(KeyEvent.ACTION_DOWN, 2, 2600, false));
        assertTrue(ok(KeyEvent.ACTION_DOWN, 3, 2650, false));
        assertTrue(ok(KeyEvent.ACTION_UP, 0, 2700, false));
        assertEquals(1, holds);
        assertEquals(0, taps);
    }

    @Test
    public void injectedPulsesTapWhenTheStreamEndsShortAndHoldWhenItLasts() {
        // Injected pulses carry repeat count 0, so each DOWN is a separate pulse; two pulses 300
        // ms apart and then silence make a short stream.
        ok(KeyEvent.ACTION_DOWN, 0, 0, true);
        ok(KeyEvent.ACTION_DOWN, 0, 300, true);
        // The tap lands exactly at 1000 and not a millisecond earlier, after which the helper is
        // idle.
        clock.advanceTo(999);
        assertEquals(0, taps);
        clock.advanceTo(1000);
        assertEquals(1, taps);
        assertFalse(okHold.isActive());

        // Three pulses over 700 ms count as a hold, and advancing to 7000 adds no tap, so a stream
        // that became a hold does not also end as a tap.
        ok(KeyEvent.ACTION_DOWN, 0, 5000, true);
        ok(KeyEvent.ACTION_DOWN, 0, 5400, true);
        ok(KeyEvent.ACTION_DOWN, 0, 5700, true);
        assertEquals(1, holds);
        clock.advanceTo(7000);
        assertEquals(1, taps);
    }

    @Test
    public void otherKeysAreNotTouched() {
        clock.now = 0;
        // A key other than DPAD_CENTER is not consumed even when injected.
        assertFalse(okHold.onKey(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN, 0, 0, true));
    }

    @Test
    public void repeatingStepsOnPressThenEveryRepeatIntervalWhileHeld() {
        int[] steps = {0};
        HoldRepeat repeat = HoldRepeat.repeating(KeyEvent.KEYCODE_DPAD_RIGHT, () -> steps[0]++, clock);
        // DOWN events every 50 ms from 0 to 1100, the first with repeat count 0 and the rest
        // marked as repeats.
        for (long t = 0; t <= 1100; t += 50) {
            repeat.onKey(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN, t == 0 ? 0 : 1, t, false);
        }
        // At 0, 600, 850 and 1100.
        assertEquals(4, steps[0]);
        // The UP ends the repetition and leaves the helper inactive.
        repeat.onKey(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP, 0, 1150, false);
        assertFalse(repeat.isActive());
    }
}
