/*
 * Base activity for the app's screens. It wraps the base context with scale and locale, routes
 * touch and key input through the pointer helper to the current fragment, and manages one progress
 * dialog, the soft keyboard and two error dialogs. Between onStart and onStop it registers three
 * local broadcast receivers, for EPG download, server updating and buffering. Each receiver sends
 * its intent either to an error hook or to a progress hook; the hooks are empty here, so
 * subclasses override them to react. The OTT id is cached in a field, kept in a string preference
 * and copied into L.
 */
package com.velmevik.ui.activities.base;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.Unbinder;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.player.ScreenAwakePolicy;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.dialogs.NoInternetDlgFragment;
import com.velmevik.ui.activities.main.dialogs.WrongDlgFragment;
import com.velmevik.ui.controls.imageview.ImageRView;
import com.velmevik.ui.mobile.MobileUi;
import com.velmevik.ui.pointer.AnyPlayer2Pointer;
import com.velmevik.ui.theme.AnyPlayer2Locale;
import com.velmevik.ui.theme.AnyPlayer2Scale;

public class BaseActivity extends AppCompatActivity {
    public static final String LOG_TAG = "BA";
    protected Unbinder unbinder;
    /**
     * Holds at most one dialog: showProgressDialog dismisses the previous one before it builds a
     * new one, and hideProgressDialog always sets this back to null.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Cached OTT id; while this is null or empty, getOttId reads the "ott_id" preference instead.
     */
    private String ottId;
    /*Broadcast receivers*/
    BroadcastReceiver downloadEPGBr;//-> download EPG
    /**
     * Each receiver field is created on register and set to null on unregister, so null means not
     * registered.
     */
    BroadcastReceiver serverUpdatingBr;
    BroadcastReceiver bufferingBr;
    /**
     * Fallback screen, used only when the fragment container is empty; it is set by
     * setCurrentFragment or after a plain successful commit in changeFragment.
     */
    private Fragment currentFragment;

    /**
     * Toggles {@code FLAG_KEEP_SCREEN_ON} as {@link ScreenAwakePolicy} decides
     * for the current layout (phone or not) and the intended playback.
     */
    public void applyScreenAwake(boolean playbackIntended) {
        // runOnUiThread lets callers on any thread use this; when already on the UI thread the
        // block runs at once.
        runOnUiThread(() -> {
            // The layout check reads the configuration when the block runs, so a configuration
            // change between two calls can change the result for the same playbackIntended.
            boolean keepAwake = ScreenAwakePolicy.keepAwake(
                    MobileUi.isPhoneLayer(getResources().getConfiguration()),
                    playbackIntended);
            if (keepAwake) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs on every attach, before the context is wrapped.
        AnyPlayer2Time.apply();
        // A skálázott kontextust a nyelvi beállítás csomagolja be.
        super.attachBaseContext(AnyPlayer2Locale.wrap(AnyPlayer2Scale.wrap(newBase)));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-apply the chosen app language against the fresh resources.
        AnyPlayer2Locale.reapply(this);
        // Frissítsd a skálázási tényezőket az új eszközállapothoz.
        AnyPlayer2Scale.refresh(this);
        // super is called last, so the framework's own handling runs after the language and scale
        // have been re-applied.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receivers exist only between onStart and onStop, so the hooks fire only while the
        // activity is started. Each register call builds a new receiver, and the unregister calls
        // in onStop keep them from piling up.
        downloadEPGBroadcastRegister();
        serverUpdatingBroadcastRegister();
        bufferingBroadcastRegister();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each unregister checks for null, so an onStop without a matching onStart does nothing.
        downloadEPGBroadcastUnregister();
        serverUpdatingBroadcastUnregister();
        bufferingBroadcastUnregister();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // Generic motion events, such as mouse wheel or hover, are only logged and then passed on
        // unchanged.
        logPointerEvent("dispatchGenericMotionEvent", ev);
        return super.dispatchGenericMotionEvent(ev);
    }

    /**
     * App-wide touch dispatch. Feeds every event to {@link AnyPlayer2Pointer};
     * a secondary click it consumes is not delivered any further.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        logPointerEvent("dispatchTouchEvent", ev);
        // noteTouch sees every touch, including the ones consumed on the next line.
        AnyPlayer2Pointer.noteTouch(ev);
        // A consumed secondary click reaches neither the view tree nor fragments; returning true
        // reports it as handled.
        if (AnyPlayer2Pointer.consumeSecondaryClick(getWindow().getDecorView(), ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Logs every motion event the activity sees.
     */
    private void logPointerEvent(String from, MotionEvent ev) {
        if (ev == null) {
            return;
        }
        InputDevice device = ev.getDevice();
        // For example, a touch down yields "dispatchTouchEvent(): action = 0 : src = 0x1002 : ..."
        // with raw coordinates rounded to whole pixels.
        L.log(LOG_TAG, from + "(): action = " + ev.getActionMasked()
                + " : src = 0x" + Integer.toHexString(ev.getSource())
                + " : dev = " + ev.getDeviceId()
                + " : name = " + (device == null ? "?" : device.getName())
                + " : x = " + Math.round(ev.getRawX())
                + " : y = " + Math.round(ev.getRawY())
                + " : vscroll = " + ev.getAxisValue(MotionEvent.AXIS_VSCROLL),
                "Pointer", false);
    }

    /**
     * Every key first goes to the pointer helper. The current screen then gets it only if it is a
     * BaseFragment; otherwise false is returned, so the caller can apply its own handling.
     */
    protected boolean fragmentDispatchKeyEvent(KeyEvent event) {
        AnyPlayer2Pointer.onKeyEvent(event);
        Fragment fragment = currentScreen();
        if (fragment == null) {
            return false;
        }
        if (fragment instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment) fragment;
            return baseFragment.dispatchKeyEvent(event);
        }
        return false;
    }

    /**
     * Whatever the fragment manager shows in the container wins. For example, after a back-stack
     * pop this returns the restored fragment even though currentFragment still names the popped
     * one.
     */
    protected Fragment currentScreen() {
        Fragment fragment =
                getSupportFragmentManager().findFragmentById(R.id.fragmentContainerRl);
        return fragment != null ? fragment : currentFragment;
    }

    /**
     * A null argument leaves the previous value; clearCurrentFragment is the way to reset it.
     */
    public void setCurrentFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        currentFragment = fragment;
    }

