/*
 * An abstract base for the app's screens that ties the fragment lifecycle to four in-process
 * broadcast receivers. Each receiver is registered in onStart and unregistered in onStop, and
 * forwards its intent extras to empty hook methods that subclasses override. A timestamp reset on
 * create, start and resume lets dispatchKeyEvent ignore back presses that arrive too soon after
 * the screen appears, with an optional double-press mode. Navigation helpers swap fragments in the
 * activity container and push them on the back stack, and dialog helpers show dialogs through the
 * activity's fragment manager. Exit flows chain a confirm dialog, an exit-lock policy and a PIN
 * dialog before finishing the task, logout clears stored state and then kills the process, and the
 * static helpers forward button styling to Utils.
 */
package com.velmevik.ui.activities.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.Unbinder;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.config.IConstants;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.managers.CacheTaskCoordinator;
import com.velmevik.main.managers.EPGDatabaseManager;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.dialogs.LogoutDlgFragment;
import com.velmevik.ui.activities.main.dialogs.NoInternetDlgFragment;
import com.velmevik.ui.activities.main.dialogs.WrongDlgFragment;
import com.velmevik.ui.activities.main.home.ExitConfirmPolicy;
import com.velmevik.ui.activities.main.home.ExitLock;
import com.velmevik.ui.activities.main.home.ExitLockPolicy;
import com.velmevik.ui.activities.main.library.DetailsInfoDlgFragment;
import com.velmevik.ui.activities.main.passwords.AnyPlayer2PinDlgFragment;
import com.velmevik.ui.theme.AnyPlayer2Caps;

import java.util.Objects;

@SuppressWarnings("unused")
public abstract class BaseFragment extends Fragment {
    /**
     * Used as the log tag for L.log calls in this class and handed to the PIN dialog in
     * exitAppWithLock.
     */
    public static final String TAG = "BF";

    /**
     * Wall-clock millis of the first back release in double-back mode; 0 means no first press is
     * pending.
     */
    private long lastBackKeyPressedTime;
    /**
     * Uptime millis of the moment the screen last became visible, set in onCreate, onStart,
     * onResume and clearBackState and zeroed in onStop. It is compared with KeyEvent times, which
     * share the SystemClock.uptimeMillis base.
     */
    private long createdTimeAt;
    /**
     * While false, dispatchKeyEvent allows the long-press path for back; no shown code here
     * assigns it anything else.
     */
    private boolean ignoreBackKey = false;

    /**
     * If a subclass stores its view binding here, onDestroy unbinds it.
     */
    protected Unbinder unbinder;

    ///////////////////////////// Player Interface ///////////////////////////////

    public void setRemoteHintSuppressed(boolean suppressed) {
        //Override this method
    }

    /**
     * The player hooks are no-ops, so any BaseFragment can receive these calls and only screens
     * that own a player need to override them.
     */
    public void onStopPlayer() {
        //Override this method
    }

    public void onReleasePlayer(){
        //Override this method
    }
    public void onReInitPlayer(){
        //Override this method
    }

    public void restartPlayerFromMain() {
        //Override this method
    }

    /////////////////// Navigation methods /////////////////////

    protected Boolean useDoubleBack = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the back-key guard window from creation, before onStart and onResume refresh it
        // again.
        createdTimeAt = SystemClock.uptimeMillis();
        // Clears the shared image manager's pause flag each time a screen is created.
        Project.getProject().getImageManager().setIsPause(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarting the timestamp keeps a back key that was still held or released from the
        // previous screen from counting as a press on this one.
        createdTimeAt = SystemClock.uptimeMillis();

        // Paired one to one with the unregister calls in onStop, so the hook methods fire only
        // while the fragment is started.
        downloadEPGBroadcastRegister();
        updateEPGBroadcastRegister();
        serverUpdatingBroadcastRegister();
        channelsUpdatingBroadcastRegister();
    }

