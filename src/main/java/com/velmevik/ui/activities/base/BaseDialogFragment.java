/*
 * Base class for the app's dialog fragments: it routes remote and keyboard keys, blurs the
 * activity behind the dialog, swaps fragments in the activity, turns two local broadcasts into
 * overridable callbacks, and wraps shared UI helpers. Every key event the dialog sees goes to the
 * pointer first, then to dispatchKeyEvent, then to showKeyPressed, which picks an empty hook by
 * key group and by press or release. onStart registers both broadcast receivers and onStop
 * unregisters them, so callbacks arrive only while the fragment is started. setBlur can leave a
 * layout listener on the activity root, and onDestroy removes it before releasing the unbinder.
 */
package com.velmevik.ui.activities.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.Unbinder;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.config.IConstants;
import com.velmevik.main.L;
import com.velmevik.main.Utils;
import com.velmevik.main.managers.EPGDatabaseManager;
import com.velmevik.ui.activities.main.dialogs.WrongDlgFragment;
import com.velmevik.ui.controls.BlurBuilder;
import com.velmevik.ui.pointer.AnyPlayer2Pointer;
import com.velmevik.ui.theme.AnyPlayer2Caps;
import com.velmevik.ui.theme.AnyPlayer2PinPad;

import java.util.Objects;

