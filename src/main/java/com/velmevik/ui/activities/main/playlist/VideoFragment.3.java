package com.velmevik.ui.activities.main.playlist;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.player.PlaybackSurface;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.playlist.adapters.ChannelsPanelAdapter;
import com.velmevik.ui.controls.TimeTextView;
import com.velmevik.ui.controls.progressbar.AnyPlayer2TimeBar;
import com.velmevik.ui.mobile.DeviceClass;
import com.velmevik.ui.mobile.MobilePinGate;
import com.velmevik.ui.mobile.MobilePlayerSurface;
import com.velmevik.ui.mobile.MobilePlayerTouchLayer;
import com.velmevik.ui.mobile.MobileUi;
import com.velmevik.ui.mobile.PlayerTouchPolicy;
import com.velmevik.ui.mobile.library.MobileVodExitPolicy;
import com.velmevik.ui.mobile.live.MobileLivePlayerSheet;
import com.velmevik.ui.mobile.live.MobilePlayerRotation;
import com.velmevik.ui.mobile.live.TouchChromeMetrics;
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge;
import com.velmevik.ui.theme.AnyPlayer2Theme;

public class VideoFragment extends BaseFragment implements AnyPlayer2Theme.Listener, PlaybackSurface, MobilePinGate {

    @BindView(R.id.rootCl_VideoFrag)        ConstraintLayout rootCl;
    @BindView(R.id.mobileRootCl_VideoFrag)  ConstraintLayout mobileRootCl;
    @BindView(R.id.mobileTimeBar_VideoFrag) AnyPlayer2TimeBar mobileTimeBar;
    @BindView(R.id.mobileVideoStageFl_VideoFrag) FrameLayout mobileVideoStageFl;
    @BindView(R.id.mobilePauseBtnLl_VideoFrag)  LinearLayout mobilePauseBtnLl;
    @BindView(R.id.mobileLiveBtnLl_VideoFrag)   LinearLayout mobileLiveBtnLl;
    @BindView(R.id.mobileChannelsBtnLl_VideoFrag) LinearLayout mobileChannelsBtnLl;
    @BindView(R.id.mobileCategoriesBtnLl_VideoFrag) LinearLayout mobileCategoriesBtnLl;
    @BindView(R.id.mobileGuideBtnLl_VideoFrag) LinearLayout mobileGuideBtnLl;
    @BindView(R.id.mobileHistoryBtnLl_VideoFrag) LinearLayout mobileHistoryBtnLl;
    @BindView(R.id.mobileSearchBtnLl_VideoFrag) LinearLayout mobileSearchBtnLl;
    @BindView(R.id.mobileFullscreenBtnLl_VideoFrag) LinearLayout mobileFullscreenBtnLl;
    @BindView(R.id.mobileMoreBtnLl_VideoFrag)   LinearLayout mobileMoreBtnLl;
    @BindView(R.id.chromeLl_VideoFrag)      LinearLayout chromeLl;
    @BindView(R.id.channelsLl_VideoFrag)    LinearLayout channelsLl;
    @BindView(R.id.menuLl_VideoFrag)        LinearLayout menuLl;
    @BindView(R.id.optionLl_VideoFrag)      LinearLayout optionLl;
    @BindView(R.id.confirmLl_VideoFrag)     LinearLayout confirmLl;

    @BindView(R.id.clockCl_VideoFrag)       ConstraintLayout clockCl;
    TimeTextView clockTv;

    @BindView(R.id.timeBar_VideoFrag)       AnyPlayer2TimeBar timeBar;
    @BindView(R.id.confirmYesTv_VideoFrag)  TextView confirmYesTv;
    @BindView(R.id.confirmNoTv_VideoFrag)   TextView confirmNoTv;
    @BindView(R.id.optionCloseTv_VideoFrag) TextView optionCloseTv;

    private boolean chromeVisible;

