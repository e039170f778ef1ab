/*
 * Runs a settings drawer inside the activity. It keeps a stack of catalog screen ids and renders
 * the top screen as rows, a PIN keypad or custom content inside one shared panel. Keys, clicks,
 * hover and back presses become push or pop moves or calls on the executor. Geometry is rebuilt
 * for each configuration: on phones and tablets a right-hand panel sized as a fraction of the host
 * width; on TV a left section rail, a workspace panel and optional side previews. Rows are added
 * in batches posted across frames, so every posted task first checks the render generation, isOpen
 * and the top of the stack. Focus is remembered per screen as a row index and restored after pops,
 * refreshes, fullscreen suspension and configuration changes.
 */
package com.velmevik.ui.activities.main.settings.drawer;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.start.LiveEntry;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.settings.ChannelsView;
import com.velmevik.ui.activities.main.settings.ClockSettings;
import com.velmevik.ui.activities.main.settings.LibraryView;
import com.velmevik.ui.activities.main.settings.drawer.SettingsCatalog.Command;
import com.velmevik.ui.activities.main.settings.drawer.SettingsCatalog.Row;
import com.velmevik.ui.activities.main.settings.drawer.SettingsCatalog.Screen;
import com.velmevik.ui.controls.AnyPlayer2Accessibility;
import com.velmevik.ui.controls.AnyPlayer2ProgressBlock;
import com.velmevik.ui.controls.LiveBlockHeader;
import com.velmevik.ui.controls.NicePlayerBrandView;
import com.velmevik.ui.mobile.DeviceClass;
import com.velmevik.ui.remote.RemoteKeyPolicy;
import com.velmevik.ui.theme.AnyPlayer2Motion;
import com.velmevik.ui.theme.AnyPlayer2PinPad;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Controller for the Settings drawer: owns the back stack, the focus order, the slide animations
 * and the geometry (right-hand panel on phones and tablets, section rail plus workspace on TV); the
 * executor owns the real actions.
 *
 * <p>Background isolation: while the drawer is open, every other child of the activity root is set
 * {@code IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS}, so accessibility services stay inside
 * the drawer. The previous values are restored when the drawer closes.
 */
public final class SettingsDrawerController {

    /**
     * Duration shared by the edge entry and exit slides, the submenu cascade slide and the slide
     * back to the root snapshot.
     */
    private static final long SUBMENU_MOTION_MS = 220L;
    /**
     * Panel width as a fraction of host width on tablets; a 2000 px wide host gives round(2000 *
     * 0.45) = 900 px.
     */
    private static final float TABLET_FRACTION = 0.45f;
    /**
     * Phone portrait fraction; a 1080 px wide host gives round(1080 * 0.90) = 972 px, leaving a
     * strip of scrim on the left.
     */
    private static final float PHONE_PORTRAIT_FRACTION = 0.90f;
    /**
     * Phone landscape fraction; a 2400 px wide host gives round(2400 * 0.42) = 1008 px.
     */
    private static final float PHONE_LANDSCAPE_FRACTION = 0.42f;

    @NonNull
    private final MainActivity activity;
    @NonNull
    private final ViewGroup activityRoot;
    @NonNull
    private final FrameLayout drawerFl;
    @NonNull
    private final SettingsCatalog catalog;
    @NonNull
    private final SettingsCatalog.Executor executor;
    @NonNull
    private final AccessPinController pinController;

    private final View scrimV;
    private final ImageView rootSnapshotIv;
    private final LinearLayout panelLl;
    private final View headerLl;
    private final TextView titleTv;
    private final TextView counterTv;
    private final TextView hintTv;
    private final TextView remoteHintTv;
    private final FrameLayout previewFl;
    private final FrameLayout libraryPreviewFl;
    private final FrameLayout themePreviewFl;
    private final FrameLayout clockPreviewFl;
    private final ScrollView rowsSv;
    private final LinearLayout rowsLl;
    @Nullable
    private final NicePlayerSettingsDetails settingDetails;
    private final NicePlayerSettingsModalContent modalContent;
    private final ScrollView pinPadSv;
    private final FrameLayout pinPadFl;
    // TV-only static section navigation.
    private final NicePlayerSettingsRail sectionRail;
    // Small stacked TV workspace chrome.
    private final LinearLayout workspaceHeader;
    private final TextView workspaceHeading;

    /**
     * Screen ids from bottom to top; peekLast is the visible screen. open always pushes "root"
     * first, and on TV a stack of size 2 means a section root picked from the rail.
     */
    private final ArrayDeque<String> stack = new ArrayDeque<>();
    /**
     * Focusable row views in visual order; wireFocusLoop, renderCounter and focusFirst all read
     * this list, so it must be rebuilt whenever row focusability changes.
     */
    private final List<View> focusables = new ArrayList<>();
    /**
     * Keyed by view identity so two background views never collide. Each entry holds a view's
     * accessibility importance from before the drawer hid it, restored on close or suspend.
     */
    private final IdentityHashMap<View, Integer> previousAccessibility = new IdentityHashMap<>();
    /**
     * Maps a screen id to the child index of its last focused row in rowsLl. Header rows are
     * children too, so the index equals the row's position in screen.rows. Cleared on open and
     * close.
     */
    private final Map<String, Integer> rememberedFocus = new HashMap<>();
    // Backdrop shown behind compact modal screens.
    private final NicePlayerSettingsModalBackdrop modalBackdrop;

    // The view that was focused when the drawer opened, restored when it closes.
    private WeakReference<View> returnFocus = new WeakReference<>(null);
    /**
     * Disabling through setEnabled forces a close; open and isOpen both require this flag.
     */
    private boolean enabled;
    /**
     * Set once by destroy; posted geometry and sizing tasks check it before touching views.
     */
    private boolean destroyed;
    /**
     * True while a slide or cascade animation owns the panel translation. While set, back and key
     * events are swallowed, and exit and suspend are refused.
     */
    private boolean transitioning;
    // A visible Settings page was hidden for fullscreen playback, not closed by the user.
    private boolean suspended;
    // Focused row and the Settings page that was visible when playback covered it.
    private String suspendedFocusScreen;
    /**
     * Child index of the focused row at suspension, or the remembered index when focus was outside
     * the rows; null when neither was known.
     */
    private Integer suspendedFocusPosition;
    // Invalidates a staged row render once a newer render starts.
    private int renderGeneration;
    // Screen whose remembered focus is restored on the next refresh.
    private String forceRememberedFocusScreen;
    // Row focus requested before the staged render reached that row.
    private Integer pendingRowFocus;
    // Keypad shown on a PIN screen.
    private SettingsPinPadView pinPadView;
    // Custom sub-screen content mounted in the PIN slot.
    private SettingsCatalog.CustomContent customContent;
    /**
     * Screen id the current custom content was created for, so renderCustomContent can refresh it
     * instead of recreating it.
     */
    private String customContentScreen;
    /**
     * Last screen id reported through executor.onScreenShown; reset to null on open, close and
     * host pause so the next render reports the screen again.
     */
    private String shownScreen;
    // Callback run after the drawer slides back out to the view that opened it.
    private Runnable returnToOrigin;
    /**
     * Set by open when an origin callback is given and cleared by animateEnterFromEdge, so the
     * edge entry runs only once per open.
     */
    private boolean enterFromEdge;
    // TV top-level menu cascade: root frozen as a backdrop while a submenu slides in beside it.
    private Bitmap rootSnapshotBitmap;
    /**
     * True only while a root snapshot is shown; positionCurrentPanel and animateSubmenuIn then
     * rest the panel beside the snapshot rather than at translation 0.
     */
    private boolean cascadeActive;
    /**
     * Called after open, close, suspend and resume so the host can react once a visibility change
     * is complete.
     */
    private Runnable visibilityListener;

    public SettingsDrawerController(@NonNull MainActivity activity, @NonNull ViewGroup activityRoot,
            @NonNull FrameLayout drawerFl, @NonNull SettingsCatalog catalog,
            @NonNull SettingsCatalog.Executor executor, @NonNull AccessPinController pinController,
            boolean enabled) {
        // The constructor only looks up and builds views; the drawer stays hidden until open is
        // called.
        this.activity = activity;
        this.activityRoot = activityRoot;
        this.drawerFl = drawerFl;
        this.catalog = catalog;
        this.executor = executor;
        this.pinController = pinController;
        this.enabled = enabled;

        // All chrome views come from the drawer layout by id, so the layout must contain each of
        // these ids.
        scrimV = drawerFl.findViewById(R.id.scrimV_SettingsDrawer);
        rootSnapshotIv = drawerFl.findViewById(R.id.rootSnapshotIv_SettingsDrawer);
        panelLl = drawerFl.findViewById(R.id.panelLl_SettingsDrawer);
        headerLl = drawerFl.findViewById(R.id.headerLl_SettingsDrawer);
        titleTv = LiveBlockHeader.title(headerLl);
        counterTv = LiveBlockHeader.counter(headerLl);
        // SETTINGS is secondary chrome — its header reads small, never like a browse page's.
        LiveBlockHeader.setSmallTitle(headerLl, true);
        hintTv = drawerFl.findViewById(R.id.hintTv_SettingsDrawer);
        remoteHintTv = drawerFl.findViewById(R.id.remoteHintTv_SettingsDrawer);
        previewFl = drawerFl.findViewById(R.id.previewFl_SettingsDrawer);
        libraryPreviewFl = drawerFl.findViewById(R.id.libraryPreviewFl_SettingsDrawer);
        themePreviewFl = drawerFl.findViewById(R.id.themePreviewFl_SettingsDrawer);
        clockPreviewFl = drawerFl.findViewById(R.id.clockPreviewFl_SettingsDrawer);
        rowsSv = drawerFl.findViewById(R.id.rowsSv_SettingsDrawer);
        rowsLl = drawerFl.findViewById(R.id.rowsLl_SettingsDrawer);
        // The details pane exists only on TV; every later use checks for null, so phones and
        // tablets simply skip it.
        settingDetails = isTelevision() ? new NicePlayerSettingsDetails(rowsLl) : null;
        modalContent = new NicePlayerSettingsModalContent(rowsSv, hintTv);
        pinPadSv = drawerFl.findViewById(R.id.pinPadSv_SettingsDrawer);
        pinPadFl = drawerFl.findViewById(R.id.pinPadFl_SettingsDrawer);
        // The rail lists the root screen's rows. Picking a section swaps the workspace through
        // selectSection, and moving into content hands focus to the first row.
        sectionRail = new NicePlayerSettingsRail(activity, catalog.screen("root").rows,
                new NicePlayerSettingsRail.Listener() {
                    @Override
                    public void onSection(@NonNull String screenId) {
                        selectSection(screenId);
                    }

                    @Override
                    public void onContent() {
                        focusFirst();
                    }
                });
        // Added with a 1 px placeholder height; applyGeometry replaces these layout params with
        // the real rail size on TV and hides the rail elsewhere.
        drawerFl.addView(sectionRail, new FrameLayout.LayoutParams(dp(214), 1));

        // Brand mark plus title strip above the TV workspace, shown only in TV mode by
        // applyGeometry.
        workspaceHeader = new LinearLayout(activity);
        workspaceHeader.setGravity(Gravity.CENTER_VERTICAL);
        workspaceHeader.addView(new NicePlayerBrandView(activity),
                new LinearLayout.LayoutParams(dp(145), dp(38)));
        TextView heading = new TextView(activity);
        workspaceHeading = heading;
        workspaceHeading.setText(IPTVApplication.getLanguageResources()
                .getString(R.string.anyplayer2_settings_title));
        workspaceHeading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        workspaceHeading.setTextColor(activity.getColor(R.color.anyplayer2_text_primary));
        workspaceHeading.setTypeface(AnyPlayer2Theme.typeface(activity));
        LinearLayout.LayoutParams headingParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headingParams.leftMargin = dp(18);
        workspaceHeader.addView(workspaceHeading, headingParams);
        // Only the 38dp height is fixed here; on TV applyGeometry sets the width to the host width
        // minus 32dp and its margins.
        drawerFl.addView(workspaceHeader,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(38)));
        modalBackdrop = new NicePlayerSettingsModalBackdrop(drawerFl, panelLl);
        // Dismissing the modal backdrop goes through consumeBack, so it obeys the same executor
        // veto and pop rules as a back key.
        modalBackdrop.setOnDismiss(this::consumeBack);