/**
 * Subclasses override only the empty hooks they need, and they assign unbinder if they want it
 * released in onDestroy.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    // =========================================================================
    // Constants
    public static final String TAG = "BD";

    // =========================================================================
    // Controllers
    protected Unbinder unbinder;

    // =========================================================================
    // Broadcast
    BroadcastReceiver downloadUpdateBr;
    /**
     * Both receiver fields are set by their register method and set back to null by their
     * unregister method, so null means nothing is registered.
     */
    BroadcastReceiver channelsUpdatingBr;

    // =========================================================================
    // UI variables
    Bitmap blurImage;
    /**
     * setBlur keeps this listener so that a later setBlur call or onDestroy can detach it.
     * blurImage holds the bitmap the listener last produced, and setBlur reuses it when the root
     * view has no width yet.
     */
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    // =========================================================================
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs for every subclass view, so a subclass that overrides this method must call super
        // to keep it.
        AnyPlayer2Caps.apply(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is not shown as a dialog, and then no key listener
        // is installed.
        if (dialog == null) {
            return;
        }
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                int action = keyEvent.getAction();

                // The pointer sees every key event, including the ones that dispatchKeyEvent then
                // consumes.
                AnyPlayer2Pointer.onKeyEvent(keyEvent);
                if (dispatchKeyEvent(keyEvent)) {
                    return true;
                }

                // Every path returns true, because showKeyPressed always does. Every key is
                // consumed, so the dialog's own back-key dismissal never runs, and closing on back
                // is left to onBackKeyUp or onBackKeyDown.
                if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP) {
                    // The second argument is true for ACTION_UP, so it means the key was released,
                    // not pressed.
                    return showKeyPressed(keyCode, action == KeyEvent.ACTION_UP, keyEvent);
                }
                return true;
            }
        });
    }

    /**
     * Root view for pointer navigation: the dialog window's decor view,
     * or the fragment view when there is no window.
     */
    @Nullable
    public View pointerRoot() {
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null) {
            return window.getDecorView();
        }
        return getView();
    }

    /**
     * Dispatch a key event before the dialog-specific key handling runs.
     *
     * Overrides return true when they consume the event.
     */
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Returning false lets the default routing in showKeyPressed run.
        return false;
    }

    /**
     * Runs the ...KeyUp hook on release and the ...KeyDown hook on press for each key group. It
     * returns true for every key code, so unmatched keys are swallowed as well.
     */
    private boolean showKeyPressed(int keyCode, boolean pressed, KeyEvent keyEvent) {
        // A non-negative result marks a digit key. onDigitKey fires only on release, but the press
        // is consumed too, so each press-and-release pair delivers the digit once.
        int digit = AnyPlayer2PinPad.digitForKeyCode(keyCode);
        if (digit >= 0) {
            if (pressed) {
                onDigitKey(digit);
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (pressed) {
                onLeftKeyUp(keyEvent);
            } else {
                onLeftKeyDown(keyEvent);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (pressed) {
                onRightKeyUp(keyEvent);
            } else {
                onRightKeyDown(keyEvent);
            }
            return true;
        }
        // Diagonal keys count as their vertical direction: DPAD_UP_LEFT calls the up hooks.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_UP_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP_RIGHT) {
            if (pressed) {
                onUpKeyUp(keyEvent);
            } else {
                onUpKeyDown(keyEvent);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN_RIGHT) {
            if (pressed) {
                onDownKeyUp(keyEvent);
            } else {
                onDownKeyDown(keyEvent);
            }
            return true;
        }
        // The keyboard Enter key shares the center hooks.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (pressed) {
                onCenterKeyUp(keyEvent);
            } else {
                onCenterKeyDown(keyEvent);
            }
            return true;
        }
        // Escape shares the back hooks, so a keyboard behaves like a remote.
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (pressed) {
                onBackKeyUp(keyEvent);
            } else {
                onBackKeyDown(keyEvent);
            }
            return true;
        }
        // The media play and pause keys have no hook. Pressed or released, they end up consumed
        // like any unmatched key.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (pressed) {
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (pressed) {
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (pressed) {
                return true;
            }
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new receiver is built on every start and released on every stop, so a broadcast sent
        // while the fragment is stopped is never delivered to it.
        downloadUpdateBroadcastRegister();
        channelsUpdatingBroadcastRegister();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregistering here, before the next onStart registers again, keeps at most one receiver
        // of each kind registered.
        downloadUpdateBroadcastUnregister();
        channelsUpdatingBroadcastUnregister();
    }

    // =========================================================================
    public void onLeftKeyUp(KeyEvent keyEvent) {

    }

    /**
     * The ...KeyUp hooks run once when the key is released.
     */
    public void onRightKeyUp(KeyEvent keyEvent) {

    }

    public void onUpKeyUp(KeyEvent keyEvent) {

    }

    public void onDownKeyUp(KeyEvent keyEvent) {

    }

    public void onCenterKeyUp(KeyEvent keyEvent) {

    }

    public void onBackKeyUp(KeyEvent keyEvent) {

    }

    /**
     * The ...KeyDown hooks run on press, and again for each auto-repeat ACTION_DOWN while the key
     * is held.
     */
    public void onLeftKeyDown(KeyEvent keyEvent) {

    }

    public void onRightKeyDown(KeyEvent keyEvent) {

    }

    public void onUpKeyDown(KeyEvent keyEvent) {

    }

    public void onDownKeyDown(KeyEvent keyEvent) {

    }

    public void onCenterKeyDown(KeyEvent keyEvent) {

    }

    public void onBackKeyDown(KeyEvent keyEvent) {

    }

    /**
     * Receives the non-negative value from AnyPlayer2PinPad.digitForKeyCode, once per key release.
     */
    protected void onDigitKey(int digit) {

    }

    // =========================================================================
    public void setBlur(Window window) {
        Activity act = getActivity();
        if (act == null) {
            return;
        }

        // getRootView climbs from the content frame to the window's top view, so the whole
        // activity, decor included, is blurred.
        View content = act.findViewById(android.R.id.content).getRootView();

        // A width of 0 means the root has not been laid out and there is nothing to capture. Then
        // the cached blur is reused, or a listener waits for layout.
        int width = content.getWidth();
        if (width > 0) {
            // This direct path does not write blurImage; only the layout listener caches a result.
            Bitmap image = BlurBuilder.blur(content);
            if (image != null) {
                window.setBackgroundDrawable(new BitmapDrawable(act.getResources(), image));
            }
        } else {
            if (blurImage != null) {
                window.setBackgroundDrawable(new BitmapDrawable(act.getResources(), blurImage));
            } else {
                // Any earlier listener is detached first, so repeated calls before layout keep
                // only one listener attached.
                if (globalLayoutListener != null) {
                    content.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                }
                // The listener is not removed after it fires. It blurs again and resets the window
                // background on every later global layout, until setBlur replaces it or onDestroy
                // removes it. A null blur result also clears blurImage.
                globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        Bitmap image = BlurBuilder.blur(content);
                        if (image != null) {
                            window.setBackgroundDrawable(new BitmapDrawable(act.getResources(), image));
                        }
                        blurImage = image;
                    }
                };

                content.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            }
        }
    }

    // =========================================================================
    public void changeFragment(Fragment fragment, String str) {
        // A null fragment or a detached dialog leaves the activity unchanged.
        if (fragment == null) {
            return;
        }

        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }

        // The fragment replaces whatever is in the activity's fragmentContainerRl, not this
        // dialog's view. str is both the tag and the back-stack name, so popping the back stack by
        // that name undoes the change.
        FragmentTransaction ft = act.getSupportFragmentManager().
                beginTransaction().
                replace(R.id.fragmentContainerRl, fragment, str);
        ft.addToBackStack(str);
        ft.setReorderingAllowed(true);

        // commit throws once the activity state is saved, so then the transaction is committed
        // allowing state loss. The fallback's own failure is ignored, so commit errors never reach
        // the caller.
        try {
            if (act.getSupportFragmentManager().isStateSaved()) {
                ft.commitAllowingStateLoss();
            } else {
                ft.commit();
            }
        } catch (Exception ignored) {
            try {
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
            }
        }
    }

    // =========================================================================
    public String getStringUI(@StringRes int id) {
        // Strings come from IPTVApplication.getLanguageResources(), not from this fragment's
        // context resources.
        return IPTVApplication.getLanguageResources().getString(id);
    }

    public String getStringUI(@StringRes int resId, Object... formatArgs) {
        // formatArgs fill the resource's format specifiers, as in Resources.getString(int,
        // Object...).
        return IPTVApplication.getLanguageResources().getString(resId, formatArgs);
    }

    // =========================================================================
    public void showProgress(final Boolean value) {
        // Callable from a background thread, since the change is posted to the UI thread.
        // progressBar is looked up in the activity, not in the dialog. value must be non-null,
        // because it is unboxed inside the runnable.
        Activity act = getActivity();
        if (act == null) {
            return;
        }

        act.runOnUiThread(() -> {
            ProgressBar progressBar = act.findViewById(R.id.progressBar);
            if (progressBar == null) return;
            progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
        });
    }

    // =========================================================================
    public void showWrongDlg(String title, String text, String id, WrongDlgFragment.IWrongDlgCallback callback) {
        // Any exception from creating or showing the dialog is logged and not rethrown. One
        // example is show() committing after the activity's state is saved.
        try {
            FragmentActivity act = getActivity();
            if (act == null) {
                return;
            }

            WrongDlgFragment fragmentDlg = WrongDlgFragment.newInstance(title, text, id, callback);
            fragmentDlg.show(act.getSupportFragmentManager(), "WrongDlgFragmentNew");
        } catch (Exception ex) {
            L.log(TAG, "showWrongDlg(): Error! : ex = " + ex.getMessage(), "Wrong", 4);
        }
    }

    // =========================================================================
    public void downloadUpdateBroadcastRegister() {
        // Each call builds a new receiver and overwrites the field, so
        // downloadUpdateBroadcastUnregister must run before this is called again.
        downloadUpdateBr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without extras are dropped.
                if (intent == null || intent.getExtras() == null) {
                    return;
                }

                Bundle b = intent.getExtras();
                // Missing keys read as 0. For example, extras {progress=0.5, length=2048} with no
                // error lead to showProgressNotify(2048, 0.5).
                float progress = b.getFloat("progress");
                long length = b.getLong("length");
                String error = b.getString("error");
                // A non-blank error takes priority, and the progress values are ignored. An error
                // made only of spaces counts as empty.
                if (!isEmpty(error)) {
                    showProgressErrorShow(error);
                    return;
                }

                showProgressNotify(length, progress);
            }
        };

        // The receiver is registered through the application context with LocalBroadcastManager.
        // Only in-process local broadcasts with this action reach it, and onReceive runs on the
        // main thread.
        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).
                registerReceiver(downloadUpdateBr, new IntentFilter("downloadUpdateBroadcast"));
    }

    public void showProgressErrorShow(String error) {

    }

    public void showProgressNotify(long length, float progress) {

    }

    /**
     * Clearing the field afterwards makes a second unregister call do nothing.
     */
    public void downloadUpdateBroadcastUnregister() {
        if (downloadUpdateBr != null) {
            LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).unregisterReceiver(downloadUpdateBr);
        }
        downloadUpdateBr = null;
    }

    // =========================================================================
    public void channelsUpdatingBroadcastRegister() {
        // Same pairing rule as the download receiver: unregister before registering again.
        channelsUpdatingBr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getExtras() == null) {
                    return;
                }

                Bundle b = intent.getExtras();
                String title = b.getString("title");
                String text = b.getString("text");
                // A non-blank title or a non-blank text counts as failure, and both are passed on,
                // either possibly null. For example, title "" and text null reach
                // channelsUpdatingDone instead.
                if (!isEmpty(title) || !isEmpty(text)) {
                    channelsUpdatingErrorShow(title, text);
                    return;
                }

                channelsUpdatingDone();
            }
        };

        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).
                registerReceiver(channelsUpdatingBr, new IntentFilter("channelsUpdatingBroadcast"));
    }

    public void channelsUpdatingErrorShow(String title, String text) {
    }

    public void channelsUpdatingDone() {
    }

    public void channelsUpdatingBroadcastUnregister() {
        // Clearing the field afterwards makes repeated unregister calls do nothing.
        if (channelsUpdatingBr != null) {
            LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).unregisterReceiver(channelsUpdatingBr);
        }
        channelsUpdatingBr = null;
    }

    // =========================================================================
    public static Drawable getDrawable(@DrawableRes int id) {
        // Uses the application's resources with IConstants.THEME. A null drawable raises
        // NullPointerException here rather than in the caller.
        return Objects.requireNonNull(ResourcesCompat.getDrawable(IPTVApplication.getAppContext().getResources(), id, IConstants.THEME));
    }

    public static int getColor(@ColorRes int id) {
        // Resources.getColor(int, Theme) resolves the color against IConstants.THEME and exists
        // from API 23.
        return IPTVApplication.getAppContext().getResources().getColor(id, IConstants.THEME);
    }

    public static void setActiveBtnCl(ConstraintLayout btnCl) {
        Utils.setActiveBtnCl(btnCl);
    }

    public static void setInactiveBtnCl(ConstraintLayout btnCl) {
        Utils.setInactiveBtnCl(btnCl);
    }

    /**
     * Moves the highlight between two different widget kinds: the layout is deactivated first,
     * then the text view is activated.
     */
    public static void changeBtnClTv(ConstraintLayout btnCl, TextView btnTv) {
        Utils.setInactiveBtnCl(btnCl);
        Utils.setActiveBtnTv(btnTv);
    }

    public static void changeBtnTvCl(TextView btnTv, ConstraintLayout btnCl) {
        Utils.setInactiveBtnTv(btnTv);
        Utils.setActiveBtnCl(btnCl);
    }

    /**
     * Deactivates first and activates second. If the same layout is passed twice, the active state
     * is applied last.
     */
    public static void changeBtn(ConstraintLayout btnCl1, ConstraintLayout btnCl2) {
        Utils.setInactiveBtnCl(btnCl1);
        Utils.setActiveBtnCl(btnCl2);
    }

    public static void changeBtnArrow(ConstraintLayout btnCl1, ImageView iv1, ConstraintLayout btnCl2, ImageView iv2) {
        setInactiveBtnArrow(btnCl1, iv1);
        setActiveBtnArrow(btnCl2, iv2);
    }

    public static void setActiveBtnArrow(ConstraintLayout btnCl, ImageView iv) {
        Utils.setActiveBtnArrow(btnCl, iv);
    }

    public static void setInactiveBtnArrow(ConstraintLayout btnCl, ImageView iv) {
        Utils.setInactiveBtnArrow(btnCl, iv);
    }

    /**
     * f1 and f2 are passed to Utils unchanged, one per button.
     */
    public static void changeBtnArrowSelected(ConstraintLayout btnCl1, ImageView iv1, boolean f1, ConstraintLayout btnCl2, ImageView iv2, boolean f2) {
        setInactiveBtnArrowSelected(btnCl1, iv1, f1);
        setActiveBtnArrowSelected(btnCl2, iv2, f2);
    }

    public static void setActiveBtnArrowSelected(ConstraintLayout btnCl, ImageView iv, boolean f) {
        Utils.setActiveBtnArrowSelected(btnCl, iv, f);
    }

    public static void setInactiveBtnArrowSelected(ConstraintLayout btnCl, ImageView iv, boolean f) {
        Utils.setInactiveBtnArrowSelected(btnCl, iv, f);
    }

    public static void setActiveBtnImageArrowSelected(ConstraintLayout btnCl, ImageView icon, ImageView iv, int id, boolean f) {
        Utils.setActiveBtnImageArrowSelected(btnCl, icon, iv, id, f);
    }

    public static void setInactiveBtnImageArrowSelected(ConstraintLayout btnCl, ImageView icon, ImageView iv, int id, boolean f) {
        Utils.setInactiveBtnImageArrowSelected(btnCl, icon, iv, id, f);
    }

    public static void setActiveBackBtn(ConstraintLayout btnCl, ImageView iv) {
        Utils.setActiveBackBtn(btnCl, iv);
    }

    public static void setInactiveBackBtn(ConstraintLayout btnCl, ImageView iv) {
        Utils.setInactiveBackBtn(btnCl, iv);
    }

    // =========================================================================
    public void showKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }

        // showSoftInput acts on the view that has input focus, so focus is requested before
        // showing the keyboard.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) IPTVApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.showSoftInput(editText, 0);
    }

    /**
     * Both arguments must be non-null and lv must have an adapter, because none of them is
     * checked.
     */
    public void showKeyboard(EditText editText, ListView lv) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) IPTVApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.showSoftInput(editText, 0);
        // Runs 500 ms later and uses the adapter count at that moment: 10 items selects position
        // 9. Nothing is scheduled when no InputMethodManager is available.
        lv.postDelayed(() -> lv.setSelection(lv.getAdapter().getCount() - 1), 500);
    }

    public void hideKeyboard(View view) {
        if (view == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) IPTVApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // Uses the window token of the view's window, so the view must be attached for the
        // keyboard to be hidden.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // =========================================================================
    public void log(String str) {
        // Both log overloads write at info level under the fixed tag "MyLogs".
        Log.i("MyLogs", str);
    }

    public void log(String pre, String str) {
        // pre and str are joined with no separator.
        Log.i("MyLogs", Utils.getString("%s%s", pre, str));
    }

    // =========================================================================
    public static boolean isEmpty(String str) {
        // Whitespace-only strings count as empty: "  " gives true, as does null.
        return (str == null || str.trim().isEmpty());
    }

    public void updateEPG() {
        Activity act = this.getActivity();
        if (act == null) {
            return;
        }

        // The task runs about 1 second later on the main thread. It clears the EPG data, then
        // starts an update whose error and no-internet callbacks do nothing, so failures are not
        // reported to this fragment.
        Handler handler = new Handler(act.getMainLooper());
        handler.postDelayed(
                () -> {
                    EPGDatabaseManager.shared(null).clearEPG();
                    EPGDatabaseManager.shared(new EPGDatabaseManager.IEPGDatabaseManagerCallback() {
                        @Override
                        public void onEPGError(String message) {
                        }

                        @Override
                        public void onEPGNoInternet() {
                        }
                    }).updateEPG();
                }
                , 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // setBlur attached this listener to the activity root. Removing it stops later layouts
        // from re-blurring into this dialog's window. If the activity is already gone, only the
        // field is cleared.
        if (globalLayoutListener != null) {
            Activity act = getActivity();
            if (act != null) {
                act.findViewById(android.R.id.content).getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            }
            globalLayoutListener = null;
        }
        // unbinder stays null unless a subclass assigns it.
        if (unbinder == null) {
            return;
        }
        unbinder.unbind();
    }

    // =========================================================================
    public static void setActiveBtnImage(ConstraintLayout btnCl, ImageView iv, int id) {
        Utils.setActiveBtnImage(btnCl, iv, id);
    }

    public static void setInactiveBtnImage(ConstraintLayout btnCl, ImageView iv, int id) {
        Utils.setInactiveBtnImage(btnCl, iv, id);
    }
}