    private Boolean phoneTouchBindings;
    private boolean mobileBindingsEnabled;
    private boolean mobilePortrait;
    private boolean mobileLandscape;
    private boolean mobileTablet;
    private boolean mobileLandscapeZonesBound;
    /** The phone player sheet; may be null. */
    private MobileLivePlayerSheet mobileSheet;
    /** The open TV panel; 0 when none is shown. */
    private int panel = 0;

    private AnyPlayer2PointerBridge pointerPanel;

    private AnyPlayer2PointerBridge pointerScreen;

    private final ChannelsPanelAdapter channelsAdapter =
            new ChannelsPanelAdapter(IPTVApplication.getAppContext());
    private int channelsRowStride = 0;

    /**
     * Returns before touching any layer flag when the portrait layer cannot be created, so
     * mobilePortrait keeps its old value; useDoubleBack is still updated first.
     */
    private void applyDeviceLayout() {
        boolean portrait = usesMobilePlayerPage();
        useDoubleBack = MobileVodExitPolicy.requiresDoubleBack(fingerOwnsScreen());
        if (portrait && !ensureMobileLayer()) return;
        boolean wasPortrait = mobilePortrait;
        mobilePortrait = portrait;
        mobileLandscape = !portrait
                && MobileUi.isPhoneLayer(getResources().getConfiguration());
        Configuration cfg = getResources().getConfiguration();
        mobileTablet = mobileLandscape
                && TouchChromeMetrics.tabletClass(cfg.smallestScreenWidthDp);
        if (wasPortrait != mobilePortrait) channelsRowStride = 0;
        // Runs only when the layer flips. onRotate picks which open surface to drop: the phone
        // sheet closes together with the menu, and a TV panel closes through closeChromePanel.
        if (wasPortrait != mobilePortrait) {
            switch (MobilePlayerRotation.onRotate(
                    mobilePortrait, panel != 0, mobileSheet != null && mobileSheet.isOpen())) {
                case PHONE_SHEET:
                    dismissSheet();
                    closeMenu();
                    break;
                case TV_PANEL:
                    closeChromePanel();
                    break;
                default:
                    break;
            }
        }
        if (mobileRootCl != null) {
            mobileRootCl.setVisibility(portrait ? View.VISIBLE : View.GONE);
        }
        setPhoneTouchBindingsEnabled(
                MobilePlayerTouchLayer.rows(mobileTouchUi()));
        channelsAdapter.setLandscapeRowHeightPx(mobileLandscape ? dp(56.0F) : 0);
        channelsRowStride = 0;
        // clockTv has no binding here, so the clock stays hidden until it is assigned, as well as
        // in portrait.
        if (clockCl != null) clockCl.setVisibility(portrait || clockTv == null ? View.GONE : View.VISIBLE);
        if (portrait) {
            boolean viewport = inTabletWindow();
            applyTabletPageMetrics(viewport);
            // Portrait drops both pointer bridges. Nulling them is what later lets the landscape
            // branch rebind them after a layer change.
            if (pointerScreen != null) pointerScreen.clear();
            if (pointerPanel != null) pointerPanel.clear();
            pointerScreen = null;
            pointerPanel = null;
            hideBadge();
            setMobileBindingsEnabled(true);
            bindMobileMenuRows();
            bindMobileOptionRows();
            applyPlayerSurfaceLayout(true);
            relayoutOpenPanel();
            renderMobilePlayer();
            refreshStatusPlateInsets();
            startTimerLive();
            // The portrait path ends here, so none of the landscape steps below ever run in
            // portrait.
            return;
        }
        setMobileBindingsEnabled(false);
        applyPlayerSurfaceLayout(false);
        if (MobilePlayerTouchLayer.zones(mobileLandscape)) {
            if (pointerScreen != null) pointerScreen.clear();
            if (pointerPanel != null) pointerPanel.clear();
            pointerScreen = null;
            pointerPanel = null;
        }
        setMobileLandscapeTouch(MobilePlayerTouchLayer.zones(mobileLandscape));
        positionChrome();
        relayoutOpenPanel();
        bindMobileMenuRows();
        bindMobileOptionRows();
        refreshStatusPlateInsets();
        if (!chromeVisible) stopTimerLive();
        // Pointers are rebound only after a layer change, when portrait has cleared them. Panel 1
        // gets the menu pointer. Every other open panel except 6 and 7 gets the options pointer.
        if (wasPortrait != mobilePortrait && MobilePlayerTouchLayer.pointer(mobileLandscape)) {
            bindScreenPointer();
            if (panel == 1) bindMenuPointer();
            else if (panel != 0 && panel != 6 && panel != 7) {
                bindOptionsPointer();
            }
        }
    }

