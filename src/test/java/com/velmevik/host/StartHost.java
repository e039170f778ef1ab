package com.velmevik.host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host of the start command (README): Robolectric stands in for the device. It starts the
 * provider stand-in and the program (the application, then the launcher activity of the manifest)
 * as a TV, or as a phone or tablet (-Dhost.ui=phone|tablet), then reads commands from standard
 * input, one a line, and answers each on standard output. It ends on end of input.
 * It does the device's part: it launches the activities that the program starts and ends those it
 * finishes, keeps a TV out of touch mode, and delivers the alarms whose time has come.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON) // the device is set before the program starts
public class StartHost {
    /** The program's activities that are not finished, the newest (the one shown) last. */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private Activity activity;

    @Test
    public void run() throws Exception {
        start(System.getProperty("host.ui", "tv"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            try {
                say(command(line));
            } catch (Exception e) {
                say("error: " + e);
            }
        }
    }

    /** Starts the program as the launcher would, on a TV, phone or tablet. */
    public void start(String ui) throws Exception {
        Device.boot();
        RuntimeEnvironment.setQualifiers(ui.equals("phone") ? "w411dp-h891dp-port"
                : ui.equals("tablet") ? "sw800dp-w1280dp-h800dp-land" : "w960dp-h540dp-land-television");
        // A remote-driven device is out of touch mode, so that focus moves with the keys.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(!ui.equals("tv"));
        Device.setUp();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        launch(launch, launch.getComponent().getClassName());
        say("started " + activity.getClass().getSimpleName() + " as " + ui);
    }

    /** Carries out one command and gives its answer. */
    public String command(String line) throws Exception {
        String[] parts = line.split(" ", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "wait":
                pass(Long.parseLong(arg));
                return "waited " + arg + " ms";
            case "screen":
                return screen();
            case "home":
                // HOME: the program goes to the background, then its launcher icon opens it again.
                ActivityController<? extends Activity> shown = activities.get(activities.size() - 1);
                shown.pause().stop();
                pass(1000);
                shown.restart().resume();
                pass(100);
                return "home: left and opened again";
            case "tap":
            case "hold":
                View target = find(arg);
                if (target == null && parts[0].equals("hold") && keyCode(arg) != KeyEvent.KEYCODE_UNKNOWN) return holdKey(arg);
                if (target == null) return "not found: " + arg;
                boolean hold = parts[0].equals("hold");
                while (!(hold ? target.isLongClickable() : target.isClickable()) && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                if (hold) target.performLongClick(); else target.performClick();
                pass(100);
                return (hold ? "held " : "tapped ") + arg;
            case "type":
                View focus = root().findFocus();
                if (!(focus instanceof EditText)) return "no text field has focus";
                ((EditText) focus).append(arg);
                pass(100);
                return "typed " + arg;
            case "shot":
                View view = root();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return "saved " + arg;
            default:
                int code = keyCode(parts[0]);
                if (code == KeyEvent.KEYCODE_UNKNOWN) return "unknown command: " + line;
                long now = SystemClock.uptimeMillis();
                key(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
                key(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
                pass(100);
                return "key " + parts[0];
        }
    }

    private static int keyCode(String name) {
        return KeyEvent.keyCodeFromString("KEYCODE_" + name);
    }

    /** Sends a key event to the top window: a dialog when one shows, else the activity. */
    private void key(KeyEvent event) {
        Dialog dialog = dialog();
        Window.Callback window = dialog != null ? dialog : activity;
        window.dispatchKeyEvent(event);
    }

    /**
     * Holds a key for about a second as a remote does: a key-down, then the device's repeated key-downs
     * (a rising repeat count, the same down time; the first after the repeat timeout, then one each
     * repeat delay), then the key-up. The device's clock moves by those steps however long the program takes
     * to handle a key, so a slow machine sends no fewer repeats in the program's time.
     */
    private String holdKey(String name) throws Exception {
        int code = keyCode(name);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long down = SystemClock.uptimeMillis();
        int repeat = 0;
        key(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        looper.idleFor(Duration.ofMillis(ViewConfiguration.getKeyRepeatTimeout()));
        while (SystemClock.uptimeMillis() - down < 1000) {
            key(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, ++repeat));
            looper.idleFor(Duration.ofMillis(ViewConfiguration.getKeyRepeatDelay()));
        }
        key(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        pass(100);
        return "held key " + name + " (" + repeat + " repeats)";
    }

    /**
     * Runs the main looper and the background work for that long, doing the device's part as it goes. The
     * device's clock follows the real one in small steps, so the player's work loop (which runs on that clock)
     * keeps up with the stream, as on a device.
     */
    private void pass(long ms) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long last = System.nanoTime();
        for (long left = ms * 1_000_000L; left > 0; ) {
            Thread.sleep(10);
            long now = System.nanoTime();
            looper.idleFor(Duration.ofNanos(now - last));
            left -= now - last;
            last = now;
            deliverAlarms();
            follow();
        }
        looper.idle();
        follow();
    }

    /** Fires each alarm whose time has come, as the system would. */
    private void deliverAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wall = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            if (alarm.getTriggerAtMs() <= (wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /**
     * Launches each activity of this program that was started, and ends the finished ones; an intent
     * for another program is only told.
     */
    private void follow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                say("started: " + intent.getAction() + " " + intent.getDataString());
            } else {
                activities.get(activities.size() - 1).pause().stop();
                launch(intent, info.activityInfo.name);
            }
        }
        ActivityController<? extends Activity> shown = activities.get(activities.size() - 1);
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (!controller.get().isFinishing() || activities.size() == 1) continue;
            activities.remove(controller);
            if (controller == shown) controller.pause().stop();
            controller.destroy();
        }
        ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
        if (top != shown) top.restart().resume();
        activity = top.get();
    }

    private void launch(Intent intent, String name) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        activity = controller.get();
        // A device's Activity.getCurrentFocus() answers the window's focused view; Robolectric's
        // answers only what was set, so the host sets it as focus moves.
        Activity shown = activity;
        shown.getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalFocusChangeListener((from, to) -> shadowOf(shown).setCurrentFocus(to));
        shadowOf(shown).setCurrentFocus(shown.getWindow().getDecorView().findFocus());
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The top window: the newest dialog if one shows, else the activity. */
    private View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The visible texts of the top window and its focused view. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        texts(root(), out);
        View focus = root().findFocus();
        out.append("focus: ").append(focus == null ? "none" : name(focus) + " " + focus.getClass().getSimpleName());
        return out.toString();
    }

    private void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText().toString().replace('\n', ' ')).append("  [").append(name(view)).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    /** The shown view with that text or id name; "name#2" is the second of them on the screen. */
    private View find(String what) {
        int hash = what.lastIndexOf('#');
        int nth = hash > 0 && what.substring(hash + 1).matches("[0-9]+") ? Integer.parseInt(what.substring(hash + 1)) : 0;
        List<View> found = new ArrayList<>();
        find(root(), nth > 0 ? what.substring(0, hash) : what, found);
        return found.size() > Math.max(0, nth - 1) ? found.get(Math.max(0, nth - 1)) : null;
    }

    private void find(View view, String what, List<View> found) {
        if (!view.isShown()) return;
        if (what.equals(name(view))
                || view instanceof TextView && what.contentEquals(((TextView) view).getText())) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), what, found);
        }
    }

    private static String name(View view) {
        try {
            return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void say(String text) {
        System.out.println(text);
        System.out.flush();
    }
}
