package com.velmevik.ui.activities.main.playlist;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import com.velmevik.R;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.ProgressItem;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.player.PlaybackSurface;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.settings.ChannelsView;
import com.velmevik.ui.controls.imageview.ImageRView;
import com.velmevik.ui.controls.progressbar.NVProgressBarShort;
import com.velmevik.ui.mobile.MobilePinGate;
import com.velmevik.ui.mobile.live.TabletLandscapeChrome;
import com.velmevik.ui.mobile.live.TabletLiveHost;
import com.velmevik.ui.theme.AnyPlayer2LogoCard;
import com.velmevik.ui.theme.AnyPlayer2Theme;

public class VideoFragment extends BaseFragment implements AnyPlayer2Theme.Listener, PlaybackSurface, MobilePinGate {
    @BindView(R.id.rootCl_VideoFrag) ConstraintLayout rootCl;

    ChannelItem channel;
    APPlayerImpl player;
    int activeUI; // 1 - live

    @BindView(R.id.mobileRootCl_VideoFrag) ConstraintLayout mobileRootCl;
    @BindView(R.id.mobileVideoStageFl_VideoFrag) FrameLayout mobileVideoStageFl;
    @BindView(R.id.mobileInfoLl_VideoFrag) LinearLayout mobileInfoLl;
    @BindView(R.id.mobileModeTv_VideoFrag) TextView mobileModeTv;
    @BindView(R.id.mobileChannelTv_VideoFrag) TextView mobileChannelTv;
    @BindView(R.id.mobileFormatTv_VideoFrag) TextView mobileFormatTv;
    @BindView(R.id.mobileBandCl_VideoFrag) ConstraintLayout mobileBandCl;
    @BindView(R.id.mobileLogoFl_VideoFrag) FrameLayout mobileLogoFl;
    @BindView(R.id.mobileLogoIv_VideoFrag) ImageRView mobileLogoIv;
    @BindView(R.id.mobileProgramTv_VideoFrag) TextView mobileProgramTv;
    @BindView(R.id.mobileProgramTimeTv_VideoFrag) TextView mobileProgramTimeTv;
    @BindView(R.id.mobileProgramEndTv_VideoFrag) TextView mobileProgramEndTv;
    @BindView(R.id.mobileDescTv_VideoFrag) TextView mobileDescTv;
    @BindView(R.id.mobileProgramPb_VideoFrag) NVProgressBarShort mobileProgramPb;
    @BindView(R.id.mobileNextLl_VideoFrag) LinearLayout mobileNextLl;
    @BindView(R.id.mobileNextTitleTv_VideoFrag) TextView mobileNextTitleTv;
    @BindView(R.id.mobileNextTimeTv_VideoFrag) TextView mobileNextTimeTv;
    @BindView(R.id.mobileEpgHeadLl_VideoFrag) LinearLayout mobileEpgHeadLl;
    @BindView(R.id.mobileEpgDividerV_VideoFrag) View mobileEpgDividerV;
    @BindView(R.id.mobileEpgBoxFl_VideoFrag) FrameLayout mobileEpgBoxFl;
    @BindView(R.id.mobileActionsDividerV_VideoFrag) View mobileActionsDividerV;
    @BindView(R.id.mobileActionsLl_VideoFrag) LinearLayout mobileActionsLl;

    private boolean playerSurfaceWatched;
    private boolean mobilePortrait;
    int mobileLiveTimeRowVisibility = View.VISIBLE;
    private String epgLoadingTitle = "";

    /*
     * Page metrics derive from the device class, layout, and measured frame height.
     */
    private void applyTabletPageMetrics(boolean tablet) {
        if (mobileRootCl == null) return;
        Resources res = getResources();
        // This is never true when tablet is true, so the tablet branch of each ternary below
        // always takes precedence over the portrait-tablet branch.
        boolean portraitTablet = !tablet && inTabletPortrait();
        int frameHeightDp = tablet ? tabletFrameHeightDp() : 0;
        if (tablet && frameHeightDp <= 0) {
            // The frame has not been measured yet, so this retries after the next layout pass. The
            // tablet check is re-evaluated then, and the retry is skipped if the fragment has been
            // detached in the meantime.
            mobileRootCl.post(() -> {
                if (isAdded()) applyTabletPageMetrics(inTabletWindow());
            });
            return;
        }
        // Turning fitsSystemWindows off does not undo insets padding applied earlier, so tablets
        // clear the padding explicitly.
        mobileRootCl.setFitsSystemWindows(!tablet);
        if (tablet) mobileRootCl.setPadding(0, 0, 0, 0);

        /* Video window: 16:9 by ratio on phones, height from the measured frame on tablets. */
        if (mobileVideoStageFl != null) {
            ViewGroup.LayoutParams raw = mobileVideoStageFl.getLayoutParams();
            if (raw instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) raw;
                // On phones the height is 0 (match constraint) with ratio "H,16:9", so the height
                // follows the width. A 360 dp width gives 202.5 dp. Tablets drop the ratio and use
                // an explicit height from the measured frame.
                lp.dimensionRatio = tablet ? null : "H,16:9";
                lp.height = tablet ? dp(TabletLandscapeChrome.windowHeightDp(frameHeightDp)) : 0;
                lp.topMargin = tablet ? dp(12) : 0;
                mobileVideoStageFl.setLayoutParams(lp);
            }
        }