    @Override
    public void onStop() {
        super.onStop();
        downloadEPGBroadcastUnregister();
        updateEPGBroadcastUnregister();
        serverUpdatingBroadcastUnregister();
        channelsUpdatingBroadcastUnregister();

        // With the timestamp at 0, the time guards in dispatchKeyEvent no longer hold back early
        // presses until onStart or onResume sets it again.
        createdTimeAt = 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every subclass's root view goes through AnyPlayer2Caps.apply once the view exists.
        AnyPlayer2Caps.apply(view);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Resuming, for example after a dialog or another activity, opens a fresh one-second
        // back-key guard.
        createdTimeAt = SystemClock.uptimeMillis();
    }

    /**
     * Replaces whatever is in fragmentContainerRl and records the step on the back stack under
     * fragmentName, so the same name serves as the fragment tag and the back-stack entry name. A
     * null fragment or a detached fragment makes this a no-op.
     */
    public void changeFragment(Fragment frg, String fragmentName) {
        if (frg == null) {
            return;
        }
        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }
        FragmentTransaction ft = act.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainerRl, frg, fragmentName);
        ft.addToBackStack(fragmentName);
        // Lets the fragment manager merge and reorder operations in this transaction when it
        // executes.
        ft.setReorderingAllowed(true);
        try {
            // A commit after the activity saved its state throws, so then the transaction is
            // committed allowing state loss, and it may be lost on restore.
            if (act.getSupportFragmentManager().isStateSaved()) {
                ft.commitAllowingStateLoss();
            } else {
                ft.commit();
            }
        } catch (Exception e) {
            // Last attempt after a failed commit; if this also throws IllegalStateException it is
            // swallowed and the screen change does not happen.
            try {
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException f) {
            }
        }
    }

    public String getStringUI(int resId) {
        // Strings come from the application's language resources instead of the fragment's own
        // resources, so UI text follows the language the app selected.
        return IPTVApplication.getLanguageResources().getString(resId);
    }

    public String getStringUI(int resId, Object ... formatArgs) {
        return IPTVApplication.getLanguageResources().getString(resId, formatArgs);
    }

    public void back() {
        // Posting to the main looper runs the back press after the current event finishes
        // dispatching. The activity is looked up when the runnable runs, because the fragment may
        // be detached by then.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity act = getActivity();
                if (act == null) {
                    return;
                }
                act.onBackPressed();
            }
        });
    }

    /**
     * Unlike back(), this runs at once and calls onBackPressed fragsQty times in a row; zero or a
     * negative count does nothing.
     */
    public void back(int fragsQty) {
        Activity act = getActivity();
        if (act == null) {
            return;
        }
        for (int i = 0; i < fragsQty; i++){
            act.onBackPressed();
        }
    }

    public void backToRoot() {
        FragmentActivity act = getActivity();
        // Only a MainActivity host can return to its root screen; under any other host the call
        // does nothing.
        if (act instanceof MainActivity) {
            ((MainActivity) act).openRootScreen();
        }
    }

    public void setWindowFlagNoLimits(){
        Activity act = getActivity();
        if (act == null) {
            return;
        }
        // Removes FLAG_LAYOUT_NO_LIMITS from the host window, so the window layout is bounded by
        // the screen again.
        act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * The bar is looked up in the activity layout, not the fragment view, and the change is posted
     * to the UI thread so background callbacks can call this. show is unboxed, so it must not be
     * null, and a layout without R.id.progressBar is skipped quietly.
     */
    public void showProgress(Boolean show) {
        Activity act = getActivity();
        if (act == null) {
            return;
        }
        act.runOnUiThread(() -> {
            ProgressBar progressBar = act.findViewById(R.id.progressBar);
            if (progressBar == null) {
                return;
            }
            Log.v("TAG_LOG", "show: "+show+", "+progressBar.toString());
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        });
    }

    public void showProgress(Boolean show, long duration) {
        // The duration argument is not used; this behaves exactly like showProgress(show).
        showProgress(show);
    }

    ////////////// Dialogs //////////////////

    public void showNoInternetDlg(NoInternetDlgFragment.INoInternetDlgCallback callback) {
        // The dialog helpers return quietly when detached and log any exception from building or
        // showing the dialog instead of throwing it.
        try {
            FragmentActivity act = getActivity();
            if (act == null) {
                return;
            }
            NoInternetDlgFragment noInternetDlg = NoInternetDlgFragment.newInstance(callback);
            noInternetDlg.show(act.getSupportFragmentManager(), "NoInternetDlgFragment");
        } catch (Exception ex) {
            L.log(TAG, "showNoInternetDlg(): Error! : ex = " + ex.getMessage(), "NoInternet", 4);
        }
    }

    public void showWrongDlg(String dlgTitle, String dlgText, String logTag,
                             WrongDlgFragment.IWrongDlgCallback callback) {
        try {
            FragmentActivity act = getActivity();
            if (act == null) {
                return;
            }
            WrongDlgFragment fragmentDlg = WrongDlgFragment.newInstance(dlgTitle, dlgText, logTag, callback);
            fragmentDlg.show(act.getSupportFragmentManager(), "WrongDlgFragmentNew");
        } catch (Exception ex) {
            L.log(TAG, "showWrongDlg(): Error! : ex = " + ex.getMessage(), "Wrong", 4);
        }
    }

    public void showDetailsInfoDlgFragment(String posterUrl, String type, String name, String description,
                                           String actors, String director,
                                           String audioTracks,
                                           DetailsInfoDlgFragment.IDetailsInfoDlgCallback callback) {
        try {
            FragmentActivity act = getActivity();
            if (act == null) {
                return;
            }
            DetailsInfoDlgFragment fragmentDlg = DetailsInfoDlgFragment
                    .newInstance(posterUrl, type, name, description, actors, director, audioTracks, callback);
            fragmentDlg.show(act.getSupportFragmentManager(), "DetailsInfoDlgFragment");
        } catch (Exception ex) {
            L.log(TAG, "showDetailsInfoDlgFragment(): Error! : ex = " +
                    ex.getMessage(), "Other Errors", 4);
        }
    }

    //////////// Logout dialog ///////////////////
    public void showLogoutDlg() {
        // Unlike the other dialog helpers, this one has no try/catch, so a failure in show reaches
        // the caller. The user's answer arrives in onLogoutDlgResult.
        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }
        LogoutDlgFragment.ILogoutDlgFragment listener = this::onLogoutDlgResult;
        LogoutDlgFragment fragmentDlg = LogoutDlgFragment.newInstance(listener);
        fragmentDlg.show(act.getSupportFragmentManager(), "LogoutDlgFragment");
    }

    private void onLogoutDlgResult(boolean res) {
        // Only a confirmed logout (true) continues; a false answer leaves everything as it was.
        if (!res){
            return;
        }
        logoutAndClear();
    }

    /// Clears cached data, drops app-level parameters and kills
    /// the process so the next launch starts from a clean state.
    /// Shows no confirm dialog itself.
    protected void logoutAndClear() {
        // The activity is captured up front because the cache callback below needs its main looper
        // later.
        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }
        CacheTaskCoordinator.shared().clear((requestId, size, ex) -> {
            // A non-null exception means the cache clear failed. The user then sees the error
            // dialog, and settings and the session stay untouched.
            if (ex != null) {
                L.log(TAG, "onLogoutDlgResult(): clearCache(): Error! : ex = " +
                        ex.getMessage() + " : -> showWrongDlg()", "Settings", 4);
                showWrongDlg(getStringUI(R.string.clear_cache_error),
                        getStringUI(R.string.to_support),
                        "BF: onLogoutDlgResult(): clearCache(): ",
                        () -> {});
            } else {
                // The stored settings are wiped before the process ends, so the next launch finds
                // no first-launch marker, app parameters or OTT id.
                Project.getProject().getDBManager().setSettingsValue("first_launch_app", "");
                Project.getProject().getDBManager().clearAppParameters();

                Project.getProject().getConfigManager().clearOttId();

                L.log(TAG, "onLogoutDlgResult(): -> closeApp()", "Settings");
                closeApp();
                // closeApp finishes the task first; the 300 ms delay gives that finish time to run
                // on the main looper before the process is killed.
                Handler handler = new Handler(act.getMainLooper());
                handler.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 300);
            }
        });
    }

    /**
     * After a one-second delay on the main looper, clears the stored EPG and starts a new update.
     * Both error callbacks passed in are empty, so failures are not reported through them.
     */
    public void updateEPG() {
        Activity act = getActivity();
        if (act == null) {
            return;
        }
        Handler handler = new Handler(act.getMainLooper());
        handler.postDelayed(() -> {
            EPGDatabaseManager.shared(null).clearEPG();
            EPGDatabaseManager.shared(new EPGDatabaseManager.IEPGDatabaseManagerCallback() {
                @Override
                public void onEPGError(String errorMsg) {

                }

                @Override
                public void onEPGNoInternet() {

                }
            }).updateEPG();
        }, 1000);
    }

    ///////////// getColor ///////////////

    public static Drawable getDrawable(int drawable) {
        // requireNonNull turns a resource that cannot be resolved into an immediate
        // NullPointerException instead of a null Drawable. The drawable is resolved against
        // IConstants.THEME.
        return Objects.requireNonNull(
                ResourcesCompat.getDrawable(
                        IPTVApplication.getAppContext().getResources(),
                        drawable,
                        IConstants.THEME
                )
        );
    }

    public static int getColor(int color) {
        // Resolves the color through the app context against IConstants.THEME, so theme attributes
        // inside color resources follow that theme.
        return IPTVApplication.getAppContext().getResources().getColor(color, IConstants.THEME);
    }

    // New unified methods for set Style for Text View
    public static void setActiveBtnTv(@NonNull TextView btnTv) {
        Utils.setActiveBtnTv(btnTv);
    }
    public static void setInactiveBtnTv(@NonNull TextView btnTv) {
        Utils.setInactiveBtnTv(btnTv);
    }

    public static void setActiveBtnCl(ConstraintLayout btnCl) {
        Utils.setActiveBtnCl(btnCl);
    }
    public static void setInactiveBtnCl(ConstraintLayout btnCl) {
        Utils.setInactiveBtnCl(btnCl);
    }
    /**
     * The change helpers move the highlight: the first control is styled inactive, then the second
     * active, for example from a layout button to a text button.
     */
    public static void changeBtnClTv(@NonNull ConstraintLayout btnCl,
                                     @NonNull TextView btnTv) {
        setInactiveBtnCl(btnCl);
        setActiveBtnTv(btnTv);
    }
    public static void changeBtnTvCl(@NonNull TextView btnTv,
                                     @NonNull ConstraintLayout btnCl) {
        setInactiveBtnTv(btnTv);
        setActiveBtnCl(btnCl);
    }
    public static void changeBtn(@NonNull ConstraintLayout btnCl1,
                                 @NonNull ConstraintLayout btnCl2) {
        setInactiveBtnCl(btnCl1);
        setActiveBtnCl(btnCl2);
    }
    /**
     * Each pair of a container and its arrow image is restyled together, with the first pair made
     * inactive and the second made active.
     */
    public static void changeBtnArrow(@NonNull ConstraintLayout btnCl1,
                                      @NonNull ImageView iv1,
                                      @NonNull ConstraintLayout btnCl2,
                                      @NonNull ImageView iv2) {
        setInactiveBtnArrow(btnCl1, iv1);
        setActiveBtnArrow(btnCl2, iv2);
    }
    public static void setActiveBtnArrow (@NonNull ConstraintLayout btnCl,
                                          @NonNull ImageView iv) {
        Utils.setActiveBtnArrow(btnCl, iv);
    }
    public static void setInactiveBtnArrow(@NonNull ConstraintLayout btnCl,
                                           @NonNull ImageView iv) {
        Utils.setInactiveBtnArrow(btnCl, iv);
    }
    /**
     * Each isSelected flag goes to its own control, so the selected mark can stay on the pair that
     * is losing the highlight.
     */
    public static void changeBtnArrowSelected(@NonNull ConstraintLayout btnCl1,
                                              @NonNull ImageView iv1,
                                              boolean isSelected1,
                                              @NonNull ConstraintLayout btnCl2,
                                              @NonNull ImageView iv2,
                                              boolean isSelected2) {
        setInactiveBtnArrowSelected(btnCl1, iv1, isSelected1);
        setActiveBtnArrowSelected(btnCl2, iv2, isSelected2);
    }
    public static void setActiveBtnArrowSelected (@NonNull ConstraintLayout btnCl,
                                                  @NonNull ImageView iv,
                                                  boolean isSelected) {
        Utils.setActiveBtnArrowSelected(btnCl, iv, isSelected);
    }
    public static void setInactiveBtnArrowSelected(@NonNull ConstraintLayout btnCl,
                                                   @NonNull ImageView iv,
                                                   boolean isSelected) {
        Utils.setInactiveBtnArrowSelected(btnCl, iv, isSelected);
    }
    /**
     * Same move as changeBtnArrowSelected, but each side also carries an icon view and the
     * drawable used when that side is selected.
     */
    public static void changeBtnImageArrowSelected(@NonNull ConstraintLayout btnCl1,
                                                   @NonNull ImageView icIv1,
                                                   @NonNull ImageView iv1,
                                                   int drawableSelected1,
                                                   boolean isSelected1,
                                                   @NonNull ConstraintLayout btnCl2,
                                                   @NonNull ImageView icIv2,
                                                   @NonNull ImageView iv2,
                                                   int drawableSelected2,
                                                   boolean isSelected2) {
        setInactiveBtnImageArrowSelected(btnCl1, icIv1, iv1, drawableSelected1, isSelected1);
        setActiveBtnImageArrowSelected(btnCl2, icIv2, iv2, drawableSelected2, isSelected2);
    }
    public static void setActiveBtnImageArrowSelected (@NonNull ConstraintLayout btnCl,
                                                       @NonNull ImageView ic,
                                                       @NonNull ImageView iv,
                                                       int drawableSelected,
                                                       boolean isSelected) {
        Utils.setActiveBtnImageArrowSelected(btnCl, ic, iv, drawableSelected, isSelected);
    }
    public static void setInactiveBtnImageArrowSelected(@NonNull ConstraintLayout btnCl,
                                                        @NonNull ImageView ic,
                                                        @NonNull ImageView iv,
                                                        int drawableSelected,
                                                        boolean isSelected) {
        Utils.setInactiveBtnImageArrowSelected(btnCl, ic, iv, drawableSelected, isSelected);
    }
    public static void setActiveBtnImage (@NonNull ConstraintLayout btnCl,
                                          @NonNull ImageView iv, int drawable) {
        Utils.setActiveBtnImage(btnCl, iv, drawable);
    }
    public static void setInactiveBtnImage(@NonNull ConstraintLayout btnCl,
                                           @NonNull ImageView iv, int drawable) {
        Utils.setInactiveBtnImage(btnCl, iv, drawable);
    }
    public static void setActiveBackBtn(@NonNull ConstraintLayout btnCl,
                                        @NonNull ImageView iv) {
        Utils.setActiveBackBtn(btnCl, iv);
    }
    public static void setInactiveBackBtn(@NonNull ConstraintLayout btnCl,
                                          @NonNull ImageView iv) {
        Utils.setInactiveBackBtn(btnCl, iv);
    }


    ////////////// Progress Broadcast //////////////////

    BroadcastReceiver downloadEPGBr;
    /**
     * Each call builds a new receiver and replaces the field, and listens only on local in-process
     * broadcasts with action downloadEPGBroadcast. Missing extras read as defaults, so progress is
     * 0f, length is 0, status is 0 and error is null.
     */
    public void downloadEPGBroadcastRegister(){
        downloadEPGBr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getExtras() == null){
                    return;
                }
                Bundle b = intent.getExtras();
                float progress = b.getFloat("progress");
                long length = b.getLong("length");
                int status = b.getInt("status");
                String error = b.getString("error");
                // A non-blank error takes priority; the progress values from the same intent are
                // then not delivered.
                if (!Utils.isEmpty(error)) {
                    showProgressErrorShow(error);
                    return;
                }
                // The argument order maps length to total and progress to received; for example
                // length 2000 and progress 500.0 arrive as total 2000 and received 500.0.
                showEPGLoadingProgressNotify(length, progress, status);
            }
        };
        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext())
                .registerReceiver(downloadEPGBr, new IntentFilter("downloadEPGBroadcast"));
    }

    public void showProgressErrorShow(String error) {
        //Override this method
    }

    public void showEPGLoadingProgressNotify(long total, float received, int status) {
        //Override this method
    }

    /**
     * Tolerates being called twice: the second call finds the field null and only clears it again.
     */
    public void downloadEPGBroadcastUnregister() {
        if (downloadEPGBr != null) {
            LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).unregisterReceiver(downloadEPGBr);
        }
        downloadEPGBr = null;
    }

    /**
     * Public flag for subclasses; BaseFragment itself never reads or changes it.
     */
    public boolean isEpgLoadingVisible = false;

    ////////////// Update EPG Broadcast //////////////////

    BroadcastReceiver updateEPGBr;
    /**
     * Each broadcast ends in exactly one of the two hooks: the error hook when the error extra is
     * non-blank, otherwise the updated hook.
     */
    public void updateEPGBroadcastRegister() {
        updateEPGBr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getExtras() == null){
                    return;
                }

                String error = intent.getExtras().getString("error");
                if (!Utils.isEmpty(error)) {
                    showEPGUpdatedErrorShow(error);
                    return;
                }
                showEPGUpdatedNotify();
            }
        };
        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext())
                .registerReceiver(updateEPGBr, new IntentFilter("updateEPGBroadcast"));
    }

    public void showEPGUpdatedErrorShow(String error) {
        //Override this method
    }

    public void showEPGUpdatedNotify() {
        //Override this method
    }

    public void updateEPGBroadcastUnregister() {
        if (updateEPGBr != null) {
            LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).unregisterReceiver(updateEPGBr);
        }
        updateEPGBr = null;
    }

    ////////////// Server Updating Broadcast //////////////////

    BroadcastReceiver serverUpdatingBr;
    /**
     * status defaults to 0 when the broadcast carries no status extra; as with the other
     * receivers, an error string overrides the status.
     */
    public void serverUpdatingBroadcastRegister(){
        serverUpdatingBr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getExtras() == null){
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
                .registerReceiver(serverUpdatingBr, new IntentFilter("serverUpdatingBroadcast"));
    }

    public void serverUpdatingErrorShow(String error) {
        //Override this method
    }

    public void serverUpdatingProgressNotify(int status) {
        //Override this method
    }

    public void serverUpdatingBroadcastUnregister() {
        if (serverUpdatingBr != null) {
            LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).unregisterReceiver(serverUpdatingBr);
        }
        serverUpdatingBr = null;
    }

    ////////////// Channels Updating Broadcast //////////////////

    BroadcastReceiver channelsUpdatingBr;
    /**
     * Unlike the other receivers, this one has no explicit success flag: an intent whose title and
     * text are both blank means the update finished.
     */
    public void channelsUpdatingBroadcastRegister(){
        channelsUpdatingBr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getExtras() == null){
                    return;
                }

                Bundle b = intent.getExtras();
                String title = b.getString("title");
                String text = b.getString("text");
                // Uses this class's isEmpty, which trims. For example, title null and text " "
                // count as done, while title "X" with any text goes to the error hook.
                if (isEmpty(title) && isEmpty(text)) {
                    channelsUpdatingDone();
                } else {
                    channelsUpdatingErrorShow(title, text);
                }
            }
        };
        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext())
                .registerReceiver(channelsUpdatingBr, new IntentFilter("channelsUpdatingBroadcast"));
    }

    public void channelsUpdatingErrorShow(String title, String text) {
        //Override this method
    }

    public void channelsUpdatingDone() {
        //Override this method
    }

    public void channelsUpdatingBroadcastUnregister() {
        if (channelsUpdatingBr != null) {
            LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).unregisterReceiver(channelsUpdatingBr);
        }
        channelsUpdatingBr = null;
    }

    ////////////// Utils //////////////////

    public void log(String text) {
        Log.i("MyLogs", text);
    }

    public void log(String className, String text) {
        // The "%s%s" pattern joins the two parts with no separator, so ("BF", ": start") logs "BF:
        // start".
        Log.i("MyLogs", Utils.getString("%s%s", className, text));
    }

    /**
     * Null, empty and whitespace-only strings all count as empty; for example "  " returns true
     * and " a " returns false.
     */
    public static boolean isEmpty(String line) {
        return line == null || line.trim().isEmpty();
    }

    /**
     * A null field falls back to showing the keyboard for whichever view has focus.
     * requireActivity throws if the fragment is detached.
     */
    public void showKeyboard(EditText editText) {
        if (editText == null) {
            showKeyboard();
            return;
        }
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.showSoftInput(editText, 0);
    }

    /**
     * lv must be non-null and have an adapter by the time the delayed runnable runs; its getCount
     * is read only then.
     */
    public void showKeyboard(EditText editText, ListView lv) {
        if (editText == null) {
            showKeyboard();
            return;
        }
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.showSoftInput(editText, 0);
        lv.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs 500 ms after the keyboard request. The index is the last item,
                // aiming the selection at the end of the list.
                lv.setSelection(lv.getAdapter().getCount() - 1);
            }
        }, 500);
    }

    public void showKeyboard() {
        // Works only on the activity's current focus; with nothing focused, no keyboard is
        // requested.
        View view = requireActivity().getCurrentFocus();
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.showSoftInput(view, 0);
    }

    public void hideKeyboard() {
        // The window token of the focused view is needed to close the input method; with no focus
        // there is nothing to hide.
        View view = requireActivity().getCurrentFocus();
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        // Uses the application context rather than the activity, so this still works when the
        // fragment is detached.
        InputMethodManager imm = (InputMethodManager) IPTVApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns true when the view is null or the service is unavailable, so callers read unknown as
     * active; otherwise it is the result of imm.isActive for that view.
     */
    public boolean isKeyboardActive(View view) {
        if (view == null) {
            return true;
        }
        InputMethodManager imm = (InputMethodManager) IPTVApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return true;
        }
        return imm.isActive(view);
    }

    ////////////// Key Events Dispatch for Back, Menu - //////////////////

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (unbinder != null){
            // Releases the view bindings when the fragment is destroyed, if a subclass set the
            // unbinder.
            unbinder.unbind();
        }
    }

    /**
     * Override this method to implement back key event
     */
    protected boolean onBackKeyEvent() {
        // The default reports the key as not handled; dispatchKeyEvent returns this value as its
        // own result.
        return false;
    }

    public View pointerRoot() {
        // Returns the fragment's root view, which is null before onCreateView and after
        // onDestroyView.
        return getView();
    }

    /**
     * Only BACK and ESCAPE are handled; every other key returns false. Only ACTION_UP takes the
     * first branch, and other actions such as down and repeat go to the long-press check.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if(useDoubleBack){
                        long now = System.currentTimeMillis();
                        // In double mode, unless the back setting is bb_single, the first release
                        // only records its time. For example, a release at 1000 followed by one at
                        // 1500 (500 < 800) calls onBackKeyEvent, but a second release at 2000
                        // counts as a new first press. With bb_single, every release goes straight
                        // to onBackKeyEvent.
                        if (!Utils.getBackButton().contentEquals("bb_single") && (lastBackKeyPressedTime == 0 || now - lastBackKeyPressedTime >= 800)) {
                            lastBackKeyPressedTime = now;
                            return false;
                        }
                        // Clearing the time means a third quick release starts a new pair instead
                        // of firing again.
                        lastBackKeyPressedTime = 0;
                        return onBackKeyEvent();
                    } else {
                        // In single mode, releases are ignored for one second after the screen
                        // became visible. For example, if the screen resumed at 5000, a release at
                        // 5800 is dropped and one at 6200 is handled.
                        long time = event.getEventTime() - this.createdTimeAt;
                        if (time > 1000){
                            return onBackKeyEvent();
                        }
                    }
                } else if (event.getDownTime() > this.createdTimeAt && !ignoreBackKey) {
                    // Long press of back
                    long time = event.getEventTime() - event.getDownTime();
                    // A press that began after the screen appeared and has been held longer than
                    // one second counts as back. For example, a repeat at 11100 for a press that
                    // went down at 10000 gives 1100 and fires.
                    if (time > 1000){
                        return onBackKeyEvent();
                    }
                }
                return false;
            default:
                return false;
        }
    }

    public void clearBackState() {
        // Opens a fresh one-second guard, as if the screen had just resumed.
        createdTimeAt = SystemClock.uptimeMillis();
    }

    public void openMainActivity() {
        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }
        // MainActivity starts first, then finishAffinity closes this activity and those below it
        // in the task that share its affinity.
        Intent intent = new Intent(act, MainActivity.class);
        startActivity(intent);
        act.finishAffinity();
    }

    public void closeApp() {
        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }
        // Only finishes the activities; unlike logoutAndClear, the process is not killed.
        act.finishAffinity();
    }

    /// Password-gated exit. Depending on ExitLock:
    ///   • closes immediately
    ///   • ignores the request
    ///   • otherwise asks for PIN first
    public void exitAppWithLock() {
        // ExitLock decides among three outcomes: CLOSE exits now, IGNORE drops the request, and
        // any other value requires the PIN dialog first.
        ExitLockPolicy.ExitAction action = ExitLock.exitAction();
        if (action == ExitLockPolicy.ExitAction.CLOSE) {
            L.log(TAG, "exitAppWithLock(): -> closeApp()", "Settings");
            closeApp();
            return;
        }
        if (action == ExitLockPolicy.ExitAction.IGNORE) {
            L.log(TAG, "exitAppWithLock(): ExitLock : no password : ignore", "Settings");
            return;
        }
        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }
        AnyPlayer2PinDlgFragment.IPasswordDlgFragment listener = (req, val) -> {
            // An empty value from the dialog leaves the app open; any non-empty value closes it.
            if (Utils.isEmpty(val)) {
                return;
            }
            L.log(TAG, "exitAppWithLock(): password ok : -> closeApp()", "Settings");
            closeApp();
        };
        AnyPlayer2PinDlgFragment dlg = AnyPlayer2PinDlgFragment.newInstanceVerifyMain(
                0, "", TAG, listener);
        dlg.show(act.getSupportFragmentManager(), "PasswordDlgFragment");
    }

    /// Exit from the Sections screen. If exit confirmation is
    /// required there, a yes/no dialog is shown first — only on
    /// Yes does the app proceed to exitAppWithLock() (which may
    /// prompt for password). Otherwise go straight to the
    /// ExitLock flow.
    public void exitAppFromSections() {
        // Checks whether exits started from the sections menu need a yes/no question; if not, it
        // goes straight to the exit-lock flow.
        if (!ExitConfirmPolicy.confirms(ExitConfirmPolicy.Origin.SECTIONS_MENU)) {
            exitAppWithLock();
            return;
        }
        showExitConfirm();
    }

    protected void showExitConfirm() {
        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }
        // Reuses the logout dialog with the policy's question text. Only a true answer continues
        // to exitAppWithLock, which may still ask for the PIN.
        LogoutDlgFragment dlg = LogoutDlgFragment.newInstance(
                getStringUI(ExitConfirmPolicy.questionRes()),
                res -> {
                    if (res) {
                        exitAppWithLock();
                    }
                });
        dlg.show(act.getSupportFragmentManager(), "LogoutDlgFragment");
    }
}
