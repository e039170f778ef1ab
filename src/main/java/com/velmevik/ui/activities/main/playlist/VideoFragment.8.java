package com.velmevik.ui.activities.main.playlist;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.Format;

import butterknife.BindView;
import com.velmevik.R;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.ProgressItem;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.player.PlaybackSurface;
import com.velmevik.main.player.PlayerStreamFormat;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.settings.ChannelsView;
import com.velmevik.ui.controls.ChannelNumberEntryView;
import com.velmevik.ui.controls.imageview.ImageRView;
import com.velmevik.ui.controls.progressbar.AnyPlayer2TimeBar;
import com.velmevik.ui.controls.progressbar.NVProgressBarShort;
import com.velmevik.ui.mobile.MobilePinGate;
import com.velmevik.ui.remote.ChannelNumberAnswer;
import com.velmevik.ui.remote.RemoteOverlayPolicy;
import com.velmevik.ui.theme.AnyPlayer2LogoCard;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoFragment extends BaseFragment implements AnyPlayer2Theme.Listener, PlaybackSurface, MobilePinGate {
    /**
     * Program time row visibility, kept so applyTimeRow can restore it. It is VISIBLE when a
     * program is shown and INVISIBLE when there is none.
     */
    int liveTimeRowVisibility = View.VISIBLE;
    int mobileLiveTimeRowVisibility = View.VISIBLE;

    boolean archiveExist = false;
    int activeUI; // 1 - live, 2 - archive

    ChannelItem channel;
    APPlayerImpl player;
    boolean channelsPanelHistory; // selects the channels panel hint

    private boolean chromeVisible;
    private boolean mobilePortrait;
    private boolean optionsOpenedByRemote;
    private boolean statsOpenedFromChrome;
    private int panel = 0;

    @BindView(R.id.channelNumberEntryV_VideoFrag)
    ChannelNumberEntryView channelNumberEntryV;

    @BindView(R.id.chromeLl_VideoFrag)
    LinearLayout chromeLl;

    @BindView(R.id.channelTv_VideoFrag)
    TextView channelTv;
    @BindView(R.id.elapsedTv_VideoFrag)
    TextView elapsedTv;
    @BindView(R.id.totalTv_VideoFrag)
    TextView totalTv;
    @BindView(R.id.timeBar_VideoFrag)
    AnyPlayer2TimeBar timeBar;
    @BindView(R.id.programTimeTv_VideoFrag)
    TextView programTimeTv;
    @BindView(R.id.programTv_VideoFrag)
    TextView programTv;
    @BindView(R.id.programEndTv_VideoFrag)
    TextView programEndTv;
    @BindView(R.id.epgPb_VideoFrag)
    NVProgressBarShort epgPb;
    @BindView(R.id.descTv_VideoFrag)
    TextView descTv;
    @BindView(R.id.nextLl_VideoFrag)
    LinearLayout nextLl;
    @BindView(R.id.nextTimeTv_VideoFrag)
    TextView nextTimeTv;
    @BindView(R.id.nextTitleTv_VideoFrag)
    TextView nextTitleTv;
    @BindView(R.id.menuPanelHintTv_VideoFrag)
    TextView menuPanelHintTv;
    @BindView(R.id.menuHintDividerV_VideoFrag)
    View menuHintDividerV;
    @BindView(R.id.optionPanelHintTv_VideoFrag)
    TextView optionPanelHintTv;
    @BindView(R.id.optionHintDividerV_VideoFrag)
    View optionHintDividerV;
    @BindView(R.id.channelsPanelHintTv_VideoFrag)
    TextView channelsPanelHintTv;
    @BindView(R.id.channelsHintDividerV_VideoFrag)
    View channelsHintDividerV;
    @BindView(R.id.confirmPanelHintTv_VideoFrag)
    TextView confirmPanelHintTv;
    @BindView(R.id.confirmHintDividerV_VideoFrag)
    View confirmHintDividerV;
    @BindView(R.id.seekLl_VideoFrag)
    LinearLayout seekLl;
    @BindView(R.id.programTimeRowLl_VideoFrag)
    LinearLayout programTimeRowLl;
    @BindView(R.id.modeBadgeTv_VideoFrag)
    TextView modeBadgeTv;
    @BindView(R.id.logoFl_VideoFrag)
    FrameLayout logoFl;
    @BindView(R.id.logoIv_VideoFrag)
    ImageRView logoIv;
    @BindView(R.id.logoNumberTv_VideoFrag)
    TextView logoNumberTv;
    @BindView(R.id.formatTv_VideoFrag)
    TextView formatTv;
    @BindView(R.id.mobileSeekLl_VideoFrag)
    LinearLayout mobileSeekLl;
    @BindView(R.id.mobileElapsedTv_VideoFrag)
    TextView mobileElapsedTv;
    @BindView(R.id.mobileTotalTv_VideoFrag)
    TextView mobileTotalTv;
    @BindView(R.id.mobileTimeBar_VideoFrag)
    AnyPlayer2TimeBar mobileTimeBar;
    @BindView(R.id.mobileProgramTimeTv_VideoFrag)
    TextView mobileProgramTimeTv;
    @BindView(R.id.mobileProgramPb_VideoFrag)
    NVProgressBarShort mobileProgramPb;
    @BindView(R.id.mobileProgramEndTv_VideoFrag)
    TextView mobileProgramEndTv;

    /**
     * A panelHint of 0 gives empty hint text. On the mobile touch UI every hint and divider is
     * GONE, and null views are skipped.
     */
    private void renderPanelHints(int panelHint) {
        String text = panelHint == 0 ? "" : getStringUI(panelHint);
        Typeface typeface = AnyPlayer2Theme.typeface(requireContext());
        boolean mobileUi = mobileTouchUi();
        for (TextView tv : new TextView[]{menuPanelHintTv, optionPanelHintTv, channelsPanelHintTv, confirmPanelHintTv}) {
            if (tv == null) {
                continue;
            }
            tv.setTypeface(typeface, Typeface.BOLD);
            scaleText(tv, R.dimen.anyplayer2_ts_remote_hint);
            tv.setText(text);
            tv.setVisibility(vis(!mobileUi));
        }
        for (View div : new View[]{menuHintDividerV, optionHintDividerV, channelsHintDividerV, confirmHintDividerV}) {
            if (div == null) {
                continue;
            }
            div.setBackgroundColor(color(R.color.anyplayer2_outline));
            div.setVisibility(vis(!mobileUi));
        }
    }

    private static int vis(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    private boolean settingsHintSuppressed;

    @Override
    public void setRemoteHintSuppressed(boolean suppressed) {
        // Returns early when the value is unchanged, so chrome is not repositioned and hints are
        // not re-rendered for nothing.
        if (settingsHintSuppressed == suppressed) {
            return;
        }
        settingsHintSuppressed = suppressed;
        positionChrome();
        renderArrowHints();
    }

    private int panelHintRes() {
        if (mobileTouchUi()) {
            return 0;
        }
        // Panels 2, 3, 4, 5 and 8 share the options hint. The "close" wording is used when closing
        // goes back to the frame. statsOpenedFromChrome only counts for panel 5.
        switch (panel) {
            case 1:
                return R.string.anyplayer2_action_menu_hint;
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
                return RemoteOverlayPolicy.closeOptionsTo(optionsOpenedByRemote,
                        panel == 5 && statsOpenedFromChrome)
                                == RemoteOverlayPolicy.CloseTo.FRAME
                        ? R.string.anyplayer2_player_hint_panel_options_close
                        : R.string.anyplayer2_player_hint_panel_options;
            case 6:
                return channelsPanelHistory
                        ? R.string.anyplayer2_player_channels_history_hint
                        : R.string.anyplayer2_player_channels_hint;
            case 7:
                return R.string.anyplayer2_player_hint_panel_confirm_live;
            default:
                return 0;
        }
    }

    // Numeric channel entry from the remote; the pending number is shown in the "Next" row
    // while typing, the program rows are restored on cancel.
    private void bindChannelNumberEntry() {
        if (channelNumberEntryV == null) {
            return;
        }
        channelNumberEntryV.setChangeListener(this::onChannelNumberChanged);
        channelNumberEntryV.setListener(this::playChannelByNumber);
    }

    private void onChannelNumberChanged(String number) {
        // A null number restores the normal program rows. Otherwise the "Next" row is reused to
        // show the pending number.
        if (number == null) {
            renderProgram();
            return;
        }
        showChrome();
        nextLl.setVisibility(View.VISIBLE);
        nextCapTv.setText(getStringUI(R.string.anyplayer2_player_channel_number_countdown));
        nextTitleTv.setText(Utils.getString(getStringUI(R.string.anyplayer2_player_channel_number_pending), number));
        nextTimeTv.setVisibility(View.GONE);
    }

    private void playChannelByNumber(String number) {
        ChannelItem target = ChannelsManager.shared().getChannelByNumUIStr(number);
        // An unknown number is reported and the program rows are restored. The current channel is
        // left unchanged.
        if (target == null) {
            ChannelNumberAnswer.notFound(number);
            renderProgram();
            return;
        }
        ChannelsManager.shared().setCurrentChannel(target);
        setChannelAndTVProgramInfoUI();
        renderProgram();
    }

    private void cancelChannelNumberEntry() {
        if (channelNumberEntryV != null) {
            channelNumberEntryV.cancel();
        }
    }

    /**
     * Bottom scrim: the panel colour of {@code anyplayer2_surface_1} fading from nearly opaque at the bottom
     * to fully transparent at the top.
     */
    private GradientDrawable chromeBackground() {
        // This local shadows the field panel. Here it is the colour, not the open panel.
        int panel = AnyPlayer2Theme.panelColor(color(R.color.anyplayer2_surface_1));
        // BOTTOM_TOP puts the first colour at the bottom. The factors 245, 219 and 0 out of 255
        // give about 96%, 86% and 0% of the panel alpha.
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{
                        withAlphaFactor(panel, 245), withAlphaFactor(panel, 219), withAlphaFactor(panel, 0)});
    }

    /**
     * Scales the colour's own alpha instead of replacing it. Alpha 128 with factor 219 gives
     * round(128 * 0.859) = 110.
     */
    private static int withAlphaFactor(int color, int alpha) {
        return Color.argb(Math.round(Color.alpha(color) * (alpha / 255f)),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    private void renderChannelInfo() {
        if (logoFl == null || channel == null) {
            return;
        }
        // Numbers are ensured before getNumUIStr is read.
        ChannelsManager.shared().ensureChannelNumbers();
        logoNumberTv.setText(channel.getNumUIStr());
        logoNumberTv.setTextColor(AnyPlayer2Theme.accent());
        channelTv.setText(LiveChromeHeader.barTitle(
                ChannelsManager.shared().currentGroupTitle(), channel.getTitle()));
        formatTv.setText(streamFormat());
        // A logo is shown only when logos are enabled and both the icon URL and the file name are
        // non-empty. Otherwise a plain tile shows the number, and only if numbers are enabled.
        if (ChannelsView.logosEnabled() && !isEmpty(channel.getIconUrl()) && !isEmpty(channel.getImageFileName())) {
            logoFl.setBackground(AnyPlayer2LogoCard.drawable(dp(10), channel.getImageFileName()));
            AnyPlayer2LogoCard.applyPadding(logoIv, channel.getImageFileName());
            logoIv.setVisibility(View.VISIBLE);
            logoNumberTv.setVisibility(View.GONE);
            Project.getProject().getImageManager().putImage(channel.getImageFileName(), logoIv, 205, 110);
        } else {
            logoFl.setBackground(rounded(dp(10), color(R.color.anyplayer2_surface_2), 0));
            logoIv.setVisibility(View.GONE);
            logoNumberTv.setVisibility(ChannelsView.numbersEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    @BindView(R.id.nextCapTv_VideoFrag)
    TextView nextCapTv;

    private void renderProgram() {
        renderProgramRows();
        renderSeek();
    }

    private void renderProgramRows() {
        if (programTv == null || channel == null) {
            return;
        }
        boolean live = activeUI == 1;
        int accent = AnyPlayer2Theme.accent();
        LivePlayerBadgeMode.Mode badgeMode = LivePlayerBadgeMode.of(live, timeshiftControls());
        boolean liveBadge = LivePlayerBadgeMode.accentFilled(badgeMode);
        modeBadgeTv.setText(getStringUI(LivePlayerBadgeMode.textRes(badgeMode)));
        modeBadgeTv.setBackground(liveBadge ? rounded(dp(7), accent, 0)
                : rounded(dp(7), color(R.color.anyplayer2_outline), color(R.color.anyplayer2_outline_strong)));
        modeBadgeTv.setTextColor(liveBadge ? AnyPlayer2Theme.onAccent()
                : color(R.color.anyplayer2_text_primary));
        // Archive uses the player's video time. Live, or archive with no player, uses the current
        // clock.
        long videoTime = (!live && player != null) ? player.getVideoTime() : AnyPlayer2Time.nowMs();
        TVProgramItem now = live ? channel.getTVProgramLive() : channel.getTVProgramArchive(videoTime);
        if (now == null) {
            renderNoProgram();
            return;
        }
        long start = now.getStart();
        long stop = now.getStop();
        programTv.setText(now.getTitle());
        programTimeTv.setText(Utils.getTimeStr(start));
        programEndTv.setText(Utils.getTimeStr(stop));
        programTimeRowLl.setVisibility(View.VISIBLE);
        liveTimeRowVisibility = View.VISIBLE;
        descTv.setText(isEmpty(now.getDetails()) ? "" : now.getDetails());
        ProgressItem p = Utils.getProgressInfo(start, stop, videoTime);
        epgPb.setVisibility(View.VISIBLE);
        epgPb.setBgColor(colorStr(color(R.color.anyplayer2_outline)));
        epgPb.setProgressColor(colorStr(accent));
        epgPb.setProgress(live ? p.getProgressLive() : p.getProgress());
        // The next program is looked up 1000 ms past the current program's stop.
        TVProgramItem next = channel.getTVProgramArchive(stop + 1000);
        if (next == null) {
            nextLl.setVisibility(View.GONE);
        } else {
            nextLl.setVisibility(View.VISIBLE);
            nextTitleTv.setText(next.getTitle());
            nextTimeTv.setText(Utils.getString(getStringUI(R.string.anyplayer2_player_time_range), Utils.getTimeStr(next.getStart()), Utils.getTimeStr(next.getStop())));
        }
    }

    private void renderNoProgram() {
        // A non-empty "epg_first_loading" setting selects the loading text over the no-EPG text.
        isEpgLoadingVisible = !isEmpty(Project.getProject().getDBManager().getSettingsValue("epg_first_loading"));
        programTv.setText(channel.getTitle());
        programTimeTv.setText("");
        programEndTv.setText("");
        // INVISIBLE rather than GONE keeps the row's height. The recorded value stops applyTimeRow
        // from showing the empty times again.
        programTimeRowLl.setVisibility(View.INVISIBLE);
        liveTimeRowVisibility = View.INVISIBLE;
        descTv.setText(getStringUI(isEpgLoadingVisible
                ? R.string.anyplayer2_player_epg_loading_desc : R.string.anyplayer2_player_no_epg_desc));
        epgPb.setVisibility(View.INVISIBLE);
        nextLl.setVisibility(View.GONE);
    }

    private void renderSeek() {
        if (seekLl == null) {
            return;
        }
        // Archive mode with archive available always shows the scale. Every other case goes
        // through the timeshift check.
        boolean showScale = activeUI == 2 && archiveExist;
        if (showScale) {
            applyTimeRow(true);
            return;
        }
        renderTimeshiftSeek();
    }

    private void applyTimeRow(boolean showScale) {
        LivePlayerChromeGeometry.TimeRow geo = LivePlayerChromeGeometry.timeRow(showScale);
        seekLl.setVisibility(geo.getSeek() ? View.VISIBLE : View.GONE);
        // Progress views follow the remembered visibility instead of VISIBLE, so a no-program
        // state stays INVISIBLE.
        int progressVis = geo.getProgress() ? liveTimeRowVisibility : View.GONE;
        programTimeTv.setVisibility(progressVis);
        programEndTv.setVisibility(progressVis);
        epgPb.setVisibility(progressVis);
        // With the seek row shown, the time row is forced visible, even if renderNoProgram made it
        // INVISIBLE.
        if (geo.getSeek()) {
            programTimeRowLl.setVisibility(View.VISIBLE);
        }
        applyMobileTimeRow(geo);
    }

    private void applyMobileTimeRow(LivePlayerChromeGeometry.TimeRow geo) {
        // Layouts without the mobile rows skip this step.
        if (mobileSeekLl == null || mobileProgramTimeTv == null) {
            return;
        }
        mobileSeekLl.setVisibility(geo.getSeek() ? View.VISIBLE : View.GONE);
        int progressVis = geo.getProgress() ? mobileLiveTimeRowVisibility : View.GONE;
        mobileProgramTimeTv.setVisibility(progressVis);
        mobileProgramEndTv.setVisibility(progressVis);
        mobileProgramPb.setVisibility(progressVis);
    }

    private void bindSeekRow(String elapsed, String total, float watch, float remain) {
        elapsedTv.setText(elapsed);
        totalTv.setText(total);
        timeBar.setProgress(watch);
        timeBar.setLive(remain);
        // The mobile bar is optional. The main bar views are assumed bound.
        if (mobileTimeBar == null) {
            return;
        }
        mobileElapsedTv.setText(elapsed);
        mobileTotalTv.setText(total);
        mobileTimeBar.setProgress(watch);
        mobileTimeBar.setLive(remain);
    }

    private void bindSeekBuffered(float buffered) {
        timeBar.setBuffered(buffered);
        if (mobileTimeBar != null) {
            mobileTimeBar.setBuffered(buffered);
        }
    }

    private void bindSeekLive(float remain) {
        timeBar.setLive(remain);
        if (mobileTimeBar != null) {
            mobileTimeBar.setLive(remain);
        }
    }

    private void renderTimeshiftSeek() {
        // The snapshot is read as [dvrStart, dvrEnd, streamBase]. It is only taken in archive mode
        // with a player.
        long[] snapshot = activeUI == 2 && player != null ? player.timeshiftChromeSnapshot() : null;
        // A missing snapshot, or a window TimeshiftChrome rejects, hides the scale.
        if (snapshot == null || !TimeshiftChrome.scaleVisible(true, archiveExist, true, snapshot[0], snapshot[1])) {
            applyTimeRow(false);
            return;
        }
        long dvrStart = snapshot[0];
        long dvrEnd = snapshot[1];
        long streamBase = snapshot[2];
        float watch = TimeshiftChrome.progress(dvrStart, dvrEnd, streamBase);
        bindSeekRow(
                Utils.getTimeStr(dvrStart),
                Utils.getTimeStr(dvrEnd),
                watch,
                -1.0F
        );
        bindSeekBuffered(0.0F);
        applyTimeRow(true);
    }

    private String streamFormat() {
        if (player == null) {
            return "";
        }
        Format video = player.getCurrentVideoFormat();
        if (video == null) {
            return "";
        }
        List<String> chips = new ArrayList<>();
        // Only positive values become chips, so unknown height, frame rate or bitrate
        // (Format.NO_VALUE is -1) are left out.
        if (video.height > 0) {
            chips.add(video.height + "p");
        }
        if (video.frameRate > 0) {
            chips.add(Utils.getString(getStringUI(R.string.anyplayer2_player_fps), fpsStr(video.frameRate)));
        }
        long bps = displayBitrate(video.bitrate, player.getBitrateEstimate());
        if (bps > 0) {
            // 2,500,000 bps gives "2.5" in the Mbps string, and 800,000 bps gives "800" in the
            // kbps string. Locale.ENGLISH keeps the decimal point a dot.
            float mbps = bps / 1_000_000f;
            chips.add(mbps >= 1f
                    ? Utils.getString(getStringUI(R.string.anyplayer2_player_mbps), String.format(Locale.ENGLISH, "%.1f", mbps))
                    : Utils.getString(getStringUI(R.string.anyplayer2_player_kbps), String.valueOf(bps / 1000)));
        }
        return PlayerStreamFormat.join(chips);
    }

    static long displayBitrate(int videoBitrate, long liveBitrateEstimate) {
        // The declared format bitrate wins. Otherwise the live estimate is used, clamped at 0.
        // (-1, 3000000) gives 3000000, and (-1, -5) gives 0.
        return videoBitrate > 0 ? videoBitrate : Math.max(liveBitrateEstimate, 0);
    }

    private String fpsStr(float fps) {
        // Rates within 0.05 of a whole number print as integers, so 29.97 gives "30". 12.5 rounds
        // to 13, is 0.5 off, and prints as "12.50".
        int rounded = Math.round(fps);
        return Math.abs(fps - rounded) < 0.05f ? String.valueOf(rounded) : String.format(Locale.ENGLISH, "%.2f", fps);
    }

    public void showChrome() {
        if (chromeLl == null) {
            return;
        }
        // While archive plays from an archive URL, the video time is refreshed first so the chrome
        // shows the current position.
        if (activeUI == 2 && player != null && !player.isPause() && !isEmpty(player.getUrlArchive())) {
            updateVideoTime("showChrome");
        }
        // In mobile portrait the plate is never shown. The chrome layer is removed and the mobile
        // player is rendered instead, but the live timer still starts.
        if (mobilePortrait) {
            chromeVisible = false;
            removeLayer(1);
            chromeLl.setVisibility(View.GONE);
            positionChromePlate(barState());
            hideBadge();
            renderMobilePlayer();
            renderArrowHints();
            if (activeUI == 1) {
                startTimerLive();
            }
            refreshStatusPlateInsets();
            return;
        }
        // The chrome layer is pushed only when the plate goes from hidden to shown;
        // the plate is re-rendered every time.
        boolean wasHidden = !chromeVisible;
        chromeVisible = true;
        if (wasHidden) {
            pushLayer(1);
        }
        hideBadge();
        chromeLl.setVisibility(View.VISIBLE);
        positionChromePlate(barState());
        renderChrome();
        if (activeUI == 1) {
            startTimerLive();
        }
        shiftClock();
        armChromeHide();
        refreshStatusPlateInsets();
    }

    public void hideChrome() {
        if (chromeLl == null) {
            return;
        }
        // The portrait path stops only the chrome timer. Unlike the landscape path it leaves the
        // live timer running and does not shift the clock.
        if (mobilePortrait) {
            chromeVisible = false;
            removeLayer(1);
            chromeLl.setVisibility(View.GONE);
            positionChromePlate(barState());
            renderArrowHints();
            stopChromeTimer();
            refreshStatusPlateInsets();
            return;
        }
        chromeVisible = false;
        removeLayer(1);
        chromeLl.setVisibility(View.GONE);
        positionChromePlate(barState());
        renderArrowHints();
        stopTimerLive();
        stopChromeTimer();
        shiftClock();
        refreshStatusPlateInsets();
    }

    private int barState() {
        // 1 means an options or menu panel (1 to 5) is open and takes priority. 2 means the
        // channels panel or suppressed settings hints. Panels 7 and 8 give 0 unless hints are
        // suppressed.
        boolean panelOpen = panel == 1 || panel == 2 || panel == 3
                || panel == 4 || panel == 5;
        if (panelOpen) {
            return 1;
        }
        if (panel == 6 || settingsHintSuppressed) {
            return 2;
        }
        return 0;
    }

}
