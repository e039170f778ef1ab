/*
 * Drives AnyPlayer2TimeBar with synthetic touches and records each fraction and last flag the
 * scrub listener reports. Bars are laid out so that 200 px of track remain once half a knob is
 * taken off each end, which makes x = knob/2 + d map to the fraction d/200. Both tests expect one
 * report per touch event once a listener is set, with only the closing report marked last.
 */
package com.velmevik.ui.controls.progressbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnyPlayer2TimeBarTest {

    /**
     * Down time and event time are both now, and y is fixed at 10 inside the 24 px bar.
     */
    private static MotionEvent touch(int action, float x) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, 10, 0);
    }

    /** A bar with 200 px of track between the knob's halves. */
    private static AnyPlayer2TimeBar laidOut(Activity activity, int knob) {
        AnyPlayer2TimeBar bar = new AnyPlayer2TimeBar(activity);
        // Adding one full knob width leaves 200 px of track between the knob's halves at the two
        // ends.
        int width = 200 + knob;
        bar.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(24, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, width, 24);
        return bar;
    }

    @Test
    public void draggingReportsTheShareAndStopsAtTheLiveEdge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The knob diameter is rounded to whole pixels so the bar width stays an integer.
        int knob = Math.round(activity.getResources().getDimension(com.velmevik.R.dimen.anyplayer2_player_seek_knob_d));
        AnyPlayer2TimeBar bar = laidOut(activity, knob);
        List<Float> shares = new ArrayList<>();
        List<Boolean> done = new ArrayList<>();
        // With no listener set, the bar does not consume a DOWN.
        assertFalse(bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, knob / 2f + 50)));

        bar.setScrubListener((fraction, last) -> { shares.add(fraction); done.add(last); });
        // setLive(0.6) caps scrubbing: a move to 180/200 = 0.9 is reported as 0.6.
        bar.setLive(0.6f);
        assertTrue(bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, knob / 2f + 50)));
        bar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, knob / 2f + 180));
        bar.onTouchEvent(touch(MotionEvent.ACTION_UP, knob / 2f + 100));

        // DOWN at 50 px gives 50/200 = 0.25, the move at 180 px is capped to 0.6, and UP at 100 px
        // gives 0.5 as the only report marked last.
        assertEquals(0.25f, shares.get(0), 1e-4f);
        assertEquals(0.6f, shares.get(1), 1e-4f);
        assertEquals(0.5f, shares.get(2), 1e-4f);
        assertEquals(List.of(false, false, true), done);
    }

    @Test
    public void aCancelledDragStillEndsWithTheFinalReport() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int knob = Math.round(activity.getResources().getDimension(com.velmevik.R.dimen.anyplayer2_player_seek_knob_d));
        AnyPlayer2TimeBar bar = laidOut(activity, knob);
        List<Float> shares = new ArrayList<>();
        List<Boolean> done = new ArrayList<>();
        bar.setScrubListener((fraction, last) -> { shares.add(fraction); done.add(last); });

        bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, knob / 2f + 50));
        bar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, knob / 2f + 100));
        // The CANCEL at 150 px is reported as 0.5, the share of the last MOVE at 100 px, so a
        // cancelled drag closes where it last was rather than at the cancel position.
        bar.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, knob / 2f + 150));

        assertEquals(List.of(false, false, true), done);
        assertEquals(0.5f, shares.get(2), 1e-4f);
    }
}