    /**
     * Binds or releases the landscape touch handling on the root and the chrome.
     */
    private void setMobileLandscapeTouch(boolean on) {
        if (rootCl == null) return;
        // Only rebind when the state actually changes.
        if (mobileLandscapeZonesBound == on) return;
        mobileLandscapeZonesBound = on;
        // A clickable panel consumes touches on its own area instead of letting them reach the
        // root listener. The flag is applied both when zones are bound and when they are released.
        boolean panelMasks = MobilePlayerTouchLayer.panelsSwallowTouch(on);
        for (View v : new View[]{menuLl, optionLl, channelsLl, confirmLl}) {
            if (v != null) v.setClickable(panelMasks);
        }
        if (!on) {
            rootCl.setOnTouchListener(null);
            return;
        }
        bindPlayerTouch(rootCl, PlayerTouchPolicy.Target.VIDEO);
        bindChromeTouch();
    }

    /**
     * Panel codes: 1 menu, 6 channels, 7 live confirm. Any other non-zero code is closed through
     * closeMenu.
     */
    private void closeChromePanel() {
        switch (panel) {
            case 0:
                break;
            case 1:
                closeMenu();
                break;
            case 6:
                closeChannels();
                break;
            case 7:
                closeConfirmLive();
                break;
            default:
                closeMenu();
                break;
        }
    }

    /** Re-lays out whichever panel is open to the current bounds. */
    private void relayoutOpenPanel() {
        // Each branch also requires the panel view to be visible, so a stale panel number with a
        // hidden view does nothing. The channels panel is positioned and rendered before it is
        // sized from the adapter's item count.
        if (panel == 6 && channelsLl != null
                && channelsLl.getVisibility() == View.VISIBLE) {
            positionChannelsPanel();
            renderChannelsPanel();
            sizeChannelsPanel(channelsAdapter.getItemCount());
        } else if (panel == 1 && menuLl != null
                && menuLl.getVisibility() == View.VISIBLE) {
            renderMenu(false);
        } else if (panel == 7 && confirmLl != null
                && confirmLl.getVisibility() == View.VISIBLE) {
            applyConfirmLiveFrame();
            renderConfirmLive();
        } else if (optionLl != null && optionLl.getVisibility() == View.VISIBLE) {
            if (panel == 5) inflateOptionRows();
            renderOptions(false);
            enforceStatsExclusivity();
        }
    }

