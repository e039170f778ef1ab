/*
 * Checks that ChannelNumberEntryView collects remote digits, shows them while typing, and hands
 * the whole number to its listener one second after the last digit. Time moves only when the test
 * idles the main looper, so the commit fires exactly when the test advances past it. After a
 * commit or a cancel the view is hidden and no longer entering.
 */
package com.velmevik.ui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velmevik.R;
import com.velmevik.ui.remote.RemoteKeyPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelNumberEntryViewTest {

    @Test
    public void remoteDigitsShowAndCommitTheNumberASecondAfterTheLastOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChannelNumberEntryView entry = new ChannelNumberEntryView(activity);
        List<String> entered = new ArrayList<>();
        // Each committed number is appended, so the list shows both how many reports came and in
        // what order.
        entry.setListener(entered::add);

        // A leading 0 is refused: onDigit returns false and the view stays hidden.
        assertFalse(entry.onDigit(RemoteKeyPolicy.digitOf(KeyEvent.KEYCODE_0)));
        assertEquals(View.GONE, entry.getVisibility());
        assertTrue(entry.onDigit(RemoteKeyPolicy.digitOf(KeyEvent.KEYCODE_1)));
        // 900 ms is under the one-second wait, so the next digit extends the same number instead
        // of committing "1".
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        // The numpad 2 key maps through RemoteKeyPolicy.digitOf to the same digit as the top-row
        // key.
        assertTrue(entry.onDigit(RemoteKeyPolicy.digitOf(KeyEvent.KEYCODE_NUMPAD_2)));
        assertEquals(View.VISIBLE, entry.getVisibility());
        // Two digits typed plus an underscore marking the next slot.
        assertEquals("12_", ((TextView) entry.findViewById(R.id.numberTv_ChannelNumberEntry)).getText().toString());

        // 900 ms after the last digit nothing is reported yet; the next 100 ms reaches the full
        // second, commits "12" and hides the view.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertTrue(entered.isEmpty());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(List.of("12"), entered);
        assertEquals(View.GONE, entry.getVisibility());
        assertFalse(entry.isEntering());
    }

    @Test
    public void cancelDropsThePendingNumber() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChannelNumberEntryView entry = new ChannelNumberEntryView(activity);
        List<String> entered = new ArrayList<>();
        entry.setListener(entered::add);
        entry.onDigit(5);
        entry.cancel();
        // Two seconds is well past the commit delay, so a report would have arrived had cancel not
        // dropped the pending 5.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(entered.isEmpty());
        assertEquals(View.GONE, entry.getVisibility());
    }
}