    public void clearCurrentFragment() {
        currentFragment = null;
    }

    /**
     * A null fragment is ignored. The replacement goes onto the back stack under its tag, so Back
     * returns to the previous fragment.
     */
    public void changeFragment(Fragment fragment, String tag) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction ft =
                getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainerRl, fragment, tag);
        ft.addToBackStack(tag);
        ft.setReorderingAllowed(true);
        // Once state is saved a plain commit would throw, so this path commits with state loss and
        // returns without updating currentFragment.
        if (getSupportFragmentManager().isStateSaved()) {
            ft.commitAllowingStateLoss();
            return;
        }
        // If the plain commit throws anyway, the state-loss retry below also leaves
        // currentFragment unchanged, and a failing retry is dropped silently.
        try {
            ft.commit();
            setCurrentFragment(fragment);
        } catch (Exception exc) {
            try {
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public void downloadEPGBroadcastRegister() {
        // The receiver reads the extras "progress", "length", "status" and "error"; missing
        // numeric extras read as 0. A non-empty error goes to showProgressErrorShow and skips the
        // progress hook.
        downloadEPGBr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getExtras() == null) {
                    return;
                }
                Bundle b = intent.getExtras();
                float progress = b.getFloat("progress");
                long length = b.getLong("length");
                int status = b.getInt("status");
                String error = b.getString("error");
                if (!Utils.isEmpty(error)) {
                    showProgressErrorShow(error);
                    return;
                }
                showEPGLoadingProgressNotify(length, progress, status);
            }
        };
        // Registered with the application context's LocalBroadcastManager, so only in-process
        // broadcasts with the action "downloadEPGBroadcast" arrive.
        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext())
                .registerReceiver(downloadEPGBr,
                        new IntentFilter("downloadEPGBroadcast"));
    }

    /**
     * Empty hook for the EPG download error text; subclasses override it.
     */
    public void showProgressErrorShow(String error) {
    }

    /**
     * Empty hook that gets the raw length, progress and status values from the EPG broadcast.
     */
    public void showEPGLoadingProgressNotify(long length, float progress, int status) {
    }

    public void downloadEPGBroadcastUnregister() {
        if (downloadEPGBr != null)
            LocalBroadcastManager.getInstance(IPTVApplication.getAppContext())
                    .unregisterReceiver(downloadEPGBr);
        // Setting the field to null makes a second unregister call a no-op.
        downloadEPGBr = null;
    }

    public void serverUpdatingBroadcastRegister() {
        // Same pattern as the EPG receiver, but it reads only "status" and "error", for the action
        // "serverUpdatingBroadcast".
        serverUpdatingBr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getExtras() == null) {
                    return;
                }
                Bundle b = intent.getExtras();
                int status = b.getInt("status");
                String error = b.getString("error");
                if (!Utils.isEmpty(error)) {
                    serverUpdatingErrorShow(error);
                    return;
                }
                serverUpdatingProgressNotify(status);
            }
        };
        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext())
                .registerReceiver(serverUpdatingBr,
                        new IntentFilter("serverUpdatingBroadcast"));
    }

    /**
     * Empty hook for the server-updating error text.
     */
    public void serverUpdatingErrorShow(String error) {
    }

    /**
     * Empty hook for the server-updating status.
     */
    public void serverUpdatingProgressNotify(int status) {
    }

    public void serverUpdatingBroadcastUnregister() {
        if (serverUpdatingBr != null)
            LocalBroadcastManager.getInstance(IPTVApplication.getAppContext())
                    .unregisterReceiver(serverUpdatingBr);
        serverUpdatingBr = null;
    }

    public void bufferingBroadcastRegister() {
        // Same pattern, reading "progress" and "error" for the action "bufferingBroadcast".
        bufferingBr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getExtras() == null) {
                    return;
                }
                Bundle b = intent.getExtras();
                float progress = b.getFloat("progress");
                String error = b.getString("error");
                if (!Utils.isEmpty(error)) {
                    bufferingErrorShow(error);
                    return;
                }
                bufferingProgressNotify(progress);
            }
        };
        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext())
                .registerReceiver(bufferingBr,
                        new IntentFilter("bufferingBroadcast"));
    }

    /**
     * Empty hook for the buffering error text.
     */
    public void bufferingErrorShow(String error) {
    }

    /**
     * Empty hook for the buffering progress value.
     */
    public void bufferingProgressNotify(float progress) {
    }

    public void bufferingBroadcastUnregister() {
        if (bufferingBr != null)
            LocalBroadcastManager.getInstance(IPTVApplication.getAppContext())
                    .unregisterReceiver(bufferingBr);
        bufferingBr = null;
    }

    public void showProgressDialog() {
        // The empty text falls through to the default message in the overload.
        showProgressDialog("");
    }

    public void showProgressDialog(String text) {
        Log.i("progres_log", "showProgressDialog ");
        // The keyboard of the focused view is hidden before the dialog appears.
        hideKeyboard();
        // A dialog that is still showing is dismissed and dropped first, so repeated calls never
        // stack dialogs; errors from dismiss are ignored.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            progressDialog = null;
        }
        try {
            // The spinner cannot be cancelled, so only hideProgressDialog or another show call
            // removes it. Any failure while building or showing it is swallowed.
            progressDialog = new ProgressDialog(this, R.style.ProgressDialogStyle);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // For example, showProgressDialog() passes "" and the dialog shows "Connecting ...".
            progressDialog.setMessage(!Utils.isEmpty(text) ? text : "Connecting ...");
            progressDialog.show();
        } catch (Exception ignored) {
        }
    }

    public void hideProgressDialog() {
        Log.i("progres_log", "hideProgressDialog() ");
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        // The field is cleared even if dismiss threw.
        progressDialog = null;
    }

    /**
     * lv must already have an adapter. After 500 ms the last row is selected; for example, with 10
     * items the selection goes to index 9.
     */
    public void showKeyboard(EditText editText, ListView lv) {
        editText.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without an input method service, neither the keyboard nor the delayed scroll happens.
        if (imm == null) {
            return;
        }
        imm.showSoftInput(editText, 0);
        lv.postDelayed(new Runnable() {
            @Override
            public void run() {
                lv.setSelection(lv.getAdapter().getCount() - 1);
            }
        }, 500);
    }

    public void showKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.showSoftInput(editText, 0);
    }

    public void hideKeyboard() {
        // The focused view's window token is used; if nothing has focus, nothing is hidden.
        View view = getCurrentFocus();
        if (view == null) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Uses the application context's input method manager and the given view's window token; a
     * null view is ignored.
     */
    public void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) IPTVApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shown under the fixed tag "WrongDlgFragmentNew"; if showing it fails, the error is only
     * logged.
     */
    public void showWrongDlg(String title, String text, String tag, WrongDlgFragment.IWrongDlgCallback callback) {
        try {
            WrongDlgFragment fragmentDlg = WrongDlgFragment.newInstance(title, text, tag, callback);
            fragmentDlg.show(getSupportFragmentManager(), "WrongDlgFragmentNew");
        } catch (Exception ex) {
            L.log(LOG_TAG, "showWrongDlg(): Error! : ex = " + ex.getMessage(), "Wrong", 4);
        }
    }

    /**
     * Shown under the tag "NoInternetDlgFragment"; if showing it fails, the error is only logged.
     */
    public void showNoInternetDlg(NoInternetDlgFragment.INoInternetDlgCallback callback) {
        try {
            NoInternetDlgFragment noInternetDlg = NoInternetDlgFragment.newInstance(callback);
            noInternetDlg.show(getSupportFragmentManager(), "NoInternetDlgFragment");
        } catch (Exception ex) {
            L.log(LOG_TAG, "showNoInternetDlg(): Error! : ex = " + ex.getMessage(), "NoInternet", 4);
        }
    }

    /**
     * If the field is empty and the preference holds "abc", setOttId caches it, rewrites the
     * preference and updates L, and "abc" is returned. An empty preference value is returned as
     * is, without caching, so the next call reads the preference again.
     */
    public String getOttId() {
        if (Utils.isEmpty(ottId)) {
            String ottIdStr = Utils.getStringPref("ott_id");
            if (!Utils.isEmpty(ottIdStr)) {
                setOttId(ottIdStr);
            }
            return ottIdStr;
        }
        return ottId;
    }

    public void setOttId(String ottId) {
        // The value is written to the preference, then the field, then L, so all three agree after
        // each call.
        Utils.putStringPref("ott_id", ottId);
        this.ottId = ottId;
        //Váltásnál beállítjuk az L -ben is az ottId -ját
        L.setOttId(ottId);
    }

    public void putImage(String fileName, ImageRView imageRView, int width, int height) {
        Project.getProject().getImageManager().putImage(fileName, imageRView, width, height);
    }

    /**
     * For example, 5 and "News" give "5 : News".
     */
    public String getCIN(int channelId, String channelName) {
        return channelId + " : " + channelName;
    }

    private String emptyToBlank(String s) {
        return Utils.isEmpty(s) ? "" : s;
    }

    protected void log(String s) {
        // Every message uses the fixed tag "MyLogs".
        Log.i("MyLogs", s);
    }

    protected void log(String cn, String s) {
        // "%s%s" joins cn and s with no separator.
        Log.i("MyLogs", Utils.getString("%s%s", cn, s));
    }

    /**
     * Text comes from IPTVApplication's language resources rather than this activity's resources.
     */
    public String getStringUI(int resourceId) {
        return IPTVApplication.getLanguageResources().getString(resourceId);
    }

    /**
     * Format arguments are applied by the language resources' getString.
     */
    public String getStringUI(int id, Object... args) {
        return IPTVApplication.getLanguageResources().getString(id, args);
    }

    public void setEmpty(String tag) {
        // The setting is stored as an empty string, not removed.
        Project.getProject().getDBManager().setSettingsValue(tag, "");
    }

    /**
     * MainActivity indítás a korábbi task és back stack törlésével.
     */
    public void openMainActivity() {
        L.log(LOG_TAG, "openMainActivity()", LOG_TAG);
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK takes effect only together with NEW_TASK, and together they start
        // MainActivity as the root of a fresh task.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        startActivity(intent);
        // finish() also ends this activity, in case it is not cleared with its task.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbinder is never assigned here; subclasses set it, and it is unbound after
        // super.onDestroy.
        if (unbinder != null) {
            unbinder.unbind();
        }
    }
}