    /**
     * Wires or unwires the mobile dock: the video stage touch, the scrub
     * gesture and the dock buttons.
     *
     * <p>Called with {@code true} from {@link #applyDeviceLayout} on the phone
     * portrait layer and with {@code false} otherwise. Disabling unhooks every
     * scrub/click target.
     */
    private void setMobileBindingsEnabled(boolean on) {
        if (mobileVideoStageFl == null) return;
        // Repeated calls with the same state do nothing, so listeners are not rebound on every
        // layout pass.
        if (mobileBindingsEnabled == on) return;
        mobileBindingsEnabled = on;
        if (!on) {
            mobileVideoStageFl.setOnTouchListener(null);
            if (mobileTimeBar != null) mobileTimeBar.setScrubListener(null);
            // The pause, live, channels, history and more buttons are dereferenced without a
            // check. The other dock buttons may be absent.
            mobilePauseBtnLl.setOnClickListener(null);
            mobileLiveBtnLl.setOnClickListener(null);
            mobileChannelsBtnLl.setOnClickListener(null);
            if (mobileCategoriesBtnLl != null) mobileCategoriesBtnLl.setOnClickListener(null);
            if (mobileGuideBtnLl != null) mobileGuideBtnLl.setOnClickListener(null);
            mobileHistoryBtnLl.setOnClickListener(null);
            if (mobileSearchBtnLl != null) mobileSearchBtnLl.setOnClickListener(null);
            if (mobileFullscreenBtnLl != null) mobileFullscreenBtnLl.setOnClickListener(null);
            mobileMoreBtnLl.setOnClickListener(null);
            return;
        }
        bindMobileVideoZones();
        if (mobileTimeBar != null) mobileTimeBar.setScrubListener(this::scrubTo);
        mobilePauseBtnLl.setOnClickListener(v -> runMobilePauseToggle());
        // Re-renders straight away so the dock reflects the live position after the jump.
        mobileLiveBtnLl.setOnClickListener(v -> {
            backToLive();
            renderMobilePlayer();
        });
        mobileChannelsBtnLl.setOnClickListener(v -> openChannels());
        if (mobileCategoriesBtnLl != null) {
            mobileCategoriesBtnLl.setOnClickListener(v -> openLiveCategories());
        }
        if (mobileGuideBtnLl != null) {
            mobileGuideBtnLl.setOnClickListener(v -> openLiveGuide());
        }
        mobileHistoryBtnLl.setOnClickListener(v -> openChannelsHistory());
        if (mobileSearchBtnLl != null) {
            mobileSearchBtnLl.setOnClickListener(v -> openSearchByRemote());
        }
        if (mobileFullscreenBtnLl != null) {
            mobileFullscreenBtnLl.setOnClickListener(v -> toggleFullscreen());
        }
        mobileMoreBtnLl.setOnClickListener(v -> openMenu());
    }

    /** Sizes and wires the confirm and close controls for touch, or releases them. */
    private void setPhoneTouchBindingsEnabled(boolean on) {
        if (confirmYesTv == null || confirmNoTv == null
                || optionCloseTv == null) return;
        if (!on) {
            // The release decision uses the previous state, which is null before the first call.
            // The flag becomes false even when nothing is released.
            boolean shouldRelease =
                    MobilePlayerTouchLayer.releaseRows(phoneTouchBindings, on);
            phoneTouchBindings = false;
            if (!shouldRelease) return;
            confirmYesTv.setOnClickListener(null);
            confirmNoTv.setOnClickListener(null);
            timeBar.setScrubListener(null);
            confirmYesTv.setMinWidth(0);
            confirmYesTv.setMinHeight(0);
            confirmNoTv.setMinWidth(0);
            confirmNoTv.setMinHeight(0);
            optionCloseTv.setOnClickListener(null);
            optionCloseTv.setClickable(false);
            optionCloseTv.setFocusable(false);
            optionCloseTv.setMinWidth(0);
            // Restores WRAP_CONTENT, undoing the fixed 48dp height set when binding.
            ViewGroup.LayoutParams lp = optionCloseTv.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            optionCloseTv.setLayoutParams(lp);
            return;
        }
        // Both null and false fall through to binding; only an existing true binding is skipped.
        if (phoneTouchBindings != null && phoneTouchBindings) return;
        phoneTouchBindings = true;
        // 48dp is the usual minimum touch target size.
        confirmYesTv.setMinWidth(dp(48.0F));
        confirmYesTv.setMinHeight(dp(48.0F));
        confirmNoTv.setMinWidth(dp(48.0F));
        confirmNoTv.setMinHeight(dp(48.0F));
        // The checked state is set before runConfirmLive reads it.
        confirmYesTv.setOnClickListener(v -> {
            setConfirmLiveChecked(true);
            runConfirmLive(true);
        });
        confirmNoTv.setOnClickListener(v -> {
            setConfirmLiveChecked(false);
            runConfirmLive(false);
        });
        optionCloseTv.setClickable(true);
        optionCloseTv.setFocusable(true);
        optionCloseTv.setMinWidth(dp(48.0F));
        ViewGroup.LayoutParams lp = optionCloseTv.getLayoutParams();
        lp.height = dp(48.0F);
        optionCloseTv.setLayoutParams(lp);
        optionCloseTv.setOnClickListener(v -> closeOptions());
        timeBar.setScrubListener(this::scrubTo);
    }

