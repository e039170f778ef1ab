package com.velmevik.ui.activities.main.playlist;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.Project;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.player.PlaybackSurface;
import com.velmevik.main.player.PlayerBarFigure;
import com.velmevik.main.player.PlayerMenuScrimPolicy;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.playlist.adapters.ChannelLogoCard;
import com.velmevik.ui.activities.main.playlist.adapters.ChannelsPanelAdapter;
import com.velmevik.ui.activities.main.settings.ChannelsView;
import com.velmevik.ui.controls.TimeTextView;
import com.velmevik.ui.controls.progressbar.NVProgressBarShort;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.mobile.MobilePinGate;
import com.velmevik.ui.mobile.live.MobileLandscapeChrome;
import com.velmevik.ui.theme.AnyPlayer2Theme;
import java.util.Timer;
import java.util.TimerTask;

public class VideoFragment extends BaseFragment implements AnyPlayer2Theme.Listener,
        PlaybackSurface, MobilePinGate {

    APPlayerImpl player;
    Timer timerScrollChannels;

    private final ChannelsPanelAdapter channelsAdapter =
            new ChannelsPanelAdapter(IPTVApplication.getAppContext());
    private boolean chromeVisible;
    private int panel = 0;
    ChannelItem channel;
    private boolean mobilePortrait;
    private boolean mobileLandscape;

    @BindView(R.id.clockCl_VideoFrag)
    ConstraintLayout clockCl;
    TimeTextView clockTv;

    Timer timerChrome;
    boolean scrollingFlag;

    @BindView(R.id.programTimeRowLl_VideoFrag)
    LinearLayout programTimeRowLl;
	@BindView(R.id.nextLl_VideoFrag)
    LinearLayout nextLl;
    private Runnable channelsPanelRowsWarmRunnable;
    private Runnable channelsPanelLogosWarmRunnable;
    @BindView(R.id.programInfoLl_VideoFrag)
    LinearLayout programInfoLl;
    @BindView(R.id.chromeHeaderDividerV_VideoFrag)
    View chromeHeaderDividerV;
    @BindView(R.id.epgPb_VideoFrag)
    NVProgressBarShort epgPb;
    @BindView(R.id.descTv_VideoFrag)
    TextView descTv;

    @BindView(R.id.modeBadgeTv_VideoFrag)
    TextView modeBadgeTv;

    @BindView(R.id.clock1Tv_ClockView)
    TimeTextView clock1Tv;
    @BindView(R.id.clock2Tv_ClockView)
    TimeTextView clock2Tv;
    @BindView(R.id.clock3Tv_ClockView)
    TimeTextView clock3Tv;
    @BindView(R.id.clock4Tv_ClockView)
    TimeTextView clock4Tv;

    @BindView(R.id.chromeLl_VideoFrag)
    LinearLayout chromeLl;
    @BindView(R.id.chromePlateV_VideoFrag)
    View chromePlateV;
    @BindView(R.id.badgeLl_VideoFrag)
    LinearLayout badgeLl;
    @BindView(R.id.badgeNumberTv_VideoFrag)
    TextView badgeNumberTv;
    @BindView(R.id.badgeTitleTv_VideoFrag)
    TextView badgeTitleTv;
    @BindView(R.id.badgeProgramTv_VideoFrag)
    TextView badgeProgramTv;

    private long badgeHideGeneration;
    Timer timerBadge;
    @BindView(R.id.channelsRv_VideoFrag)
    FastRecyclerView channelsRv;
    @BindView(R.id.logoFl_VideoFrag)
    FrameLayout logoFl;
    private void positionChrome() {
        // The portrait mobile layout keeps its XML placement.
        if (chromeLl == null || mobilePortrait) {
            return;
        }
        ViewGroup.LayoutParams raw = chromeLl.getLayoutParams();
        if (!(raw instanceof ConstraintLayout.LayoutParams)) {
            return;
        }
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) raw;
        int barState = barState();
        // barState 0 means no panel is open. The same value drives the bar size, the plate and the
        // insets, so they stay consistent.
        boolean panelOpen = barState != 0;
        PlayerBarFigure.Rect bar = LivePlayerChromeGeometry.bar(barState);
        int side = mobileLandscape ? dp(12) : getResources().getDimensionPixelSize(bar.getSideRes());
        // The bar is anchored to the edge away from the channels panel. Clearing the opposite
        // constraint and margin keeps the two sides from conflicting.
        if (channelsPanelOnStart()) {
            lp.startToStart = ConstraintLayout.LayoutParams.UNSET;
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.setMarginStart(0);
            lp.setMarginEnd(side);
        } else {
            lp.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.setMarginEnd(0);
            lp.setMarginStart(side);
        }
        lp.bottomMargin = mobileLandscape ? dp(12) : getResources().getDimensionPixelSize(bar.getBottomRes());
        lp.width = mobileLandscape
                ? dp(landscapeBarWidthDp(panelOpen))
                : getResources().getDimensionPixelSize(bar.getWidthRes());
        lp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        chromeLl.setMinimumHeight(mobileLandscape
                ? dp(landscapeBarHeightDp())
                : getResources().getDimensionPixelSize(bar.getHeightRes()));
        chromeLl.setLayoutParams(lp);
        positionChromePlate(barState);

        LivePlayerChromeGeometry.Insets insets = LivePlayerChromeGeometry.insets(panelOpen);
        chromeLl.setPadding(getResources().getDimensionPixelSize(insets.getStartRes()),
                mobileLandscape ? dp(12) : getResources().getDimensionPixelSize(insets.getTopRes()),
                getResources().getDimensionPixelSize(insets.getEndRes()),
                getResources().getDimensionPixelSize(insets.getBottomRes()));
        applyChromeBandRows();
        if (programInfoLl != null) {
            // Assumes programInfoLl and modeBadgeTv sit directly in a LinearLayout; any other
            // parent would make this cast fail.
            LinearLayout.LayoutParams m = (LinearLayout.LayoutParams) programInfoLl.getLayoutParams();
            m.setMarginStart(getResources().getDimensionPixelSize(insets.getProgramGapRes()));
            programInfoLl.setLayoutParams(m);
        }
        if (modeBadgeTv != null) {
            LinearLayout.LayoutParams m = (LinearLayout.LayoutParams) modeBadgeTv.getLayoutParams();
            m.setMarginEnd(getResources().getDimensionPixelSize(insets.getBadgeTitleGapRes()));
            modeBadgeTv.setLayoutParams(m);
        }
        applyChromeLogoSize();
        renderArrowHints();
    }

    private void applyChromeBandRows() {
        setRowTopMargin(chromeHeaderDividerV, mobileLandscape
                ? dp(MobileLandscapeChrome.headerGapDp())
                : getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_chrome_header_gap));
        setRowBottomMargin(chromeHeaderDividerV, mobileLandscape
                ? dp(MobileLandscapeChrome.headerGapBottomDp())
                : getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_chrome_header_gap_bottom));
        setRowTopMargin(programTimeRowLl, mobileLandscape
                ? dp(MobileLandscapeChrome.timeRowGapDp())
                : getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_chrome_time_row_gap));
        setRowTopMargin(epgPb, mobileLandscape
                ? dp(MobileLandscapeChrome.barTopDp())
                : getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_chrome_time_bar_top));
        setRowTopMargin(descTv, mobileLandscape
                ? dp(MobileLandscapeChrome.descGapDp())
                : getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_chrome_desc_gap));
        setRowTopMargin(nextLl, mobileLandscape
                ? dp(MobileLandscapeChrome.nextGapDp())
                : getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_chrome_next_gap));
    }

    private void setRowTopMargin(View row, int topPx) {
        if (row == null) {
            return;
        }
        ViewGroup.LayoutParams raw = row.getLayoutParams();
        if (!(raw instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) raw;
        // Skipping an unchanged margin avoids calling setLayoutParams and triggering a relayout.
        if (m.topMargin == topPx) {
            return;
        }
        m.topMargin = topPx;
        row.setLayoutParams(m);
    }

    private void setRowBottomMargin(View row, int bottomPx) {
        if (row == null) {
            return;
        }
        ViewGroup.LayoutParams raw = row.getLayoutParams();
        if (!(raw instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) raw;
        if (m.bottomMargin == bottomPx) {
            return;
        }
        m.bottomMargin = bottomPx;
        row.setLayoutParams(m);
    }

    private void applyChromeLogoSize() {
        if (logoFl == null) {
            return;
        }
        ViewGroup.LayoutParams lp = logoFl.getLayoutParams();
        lp.width = mobileLandscape
                ? dp(landscapeLogoWidthDp())
                : getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_channel_logo_w);
        lp.height = mobileLandscape
                ? dp(landscapeLogoHeightDp())
                : getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_channel_logo_h);
        logoFl.setLayoutParams(lp);
    }

    private void positionChromePlate(int barState) {
        if (chromePlateV == null) {
            return;
        }
        // When the plate is hidden, its layout params are left as they were.
        boolean visible = PlayerMenuScrimPolicy.plateVisible(chromeVisible, barState != 0);
        chromePlateV.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            return;
        }
        ViewGroup.LayoutParams raw = chromePlateV.getLayoutParams();
        if (!(raw instanceof ConstraintLayout.LayoutParams)) {
            return;
        }
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) raw;
        PlayerBarFigure.Rect plate = LivePlayerChromeGeometry.plate();
        // In mobile landscape the plate spans the full width with no side or bottom margin.
        lp.width = mobileLandscape
                ? ConstraintLayout.LayoutParams.MATCH_PARENT
                : getResources().getDimensionPixelSize(plate.getWidthRes());
        lp.height = mobileLandscape
                ? dp(landscapePlateHeightDp())
                : getResources().getDimensionPixelSize(plate.getHeightRes());
        lp.setMarginStart(mobileLandscape ? 0 : getResources().getDimensionPixelSize(plate.getSideRes()));
        lp.bottomMargin = mobileLandscape ? 0 : getResources().getDimensionPixelSize(plate.getBottomRes());
        chromePlateV.setLayoutParams(lp);
        chromePlateV.setBackground(chromeBackground());
    }

    /**
     * synchronized because the timer fields are touched from both timer threads and the UI thread.
     */
    private synchronized void armChromeHide() {
        // Only one hide may be pending; re-arming restarts the full five seconds.
        stopChromeTimer();
        // While paused, the chrome stays up and no timer is armed.
        if (player != null && player.isPause()) {
            return;
        }
        timerChrome = new Timer();
        timerChrome.schedule(new TimerTask() {
            @Override
            public void run() {
                // A detached fragment has no activity, so the hide is skipped.
                Activity act = getActivity();
                if (act == null) {
                    return;
                }
                act.runOnUiThread(() -> {
                    // State is checked again on the UI thread because pause or scrolling may have
                    // started during the delay.
                    if (player != null && (player.isPause() || scrollingFlag)) {
                        return;
                    }
                    // Any open panel keeps the chrome visible.
                    if (panel != 0) {
                        return;
                    }
                    hideChrome();
                });
            }
        }, 5000L);
    }

    private synchronized void stopChromeTimer() {
        if (timerChrome == null) {
            return;
        }
        timerChrome.cancel();
        timerChrome = null;
    }

    private void showBadge() {
        if (badgeLl == null || channel == null) {
            return;
        }
        // The portrait mobile layout never shows the badge.
        if (mobilePortrait) {
            stopBadgeTimer();
            badgeLl.setVisibility(View.GONE);
            return;
        }
        // Prefers the manager's selected channel. The fragment's own channel is used only when
        // nothing is selected.
        ChannelItem shown = ChannelsManager.shared().getSelectedChannel();
        if (shown == null) {
            shown = channel;
        }
        badgeLl.setBackground(rounded(dp(18), AnyPlayer2Theme.panelColor(color(R.color.anyplayer2_surface_1)), 0));

        boolean showNum = ChannelsView.numbersEnabled();
        // Numbers are ensured before getNumUIStr() reads them, even when numbers are hidden.
        ChannelsManager.shared().ensureChannelNumbers();
        badgeNumberTv.setVisibility(showNum ? View.VISIBLE : View.GONE);
        badgeNumberTv.setText(shown.getNumUIStr());
        badgeNumberTv.setTextColor(AnyPlayer2Theme.accent());
        badgeTitleTv.setText(shown.getTitle());
        ViewGroup.LayoutParams titleLp = badgeTitleTv.getLayoutParams();
        if (titleLp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) titleLp).setMarginStart(showNum ? dp(21) : 0);
            badgeTitleTv.setLayoutParams(titleLp);
        }
        TVProgramItem tvProgram = shown.getTVProgramLive();
        // With no live program, the row is emptied and removed from layout rather than left blank.
        badgeProgramTv.setText(tvProgram == null ? "" : tvProgram.getTitle());
        badgeProgramTv.setVisibility(tvProgram == null ? View.GONE : View.VISIBLE);
        badgeLl.setVisibility(View.VISIBLE);
        // The clocks are re-positioned because the badge's visibility has changed.
        shiftClock();
    }

    private void hideBadge() {
        stopBadgeTimer();
        if (badgeLl == null) {
            return;
        }
        badgeLl.setVisibility(View.GONE);
        shiftClock();
    }

    private synchronized void armBadgeHide() {
        stopBadgeTimer();
        if (mobilePortrait) {
            return;
        }
        // Each arm takes a new generation number, and the callback only hides the badge if that
        // number is still current. A callback already queued on the UI thread cannot be stopped by
        // Timer.cancel(), so the number is what turns it into a no-op.
        final long generation = ++badgeHideGeneration;
        timerBadge = new Timer();
        timerBadge.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity act = getActivity();
                if (act == null) {
                    return;
                }
                act.runOnUiThread(() -> {
                    if (generation != badgeHideGeneration) {
                        return;
                    }
                    // The badge is kept while the channel-scroll timer is alive; it is hidden only
                    // on a later arm once scrolling has ended.
                    if (timerScrollChannels != null) {
                        return;
                    }
                    hideBadge();
                });
            }
        }, 3000L);
    }

    private synchronized void stopBadgeTimer() {
        // Bumped even when no timer exists, so any hide callback already posted to the UI thread
        // is dropped after a stop or re-arm.
        ++badgeHideGeneration;
        if (timerBadge == null) {
            return;
        }
        timerBadge.cancel();
        timerBadge = null;
    }

    private void shiftClock() {
        if (clock1Tv == null) {
            return;
        }
        // Scaled the same way as the panel, so the clocks clear it at any UI scale.
        float panelWidth = getResources().getDimension(R.dimen.anyplayer2_channel_panel_w)
                * AnyPlayer2Theme.uiScale();
        // Panel 6 is the channels panel.
        boolean panelOpen = panel == 6;
        boolean onStart = channelsPanelOnStart();
        // Clocks 1 and 2 move right past a start-side panel. Clocks 3 and 4 below move left past
        // an end-side panel.
        float startShift = panelOpen && onStart ? panelWidth : 0.0f;
        clock1Tv.setTranslationX(startShift);
        clock2Tv.setTranslationX(startShift);
        float endShift = panelOpen && !onStart ? -panelWidth : 0.0f;
        clock3Tv.setTranslationX(endShift);
        clock4Tv.setTranslationX(endShift);
        shiftClockBy(chromeLl, clock2Tv, false);
        shiftClockBy(chromeLl, clock4Tv, false);
    }

    private void resolveClockView() {
        // Drop the cached clock handle; it stays null while the clock overlay is hidden.
        clockTv = null;
        // With the overlay hidden, clockTv stays null.
        if (clockCl == null || clockCl.getVisibility() != View.VISIBLE) {
            return;
        }
        TimeTextView[] variants = {clock1Tv, clock2Tv, clock3Tv, clock4Tv};
        for (TimeTextView view : variants) {
            if (view != null && view.getVisibility() == View.VISIBLE) {
                // Cache the first visible clock variant.
                clockTv = view;
                return;
            }
        }
    }

    private void warmChannelsPanel() {
        FastRecyclerView recycler = channelsRv;
        if (recycler == null) {
            return;
        }
        cancelChannelsPanelWarmup();
        // Pre-create row holders off-screen, one per frame, so inflation happens
        // before the panel is shown.
        channelsPanelRowsWarmRunnable = new Runnable() {
            private int done;

            @Override
            public void run() {
                // Stops if the recycler was replaced or the fragment detached. The field is
                // cleared only if it still points at this runnable, so a newer warmup is not lost.
                if (channelsRv != recycler || !isAdded()) {
                    if (channelsPanelRowsWarmRunnable == this) {
                        channelsPanelRowsWarmRunnable = null;
                    }
                    return;
                }
                RecyclerView.RecycledViewPool pool = recycler.getRecycledViewPool();
                // Raises the pool limit for view type 0 above the eight warmed holders.
                // RecyclerView's default limit of five would drop the extra ones.
                pool.setMaxRecycledViews(0, 16);
                pool.putRecycledView(channelsAdapter.createViewHolder(recycler, 0));
                // Stop after eight holders.
                if (++done < 8) {
                    // Reposts itself, so each holder is inflated in its own frame and not all in
                    // one burst.
                    recycler.post(this);
                } else if (channelsPanelRowsWarmRunnable == this) {
                    channelsPanelRowsWarmRunnable = null;
                }
            }
        };
        // The first holder is created two seconds later, after the fragment's initial layout work.
        recycler.postDelayed(channelsPanelRowsWarmRunnable, 2000L);
        if (ChannelsView.logosEnabled()) {
            // Runs once and clears its own field. It is scheduled only when logos are enabled.
            channelsPanelLogosWarmRunnable = () -> {
                if (channelsRv != recycler || !isAdded()) {
                    channelsPanelLogosWarmRunnable = null;
                    return;
                }
                Project.getProject().getImageManager()
                        .prefetchChannelLogos(ChannelsManager.shared().getCurrentChannels(), 48,
                        ChannelLogoCard.imageWidth(recycler.getResources()),
                        ChannelLogoCard.imageHeight(recycler.getResources()));
                channelsPanelLogosWarmRunnable = null;
            };
            recycler.postDelayed(channelsPanelLogosWarmRunnable, 2000L);
        }
    }

    /** Cancels pending warmup work. */
    private void cancelChannelsPanelWarmup() {
        FastRecyclerView recycler = channelsRv;
        if (recycler != null) {
            if (channelsPanelRowsWarmRunnable != null) {
                recycler.removeCallbacks(channelsPanelRowsWarmRunnable);
            }
            if (channelsPanelLogosWarmRunnable != null) {
                recycler.removeCallbacks(channelsPanelLogosWarmRunnable);
            }
        }
        // The fields are cleared even when there is no recycler, so a warmup runnable never
        // outlives its cancel.
        channelsPanelRowsWarmRunnable = null;
        channelsPanelLogosWarmRunnable = null;
    }

    private void positionBadge() {
        if (badgeLl == null) {
            return;
        }
        // Only clock1Tv counts as the right-hand clock. Any other clock, or none, anchors the
        // badge to the start edge.
        boolean clockRight = clockTv != null && clockTv == clock1Tv;
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) badgeLl.getLayoutParams();
        lp.startToStart = clockRight ? ConstraintLayout.LayoutParams.UNSET : ConstraintLayout.LayoutParams.PARENT_ID;
        lp.endToEnd = clockRight ? ConstraintLayout.LayoutParams.PARENT_ID : ConstraintLayout.LayoutParams.UNSET;
        lp.topMargin = dp(18);
        badgeLl.setLayoutParams(lp);
        badgeLl.setGravity(clockRight ? Gravity.END : Gravity.START);
        applyUiScale(badgeLl, clockRight ? 1f : 0f, 0f);
    }

    private void shiftClockBy(View panelView, TextView clock, boolean down) {
        if (panelView == null || clock == null) {
            return;
        }
        // If the panel is hidden, any earlier shift is reset right away and no post is made.
        if (panelView.getVisibility() != View.VISIBLE) {
            clock.setTranslationY(0f);
            return;
        }
        // Deferred until after layout, so getTop() and getHeight() reflect the current pass and
        // not stale or zero values.
        panelView.post(() -> {
            if (clock == null || panelView.getVisibility() != View.VISIBLE) {
                return;
            }
            float scale = AnyPlayer2Theme.uiScale();
            float gap = dp(8);
            if (down) {
                // Used only when down is true. It places the clock's top one gap below the panel's
                // scaled bottom, and the clamp keeps the shift downward.
                float targetTop = panelView.getTop() + (panelView.getHeight() * scale) + gap;
                float distance = targetTop - clock.getTop();
                clock.setTranslationY(Math.max(0f, distance));
                return;
            }
            // Treats the scaled panel as growing upward by height × (scale − 1) from its top. For
            // example, top 600, height 200, scale 1.25 and an 8dp gap of 16px give 600 − 50 − 16 =
            // 534; a clock whose bottom is at 560 moves up by 26.
            float targetBottom = panelView.getTop() - (panelView.getHeight() * (scale - 1f)) - gap;
            float distance = targetBottom - clock.getBottom();
            // Clamped at zero, so the clock is only ever moved up and never pushed down into the
            // panel.
            clock.setTranslationY(Math.min(0f, distance));
        });
    }

}
