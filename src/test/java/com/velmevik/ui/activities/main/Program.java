package com.velmevik.ui.activities.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velmevik.R;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.player.LiveSession;
import com.velmevik.main.setup.SetupWizard;
import com.velmevik.stubs.provider.Provider;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test host: the program from its start (IPTVApplication, then MainActivity) against the provider stand-in. */
public final class Program {
    private Program() {
    }

    /** A device that already signed in with this OTT id: the start takes the normal path. */
    public static void signedIn(String ottId) {
        Utils.setFirstLaunchDone(ottId);
        Utils.putStringPref("ott_id", ottId);
    }

    /** Signed in with the demo OTT id and set up, on all channels: the start plays live TV. */
    public static void watching() {
        signedIn("DEMO0001");
        SetupWizard.markDone();
        allChannels();
    }

    /** All channels current, whatever group an earlier test's guide left current. */
    public static void allChannels() {
        Project.getProject().getDBManager().setSettingsValue("current_group", "\u0412\u0441\u0435 \u043a\u0430\u043d\u0430\u043b\u044b");
    }

    /** A device that never signed in: the start opens the onboarding. */
    public static void firstRun() {
        Project.getProject().getDBManager().setSettingsValue("first_launch_app", "");
        Utils.putStringPref("ott_id", "");
    }

    /**
     * A test's program starts as a new process does, with no live session. The session that an earlier test's
     * program left is not its predecessor: that program's player threads outlive its test's environment, can die
     * in this one, and releasing such a player throws on this test's main thread.
     */
    public static void fresh() {
        LiveSession.forget();
    }

    /** Waits until the application's start has purged the old stream cache, which it does on a thread of its own. */
    public static boolean streamCachePurged() {
        return waitFor(() -> Utils.getIntPref("anyplayer2_stream_cache_purged") == 1);
    }

    /** Starts the program and waits until its start flow puts up the first screen or a dialog. */
    public static MainActivity start() {
        fresh();
        Provider.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> screen(activity) != null || activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DialogFragment));
        return activity;
    }

    /**
     * Runs the main looper while background work (network, database, the player) goes on, until the condition
     * holds, for at most 3000 rounds of about 10 ms (longer on a busy machine). The device's clock follows the
     * real one in these small steps, so the player's work loop keeps up with its streams as on a device.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        long last = System.nanoTime() - 10_000_000L;
        for (int round = 0; round < 3000; round++) {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerRl);
    }

    public static boolean showing(FragmentActivity activity, String tag) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.isAdded();
    }

    public static void key(FragmentActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