    /** Pins one action row's height and vertical gap, in dp, for the active layer. */
    private void setPhoneRowHeight(View row, int heightDp, int gapDp) {
        // The minimum height is set even when the row has no layout params. Params are reapplied
        // only on a real change, to avoid extra layout requests.
        int h = dp(heightDp);
        row.setMinimumHeight(h);
        ViewGroup.LayoutParams lp = row.getLayoutParams();
        if (lp == null) return;
        boolean changed = false;
        if (lp.height != h) { lp.height = h; changed = true; }
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            int gap = dp(gapDp);
            if (mlp.topMargin != gap) {
                mlp.topMargin = gap;
                changed = true;
            }
        }
        if (changed) row.setLayoutParams(lp);
    }

    /** Toggles pause, then re-renders the mobile player on the next frame. */
    private void runMobilePauseToggle() {
        togglePause("mobile portrait");
        if (mobileRootCl != null) mobileRootCl.post(this::renderMobilePlayer);
    }

    /** Binds player touch handling to the mobile video stage and the chrome. */
    private void bindMobileVideoZones() {
        if (mobileVideoStageFl == null) return;
        bindPlayerTouch(mobileVideoStageFl, PlayerTouchPolicy.Target.VIDEO);
        bindChromeTouch();
    }

    /** Binds player touch handling to the chrome row. */
    private void bindChromeTouch() {
        if (chromeLl == null) return;
        bindPlayerTouch(chromeLl, PlayerTouchPolicy.Target.CHROME);
    }

    /** One absolute-delta tracker; deltas are converted to screen density dp. */
    private void bindPlayerTouch(View view, PlayerTouchPolicy.Target target) {
        // One-element arrays hold per-view gesture state the lambda can mutate. Each bound view
        // gets its own copies.
        final float[] start = new float[2], drag = new float[2];
        final int[] maxFingers = new int[1];
        final int[] primaryId = new int[1];
        view.setOnTouchListener((touched, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    start[0] = event.getX();
                    start[1] = event.getY();
                    drag[0] = drag[1] = 0f;
                    maxFingers[0] = 1;
                    // Drag follows the first finger by id, so lifting a second finger does not
                    // move the measured delta. maxFingers records the peak count for the gesture.
                    primaryId[0] = event.getPointerId(0);
                    // Returning true on DOWN is what makes the view receive the rest of the
                    // gesture.
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    maxFingers[0] = Math.max(maxFingers[0], event.getPointerCount());
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_MOVE:
                    trackFirstPointer(event, primaryId[0], start, drag);
                    // Moves are not consumed, so the view's own handling still sees them.
                    return false;
                case MotionEvent.ACTION_UP:
                    trackFirstPointer(event, primaryId[0], start, drag);
                    // The pixel drag is converted to dp before the policy decides. For example,
                    // 90px on a 3.0-density screen is 30dp.
                    runPlayerTouch(PlayerTouchPolicy.onFingers(
                            DeviceClass.of(getResources().getConfiguration()),
                            drag[0] / density(), drag[1] / density(), target, chromeVisible,
                            maxFingers[0]));
                    return true;
                default:
                    // CANCEL lands here and fires no action; state resets on the next DOWN.
                    return false;
            }
        });
    }

    private static void trackFirstPointer(
            MotionEvent event, int pointerId, float[] start, float[] drag) {
        // The index is negative when the tracked finger is not in this event; the last delta is
        // then kept.
        int index = event.findPointerIndex(pointerId);
        if (index < 0) return;
        drag[0] = event.getX(index) - start[0];
        drag[1] = event.getY(index) - start[1];
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    private void runPlayerTouch(PlayerTouchPolicy.Action action) {
        switch (action) {
            case TOGGLE_CHROME:
                // Chrome toggles only on the layers where togglesChrome allows it; otherwise the
                // tap is ignored.
                if (!PlayerTouchPolicy.togglesChrome(mobilePortrait)) break;
                if (chromeVisible) hideChrome();
                else showChrome();
                break;
            case HIDE_CHROME:
                if (!PlayerTouchPolicy.togglesChrome(mobilePortrait)) break;
                if (chromeVisible) hideChrome();
                break;
            case CHANNELS:
                openChannels();
                break;
            case ALL_CHANNELS:
                showChannels();
                break;
            case ACTIONS:
                // Only tablet windows open the menu from this gesture.
                if (inTabletWindow()) openMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Sizes and positions the activity's player surface for the tablet window,
     * the phone portrait page or the full-screen landscape player.
     *
     * @param portrait whether the phone portrait layer is active
     */
    private void applyPlayerSurfaceLayout(boolean portrait) {
        Activity activity = getActivity();
        // Only MainActivity exposes the player view, so other hosts leave the surface unchanged.
        if (!(activity instanceof MainActivity)) return;
        LinearLayout player = ((MainActivity) activity).playerView;
        ViewGroup.LayoutParams pp = player.getLayoutParams();
        if (pp == null) return;
        boolean tablet = inTabletWindow();
        Rect tabletStage = tablet ? tabletWindowRectPx(player) : null;
        // No tablet frame yet: retry after the next layout pass.
        if (tablet && tabletStage == null) {
            if (rootCl != null) {
                rootCl.post(() -> {
                    // The posted retry may run after detach, hence isAdded. It uses the current
                    // mobilePortrait, not the original argument.
                    if (isAdded()) applyPlayerSurfaceLayout(mobilePortrait);
                });
            }
            return;
        }
        int targetWidth = tabletStage != null ? tabletStage.width() : FrameLayout.LayoutParams.MATCH_PARENT;
        int targetHeight = tabletStage != null ? tabletStage.height() : FrameLayout.LayoutParams.MATCH_PARENT;
        // Wait until the root has a current size before sizing the portrait surface.
        if (tabletStage == null && portrait) {
            int rw = rootCl == null ? 0 : rootCl.getWidth();
            int rh = rootCl == null ? 0 : rootCl.getHeight();
            if (!MobilePlayerSurface.frameIsCurrent(rw, rh, true)) {
                if (rootCl != null) {
                    rootCl.post(() -> {
                        // The retry is dropped if the layer has left portrait in the meantime.
                        if (mobilePortrait) applyPlayerSurfaceLayout(true);
                    });
                }
                return;
            }
            // Portrait height is derived from the root width alone; width stays MATCH_PARENT.
            targetHeight = MobilePlayerSurface.portraitHeightPx(rw);
        }
        // Tablet: top-start at the stage offset. Portrait: top, centred horizontally. Landscape:
        // fully centred.
        int gravity = tabletStage != null
                ? (Gravity.TOP | Gravity.START)
                        : (portrait ? Gravity.TOP | Gravity.CENTER_HORIZONTAL
                                : (Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL));
        int startMarginPx = tabletStage == null ? 0 : tabletStage.left;
        int topMarginPx = tabletStage == null ? 0 : tabletStage.top;
        // Params are compared first so setLayoutParams runs only on a real change. For non-Frame
        // params, only width and height are compared.
        boolean changed = (pp.width != targetWidth || pp.height != targetHeight);
        if (!changed && pp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) pp;
            changed = flp.gravity != gravity
                    || flp.getMarginStart() != startMarginPx
                    || flp.topMargin != topMarginPx;
        }
        if (changed) {
            pp.width = targetWidth;
            pp.height = targetHeight;
            if (pp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) pp;
                flp.setMarginStart(startMarginPx);
                flp.topMargin = topMarginPx;
                flp.gravity = gravity;
            }
            player.setLayoutParams(pp);
        }
        // A resource id of 0 clears the tablet frame background outside the tablet window.
        player.setBackgroundResource(
                tabletStage != null ? R.drawable.bg_tablet_live_window : 0);
        // These run on every pass, even when the params did not change.
        watchFrameResize();
        stretchPlayerSurfaceChildren(player);
    }
}
