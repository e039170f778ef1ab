package com.velmevik.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host of the start command (README): Robolectric stands in for the device. It starts the
 * provider stand-in and the program (the application, then the launcher activity of the manifest)
 * as a TV, or as a phone or tablet (-Dhost.ui=phone|tablet), then reads commands from standard
 * input, one a line, and answers each on standard output. It ends on end of input.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {
    private Activity activity;

    @Test
    public void run() throws Exception {
        String ui = System.getProperty("host.ui", "tv");
        RuntimeEnvironment.setQualifiers(ui.equals("phone") ? "w411dp-h891dp-port"
                : ui.equals("tablet") ? "sw800dp-w1280dp-h800dp-land" : "w960dp-h540dp-land-television");
        Device.setUp();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(main, launch).setup().get();
        say("started " + main.getSimpleName() + " as " + ui);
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

    private String command(String line) throws Exception {
        String[] parts = line.split(" ", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "wait":
                pass(Long.parseLong(arg));
                return "waited " + arg + " ms";
            case "screen":
                return screen();
            case "tap":
                View target = find(root(), arg);
                if (target == null) return "not found: " + arg;
                while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                target.performClick();
                pass(100);
                return "tapped " + arg;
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
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + parts[0]);
                if (code == KeyEvent.KEYCODE_UNKNOWN) return "unknown command: " + line;
                long now = SystemClock.uptimeMillis();
                activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
                activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
                pass(100);
                return "key " + parts[0];
        }
    }

    /**
     * Runs the main looper and the background work for that long. The device's clock follows the real one in
     * small steps, so the player's work loop (which runs on that clock) keeps up with the stream, as on a device.
     */
    private void pass(long ms) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long last = System.nanoTime();
        for (long left = ms * 1_000_000L; left > 0; ) {
            Thread.sleep(10);
            long now = System.nanoTime();
            looper.idleFor(Duration.ofNanos(now - last));
            left -= now - last;
            last = now;
        }
        looper.idle();
    }

    /** The top window: the newest dialog if one shows, else the activity. */
    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private String screen() {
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

    private View find(View view, String what) {
        if (!view.isShown()) return null;
        if (what.equals(name(view))
                || view instanceof TextView && what.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), what);
                if (found != null) return found;
            }
        }
        return null;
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