        if (mobileInfoLl != null) {
            mobileInfoLl.setBackgroundResource(tablet ? 0 : R.color.anyplayer2_bg);
            mobileInfoLl.setPadding(0, 0, 0, tablet ? dp(12) : 0);
        }

        if (mobileBandCl != null) {
            mobileBandCl.setBackgroundResource(tablet ? R.drawable.bg_tablet_live_panel : 0);
            int side = tablet ? dp(14) : res.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_band_side);
            int bandTop = tablet ? dp(12)
                    : portraitTablet ? dp(12) : res.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_band_top);
            mobileBandCl.setPaddingRelative(side, bandTop, side, tablet ? dp(10) : 0);
            ViewGroup.LayoutParams raw = mobileBandCl.getLayoutParams();
            if (raw instanceof ViewGroup.MarginLayoutParams)
                ((ViewGroup.MarginLayoutParams) raw).topMargin = tablet ? dp(12) : 0;
            if (tablet) {
                raw.height = dp(158);
            } else {
                raw.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            }
            mobileBandCl.setLayoutParams(raw);
        }

        if (mobileLogoFl != null) {
            ViewGroup.LayoutParams raw = mobileLogoFl.getLayoutParams();
            if (tablet) {
                raw.width = dp(133);
                raw.height = dp(100);
            } else if (portraitTablet) {
                raw.width = dp(120);
                raw.height = dp(90);
            } else {
                raw.width = res.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_band_logo_w);
                raw.height = res.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_band_logo_h);
            }
            if (raw instanceof ViewGroup.MarginLayoutParams)
                ((ViewGroup.MarginLayoutParams) raw).topMargin = tablet
                        ? dp(7)
                        : portraitTablet ? dp(7)
                        : res.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_band_logo_gap);
            mobileLogoFl.setLayoutParams(raw);
        }
        if (mobileProgramTv != null) {
            if (tablet || portraitTablet) {
                mobileProgramTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            } else {
                // The dimension is already resolved to pixels, so it is set as PX. Using SP here
                // would scale it a second time.
                mobileProgramTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        res.getDimension(R.dimen.anyplayer2_mobile_ts_live_band_title));
            }
        }

        if (mobileEpgHeadLl != null) {
            mobileEpgHeadLl.setVisibility(tablet ? View.GONE : View.VISIBLE);
            ViewGroup.LayoutParams raw = mobileEpgHeadLl.getLayoutParams();
            if (raw instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) raw).topMargin = portraitTablet ? dp(14)
                        : res.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_epg_head_gap);
                mobileEpgHeadLl.setLayoutParams(raw);
            }
        }
        if (mobileEpgDividerV != null) mobileEpgDividerV.setVisibility(tablet ? View.GONE : View.VISIBLE);

        /* On tablets the list keeps its place in the layout but is hidden. */
        if (mobileEpgBoxFl != null) {
            // INVISIBLE rather than GONE keeps the list's space, so the views constrained to it do
            // not move.
            mobileEpgBoxFl.setVisibility(tablet ? View.INVISIBLE : View.VISIBLE);
            ViewGroup.LayoutParams raw = mobileEpgBoxFl.getLayoutParams();
            if (raw instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) raw).topMargin = tablet ? 0
                        : res.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_epg_list_gap);
                mobileEpgBoxFl.setLayoutParams(raw);
            }
        }

        int actSide = tablet ? 0 : res.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_side);
        if (mobileActionsDividerV != null) {
            ViewGroup.LayoutParams raw = mobileActionsDividerV.getLayoutParams();
            if (raw instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) raw).setMarginStart(actSide);
                ((ViewGroup.MarginLayoutParams) raw).setMarginEnd(actSide);
                mobileActionsDividerV.setLayoutParams(raw);
            }
        }
        if (mobileActionsLl != null) {
            mobileActionsLl.setVisibility(tablet ? View.GONE : View.VISIBLE);
            mobileActionsLl.setBackgroundResource(tablet ? 0 : R.color.anyplayer2_live_plate);
            int actsTop = tablet ? dp(5) : portraitTablet ? dp(5)
                    : res.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_acts_top);
            mobileActionsLl.setPaddingRelative(actSide, actsTop, actSide, 0);
        }
        int actHeight = tablet
                ? dp(58)
                : portraitTablet ? dp(54) : res.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_act_h);
        for (View act : actionColumns()) {
            if (act == null) continue;
            ViewGroup.LayoutParams raw = act.getLayoutParams();
            // Params are only reassigned when the height differs, which avoids an extra layout
            // request on every resize.
            if (raw != null && raw.height != actHeight) {
                raw.height = actHeight;
                act.setLayoutParams(raw);
            }
        }
        // This runs after the heights above have been set.
        applyActionsRowWidths();
    }

    /** Pixel rectangle of the tablet video window inside the surface's parent, or null before it is laid out. */
    private Rect tabletWindowRectPx(View surface) {
        ViewParent parent = surface == null ? null : surface.getParent();
        if (!(parent instanceof View)) return null;
        View stage = (View) parent;
        float density = getResources().getDisplayMetrics().density;
        // Pixels are converted to dp before calling the chrome helpers, which take dp. For
        // example, 1080 px at density 3 gives 360 dp.
        int frameWidthDp = Math.round(stage.getWidth() / density);
        int frameHeightDp = Math.round(stage.getHeight() / density);
        // Returns null until the parent has a non-zero size, so callers must handle null.
        if (frameWidthDp <= 0 || frameHeightDp <= 0) return null;
        int left = dp(TabletLiveHost.playerLeftDp());
        // This must stay equal to the 12 dp top margin given to the video stage on tablets, or the
        // rectangle will not line up with the window.
        int top = dp(12);
        return new Rect(left, top,
                left + dp(TabletLandscapeChrome.videoWidthDp(frameWidthDp)),
                top + dp(TabletLandscapeChrome.windowHeightDp(frameHeightDp)));
    }

    private int tabletFrameHeightDp() {
        Activity activity = getActivity();
        if (!(activity instanceof MainActivity)) return 0;
        View surface = ((MainActivity) activity).playerView;
        // Returns 0 when the activity is not a MainActivity, there is no player view, or its
        // parent has no height yet. A 0 makes applyTabletPageMetrics retry later.
        return surface != null && surface.getParent() instanceof View && ((View) surface.getParent()).getHeight() > 0
                ? Math.round(((View) surface.getParent()).getHeight() / getResources().getDisplayMetrics().density)
                : 0;
    }

    /** Reapplies the page metrics and the player layout whenever the root changes size. */
    private boolean frameResizeWatched;
    private void watchFrameResize() {
        // The listener is only registered once, however many times this is called.
        if (frameResizeWatched || rootCl == null) return;
        frameResizeWatched = true;
        rootCl.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Passes that leave the size unchanged are ignored. The metrics applied below trigger
            // another layout at the same size, which then stops here instead of looping.
            if (r - l == or - ol && b - t == ob - ot) return;
            // This is posted so that layout params are not changed from inside the layout pass
            // that reported the resize.
            v.post(() -> {
                if (!isAdded()) return;
                applyTabletPageMetrics(inTabletWindow());
                applyPlayerSurfaceLayout(mobilePortrait);
            });
        });
    }

    private void stretchPlayerSurfaceChildren(LinearLayout surface) {
        // This is a no-op outside the mobile touch UI, including the listener registration.
        if (!mobileTouchUi()) return;
        // A ViewGroup holds a single hierarchy listener, so setting it replaces any other one.
        // Children added later get the layout applied once they are attached.
        if (!playerSurfaceWatched) {
            playerSurfaceWatched = true;
            surface.setOnHierarchyChangeListener(new android.view.ViewGroup.OnHierarchyChangeListener() {
                @Override public void onChildViewAdded(android.view.View parent, android.view.View child) {
                    child.post(() -> {
                        if (isAdded()) applyPlayerSurfaceLayout(mobilePortrait);
                    });
                }
                @Override public void onChildViewRemoved(android.view.View parent, android.view.View child) { }
            });
        }
        for (int i = 0; i < surface.getChildCount(); i++) {
            View child = surface.getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp == null) continue;
            // Every child is forced to fill the surface, and params are only rewritten when they
            // differ.
            if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT
                    || lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                child.setLayoutParams(lp);
            }
        }
    }

    private void renderMobilePlayer() {
        // Nothing is rendered unless in mobile portrait with the views bound and a channel set.
        if (!mobilePortrait || mobileRootCl == null || channel == null) return;
        boolean live = activeUI == 1;
        int accent = AnyPlayer2Theme.accent();

        LivePlayerBadgeMode.Mode badgeMode = LivePlayerBadgeMode.of(live, timeshiftControls());
        mobileModeTv.setText(getStringUI(LivePlayerBadgeMode.textRes(badgeMode)));
        final boolean primaryMode = LivePlayerBadgeMode.accentFilled(badgeMode);
        mobileModeTv.setBackground(primaryMode ? rounded(dp(6), accent, 0)
                : rounded(dp(6), color(R.color.anyplayer2_outline), color(R.color.anyplayer2_outline_strong)));
        mobileModeTv.setTextColor(primaryMode ? AnyPlayer2Theme.onAccent() : color(R.color.anyplayer2_text_primary));
        mobileChannelTv.setText(channel.getTitle());
        mobileFormatTv.setText(streamFormat());

        renderMobileLogo();

        // Live and archive without a player use the current time. Archive with a player uses the
        // player's video time.
        long time = !live ? player != null ? player.getVideoTime() : AnyPlayer2Time.nowMs() : AnyPlayer2Time.nowMs();
        TVProgramItem program = live ? channel.getTVProgramLive() : channel.getTVProgramArchive(time);

        // These radii are fractions; 0.01 and 0.99 keep them just inside the 0..1 range.
        mobileProgramPb.setMinRadius(0.01f);
        mobileProgramPb.setMaxRadius(0.99f);
        mobileProgramPb.setBgColor(colorStr(color(R.color.anyplayer2_outline)));
        mobileProgramPb.setProgressColor(colorStr(accent));

        if (program == null) {
            renderMobileNoProgram();
        } else {
            renderMobileProgram(program, live, time);
        }

        renderMobileActions();
        refreshMobileEpg(false);
        renderSeek();
    }

    private void renderMobileLogo() {
        if (mobileLogoFl == null || mobileLogoIv == null) return;
        // A plain rounded placeholder is shown when logos are off or either the icon URL or the
        // file name is empty.
        if (!ChannelsView.logosEnabled() || isEmpty(channel.getIconUrl()) || isEmpty(channel.getImageFileName())) {
            mobileLogoFl.setBackground(rounded(dp(9), color(R.color.anyplayer2_surface_2), 0));
            mobileLogoIv.setVisibility(View.GONE);
            return;
        }
        mobileLogoFl.setBackground(AnyPlayer2LogoCard.drawable(dp(9), channel.getImageFileName()));
        AnyPlayer2LogoCard.applyPadding(mobileLogoIv, channel.getImageFileName());
        mobileLogoIv.setVisibility(View.VISIBLE);
        Project.getProject().getImageManager().putImage(channel.getImageFileName(), mobileLogoIv, 205, 110);
    }

    private void renderMobileProgram(TVProgramItem tvProgram, boolean live, long time) {
        long start = tvProgram.getStart();
        long stop = tvProgram.getStop();

        mobileProgramTv.setText(tvProgram.getTitle());
        mobileProgramTimeTv.setText(Utils.getTimeStr(start));
        mobileProgramEndTv.setText(Utils.getTimeStr(stop));
        mobileDescTv.setText(isEmpty(tvProgram.getDetails()) ? "" : tvProgram.getDetails());

        ProgressItem progress = Utils.getProgressInfo(start, stop, time);
        mobileProgramPb.setProgress(live ? progress.getProgressLive() : progress.getProgress());
        mobileProgramPb.setVisibility(View.VISIBLE);
        // This records whether the time row is shown, and it is kept in step with the progress
        // bar's visibility.
        mobileLiveTimeRowVisibility = View.VISIBLE;

        // The next program is the one found one second after this one's stop. A stop of 20:00:00
        // looks up 20:00:01.
        TVProgramItem next = channel.getTVProgramArchive(stop + 1000);
        if (next == null) {
            // INVISIBLE keeps the row's space, so the band height does not jump between programs.
            mobileNextLl.setVisibility(View.INVISIBLE);
        } else {
            mobileNextLl.setVisibility(View.VISIBLE);
            mobileNextTitleTv.setText(next.getTitle());
            mobileNextTimeTv.setText(Utils.getString(
                    getStringUI(R.string.anyplayer2_player_time_range), Utils.getTimeStr(next.getStart()), Utils.getTimeStr(next.getStop())));
        }
    }

    private void renderMobileNoProgram() {
        // EPG counts as still loading while the "epg_first_loading" setting is non-empty.
        boolean loading = !isEmpty(Project.getProject().getDBManager().getSettingsValue("epg_first_loading"));
        // The loading title is only shown while loading and when it has been set; otherwise the
        // title is blank.
        mobileProgramTv.setText(loading && !isEmpty(epgLoadingTitle) ? epgLoadingTitle : "");
        mobileProgramTimeTv.setText("");
        mobileProgramEndTv.setText("");
        mobileProgramPb.setVisibility(View.INVISIBLE);
        // This matches the progress bar above, which is hidden but keeps its space.
        mobileLiveTimeRowVisibility = View.INVISIBLE;
        mobileDescTv.setText(getStringUI(loading ? R.string.anyplayer2_player_epg_loading_desc : R.string.anyplayer2_player_no_epg_desc));
        mobileNextLl.setVisibility(View.INVISIBLE);
    }

}