        // Starts hidden and hidden from accessibility; open switches both.
        drawerFl.setVisibility(View.GONE);
        drawerFl.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        scrimV.setOnClickListener(view -> {
            // Only outside TV mode does a click on the scrim dismiss the drawer.
            if (!isTelevision()) {
                close();
            }
        });
        // Re-renders the visible clock preview whenever its width changes.
        clockPreviewFl.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            if (clockPreviewFl.getVisibility() == View.VISIBLE && right - left != oldRight - oldLeft) {
                // Argument 0 with the currently selected index is the same call renderScreen
                // makes, so a resize repaints the saved clock layout rather than one under the
                // cursor.
                SettingsClockPreview.render(clockPreviewFl, 0, ClockSettings.selectedIndex(0));
            }
        });
        // The header shows the title and counter but must never enter the D-pad focus order.
        detachHeaderFromFocus();
        // Tapping the header acts as back: it pops one screen or closes at the root.
        headerLl.setOnClickListener(view -> consumeBack());
        // Geometry is applied in a posted task, so a first pass is queued even while the drawer is
        // hidden.
        applyGeometry(activity.getResources().getConfiguration());
        applyPanelStyle();
    }

    /** Updates the enabled flag; closes the drawer if it was just disabled while open. */
    public void setEnabled(boolean enabled) {
        if (destroyed) {
            return;
        }
        // Disabling closes with force, so a screen that normally vetoes dismissal cannot keep a
        // disabled drawer on screen.
        this.enabled = enabled;
        if (!enabled) {
            closeInternal(true);
        }
    }

    /** @return whether the drawer is currently displayed. */
    public boolean isOpen() {
        // A suspended drawer is GONE, so it reports closed even though its stack is kept.
        return enabled && !destroyed && drawerFl.getVisibility() == View.VISIBLE;
    }

    /** Registers the activity callback that must run after the drawer visibility changes. */
    public void setVisibilityListener(@Nullable Runnable listener) {
        visibilityListener = listener;
    }

    /** Publishes a fully completed visibility transition. */
    private void notifyVisibilityChanged() {
        if (visibilityListener != null) {
            visibilityListener.run();
        }
    }

    /** Opens the drawer (no-op when disabled or already open) and focuses the first row. */
    public boolean open() {
        // Same as open(null, null): no origin callback and the default start screen.
        return open(null);
    }

    /**
     * Opens the drawer; {@code returnToOrigin}, when given, makes the panel enter from the right
     * edge and makes dismissal slide it back out before handing control to the callback.
     */
    public boolean open(@Nullable Runnable returnToOrigin) {
        return open(returnToOrigin, null);
    }

    /** Opens the drawer, directly on {@code initialScreen} above the root when one is given. */
    public boolean open(@Nullable Runnable returnToOrigin, @Nullable String initialScreen) {
        // While suspended for fullscreen playback a plain open is refused; resumeFromFullScreen is
        // the path back to the saved page.
        if (!enabled || destroyed || suspended || isOpen()) {
            return false;
        }
        this.returnToOrigin = returnToOrigin;
        enterFromEdge = returnToOrigin != null;
        // Remembers the focused host view for closeInternal; the weak reference lets a detached
        // view be collected meanwhile.
        returnFocus = new WeakReference<>(activity.getCurrentFocus());
        // Every open starts from a clean stack and forgets focus from the previous session.
        stack.clear();
        rememberedFocus.clear();
        forceRememberedFocusScreen = null;
        shownScreen = null;
        stack.addLast("root");
        // An explicit "root" is ignored because the root is already on the stack.
        if (initialScreen != null && !"root".equals(initialScreen)) {
            // Resolves the screen before pushing it.
            catalog.screen(initialScreen);
            stack.addLast(initialScreen);
        } else if (isTelevision()) {
            // TV has its own static section rail; the first section's content starts immediately.
            stack.addLast(catalog.screen("root").rows.get(0).command.targetScreen);
        }
        // Clears any cascade snapshot or animation left by an earlier session so the panel starts
        // at rest.
        clearRootSnapshot();
        panelLl.animate().cancel();
        panelLl.setTranslationX(0f);
        panelLl.setAlpha(1f);
        transitioning = false;
        // Background views are hidden and the drawer made important for accessibility before it
        // becomes visible, so services never see both at once.
        hideBackgroundFromAccessibility();
        drawerFl.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        drawerFl.setVisibility(View.VISIBLE);
        // Must follow setVisibility because ensureOnTop does nothing while isOpen is false.
        ensureOnTop();
        applyGeometry(activity.getResources().getConfiguration());
        // Parking happens before the first render, so the panel is never drawn at its resting
        // place before the entry slide starts.
        parkPanelBeyondEdge();
        renderScreen();
        // Only the synchronous first row batch exists here; the posted task below retries after
        // layout.
        focusFirst();
        // On TV without a start screen focus goes to the rail; otherwise the panel is refocused
        // only if the first attempt did not land inside it.
        drawerFl.post(() -> {
            if (isTelevision() && initialScreen == null) {
                sectionRail.focusSelected();
                return;
            }
            View focused = activity.getCurrentFocus();
            if (focused == null || !isDescendantOf(focused, panelLl)) {
                focusFirst();
            }
        });
        animateEnterFromEdge();
        notifyVisibilityChanged();
        return true;
    }

    /** Parks the panel beyond the right edge before an edge entry animation. */
    private void parkPanelBeyondEdge() {
        // Without an origin, or with motion disabled, the panel opens in place;
        // animateEnterFromEdge makes the same checks.
        if (!enterFromEdge || !AnyPlayer2Motion.isEnabled()) {
            return;
        }
        float distance = panelExitDistance();
        // A distance of 0 means the panel is unmeasured, so there is nothing to park against.
        if (distance <= 0) {
            return;
        }
        panelLl.animate().cancel();
        panelLl.setTranslationX(distance);
    }

    /** Eases a freshly mounted drawer in from the right edge when it was opened with an origin. */
    private void animateEnterFromEdge() {
        if (!enterFromEdge) {
            return;
        }
        // Cleared before the motion check so a later render never replays the entry.
        enterFromEdge = false;
        if (!AnyPlayer2Motion.isEnabled()) {
            return;
        }
        float from = panelExitDistance();
        if (from <= 0) {
            return;
        }
        // Keys and back presses are swallowed until the end action clears the flag.
        transitioning = true;
        panelLl.animate().cancel();
        panelLl.setTranslationX(from);
        panelLl.animate()
                .translationX(0f)
                .setDuration(SUBMENU_MOTION_MS)
                .withEndAction(() -> {
                    panelLl.setTranslationX(0f);
                    transitioning = false;
                })
                .start();
    }

    /** @return the translation that moves the panel fully past the right edge, or 0 when unmeasured. */
    private float panelExitDistance() {
        // Prefers the width applyGeometry put in the layout params, because getWidth is still 0
        // before the first layout pass.
        ViewGroup.LayoutParams raw = panelLl.getLayoutParams();
        int width = raw == null ? 0 : raw.width;
        if (width <= 0) {
            width = panelLl.getWidth();
        }
        int endMargin = raw instanceof ViewGroup.MarginLayoutParams
                ? ((ViewGroup.MarginLayoutParams) raw).getMarginEnd() : 0;
        // Adds the end margin plus 10dp so the panel clears the edge fully; 972 px wide, margin 0
        // and density 2 gives 972 + 0 + 20 = 992 px.
        return width <= 0 ? 0 : width + endMargin + dp(10);
    }

    /** Slides the panel back to the right edge, then dismisses and runs the origin's callback. */
    private boolean animateExitToOrigin() {
        // Returning false lets close fall back to closeInternal, which handles the no-origin case.
        if (returnToOrigin == null || !isOpen() || transitioning) {
            return false;
        }
        // A screen that vetoes dismissal keeps the drawer open without any slide.
        if (!canDismissCurrentScreen()) {
            return false;
        }
        // Copied before finish runs because closeInternal nulls returnToOrigin.
        Runnable origin = returnToOrigin;
        // The drawer is closed before the callback runs, so the origin sees a closed drawer when
        // it takes control.
        Runnable finish = () -> {
            closeInternal(false);
            origin.run();
        };
        float distance = panelExitDistance();
        // No motion, or an unmeasured panel, closes at once without sliding.
        if (!AnyPlayer2Motion.isEnabled() || distance <= 0) {
            finish.run();
            return true;
        }
        transitioning = true;
        panelLl.animate().cancel();
        panelLl.animate()
                .translationX(distance)
                .setDuration(SUBMENU_MOTION_MS)
                .withEndAction(() -> {
                    transitioning = false;
                    finish.run();
                })
                .start();
        return true;
    }

    /** Hides the open drawer for fullscreen playback, keeping its page and focused row. */
    public boolean suspendForFullScreen() {
        if (!isOpen() || transitioning) {
            return false;
        }
        // Keeps the whole stack; only the top screen and its focused row are saved for resume.
        suspendedFocusScreen = stack.peekLast();
        View focus = activity.getCurrentFocus();
        // The index is the rowsLl child holding focus; when focus sits outside the rows, the
        // screen's remembered index is used.
        int row = directChildPosition(focus, rowsLl);
        if (row >= 0) {
            suspendedFocusPosition = row;
            // Also recorded in rememberedFocus so restoreRememberedFocus finds it if resume falls
            // back.
            rememberFocus(suspendedFocusScreen, row);
        } else {
            suspendedFocusPosition = rememberedFocus.get(suspendedFocusScreen);
        }
        // Any running slide is dropped and transitioning cleared, so nothing finishes on a hidden
        // drawer.
        panelLl.animate().cancel();
        transitioning = false;
        suspended = true;
        // Visibility, accessibility and background importance are undone exactly as on close, but
        // PIN, custom content and the stack stay as they are.
        drawerFl.setVisibility(View.GONE);
        drawerFl.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        restoreBackgroundAccessibility();
        notifyVisibilityChanged();
        return true;
    }

    /** Shows the preserved Settings page again and restores its focused row. */
    public void resumeFromFullScreen() {
        if (!enabled || destroyed) {
            return;
        }
        // Resuming when nothing was suspended behaves like a plain open.
        if (!suspended) {
            open();
            return;
        }
        // Cleared first because isOpen and open both depend on the drawer being visible and not
        // suspended.
        suspended = false;
        // Mirrors the order used in open: background hidden before the drawer becomes visible.
        hideBackgroundFromAccessibility();
        drawerFl.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        drawerFl.setVisibility(View.VISIBLE);
        ensureOnTop();
        applyGeometry(activity.getResources().getConfiguration());
        // Copied into locals and cleared, so the posted task uses this resume's values and a later
        // suspend starts fresh.
        String screen = suspendedFocusScreen;
        Integer position = suspendedFocusPosition;
        suspendedFocusScreen = null;
        suspendedFocusPosition = null;
        notifyVisibilityChanged();
        // Rebuilds the kept top screen; rows arrive in batches, so the focus step is posted.
        renderScreen();
        drawerFl.post(() -> {
            // If the drawer closed or the top screen changed before the post ran, remembered focus
            // is used instead of the saved row.
            if (!isOpen() || screen == null || !screen.equals(stack.peekLast())) {
                restoreRememberedFocus();
                return;
            }
            if (position != null && position >= 0) {
                focusRow(position);
            } else {
                restoreRememberedFocus();
            }
        });
    }

    /** Re-renders the visible drawer while preserving the active sub-screen and focused row. */
    public void refreshIfOpen() {
        if (!isOpen()) {
            return;
        }
        // While the TV section rail holds focus, repaint it and the rows without moving focus.
        if (isTelevision() && sectionRail.hasFocus() && stack.size() == 2) {
            sectionRail.paint();
            // The in-place path fails for non-row content or a staged render still running, in
            // which case a full render follows.
            if (!refreshRowsInPlace()) {
                renderScreen();
            }
            return;
        }
        // Dropping a PIN flow changes the visible screen, so the screen below is fully rendered
        // and its remembered row refocused.
        if (discardTransientPinFlow()) {
            renderScreen();
            drawerFl.post(this::restoreRememberedFocus);
            return;
        }
        // Set by onHostPause after it replaced a PIN screen; consumed here once so the next
        // refresh restores that screen's remembered row.
        String forcedScreen = forceRememberedFocusScreen;
        if (forcedScreen != null) {
            forceRememberedFocusScreen = null;
            renderScreen();
            drawerFl.post(() -> {
                // Skipped if the user moved to another screen before the post ran.
                if (isOpen() && forcedScreen.equals(stack.peekLast())) {
                    restoreRememberedFocus();
                }
            });
            return;
        }
        // Custom content refreshes its existing views instead of being rebuilt.
        if (refreshCustomContentInPlace()) {
            return;
        }
        // Keep the focused row, falling back to the remembered one for this screen.
        View focus = activity.getCurrentFocus();
        int rowPosition = directChildPosition(focus, rowsLl);
        String screenId = stack.peekLast();
        if (rowPosition < 0 && screenId != null) {
            Integer remembered = rememberedFocus.get(screenId);
            if (remembered != null) {
                rowPosition = remembered;
            }
        }
        int focusPosition = rowPosition;
        // The in-place path keeps row views, so focus is moved only when it left the panel; an
        // index of -1 falls back to the first row.
        if (refreshRowsInPlace()) {
            View afterRefresh = activity.getCurrentFocus();
            if (afterRefresh == null || !isDescendantOf(afterRefresh, panelLl)) {
                if (focusPosition >= 0) {
                    focusRow(focusPosition);
                } else {
                    focusFirst();
                }
            }
            return;
        }
        // Full render path: focus is posted, and focusRow keeps the index pending if that row has
        // not been added yet.
        renderScreen();
        drawerFl.post(() -> {
            if (!isOpen()) {
                return;
            }
            if (focusPosition >= 0) {
                focusRow(focusPosition);
            } else {
                focusFirst();
            }
        });
    }

    /** Forwards host pause to the executor and drops a transient PIN flow. */
    public void onHostPause() {
        // The executor is told first, before any PIN screen is removed.
        executor.onHostPause();
        // A PIN screen cannot survive a pause; the screen below is rendered and marked so the next
        // refresh restores its remembered row.
        if (discardTransientPinFlow() && isOpen() && !stack.isEmpty()) {
            forceRememberedFocusScreen = stack.peekLast();
            renderScreen();
        }
        if (isOpen()) {
            // Clearing it makes the next render report the screen through onScreenShown again
            // after the host comes back.
            shownScreen = null;
        }
    }

    /** Resumes only while this drawer is open. */
    public void onHostResume() {
        if (!isOpen() || stack.isEmpty()) {
            return;
        }
        // The executor receives the id of the screen the user is on.
        executor.onHostResume(stack.peekLast());
    }

    /**
     * Closes the drawer; when it was opened with an origin callback, it slides out through
     * {@link #animateExitToOrigin()} first.
     */
    public void close() {
        // An open with an origin slides out first; otherwise, or when the slide is refused, the
        // close is immediate.
        if (animateExitToOrigin()) {
            return;
        }
        closeInternal(false);
    }

    /**
     * @param force {@code true} to close even when the current screen refuses to be dismissed
     */
    private void closeInternal(boolean force) {
        // A suspended drawer is GONE but still holds state, so it can still be closed to clear
        // that state.
        if (drawerFl.getVisibility() != View.VISIBLE && !suspended) {
            return;
        }
        if (!force && !canDismissCurrentScreen()) {
            return;
        }
        // The PIN session, keypad and custom content are torn down before the executor hears the
        // drawer closed.
        pinController.cancel();
        clearPinPad();
        clearCustomContent();
        executor.onDrawerClosed();
        drawerFl.setVisibility(View.GONE);
        drawerFl.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // All navigation, focus, suspension and origin state is reset so the next open starts
        // clean.
        suspended = false;
        stack.clear();
        rememberedFocus.clear();
        forceRememberedFocusScreen = null;
        suspendedFocusScreen = null;
        suspendedFocusPosition = null;
        shownScreen = null;
        returnToOrigin = null;
        enterFromEdge = false;
        // Cancels a running slide and returns the panel to rest, so a later open starts from
        // translation 0 and full alpha.
        panelLl.animate().cancel();
        panelLl.setTranslationX(0f);
        panelLl.setAlpha(1f);
        transitioning = false;
        clearRootSnapshot();
        // Background importance is put back before focus returns to a background view.
        restoreBackgroundAccessibility();
        modalBackdrop.clear();
        View restore = returnFocus.get();
        returnFocus.clear();
        // Focus is returned only to a view still attached, shown, focusable and enabled; otherwise
        // it is left to the system.
        if (restore != null && restore.isAttachedToWindow() && restore.isShown()
                && restore.isFocusable() && restore.isEnabled()) {
            restore.requestFocus();
        }
        // Published last so the listener sees the fully closed state.
        notifyVisibilityChanged();
    }

    /**
     * Handles a back/dismiss press (key or touch): a non-root screen pops one level; the root
     * closes the drawer. @return true when the drawer consumed it, false when it is closed.
     */
    public boolean consumeBack() {
        if (!isOpen()) {
            return false;
        }
        // Reported as consumed during a slide, so the host never closes anything under the
        // animation.
        if (transitioning) {
            return true;
        }
        // The executor can handle back inside a screen; when it does, nothing is popped.
        if (!stack.isEmpty() && executor.consumeScreenBack(stack.peekLast())) {
            return true;
        }
        // A vetoing screen still consumes back, so the host does not act on it either.
        if (!canDismissCurrentScreen()) {
            return true;
        }
        // On a TV section root the first back moves focus to the rail and a second back, from the
        // rail, closes the drawer.
        if (isTelevision() && stack.size() == 2) {
            if (sectionRail.hasFocus()) {
                close();
            } else {
                sectionRail.focusSelected();
            }
            return true;
        }
        if (stack.size() > 1) {
            String closedScreen = stack.peekLast();
            // Leaving a PIN screen ends its PIN session so nothing waits for input that can no
            // longer arrive.
            if (currentScreen().content == Screen.Content.PIN_PAD) {
                pinController.cancel();
            }
            stack.removeLast();
            // The executor learns about the closed screen after it is off the stack.
            executor.onScreenClosed(closedScreen);
            if (stack.size() == 1 && cascadeActive) {
                // Top-level submenu closing: the root is frozen beneath as a snapshot, so the panel
                // slides back over it instead of redrawing.
                animateBackToRoot();
            } else {
                // Normal pop: render the screen below, reset translation and alpha, then restore
                // its remembered row after layout.
                renderScreen();
                positionCurrentPanel(false);
                panelLl.animate().cancel();
                panelLl.setAlpha(1f);
                drawerFl.post(this::restoreRememberedFocus);
            }
        } else {
            // Back at the root closes, sliding out to the origin when there is one.
            close();
        }
        return true;
    }

    /**
     * Key dispatcher for the open drawer.
     *
     * @return true when the drawer was open and consumed the event; false when it is closed and the
     * host should continue handling it
     */
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // A closed drawer lets the host handle every key.
        if (!isOpen()) {
            return false;
        }
        if (transitioning) {
            return true;
        }
        int keyCode = event.getKeyCode();
        // Back and Escape act on key up, but the down event is consumed too so the host never sees
        // half a pair.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                consumeBack();
            }
            return true;
        }
        // While the rail holds focus it receives every key and the panel logic is skipped.
        if (isTelevision() && sectionRail.hasFocus()) {
            sectionRail.dispatchKeyEvent(event);
            return true;
        }
        // Left on a TV section root moves to the rail on key down; the matching up is consumed as
        // well.
        if (isTelevision() && stack.size() == 2 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                sectionRail.focusSelected();
            }
            return true;
        }
        // Remote keys are mapped in settings mode; live, page up and page down act on key up only.
        RemoteKeyPolicy.Action remoteAction = RemoteKeyPolicy.actionOf(RemoteKeyPolicy.Mode.SETTINGS, keyCode);
        if (remoteAction == RemoteKeyPolicy.Action.LIVE
                || remoteAction == RemoteKeyPolicy.Action.PAGE_UP
                || remoteAction == RemoteKeyPolicy.Action.PAGE_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (remoteAction == RemoteKeyPolicy.Action.LIVE) {
                    return goToLiveByRemote();
                }
                pageListByRemote(remoteAction == RemoteKeyPolicy.Action.PAGE_DOWN);
            }
            return true;
        }
        // Number keys feed the keypad wherever focus is inside the panel; other keys on a PIN
        // screen fall through.
        if (currentScreen().content == Screen.Content.PIN_PAD) {
            int digit = AnyPlayer2PinPad.digitForKeyCode(keyCode);
            if (digit >= 0) {
                if (event.getAction() == KeyEvent.ACTION_UP && pinPadView != null) {
                    pinPadView.inputDigit(digit);
                }
                return true;
            }
        }
        // Let the focused panel view consume its own keys; unconsumed events fall through to the
        // arrow handling below.
        if (panelLl.dispatchKeyEvent(event)) {
            return true;
        }
        // Arrow movement acts on key down only, while every event is consumed below, so the host
        // never receives keys while the drawer is open.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                applyArrow(SettingsArrowIntent.Direction.LEFT);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                applyArrow(SettingsArrowIntent.Direction.RIGHT);
            } else {
                int dir = focusDirection(keyCode);
                if (dir != 0) {
                    movePanelFocus(dir);
                }
            }
        }
        return true;
    }

    /** Closes Settings and opens Live TV from the remote's live key. */
    private boolean goToLiveByRemote() {
        // The normal dismissal veto applies; if the screen refuses, the drawer stays open and the
        // key is still consumed.
        closeInternal(false);
        if (isOpen()) {
            return true;
        }
        // Opens live TV with the section-menu entry point; on failure the host's root screen is
        // opened instead.
        if (activity.openLiveTv(LiveEntry.Entry.SECTION_MENU_LIVE, true)) {
            return true;
        }
        // Live TV could not be opened; Settings is already closed, so fall back to the root screen.
        activity.openRootScreen();
        return true;
    }

    private void pageListByRemote(boolean forward) {
        // Only PIN screens page pinPadSv; custom-content screens hide rowsSv, so the visibility
        // check below makes paging do nothing there.
        ScrollView target = currentScreen().content == Screen.Content.PIN_PAD ? pinPadSv : rowsSv;
        if (target == null || target.getVisibility() != View.VISIBLE) {
            return;
        }
        target.pageScroll(forward ? View.FOCUS_DOWN : View.FOCUS_UP);
    }

    /**
     * Applies a Left/Right key inside the panel: depending on {@link SettingsArrowIntent}, focus
     * moves to the neighbour, the focused row opens, or the current screen pops.
     *
     * @param direction physical key direction
     */
    private void applyArrow(@NonNull SettingsArrowIntent.Direction direction) {
        // With focus outside the panel an arrow only brings focus back to the first row.
        View focus = activity.getCurrentFocus();
        if (focus == null || !isDescendantOf(focus, panelLl)) {
            focusFirst();
            return;
        }
        boolean left = direction == SettingsArrowIntent.Direction.LEFT;
        // Both directions are probed because the intent depends on whether a neighbour exists on
        // either side.
        View neighbour = panelNeighbour(focus, left ? View.FOCUS_LEFT : View.FOCUS_RIGHT);
        View opposite = panelNeighbour(focus, left ? View.FOCUS_RIGHT : View.FOCUS_LEFT);
        // The intent depends on direction, both neighbours, whether the stack is at the root (size
        // 1 or less) and whether the focused view can be clicked.
        SettingsArrowIntent.Intent intent = SettingsArrowIntent.of(direction,
                neighbour != null, opposite != null, stack.size() <= 1,
                focus.isClickable() && focus.isEnabled());
        if (intent == SettingsArrowIntent.Intent.MOVE) {
            // MOVE is only chosen when a neighbour exists, so neighbour is non-null here; any
            // other intent does nothing.
            neighbour.requestFocus();
        } else if (intent == SettingsArrowIntent.Intent.OPEN) {
            focus.performClick();
        } else if (intent == SettingsArrowIntent.Intent.POP) {
            consumeBack();
        }
    }

    /** @return the next focusable descendant within the drawer panel in a physical direction. */
    @Nullable
    private View panelNeighbour(@NonNull View focus, int physicalDirection) {
        // wireFocusLoop points left and right at the row itself, so for a standard row focusSearch
        // returns focus and this yields null.
        View next = focus.focusSearch(physicalDirection);
        if (next == null || next == focus || !isDescendantOf(next, panelLl)) {
            return null;
        }
        // Results outside the panel, such as the TV rail, are filtered out along with hidden or
        // disabled views.
        return next.isFocusable() && next.isEnabled() && next.getVisibility() == View.VISIBLE ? next : null;
    }

    /** @return the {@link View#focusSearch} direction for UP/DOWN, or 0. */
    private int focusDirection(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            return View.FOCUS_UP;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return View.FOCUS_DOWN;
        }
        return 0;
    }

    /** Moves focus UP/DOWN within the panel. */
    private void movePanelFocus(int direction) {
        View focus = activity.getCurrentFocus();
        if (focus == null || !isDescendantOf(focus, panelLl)) {
            focusFirst();
            return;
        }
        // focusSearch honours the next-focus ids set by wireFocusLoop, so Up on the first row
        // wraps to the last and Down on the last wraps to the first.
        View next = focus.focusSearch(direction);
        if (next != null && isDescendantOf(next, panelLl) && next.isFocusable() && next.isEnabled()
                && next.getVisibility() == View.VISIBLE) {
            next.requestFocus();
        }
    }

    /** Rebuilds the panel for the new configuration and re-focuses the current screen. */
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        if (destroyed) {
            return;
        }
        // A configuration change invalidates the backdrop snapshot because its size no longer
        // matches.
        modalBackdrop.discardSnapshot();
        // Any PIN flow is dropped; when one was, the screen below regains its remembered row
        // instead of the first row.
        boolean refocusPinPad = discardTransientPinFlow();
        if (cascadeActive) {
            // A frozen root backdrop holds the old panel size.
            clearRootSnapshot();
            panelLl.animate().cancel();
            panelLl.setTranslationX(0f);
            transitioning = false;
        }
        // Geometry uses the new configuration even if resources still report the old one.
        applyGeometry(newConfig);
        if (isOpen()) {
            ensureOnTop();
            // Rebuilt for the new geometry and refocused after layout.
            renderScreen();
            drawerFl.post(refocusPinPad ? this::restoreRememberedFocus : this::focusFirst);
        }
    }

    /** Keeps the drawer above any view the host added after it. No-op while closed. */
    public void ensureOnTop() {
        if (isOpen()) {
            // bringToFront only reorders drawerFl among the activity root's children.
            drawerFl.bringToFront();
        }
    }

    /** Cancels pending work and closes the drawer. The Controller is discarded after this. */
    public void destroy() {
        if (destroyed) {
            return;
        }
        // Force-closes first because closeInternal would do nothing once listeners and views are
        // gone.
        closeInternal(true);
        destroyed = true;
        // Listeners, rows, keypad and custom content are released, then the executor is destroyed
        // last.
        scrimV.setOnClickListener(null);
        headerLl.setOnClickListener(null);
        AnyPlayer2Accessibility.removeAllViewsSafely(rowsLl);
        clearPinPad();
        clearCustomContent();
        focusables.clear();
        executor.destroy();
    }

    private boolean canDismissCurrentScreen() {
        // An empty stack is always dismissible; otherwise the executor decides for the top screen.
        return stack.isEmpty() || executor.canDismissScreen(stack.peekLast());
    }

    // ── Rendering ────────────────────────────────────────────────────────────────

    private void renderScreen() {
        if (stack.isEmpty()) {
            return;
        }
        // Each render takes a new generation, so any row batch still posted from an earlier render
        // sees a mismatch and stops.
        int generation = ++renderGeneration;
        // A focus request for the old screen must not land on the new one.
        pendingRowFocus = null;
        Screen screen = catalog.screen(stack.peekLast());
        if (isCompactModal(screen)) {
            modalBackdrop.show();
        } else {
            modalBackdrop.clear();
        }
        // Choice modals get their own content styling from the modal helper.
        modalContent.apply(isChoiceModal(screen));
        // The details pane is bound to the first non-header row so it has content before any row
        // takes focus.
        if (settingDetails != null) {
            settingDetails.setVisible(NicePlayerSettingsDetails.supports(screen.id));
            for (Row row : screen.rows) {
                if (!row.header) {
                    renderSettingDetails(screen, row);
                    break;
                }
            }
        }
        // Stack order runs bottom to top, so path[1] is the section; ["root", "general",
        // "general/audio"] selects "general", and size 3 blocks rail focus.
        if (isTelevision() && stack.size() > 1) {
            Object[] path = stack.toArray();
            sectionRail.select((String) path[1]);
            // Section roots let focus enter the rail; pushed detail screens block it.
            sectionRail.setDescendantFocusability(stack.size() == 2
                    ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        // onScreenShown fires once per distinct screen, not on every re-render of the same screen.
        if (!screen.id.equals(shownScreen)) {
            shownScreen = screen.id;
            executor.onScreenShown(screen.id);
        }

        titleTv.setText(SettingsDrawerLabels.title(screen));
        Typeface cinemaTypeface = AnyPlayer2Theme.typeface(activity);
        titleTv.setTypeface(cinemaTypeface, isTelevision() ? Typeface.NORMAL : Typeface.BOLD);
        if (isTelevision()) {
            NicePlayerSettingsHeader.apply(headerLl, screen.layer == Screen.Layer.MODAL);
            // TV pages get a 14dp side inset; modal layers use the shared row inset.
            int inset = screen.layer == Screen.Layer.PAGE
                    ? dp(14) : dimen(R.dimen.anyplayer2_set_row_inset);
            rowsSv.setPaddingRelative(inset, rowsSv.getPaddingTop(), inset, rowsSv.getPaddingBottom());
        }
        titleTv.setSelected(AnyPlayer2Motion.isEnabled());
        counterTv.setTypeface(cinemaTypeface, Typeface.BOLD);
        remoteHintTv.setTypeface(cinemaTypeface, Typeface.BOLD);
        scaleText(remoteHintTv, R.dimen.anyplayer2_ts_remote_hint);
        // The controls screen shows the key tour text; every other screen shows the footer hint.
        remoteHintTv.setText(IPTVApplication.getStringUI("application/controls"
                .equals(screen.id)
                ? R.string.niceplayer_tour_keys : R.string.anyplayer2_settings_drawer_footer_hint));
        // The remote hint and the hint slot are both hidden for compact modals.
        remoteHintTv.setVisibility(isTelevision() && !isCompactModal(screen)
                ? View.VISIBLE : View.GONE);
        drawerFl.findViewById(R.id.hintSlotFl_SettingsDrawer).setVisibility(
                isCompactModal(screen) ? View.GONE : View.VISIBLE);
        hintTv.setTypeface(cinemaTypeface);
        applyScreenHint(screen);
        // Each of the four preview frames is shown only for its own preview mode and emptied
        // otherwise.
        SettingsCatalog.Screen.Preview previewMode = SettingsPreviewRule.previewOf(screen.id, screen.preview);
        previewFl.setVisibility((previewMode == SettingsCatalog.Screen.Preview.CHANNEL_LAYOUT)
                ? View.VISIBLE : View.GONE);
        if (previewMode == SettingsCatalog.Screen.Preview.CHANNEL_LAYOUT) {
            SettingsChannelPreview.render(previewFl, ChannelsView.mode(), ChannelsView.columns());
        } else {
            AnyPlayer2Accessibility.removeAllViewsSafely(previewFl);
        }
        libraryPreviewFl.setVisibility((previewMode == SettingsCatalog.Screen.Preview.LIBRARY_LAYOUT)
                ? View.VISIBLE : View.GONE);
        if (previewMode == SettingsCatalog.Screen.Preview.LIBRARY_LAYOUT) {
            SettingsLibraryPreview.render(libraryPreviewFl, LibraryView.mode());
        } else {
            AnyPlayer2Accessibility.removeAllViewsSafely(libraryPreviewFl);
        }
        themePreviewFl.setVisibility((previewMode == SettingsCatalog.Screen.Preview.THEME_SWATCHES)
                ? View.VISIBLE : View.GONE);
        if (previewMode == SettingsCatalog.Screen.Preview.THEME_SWATCHES) {
            SettingsThemePreview.render(themePreviewFl);
        } else {
            AnyPlayer2Accessibility.removeAllViewsSafely(themePreviewFl);
        }
        clockPreviewFl.setVisibility((previewMode == SettingsCatalog.Screen.Preview.CLOCK_LAYOUT)
                ? View.VISIBLE : View.GONE);
        if (previewMode == SettingsCatalog.Screen.Preview.CLOCK_LAYOUT) {
            SettingsClockPreview.render(clockPreviewFl, 0, ClockSettings.selectedIndex(0));
        } else {
            // Never leave the last clock picture frozen on other Settings pages.
            AnyPlayer2Accessibility.removeAllViewsSafely(clockPreviewFl);
        }
        // On TV the panel width depends on whether the theme or clock preview is visible, so
        // geometry is reapplied after those visibilities are set.
        if (isTelevision()) {
            applyGeometry(activity.getResources().getConfiguration());
        }

        // The counter renders blank here because focusables was just cleared.
        AnyPlayer2Accessibility.removeAllViewsSafely(rowsLl);
        focusables.clear();
        detachHeaderFromFocus();
        renderCounter();

        // PIN and custom screens share the pinPadSv slot; the row list is hidden for both.
        boolean pinPad = screen.content == Screen.Content.PIN_PAD;
        boolean customContent = screen.content == Screen.Content.CUSTOM;
        rowsSv.setVisibility((pinPad || customContent) ? View.GONE : View.VISIBLE);
        pinPadSv.setVisibility((pinPad || customContent) ? View.VISIBLE : View.GONE);
        // PIN screens stop here; custom content is cleared first because it shares pinPadFl with
        // the keypad.
        if (pinPad) {
            clearCustomContent();
            renderPinPad();
            applyPanelStyle();
            schedulePanelHeight();
            return;
        }
        clearPinPad();
        // Custom screens reuse or create their content; the keypad was cleared just above.
        if (customContent) {
            renderCustomContent(screen.id);
            applyPanelStyle();
            schedulePanelHeight();
            return;
        }
        clearCustomContent();
        applyPanelStyle();
        // Rows are added in batches across frames; see renderRowsBatch.
        renderRowsBatch(screen, cinemaTypeface, LayoutInflater.from(activity), 0, generation);
    }

    @NonNull
    private String screenHint(@NonNull SettingsCatalog.Screen screen) {
        // A hintRes of 0 means the screen has no primary hint.
        String hint = screen.hintRes == 0 ? "" : SettingsDrawerLabels.text(screen.hintRes);
        // While an update download runs, the update screen shows the cancel hint in place of its
        // normal one.
        if ("application/update".equals(screen.id)
                && executor instanceof SettingsPreferencePages
                && ((SettingsPreferencePages) executor).isDownloadingUpdate()) {
            hint = SettingsDrawerLabels.text(R.string.anyplayer2_update_hint_cancel_download);
        }
        // The secondary hint stands alone when there is no primary hint, otherwise it goes on a
        // new line below it.
        if (screen.secondaryHintRes != 0) {
            hint = hint.length() == 0
                    ? SettingsDrawerLabels.text(screen.secondaryHintRes)
                    : hint + "\n" + SettingsDrawerLabels.text(screen.secondaryHintRes);
        }
        return hint;
    }

    private void applyScreenHint(@NonNull SettingsCatalog.Screen screen) {
        String hint = screenHint(screen);
        // The text is set only when it changed, so an in-place refresh leaves an identical hint
        // untouched.
        if (!TextUtils.equals(hintTv.getText(), hint)) {
            hintTv.setText(hint);
        }
        hintTv.setVisibility(hint.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds one batch of rows and posts the next one; lists longer than 12 rows start with 14 rows
     * and continue with 6 per frame. A newer render or a screen change stops the chain.
     */
    void renderRowsBatch(@NonNull Screen screen, @NonNull Typeface typeface,
            @NonNull LayoutInflater inflater, int start, int generation) {
        // The chain stops if a newer render started, the drawer closed or another screen is on
        // top.
        if (generation != renderGeneration || !isOpen()
                || stack.isEmpty() || !screen.id.equals(stack.peekLast())) {
            return;
        }
        // Screens of 12 rows or fewer render in one batch; 13 rows fit in the first 14-row batch;
        // 30 rows go as 0-14, 14-20, 20-26 and 26-30.
        int chunk = screen.rows.size() > 12 ? (start == 0 ? 14 : 6) : screen.rows.size();
        int end = Math.min(screen.rows.size(), start + chunk);
        for (int index = start; index < end; index++) {
            addStandardRow(screen, typeface, inflater, index);
        }
        boolean finished = end >= screen.rows.size();
        // Focus loop and counter are wired after the first and the final batch only; rows from
        // middle batches join the loop when the last batch rewires it.
        if (start == 0 || finished) {
            wireFocusLoop();
            renderCounter();
        }
        if (!finished) {
            // The next batch starts at end and carries the same generation so the check above can
            // cancel it.
            rowsLl.post(new SettingsDrawerRowsBatchRunnable(this, screen, typeface, inflater, end, generation));
            return;
        }
        // Only after every row is real: reserve scroll space for the final tail focus stop.
        addRowsSnapTail();
        schedulePanelHeight();
        // Applies a focusRow request that arrived before its row existed, then clears it.
        if (pendingRowFocus != null) {
            int position = pendingRowFocus;
            pendingRowFocus = null;
            focusRow(position);
        }
    }

    /** Adds the trailing snap space after the last row. */
    private void addRowsSnapTail() {
        modalContent.addSnapTail(rowsLl);
    }

    /** Adds a native row; header positions remain visual-only and outside the D-pad focus loop. */
    private void addStandardRow(Screen screen, Typeface typeface, LayoutInflater inflater, int screenPosition) {
        Row row = screen.rows.get(screenPosition);
        // Header rows add a plain caption child, keeping child indices equal to screen positions.
        if (row.header) {
            addHeaderRow(row, typeface, screenPosition);
            return;
        }
        // TV page screens use the workspace row style; choice rows need a selected provider and a
        // supported layer.
        boolean workspace = isTelevision() && screen.layer == Screen.Layer.PAGE;
        boolean choice = isTelevision() && NicePlayerSettingsTvRow.choiceSupported(
                screen.layer, row.selectedProvider != null);
        boolean usesFacts = workspace && row.informational && NicePlayerSettingsFacts.supports(screen.id);
        // Row style precedence: facts rows, then TV choice rows, then TV workspace rows, then the
        // stacked layout inflated for phones and tablets.
        View rowView = usesFacts ? NicePlayerSettingsFacts.create(rowsLl)
                : choice ? NicePlayerSettingsTvRow.createChoice(rowsLl)
                : workspace ? NicePlayerSettingsTvRow.create(rowsLl)
                : inflater.inflate(R.layout.item_settings_drawer_row_stacked, rowsLl, false);
        TextView labelTv = rowView.findViewById(R.id.labelTv_SettingsDrawerRow);
        TextView valueTv = rowView.findViewById(R.id.valueTv_SettingsDrawerRow);
        labelTv.setTypeface(typeface, workspace || choice ? Typeface.NORMAL : Typeface.BOLD);
        valueTv.setTypeface(typeface);
        scaleText(labelTv, choice ? R.dimen.niceplayer_settings_tv_choice_label
                : workspace ? R.dimen.niceplayer_settings_tv_row_label
                : R.dimen.anyplayer2_set_ts_row_label);
        scaleText(valueTv, workspace || choice
                ? R.dimen.niceplayer_settings_tv_row_value : R.dimen.anyplayer2_set_ts_row_value);
        LinearLayout.LayoutParams rowParams = (LinearLayout.LayoutParams) rowView.getLayoutParams();
        // The top margin depends on how many children are already in rowsLl and whether this row
        // starts a group; TV rows use no plain row gap.
        rowParams.topMargin = SettingsRowsGeometry.topMargin(rowsLl.getChildCount(), row.startsGroup,
                workspace || choice ? 0 : dimen(R.dimen.anyplayer2_set_row_gap),
                dimen(R.dimen.anyplayer2_set_row_group_gap));
        rowView.setLayoutParams(rowParams);
        final int screenPositionFinal = screenPosition;
        // A generated id is needed because wireFocusLoop links rows by id through the next-focus
        // properties.
        rowView.setId(View.generateViewId());
        rowView.setOnFocusChangeListener((focused, hasFocus) -> {
            renderFocusable(focused, hasFocus);
            if (hasFocus) {
                renderCounter();
                // The saved position is the screen index, which is also this row's child index.
                rememberFocus(screen.id, screenPositionFinal);
                followCursorWithPreview(screen, row);
                renderSettingDetails(screen, row);
                revealSectionHeader(focused);
                snapRowsScroll(focused);
                // Snap again after the next layout pass.
                focused.post(() -> {
                    if (isOpen() && focused.isFocused()) {
                        snapRowsScroll(focused);
                    }
                });
            }
        });
        // Hover only moves focus and never consumes the event, so clicks still arrive.
        rowView.setOnHoverListener(this::focusOnHover);
        // Clicks pass the screen position so execute can refocus the same row after a full
        // re-render.
        rowView.setOnClickListener(view -> execute(row.command, screenPositionFinal));
        if (!isTelevision()) {
            // Off TV each row keeps at least a 48dp touch height.
            rowView.setMinimumHeight(dp(48));
        }
        applyRowState(rowView, row);
        rowsLl.addView(rowView);
        // Only rows applyRowState left focusable join the loop; disabled and informational rows
        // are skipped.
        if (rowView.isFocusable()) {
            focusables.add(rowView);
        }
        // Paints the resting, unfocused state so a new row never keeps a stale highlight.
        renderFocusable(rowView, false);
    }

    /** Updates the screen's preview for the row under the cursor. */
    private void followCursorWithPreview(@NonNull Screen screen, @NonNull Row row) {
        // Rows without a command have nothing to preview or apply.
        if (row.command == null) {
            return;
        }
        // Choose-one screens apply the option under the cursor directly.
        if (applyValueUnderCursor(screen, row)) {
            return;
        }
        SettingsCatalog.Screen.Preview screenPreview = SettingsPreviewRule.previewOf(screen.id, screen.preview);
        // Library previews react only to library-mode rows; other rows keep the preview as it is.
        if (screenPreview == SettingsCatalog.Screen.Preview.LIBRARY_LAYOUT) {
            if (row.command.action != SettingsCatalog.Action.SET_LIBRARY_MODE) {
                return;
            }
            SettingsLibraryPreview.render(libraryPreviewFl, row.command.option);
        } else if (screenPreview == SettingsCatalog.Screen.Preview.CLOCK_LAYOUT) {
            if (row.command.action != SettingsCatalog.Action.SET_CLOCK) {
                return;
            }
            // Clock rows preview their own argument and option, unlike the saved-value render in
            // renderScreen.
            SettingsClockPreview.render(clockPreviewFl, row.command.argument, row.command.option);
        } else if (screenPreview == SettingsCatalog.Screen.Preview.CHANNEL_LAYOUT) {
            // A mode row keeps the current column count; a column row previews with mode 1 and its
            // own count.
            if (row.command.action == SettingsCatalog.Action.SET_CHANNEL_MODE) {
                SettingsChannelPreview.render(previewFl, row.command.option, ChannelsView.columns());
            } else if (row.command.action == SettingsCatalog.Action.SET_CHANNEL_COLUMNS) {
                SettingsChannelPreview.render(previewFl, 1, row.command.option);
            }
        }
    }

    private void renderSettingDetails(@NonNull Screen screen, @NonNull Row row) {
        if (settingDetails == null || !NicePlayerSettingsDetails.supports(screen.id)) {
            return;
        }
        // Only a screen opened directly from a root row gets details; that root row supplies the
        // summary and icon.
        for (Row top : catalog.screen("root").rows) {
            if (top.command == null || !screen.id.equals(top.command.targetScreen)) {
                continue;
            }
            // A missing provider or null value becomes an empty summary so the description never
            // receives null.
            CharSequence summary = top.valueProvider == null ? "" : top.valueProvider.value();
            settingDetails.bind(SettingsDrawerLabels.text(R.string.niceplayer_settings_detail_heading),
                    SettingsDrawerLabels.label(row),
                    SettingsDrawerLabels.description(
                            catalog, row, summary == null ? "" : summary),
                    top.icon == null ? "settings" : top.icon, AnyPlayer2Theme.typeface(activity),
                    AnyPlayer2Theme.accent(), AnyPlayer2Theme.container());
            return;
        }
    }

    private boolean applyValueUnderCursor(@NonNull Screen screen, @NonNull Row row) {
        // Only apply-on-cursor screens with EXECUTE rows change the value just by moving the
        // cursor.
        if (!SettingsPreviewRule.appliesOnCursor(screen.id)
                || row.command.kind != SettingsCatalog.Command.Kind.EXECUTE) {
            return false;
        }
        // A row that is already selected is not executed again, so moving back onto the current
        // value does nothing.
        if (row.selectedProvider == null || row.selectedProvider.value()) {
            return false;
        }
        // The focused index is taken before execute, because the full render below replaces every
        // row view.
        int previousPosition = directChildPosition(activity.getCurrentFocus(), rowsLl);
        executor.execute(row.command.action, row.command.argument, row.command.option);
        // The executor may close the drawer; the change still counts as handled.
        if (!isOpen()) {
            return true;
        }
        // The rows are rebuilt and the same index refocused after layout, falling back to
        // remembered focus when no row was focused.
        renderScreen();
        drawerFl.post(() -> {
            if (!isOpen() || !screen.id.equals(stack.peekLast())) {
                return;
            }
            if (previousPosition >= 0) {
                focusRow(previousPosition);
            } else {
                restoreRememberedFocus();
            }
        });
        return true;
    }

    private void applyRowState(@NonNull View rowView, @NonNull Row row) {
        TextView labelTv = rowView.findViewById(R.id.labelTv_SettingsDrawerRow);
        TextView valueTv = rowView.findViewById(R.id.valueTv_SettingsDrawerRow);
        TextView chevronTv = rowView.findViewById(R.id.chevronTv_SettingsDrawerRow);
        labelTv.setText(SettingsDrawerLabels.label(row));
        CharSequence value = row.valueProvider == null ? null : row.valueProvider.value();
        // An empty or null value hides the value view and, for stacked rows, selects the
        // single-line row height.
        boolean visible = value != null && value.length() > 0;
        valueTv.setText(value);
        valueTv.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Facts and TV rows size themselves; only stacked rows get the resource heights.
        if (NicePlayerSettingsFacts.owns(rowView)) {
            NicePlayerSettingsFacts.refresh(rowView);
        } else if (NicePlayerSettingsTvRow.owns(rowView)) {
            NicePlayerSettingsTvRow.refreshMinimum(rowView);
        } else {
            rowView.setMinimumHeight(dimen(visible ? R.dimen.anyplayer2_set_row_h
                    : R.dimen.anyplayer2_set_row_h_single));
        }
        // Both selected and enabled default sensibly when no provider exists: not selected, and
        // enabled.
        boolean selected = row.selectedProvider != null && row.selectedProvider.value();
        // TV rows show a switch for boolean actions.
        Boolean toggle = NicePlayerSettingsTvRow.owns(rowView)
                ? NicePlayerSettingsTvRow.toggleState(row.command == null ? null : row.command.action) : null;
        // The switch state is stored on the view so renderFocusable can repaint it when focus
        // changes.
        rowView.setTag(R.id.niceplayerSettingsTvSwitch, toggle);
        NicePlayerSettingsTvRow.paintToggle(rowView, toggle, rowView.isFocused(),
                AnyPlayer2Theme.accent(), AnyPlayer2Theme.onAccent());
        boolean enabled = row.enabledProvider == null || row.enabledProvider.value();
        rowView.setSelected(selected);
        // Selectable and switch rows are reported as checkable; checked follows the switch when
        // there is one, else the selection.
        if (row.selectedProvider != null || toggle != null) {
            ViewCompat.setStateDescription(rowView, selected
                    ? SettingsDrawerLabels.text(R.string.anyplayer2_lang_current) : null);
            ViewCompat.setAccessibilityDelegate(rowView, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(@NonNull View host,
                        @NonNull AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setCheckable(true);
                    info.setChecked(toggle != null ? toggle : selected);
                    info.setSelected(selected);
                }
            });
        }
        // The chevron text names an icon glyph: a check for the selected option, otherwise a right
        // chevron.
        chevronTv.setText(selected ? "check" : "chevron_right");
        paintRowMark(rowView, chevronTv, rowView.isFocused());
        // The mark shows for the selected option and for rows that open another screen or modal.
        chevronTv.setVisibility(selected || row.command.kind == SettingsCatalog.Command.Kind.PUSH
                || row.command.kind == SettingsCatalog.Command.Kind.SHOW_MODAL
                ? View.VISIBLE : View.GONE);
        // Switch rows show the switch instead of the chevron.
        if (toggle != null) {
            chevronTv.setVisibility(View.GONE);
        }
        NicePlayerSettingsTvRow.paintChoiceMark(rowView, selected);
        // Informational rows stay enabled and fully opaque but are neither clickable nor
        // focusable; disabled action rows drop to 0.42 alpha.
        rowView.setEnabled(enabled || row.informational);
        rowView.setClickable(enabled && !row.informational);
        rowView.setFocusable(enabled && !row.informational);
        rowView.setAlpha(row.informational || enabled ? 1f : 0.42f);
        // Applied last so an active progress block can hide the label, value and chevron set
        // above.
        applyRowProgress(rowView, row, labelTv, valueTv, chevronTv);
    }

    /** Replaces the row's label, value and chevron with the shared progress block while one is active. */
    private void applyRowProgress(@NonNull View rowView, @NonNull Row row,
            @NonNull TextView labelTv, @NonNull TextView valueTv, @NonNull TextView chevronTv) {
        // Only row layouts with a progress host can show progress.
        LinearLayout progressHost = rowView.findViewById(R.id.progressLl_SettingsDrawerRow);
        if (progressHost == null) {
            return;
        }
        AnyPlayer2ProgressBlock.Model model = row.progressProvider == null
                ? null : row.progressProvider.progress();
        // With no progress the block is removed and the label shown again; value and chevron keep
        // what applyRowState set.
        if (model == null) {
            if (progressHost.getChildCount() > 0) {
                AnyPlayer2Accessibility.removeAllViewsSafely(progressHost);
            }
            progressHost.setVisibility(View.GONE);
            labelTv.setVisibility(View.VISIBLE);
            return;
        }

        labelTv.setVisibility(View.GONE);
        valueTv.setVisibility(View.GONE);
        chevronTv.setVisibility(View.GONE);
        progressHost.setVisibility(View.VISIBLE);
        // The resting title colour is kept on the host for focus repaints.
        progressHost.setTag(model.getTitleColor());
        // A progress row takes the download card height and reads title and detail as one content
        // description.
        rowView.setMinimumHeight(dimen(R.dimen.anyplayer2_upd_card_h_download));
        rowView.setContentDescription(model.getDetail() == null
                ? model.getTitle() : model.getTitle() + ". " + model.getDetail());
        // Update the existing block in place; render a fresh one only when that is not possible.
        if (progressHost.getChildCount() == 0
                || !AnyPlayer2ProgressBlock.INSTANCE.update(progressHost, model)) {
            AnyPlayer2Accessibility.removeAllViewsSafely(progressHost);
            AnyPlayer2ProgressBlock.INSTANCE.render(progressHost, model, AnyPlayer2ProgressBlock.PANEL);
        }
        paintRowProgressFocus(rowView, rowView.isFocused());
    }

    /** Repaints the row's progress block for the focused row state. */
    private void paintRowProgressFocus(@NonNull View rowView, boolean focused) {
        View host = rowView.findViewById(R.id.progressLl_SettingsDrawerRow);
        if (host == null || host.getVisibility() != View.VISIBLE) {
            return;
        }
        // The resting title colour from the tag is passed back when focus leaves, so the block
        // returns to its own colours.
        Object titleColor = host.getTag();
        AnyPlayer2ProgressBlock.paintRowFocus(host,
                focused ? AnyPlayer2Theme.onAccent() : null,
                titleColor instanceof Integer ? (Integer) titleColor : null);
    }

    private void addHeaderRow(@NonNull Row row, @NonNull Typeface typeface, int screenPosition) {
        TextView heading = new TextView(activity);
        heading.setText(SettingsDrawerLabels.caption(row));
        heading.setTypeface(typeface, Typeface.BOLD);
        scaleText(heading, R.dimen.anyplayer2_set_ts_caption_small);
        heading.setTextColor(activity.getColor(R.color.anyplayer2_text_tertiary));
        heading.setLetterSpacing(0.08f);
        heading.setSingleLine(true);
        // Headers never take focus, so they stay out of focusables, yet they remain children and
        // keep indices aligned with the screen rows.
        heading.setFocusable(false);
        heading.setClickable(false);
        heading.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        ViewCompat.setAccessibilityHeading(heading, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(dimen(R.dimen.anyplayer2_set_row_pad_h));
        params.setMarginEnd(dimen(R.dimen.anyplayer2_set_row_pad_h));
        // The first header sits 2dp from the top; later headers get 14dp to separate groups.
        params.topMargin = dp(screenPosition == 0 ? 2 : 14);
        params.bottomMargin = dp(4);
        heading.setLayoutParams(params);
        rowsLl.addView(heading);
    }

    /** When a focused group starts directly below its header, reveal that non-focusable heading. */
    private void revealSectionHeader(@NonNull View focused) {
        // Index 0 has no header above it, and -1 means the view is not a direct child.
        int index = rowsLl.indexOfChild(focused);
        if (index <= 0) {
            return;
        }
        View previous = rowsLl.getChildAt(index - 1);
        // A non-focusable TextView just above the row is a group header; it is scrolled into view
        // after the snap scroll and layout have run.
        if (!previous.isFocusable() && previous instanceof TextView) {
            focused.post(() -> {
                if (!isOpen() || !previous.isAttachedToWindow()) {
                    return;
                }
                previous.requestRectangleOnScreen(
                        new Rect(0, 0, previous.getWidth(), previous.getHeight()), false);
            });
        }
    }

    /** Scrolls the rows to the position {@link SettingsRowsSnapPolicy} picks for the focused row. */
    private void snapRowsScroll(@Nullable View focused) {
        // Skipped while the row list is hidden or not yet measured.
        if (focused == null || rowsSv.getVisibility() != View.VISIBLE) {
            return;
        }
        int viewport = rowsSv.getHeight();
        int count = rowsLl.getChildCount();
        if (viewport <= 0 || count == 0) {
            return;
        }
        // The modal content helper can keep the current scroll for some rows, in which case no
        // snap is done.
        if (modalContent.keepsFocusPosition(rowsLl, focused)) {
            return;
        }
        // Child bounds are shifted by the list's offset inside the scroll view so they use the
        // same coordinates as getScrollY.
        int originTop = NicePlayerSettingsModalContent.rowsOffset(rowsSv, rowsLl);
        int[] tops = new int[count];
        int[] bottoms = new int[count];
        for (int index = 0; index < count; index++) {
            View child = rowsLl.getChildAt(index);
            tops[index] = originTop + child.getTop();
            bottoms[index] = originTop + child.getBottom();
        }
        int current = rowsSv.getScrollY();
        int target = SettingsRowsSnapPolicy.target(viewport, current,
                originTop + focused.getTop(), originTop + focused.getBottom(), tops, bottoms);
        // scrollTo runs only when the policy picks a new offset.
        if (target != current) {
            rowsSv.scrollTo(0, target);
        }
    }

    // ── Command execution ──────────────────────────────────────────────────────

    private void execute(@NonNull Command command, int screenPosition) {
        if (!isOpen()) {
            return;
        }
        // A POP row behaves exactly like back, including executor vetoes.
        if (command.kind == Command.Kind.POP) {
            consumeBack();
            return;
        }
        // Pushing a screen renders it first, then animates the already-rendered panel into place.
        if (command.kind == Command.Kind.PUSH || command.kind == Command.Kind.SHOW_MODAL) {
            stack.addLast(command.targetScreen);
            renderScreen();
            animateSubmenuIn(false);
            return;
        }
        // For EXECUTE_AND_SHOW_MODAL the executor's result decides whether the target screen is
        // pushed.
        boolean shouldShowTarget = executor.execute(command.action, command.argument, command.option);
        if (command.kind == Command.Kind.EXECUTE_AND_SHOW_MODAL && shouldShowTarget) {
            stack.addLast(command.targetScreen);
            renderScreen();
            animateSubmenuIn(false);
            return;
        }
        // The executor may have closed the drawer, in which case nothing is refreshed.
        if (!isOpen()) {
            return;
        }
        // Refresh in place so a long list does not jump back to the first row.
        if (!refreshRowsInPlace()) {
            renderScreen();
            // After a full render the clicked position is refocused once rows exist; focusRow
            // keeps it pending if needed.
            drawerFl.post(() -> focusRow(screenPosition));
        }
    }

    /**
     * Re-applies the row state of the visible rows in place, preserving row views and focus.
     * Returns false when the visible screen is not a fully rendered row list.
     */
    private boolean refreshRowsInPlace() {
        if (stack.isEmpty()) {
            return false;
        }
        Screen screen = catalog.screen(stack.peekLast());
        // Only plain row screens can be patched; PIN and custom screens return false.
        if (screen.content != Screen.Content.ROWS) {
            return false;
        }
        // +1 for the trailing snap Space; a staged render still in progress is not patched.
        int lastIndex = rowsLl.getChildCount();
        boolean tailReady = rowsLl.getChildCount() == screen.rows.size() + 1
                && rowsLl.getChildAt(lastIndex - 1) instanceof Space;
        if (lastIndex != screen.rows.size() && !tailReady) {
            return false;
        }
        // A dynamic title is refreshed along with the rows.
        if (screen.titleProvider != null) {
            titleTv.setText(screen.titleProvider.label());
        }
        boolean focusChanged = false;
        for (int index = 0; index < screen.rows.size(); index++) {
            Row item = screen.rows.get(index);
            if (item.header) {
                continue;
            }
            // The child index equals the row index because header rows are children too.
            View rowView = rowsLl.getChildAt(index);
            // Never patch a child that is not a standard row.
            if (rowView.findViewById(R.id.labelTv_SettingsDrawerRow) == null) {
                return false;
            }
            boolean wasFocusable = rowView.isFocusable();
            applyRowState(rowView, item);
            if (rowView.isFocused()) {
                renderSettingDetails(screen, item);
            }
            // If any row gained or lost focusability, the focus list and loop are rebuilt after
            // the pass.
            if (wasFocusable != rowView.isFocusable()) {
                focusChanged = true;
            }
        }
        if (focusChanged) {
            rebuildFocusablesFromRows();
            wireFocusLoop();
            View currentFocus = activity.getCurrentFocus();
            // Focus moves to the first row only when it escaped the panel or rests on a row that
            // is no longer focusable, and never while the rail holds it.
            if (!sectionRail.hasFocus() && (currentFocus == null
                    || !isDescendantOf(currentFocus, panelLl) || !currentFocus.isFocusable())) {
                focusFirst();
            }
        }
        return true;
    }

    private boolean refreshCustomContentInPlace() {
        String targetScreen = stack.peekLast();
        if (targetScreen == null) {
            return false;
        }
        Screen screen = catalog.screen(targetScreen);
        // The tick route decides whether this screen's own custom content should refresh itself
        // instead of a full render.
        if (!SettingsDrawerTickRoute.servedByScreenItself(
                screen.content == Screen.Content.CUSTOM,
                targetScreen,
                customContent == null ? null : customContentScreen, shownScreen)) {
            return false;
        }
        applyScreenHint(screen);
        // Refreshes the content in place when it belongs to this screen, or creates it otherwise.
        renderCustomContent(targetScreen);
        return true;
    }

    private void rebuildFocusablesFromRows() {
        // Rebuilt from the live children so it matches rows whose focusability just changed.
        focusables.clear();
        for (int i = 0; i < rowsLl.getChildCount(); i++) {
            View child = rowsLl.getChildAt(i);
            if (child.isFocusable()) {
                focusables.add(child);
            }
        }
        renderCounter();
    }

    private boolean focusOnHover(@NonNull View view, @NonNull MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_HOVER_ENTER || action == MotionEvent.ACTION_HOVER_MOVE) {
            view.requestFocus();
        }
        // Returning false leaves the hover event for other handlers.
        return false;
    }

    private void focusFirst() {
        if (!isOpen()) {
            return;
        }
        // PIN and custom screens hand initial focus to their own content.
        if (currentScreen().content == Screen.Content.PIN_PAD) {
            if (pinPadView != null) {
                pinPadView.requestInitialFocus();
            }
            return;
        }
        if (currentScreen().content == Screen.Content.CUSTOM) {
            if (customContent != null) {
                customContent.requestInitialFocus();
            }
            return;
        }
        // A row screen with no focusable rows leaves focus where it is.
        if (focusables.isEmpty()) {
            return;
        }
        // Apply-on-cursor screens start on the currently selected value, so opening them does not
        // apply a different option.
        int liveValue = liveValuePosition(currentScreen());
        if (liveValue >= 0) {
            focusRow(liveValue);
            return;
        }
        focusables.get(0).requestFocus();
    }

    /** @return the selected row of a screen that applies values on cursor, or -1. */
    private int liveValuePosition(@NonNull Screen screen) {
        if (!SettingsPreviewRule.appliesOnCursor(screen.id)) {
            return -1;
        }
        // Returns the first selected row; the index doubles as a child index in rowsLl.
        for (int index = 0; index < screen.rows.size(); index++) {
            Row row = screen.rows.get(index);
            if (row.selectedProvider != null && row.selectedProvider.value()) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Focuses the row at {@code screenPosition}, falling back to the last focusable row; a position
     * not rendered yet is kept until the staged render reaches it.
     */
    private void focusRow(int screenPosition) {
        if (!isOpen()) {
            return;
        }
        // An index beyond the current children is stored and applied after the final batch; with
        // 14 of 30 rows added, focusRow(20) waits.
        if (screenPosition >= rowsLl.getChildCount()) {
            pendingRowFocus = screenPosition;
            return;
        }
        int lastFocusable = -1;
        for (int i = 0; i < rowsLl.getChildCount(); i++) {
            View child = rowsLl.getChildAt(i);
            // Only an exact, focusable match returns early; the loop also tracks the last
            // focusable child.
            if (i == screenPosition && child.isFocusable()) {
                child.requestFocus();
                return;
            }
            if (child.isFocusable()) {
                lastFocusable = i;
            }
        }
        // Otherwise the last focusable row of the whole list gets focus; a request for a header at
        // 3, with rows at 0-2 and 4-9, lands on 9.
        if (lastFocusable >= 0) {
            rowsLl.getChildAt(lastFocusable).requestFocus();
        }
    }

    private boolean isDescendantOf(@NonNull View view, @NonNull View ancestor) {
        View current = view;
        // The view itself counts as its own descendant; the walk stops at the first parent that is
        // not a View.
        while (current != null) {
            if (current == ancestor) {
                return true;
            }
            if (current.getParent() instanceof View) {
                current = (View) current.getParent();
            } else {
                return false;
            }
        }
        return false;
    }

    /** @return the index of the direct child of {@code parent} that contains {@code view}, or -1. */
    private int directChildPosition(@Nullable View view, @NonNull ViewGroup parent) {
        // Walks up from a nested view such as a label to the row that is a direct child; null or
        // an outside view gives -1.
        View current = view;
        while (current != null) {
            if (current.getParent() == parent) {
                return parent.indexOfChild(current);
            }
            if (current.getParent() instanceof View) {
                current = (View) current.getParent();
            } else {
                return -1;
            }
        }
        return -1;
    }

    private void rememberFocus(@NonNull String screenId, int position) {
        rememberedFocus.put(screenId, position);
    }

    @NonNull
    private Screen currentScreen() {
        // Every caller reads the top of the stack through this lookup in the catalog.
        return catalog.screen(stack.peekLast());
    }

    // ── PIN screen ───────────────────────────────────────────────────────────────

    private void renderPinPad() {
        clearPinPad();
        // The slot is reset to wrap its content; the keypad never fills the viewport.
        sizePinPadHostToViewport(false);
        // A PIN screen without an active session is popped, the screen below rendered and its
        // remembered row refocused.
        if (!pinController.isActive()) {
            // No PIN session is running any more: leave the PIN screen instead of showing the keypad.
            executor.onScreenClosed(stack.peekLast());
            stack.removeLast();
            renderScreen();
            drawerFl.post(this::restoreRememberedFocus);
            return;
        }
        // The keypad calls finishPinModal when it is done.
        pinPadView = new SettingsPinPadView(activity, pinController, this::finishPinModal);
        pinPadFl.addView(pinPadView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Leaves the PIN screen once the keypad finished, returning to the screen below it. */
    private void finishPinModal() {
        if (!isOpen() || stack.isEmpty()) {
            return;
        }
        // The pop happens only if a PIN screen is still on top, so a late callback cannot pop
        // another screen.
        if (currentScreen().content == Screen.Content.PIN_PAD) {
            executor.onScreenClosed(stack.peekLast());
            stack.removeLast();
        }
        clearPinPad();
        renderScreen();
        drawerFl.post(this::restoreRememberedFocus);
    }

    private void clearPinPad() {
        if (pinPadView == null) {
            return;
        }
        pinPadView.destroy();
        pinPadView = null;
        AnyPlayer2Accessibility.removeAllViewsSafely(pinPadFl);
    }

    /** Installs or refreshes a custom sub-screen in the PIN slot. */
    private void renderCustomContent(@NonNull String screenId) {
        // The same screen's content is refreshed in place rather than recreated.
        if (customContent != null && screenId.equals(customContentScreen)) {
            customContent.refresh();
            return;
        }
        clearCustomContent();
        // The executor may return null, which leaves the slot empty.
        customContent = executor.createCustomContent(screenId, pinPadFl);
        customContentScreen = customContent == null ? null : screenId;
        if (customContent != null) {
            sizePinPadHostToViewport(customContent.fillViewport());
            // Height uses the measured viewport when known, MATCH_PARENT for fill content before
            // layout, and WRAP_CONTENT otherwise.
            int viewportHeight = customContent.fillViewport() ? pinPadSv.getHeight() : 0;
            pinPadFl.addView(customContent.view(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    viewportHeight > 0 ? viewportHeight
                            : customContent.fillViewport() ? ViewGroup.LayoutParams.MATCH_PARENT
                            : ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** Sizes the PIN slot to the scroll viewport when the custom content fills it, else wraps. */
    private void sizePinPadHostToViewport(boolean fillViewport) {
        ViewGroup.LayoutParams params = pinPadFl.getLayoutParams();
        // Before layout the viewport height is 0, so the slot wraps first and the posted task
        // fixes the size.
        int viewportHeight = fillViewport ? pinPadSv.getHeight() : 0;
        params.height = viewportHeight > 0 ? viewportHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
        pinPadFl.setLayoutParams(params);
        if (!fillViewport) {
            return;
        }
        pinPadSv.post(() -> {
            // The post is skipped if the content changed or no longer fills the viewport by the
            // time it runs.
            if (destroyed || customContent == null || !customContent.fillViewport()) {
                return;
            }
            int resolvedViewport = pinPadSv.getHeight();
            if (resolvedViewport <= 0) {
                return;
            }
            // Resize the existing views to the measured viewport instead of re-adding them.
            ViewGroup.LayoutParams hostParams = pinPadFl.getLayoutParams();
            // A viewport measured at 600 px sets both the slot and the content view to 600 px.
            if (hostParams.height != resolvedViewport) {
                hostParams.height = resolvedViewport;
                pinPadFl.setLayoutParams(hostParams);
            }
            View view = customContent.view();
            ViewGroup.LayoutParams contentParams = view.getLayoutParams();
            if (contentParams != null && contentParams.height != resolvedViewport) {
                contentParams.height = resolvedViewport;
                view.setLayoutParams(contentParams);
            }
        });
    }

    private void clearCustomContent() {
        if (customContent != null) {
            customContent.destroy();
        }
        customContent = null;
        customContentScreen = null;
        sizePinPadHostToViewport(false);
        // Views in the slot are removed only when no keypad shares it.
        if (pinPadView == null) {
            AnyPlayer2Accessibility.removeAllViewsSafely(pinPadFl);
        }
    }

    private void restoreRememberedFocus() {
        if (!isOpen()) {
            return;
        }
        String screenId = stack.peekLast();
        // With no remembered row for the top screen, focus goes to the first row.
        Integer position = screenId == null ? null : rememberedFocus.get(screenId);
        if (position != null && position >= 0) {
            focusRow(position);
        } else {
            focusFirst();
        }
    }

    /**
     * Cancels a running PIN flow and pops a visible PIN screen.
     *
     * @return whether there was a PIN flow to discard
     */
    private boolean discardTransientPinFlow() {
        // A PIN flow counts if a PIN screen is visible or the PIN controller is still waiting.
        boolean pinVisible = isOpen() && !stack.isEmpty()
                && currentScreen().content == Screen.Content.PIN_PAD;
        boolean controllerWaiting = pinController.isActive();
        if (!pinVisible && !controllerWaiting) {
            return false;
        }
        pinController.cancel();
        clearPinPad();
        // A visible PIN screen is popped, and "root" is pushed back if that emptied the stack;
        // callers render afterwards.
        if (pinVisible) {
            stack.removeLast();
            if (stack.isEmpty()) {
                stack.addLast("root");
            }
        }
        return true;
    }

    private void detachHeaderFromFocus() {
        headerLl.setFocusable(false);
        headerLl.setFocusableInTouchMode(false);
        // Clears every explicit focus link so no row or arrow can lead focus into the header.
        headerLl.setNextFocusUpId(View.NO_ID);
        headerLl.setNextFocusDownId(View.NO_ID);
        headerLl.setNextFocusLeftId(View.NO_ID);
        headerLl.setNextFocusRightId(View.NO_ID);
        headerLl.setBackground(null);
    }

    // ── Focus / chrome styling ─────────────────────────────────────────────────

    private void wireFocusLoop() {
        // With rows A, B and C, A goes up to C and down to B, and C goes down to A; a single row
        // points at itself.
        int count = focusables.size();
        for (int index = 0; index < count; index++) {
            View current = focusables.get(index);
            View previous = focusables.get(index == 0 ? count - 1 : index - 1);
            View next = focusables.get(index == count - 1 ? 0 : index + 1);
            current.setNextFocusUpId(previous.getId());
            current.setNextFocusDownId(next.getId());
            // Left and right point back at the row, so panelNeighbour sees no horizontal neighbour
            // and the arrow intent decides.
            current.setNextFocusLeftId(current.getId());
            current.setNextFocusRightId(current.getId());
        }
    }

    private void renderFocusable(@NonNull View view, boolean hasFocus) {
        // Non-TV rows get an accent fill when focused and a transparent one at rest, plus a slight
        // focus scale.
        int background = hasFocus ? AnyPlayer2Theme.accent() : Color.TRANSPARENT;
        boolean workspace = NicePlayerSettingsTvRow.owns(view);
        if (workspace) {
            // TV rows paint their own focus, and the switch state stored in the tag is repainted
            // with it.
            NicePlayerSettingsTvRow.paintFocus(view, hasFocus, AnyPlayer2Theme.accent());
            NicePlayerSettingsTvRow.paintToggle(view,
                    (Boolean) view.getTag(R.id.niceplayerSettingsTvSwitch), hasFocus,
                    AnyPlayer2Theme.accent(), AnyPlayer2Theme.onAccent());
        } else {
            view.setBackground(rounded(dimen(R.dimen.anyplayer2_set_row_radius), background));
            AnyPlayer2Motion.focusScale(view, hasFocus, 1.02f);
        }
        View iconView = view.findViewById(R.id.iconTv_SettingsDrawerRow);
        View labelView = view.findViewById(R.id.labelTv_SettingsDrawerRow);
        View valueView = view.findViewById(R.id.valueTv_SettingsDrawerRow);
        View chevronView = view.findViewById(R.id.chevronTv_SettingsDrawerRow);
        // Focused rows draw all text in the on-accent colour; resting value text uses the muted TV
        // colour or the tertiary colour.
        int primary = hasFocus ? AnyPlayer2Theme.onAccent()
                : activity.getColor(R.color.anyplayer2_text_primary);
        int secondary = hasFocus ? AnyPlayer2Theme.onAccent()
                : activity.getColor(workspace ? R.color.niceplayer_settings_tv_muted
                : R.color.anyplayer2_text_tertiary);
        if (iconView instanceof TextView) {
            ((TextView) iconView).setTextColor(primary);
        }
        if (labelView instanceof TextView) {
            ((TextView) labelView).setTextColor(primary);
            ((TextView) labelView).setSelected(hasFocus && AnyPlayer2Motion.isEnabled());
        }
        if (valueView instanceof TextView) {
            ((TextView) valueView).setTextColor(secondary);
            ((TextView) valueView).setSelected(hasFocus && AnyPlayer2Motion.isEnabled());
        }
        // The mark colour depends on both focus and the selected state set by applyRowState.
        paintRowMark(view, chevronView, hasFocus);
        paintRowProgressFocus(view, hasFocus);
        if (NicePlayerSettingsFacts.owns(view)) {
            NicePlayerSettingsFacts.refresh(view);
        }
    }

    private void paintRowMark(@NonNull View row, @Nullable View chevronView, boolean focused) {
        if (!(chevronView instanceof TextView)) {
            return;
        }
        // The painter picks the colour from focus and selection using the on-accent, accent and
        // primary text colours.
        int color = SettingsRowPainter.markColor(focused, row.isSelected(),
                AnyPlayer2Theme.onAccent(), AnyPlayer2Theme.accent(),
                activity.getColor(R.color.anyplayer2_text_primary));
        ((TextView) chevronView).setTextColor(color);
    }

    private void applyPanelStyle() {
        // The heading text and typeface are refreshed on every style pass so language and theme
        // changes apply.
        workspaceHeading.setText(IPTVApplication.getStringUI(R.string.anyplayer2_settings_title));
        workspaceHeading.setTypeface(AnyPlayer2Theme.typeface(activity));
        boolean compactDialog = !stack.isEmpty() && isCompactModal(currentScreen());
        // Compact dialogs use the modal surface colour; TV panels and others use their own surface
        // colours.
        int base = activity.getColor(compactDialog ? R.color.niceplayer_settings_modal_surface
                : isTelevision() ? R.color.niceplayer_surface_panel : R.color.anyplayer2_surface_1);
        // Compact dialogs use the shared modal surface; other panels a plain rounded fill.
        Drawable panel = compactDialog
                ? NicePlayerSettingsModalSurface.background(activity,
                AnyPlayer2Theme.panelColor(base))
                : rounded(dp(13), AnyPlayer2Theme.panelColor(base));
        panelLl.setBackground(panel);
    }

    /** TV modal row list without a preview. */
    private boolean isChoiceModal(@NonNull Screen screen) {
        // A choice modal is a TV modal row list whose preview resolves to none.
        return isTelevision() && screen.layer == Screen.Layer.MODAL
                && screen.content == Screen.Content.ROWS
                && SettingsPreviewRule.previewOf(screen.id, screen.preview)
                == SettingsCatalog.Screen.Preview.NONE;
    }

    /** TV choice lists and its numeric PIN overlay share the compact dialog geometry/chrome. */
    private boolean isCompactModal(@NonNull Screen screen) {
        // && binds tighter than ||, so this is a choice modal or a TV modal PIN screen.
        return isChoiceModal(screen) || isTelevision() && screen.layer == Screen.Layer.MODAL
                && screen.content == Screen.Content.PIN_PAD;
    }

    /** Sizes + positions the drawer host and the panel for the current configuration. */
    private void applyGeometry(@NonNull Configuration configuration) {
        // Posted so the host has a measured size; before that the display metrics stand in.
        drawerFl.post(() -> {
            if (destroyed) {
                return;
            }
            int width = drawerFl.getWidth() > 0 ? drawerFl.getWidth()
                    : activity.getResources().getDisplayMetrics().widthPixels;
            int height = drawerFl.getHeight() > 0 ? drawerFl.getHeight()
                    : activity.getResources().getDisplayMetrics().heightPixels;
            // Television mode is read from the given configuration, not from the activity's
            // current resources.
            int uiMode = configuration.uiMode & Configuration.UI_MODE_TYPE_MASK;
            boolean television = uiMode == Configuration.UI_MODE_TYPE_TELEVISION;
            sectionRail.setVisibility(television ? View.VISIBLE : View.GONE);
            workspaceHeader.setVisibility(television ? View.VISIBLE : View.GONE);
            int panelWidth;
            if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION) {
                // TV keeps the section rail on the left; the workspace takes the rest, minus the
                // side preview when one is visible.
                panelWidth = Math.max(dp(240), width - dp(260));
                if (themePreviewFl.getVisibility() == View.VISIBLE
                        || clockPreviewFl.getVisibility() == View.VISIBLE) {
                    panelWidth = Math.max(dp(240), panelWidth - dp(266));
                }
            } else if (DeviceClass.isTablet(configuration)) {
                panelWidth = Math.round(width * TABLET_FRACTION);
            } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                panelWidth = Math.round(width * PHONE_PORTRAIT_FRACTION);
            } else {
                panelWidth = Math.round(width * PHONE_LANDSCAPE_FRACTION);
            }
            ViewGroup.LayoutParams rawParams = panelLl.getLayoutParams();
            FrameLayout.LayoutParams panelParams = (FrameLayout.LayoutParams) rawParams;
            if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION) {
                NicePlayerSettingsPanelFrame.applyTv(panelLl, panelWidth, height);
                // Rail and side previews copy the panel height that applyTv just stored in the
                // shared layout params.
                FrameLayout.LayoutParams railParams = new FrameLayout.LayoutParams(
                        dp(214), panelParams.height);
                railParams.leftMargin = dp(16);
                railParams.topMargin = dp(64);
                sectionRail.setLayoutParams(railParams);
                FrameLayout.LayoutParams headingParams = new FrameLayout.LayoutParams(
                        width - dp(32), dp(38));
                headingParams.leftMargin = dp(16);
                headingParams.topMargin = dp(14);
                workspaceHeader.setLayoutParams(headingParams);
                // The TV drawer paints an opaque background; on phones and tablets it is
                // transparent so the scrim and host show through.
                drawerFl.setBackgroundColor(activity.getColor(R.color.niceplayer_surface_background));
                // Side previews sit at the right of the workspace.
                FrameLayout[] sideVisuals = { themePreviewFl, clockPreviewFl };
                for (FrameLayout visual : sideVisuals) {
                    FrameLayout.LayoutParams visualParams = new FrameLayout.LayoutParams(
                            dp(252), panelParams.height);
                    visualParams.gravity = Gravity.END | Gravity.TOP;
                    visualParams.topMargin = dp(64);
                    visualParams.rightMargin = dp(16);
                    visual.setLayoutParams(visualParams);
                }
            } else {
                drawerFl.setBackgroundColor(Color.TRANSPARENT);
                int tabletMargin = dp(10);
                panelParams.setMarginStart(0);
                panelParams.width = panelWidth;
                // A 1000 px tall host at density 2 gives a 20 px margin and a 960 px panel, kept
                // at least 1 px.
                panelParams.height = Math.max(1, height - tabletMargin * 2);
                panelParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                panelParams.topMargin = tabletMargin;
                panelParams.bottomMargin = tabletMargin;
                panelParams.setMarginEnd(0);
            }
            // Compact modals override the frame just computed with the PIN or choice modal frame.
            if (!stack.isEmpty() && isCompactModal(currentScreen())) {
                if (currentScreen().content == Screen.Content.PIN_PAD) {
                    NicePlayerSettingsPanelFrame.applyPinModal(panelLl, width);
                } else {
                    NicePlayerSettingsPanelFrame.applyModal(panelLl, width);
                }
            }
            // The layout params are applied once at the end, then the cascade offset and full
            // height are reapplied.
            panelLl.setLayoutParams(panelParams);
            positionCurrentPanel(false);
            schedulePanelHeight();
        });
    }

    // ── TV cascade ──────────────────────────────────────────────────────────────

    /**
     * Freezes the current panel as a bitmap backdrop for a TV submenu cascade. Refused when the
     * window is too narrow to show the snapshot and the panel side by side.
     */
    private void captureRootSnapshot() {
        clearRootSnapshot();
        // Only a measured TV panel can be frozen.
        if (!isTelevision() || panelLl.getWidth() <= 0 || panelLl.getHeight() <= 0) {
            return;
        }
        // The snapshot and the submenu must fit side by side: a 600 px panel at density 1 needs
        // 610 + 600 = 1210 px of width.
        int panelEnd = panelLl.getWidth() + dp(10);
        int windowWidth = drawerFl.getWidth() > 0
                ? drawerFl.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        if (panelEnd + panelLl.getWidth() > windowWidth) {
            return;
        }
        rootSnapshotBitmap = Bitmap.createBitmap(
                panelLl.getWidth(), panelLl.getHeight(), Bitmap.Config.ARGB_8888);
        panelLl.draw(new Canvas(rootSnapshotBitmap));
        rootSnapshotIv.setImageBitmap(rootSnapshotBitmap);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootSnapshotIv.getLayoutParams();
        params.width = panelLl.getWidth();
        params.height = panelLl.getHeight();
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        params.topMargin = 0;
        params.bottomMargin = 0;
        rootSnapshotIv.setLayoutParams(params);
        rootSnapshotIv.setVisibility(View.VISIBLE);
        // The snapshot is raised first, then the panel, so the live submenu draws above the frozen
        // root.
        rootSnapshotIv.bringToFront();
        panelLl.bringToFront();
        cascadeActive = true;
    }

    /** Shows the TV section picked on the section rail in place of the current section. */
    private void selectSection(@NonNull String screenId) {
        // Only applies on TV at the root or a section root, and only for a different section.
        if (!isOpen() || !isTelevision() || stack.size() > 2 || screenId.equals(stack.peekLast())) {
            return;
        }
        if (stack.size() > 1) {
            // The current section is replaced rather than stacked, and the executor learns it
            // closed.
            executor.onScreenClosed(stack.removeLast());
        }
        stack.addLast(screenId);
        renderScreen();
    }

    /** Short non-directional content change used when a pushed screen replaces the panel in place. */
    private void fadeSwappedContent() {
        panelLl.animate().cancel();
        panelLl.setTranslationX(0f);
        // Without motion the content simply appears at full alpha.
        if (!AnyPlayer2Motion.isEnabled()) {
            panelLl.setAlpha(1f);
            return;
        }
        panelLl.setAlpha(0.72f);
        panelLl.animate().alpha(1f).setDuration(160).start();
    }

    /** Slides the already-rendered current panel to its stack-resting position. */
    private void animateSubmenuIn(boolean fromRootSnapshot) {
        drawerFl.post(() -> {
            if (!isOpen()) {
                return;
            }
            // During a cascade the panel rests one panel width plus 10dp to the right, beside the
            // snapshot.
            float resting = cascadeActive ? panelLl.getWidth() + dp(10) : 0f;
            panelLl.animate().cancel();
            if (!cascadeActive) {
                // Without a cascade the pushed content replaces the panel in place, so it fades
                // instead of sliding.
                fadeSwappedContent();
                focusFirst();
                return;
            }
            if (!AnyPlayer2Motion.isEnabled()) {
                panelLl.setTranslationX(resting);
                panelLl.setAlpha(1f);
                focusFirst();
                return;
            }
            transitioning = true;
            // A slide from the snapshot starts at 0; otherwise it starts 28dp short of the resting
            // place and moves over that distance.
            panelLl.setTranslationX(fromRootSnapshot ? 0f : Math.max(0f, resting - dp(28)));
            panelLl.setAlpha(fromRootSnapshot ? 0.72f : 0.82f);
            panelLl.animate()
                    .translationX(resting)
                    .alpha(1f)
                    .setDuration(SUBMENU_MOTION_MS)
                    .withEndAction(() -> {
                        transitioning = false;
                        if (isOpen()) {
                            focusFirst();
                        }
                    })
                    .start();
        });
    }

    /** Slides a cascaded submenu back over the root snapshot, then re-renders the root. */
    private void animateBackToRoot() {
        // Whether animated or not, this ends with the snapshot cleared, the root rendered and its
        // remembered row refocused.
        Runnable finish = () -> {
            panelLl.animate().cancel();
            panelLl.setTranslationX(0f);
            panelLl.setAlpha(1f);
            transitioning = false;
            clearRootSnapshot();
            renderScreen();
            drawerFl.post(this::restoreRememberedFocus);
        };
        if (!AnyPlayer2Motion.isEnabled()) {
            finish.run();
            return;
        }
        transitioning = true;
        panelLl.animate().cancel();
        // The submenu slides back over the snapshot and dims slightly before the root is redrawn.
        panelLl.animate()
                .translationX(0f)
                .alpha(0.82f)
                .setDuration(SUBMENU_MOTION_MS)
                .withEndAction(finish)
                .start();
    }

    /** Places the current panel beside the root snapshot during a cascade, otherwise at rest. */
    private void positionCurrentPanel(boolean animated) {
        if (animated) {
            return; // an in-flight animation owns the translation
        }
        // Uses the width stored in the layout params, which is set even before the panel is
        // measured.
        panelLl.setTranslationX(cascadeActive && stack.size() > 1
                ? panelLl.getLayoutParams().width + dp(10) : 0f);
    }

    private void clearRootSnapshot() {
        // The image view is cleared before the bitmap is recycled, so nothing draws the recycled
        // bitmap.
        cascadeActive = false;
        rootSnapshotIv.setVisibility(View.GONE);
        rootSnapshotIv.setImageDrawable(null);
        if (rootSnapshotBitmap != null) {
            rootSnapshotBitmap.recycle();
            rootSnapshotBitmap = null;
        }
    }

    /** Stretches a non-compact panel to the host height minus its vertical margins. */
    private void schedulePanelHeight() {
        panelLl.post(() -> {
            // The task does nothing if the drawer was destroyed, hidden or is still unmeasured
            // when it runs.
            if (destroyed || drawerFl.getVisibility() != View.VISIBLE
                    || drawerFl.getHeight() <= 0) {
                return;
            }
            // Compact modals keep the height their frame gave them.
            if (!stack.isEmpty() && isCompactModal(currentScreen())) {
                return;
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panelLl.getLayoutParams();
            // A 1080 px host with 10 px top and bottom margins gives a 1060 px panel.
            int maxHeight = Math.max(1, drawerFl.getHeight()
                    - params.topMargin - params.bottomMargin);
            if (params.height != maxHeight) {
                params.height = maxHeight;
                panelLl.setLayoutParams(params);
            }
        });
    }

    // ── Accessibility ────────────────────────────────────────────────────────────

    /** Applies modal accessibility semantics to the other activity-root children while the drawer is open. */
    private void hideBackgroundFromAccessibility() {
        // Cleared first, so only the values from before this open or resume are kept.
        previousAccessibility.clear();
        for (int i = 0; i < activityRoot.getChildCount(); i++) {
            View child = activityRoot.getChildAt(i);
            if (child == drawerFl) {
                continue;
            }
            previousAccessibility.put(child, child.getImportantForAccessibility());
            // Hiding each sibling with its descendants keeps accessibility focus inside the
            // drawer.
            child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    /** Restores the previous background accessibility importance. */
    private void restoreBackgroundAccessibility() {
        for (Map.Entry<View, Integer> entry : previousAccessibility.entrySet()) {
            entry.getKey().setImportantForAccessibility(entry.getValue());
        }
        // Cleared after restoring so a second restore does nothing.
        previousAccessibility.clear();
    }

    // ── Small helpers ─────────────────────────────────────────────────────────────

    @NonNull
    private GradientDrawable rounded(float radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    private int dp(int value) {
        // Rounds dp to pixels; dp(10) at density 2.625 gives round(26.25) = 26.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private int dimen(int resId) {
        // Returns the resource dimension as a whole number of pixels.
        return activity.getResources().getDimensionPixelSize(resId);
    }

    private void renderCounter() {
        // With no focusable rows the counter is blank.
        int total = focusables.size();
        if (total == 0) {
            counterTv.setText("");
            return;
        }
        View focus = activity.getCurrentFocus();
        int current = 0;
        for (int i = 0; i < total; i++) {
            // Focus on the third of eight rows gives index 2 and formats position 3 of total 8;
            // focus outside the list reads as position 1.
            if (focusables.get(i) == focus) {
                current = i;
                break;
            }
        }
        counterTv.setText(String.format(activity.getStringUI(R.string.anyplayer2_live_header_position),
                current + 1, total));
    }

    private boolean isTelevision() {
        // Reads the live configuration on every call, unlike applyGeometry, which uses the
        // configuration it is given.
        int uiMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return uiMode == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private void scaleText(@NonNull TextView text, int resId) {
        // The dimension is already in pixels, so it is applied as pixels and not scaled a second
        // time.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(resId));
    }
}
