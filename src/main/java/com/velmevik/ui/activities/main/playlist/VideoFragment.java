/*
 * Runs live, archive and timeshift TV playback on the activity's shared player view and draws the
 * overlays around it: the chrome bar, the channel badge, the menu, the option panels, the channels
 * panel, the back-to-live card and a portrait page inflated from a stub. Key, touch and pointer
 * input all change a few shared fields, chiefly activeUI (1 live, 2 archive or paused), panel,
 * chromeVisible and the openedLayers stack, and the render methods repaint from them.
 * applyDeviceLayout picks the TV, landscape-touch or portrait-touch arrangement for each
 * configuration and rebinds handlers to match. java.util.Timer tasks drive refreshes and delayed
 * hides, and each posts its UI work to the main thread.
 */
package com.velmevik.ui.activities.main.playlist;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.player.PlaybackSurface;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.playlist.adapters.ChannelsPanelAdapter;
import com.velmevik.ui.controls.ChannelNumberEntryView;
import com.velmevik.ui.controls.HoldRepeat;
import com.velmevik.ui.controls.LiveScrollIndicator;
import com.velmevik.ui.controls.TimeTextView;
import com.velmevik.ui.controls.imageview.ImageRView;
import com.velmevik.ui.controls.progressbar.AnyPlayer2TimeBar;
import com.velmevik.ui.controls.progressbar.NVProgressBarShort;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.mobile.MobileChoiceSheetView;
import com.velmevik.ui.mobile.MobileFailureView;
import com.velmevik.ui.mobile.MobilePinGate;
import com.velmevik.ui.mobile.library.MobileLibraryPinSheet;
import com.velmevik.ui.mobile.live.MobileLivePlayerSheet;
import com.velmevik.ui.mobile.live.MobilePlayerEpgAdapter;
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.recyclerview.widget.LinearLayoutManager;
import butterknife.ButterKnife;
import com.velmevik.config.IConstants;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.access.FavoriteToggle;
import com.velmevik.main.access.FavoriteTogglePolicy;
import com.velmevik.main.dto.DisplayMetricsItem;
import com.velmevik.main.dto.ProgressItem;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.managers.AppStatusManager;
import com.velmevik.main.managers.ChannelHistory;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.managers.PlayerKillGuard;
import com.velmevik.main.managers.SessionChannels;
import com.velmevik.main.managers.TVProgramManager;
import com.velmevik.main.player.APPlayerOffline;
import com.velmevik.main.player.CaptionsAnswer;
import com.velmevik.main.player.LiveResume;
import com.velmevik.main.player.LiveSession;
import com.velmevik.main.player.PlaybackCenterKind;
import com.velmevik.main.player.PlaybackCenterState;
import com.velmevik.main.player.PlayerBarFigure;
import com.velmevik.main.player.PlayerMenuScrimPolicy;
import com.velmevik.main.player.PlayerStart;
import com.velmevik.main.player.PlayerStartGate;
import com.velmevik.main.player.PlayerStreamFormat;
import com.velmevik.main.player.StreamStatisticsFormat;
import com.velmevik.main.player.TextTrackPolicy;
import com.velmevik.main.server.base.ServerBase;
import com.velmevik.main.start.LiveEntry;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.dialogs.WrongDlgFragment;
import com.velmevik.ui.activities.main.home.AutoStart;
import com.velmevik.ui.activities.main.passwords.AnyPlayer2PinDlgFragment;
import com.velmevik.ui.activities.main.playlist.adapters.ChannelLogoCard;
import com.velmevik.ui.activities.main.playlist.adapters.EpgDayLabelPolicy;
import com.velmevik.ui.activities.main.playlist.channels.ChannelsListFragment;
import com.velmevik.ui.activities.main.playlist.channels.ChannelsTableFragment;
import com.velmevik.ui.activities.main.playlist.channels.base.ChannelsBaseFragment;
import com.velmevik.ui.activities.main.settings.ChannelsView;
import com.velmevik.ui.controls.PlayerActionRow;
import com.velmevik.ui.controls.recycler.layouts.FastLinearLayoutManager;
import com.velmevik.ui.mobile.DeviceClass;
import com.velmevik.ui.mobile.MobilePlayerSurface;
import com.velmevik.ui.mobile.MobilePlayerTouchLayer;
import com.velmevik.ui.mobile.MobileUi;
import com.velmevik.ui.mobile.PlayerTouchPolicy;
import com.velmevik.ui.mobile.library.MobileVodExitPolicy;
import com.velmevik.ui.mobile.live.MobileLandscapeChrome;
import com.velmevik.ui.mobile.live.MobileLiveEntryPolicy;
import com.velmevik.ui.mobile.live.MobileLiveFragment;
import com.velmevik.ui.mobile.live.MobileLiveHandoff;
import com.velmevik.ui.mobile.live.MobilePlayerBandTicker;
import com.velmevik.ui.mobile.live.MobilePlayerChrome;
import com.velmevik.ui.mobile.live.MobilePlayerConfirmCard;
import com.velmevik.ui.mobile.live.MobilePlayerEpgWindow;
import com.velmevik.ui.mobile.live.MobilePlayerFullscreen;
import com.velmevik.ui.mobile.live.MobilePlayerRotation;
import com.velmevik.ui.mobile.live.PlayerActionsRow;
import com.velmevik.ui.mobile.live.PlayerFullscreenButton;
import com.velmevik.ui.mobile.live.TabletLandscapeChrome;
import com.velmevik.ui.mobile.live.TabletLiveHost;
import com.velmevik.ui.mobile.live.TouchChromeMetrics;
import com.velmevik.ui.pointer.PointerPictureClickPolicy;
import com.velmevik.ui.remote.ChannelNumberAnswer;
import com.velmevik.ui.remote.RemoteKeyPolicy;
import com.velmevik.ui.remote.RemoteOverlayPolicy;
import com.velmevik.ui.theme.AnyPlayer2Locale;
import com.velmevik.ui.theme.AnyPlayer2LogoCard;
import com.velmevik.ui.theme.AnyPlayer2Motion;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;
import kotlin.Unit;

public class VideoFragment extends BaseFragment implements AnyPlayer2Theme.Listener, PlaybackSurface, MobilePinGate {

    // A view together with the visibility it had when captured.
    private static final class VisibilitySnapshot {
        final View view;
        final int visibility;

        /**
         * Captures the visibility when the snapshot is made. releaseStatsExclusivity can then put
         * back exactly what enableStatsExclusivity found, whether that was VISIBLE, INVISIBLE or
         * GONE, instead of guessing a default.
         */
        VisibilitySnapshot(View view) {
            this.view = view;
            visibility = view.getVisibility();
        }
    }

    // One selectable row of a player option panel.
    private static final class PlayerOption {
        /**
         * Zero means the row belongs to no section. Stats rows carry a string resource id here,
         * and statsRows and inflateStatsRows start a new header whenever that id differs from the
         * previous row's id.
         */
        final int sectionResId;
        final String label;
        final String hint;
        final boolean selected;
        /**
         * Runs when the row is chosen by key, touch, pointer or sheet tap. addStat gives stats
         * rows an empty body because they only display values.
         */
        final Runnable apply;

        /**
         * Sectionless option, used by the audio, captions and scale panels.
         */
        PlayerOption(String label, String hint, boolean selected, Runnable apply) {
            this(0, label, hint, selected, apply);
        }

        PlayerOption(int sectionResId, String label, String hint, boolean selected, Runnable apply) {
            this.sectionResId = sectionResId;
            this.label = label;
            this.hint = hint;
            this.selected = selected;
            this.apply = apply;
        }
    }

    // One row of the player menu.
    private static final class MenuAction {
        /**
         * Put as plain text into the row's icon TextView by inflateMenuRows. The portrait sheet
         * builds its rows from label and value only, so this field is not used there.
         */
        final String icon;
        final String label;
        /**
         * Secondary text, such as the current audio track or scale name. Several actions pass an
         * empty string.
         */
        final String value;
        /**
         * Executed on Enter, on a touch or pointer click, or on a sheet tap. Most entries close or
         * replace the menu themselves.
         */
        final Runnable run;

        MenuAction(String icon, String label, String value, Runnable run) {
            this.icon = icon;
            this.label = label;
            this.value = value;
            this.run = run;
        }
    }

    /**
     * Equal to the live root tag, so a fragment lookup by either name finds the same instance.
     */
    public static final String VIDEO_FRAGMENT_TAG = MobileLiveEntryPolicy.TV_ROOT_TAG;

    /**
     * Values of the panel field; only one panel is open at a time. The audio, scale, engine, stats
     * and captions values all share the optionLl views, while the menu, channels and confirm
     * panels each have their own container.
     */
    private static final int PANEL_NONE = 0;
    private static final int PANEL_MENU = 1;
    private static final int PANEL_AUDIO = 2;
    private static final int PANEL_SCALE = 3;
    private static final int PANEL_ENGINE = 4;
    private static final int PANEL_STATS = 5;
    private static final int PANEL_CHANNELS = 6;
    private static final int PANEL_CONFIRM_LIVE = 7;
    private static final int PANEL_CAPTIONS = 8;

    /**
     * Values pushed onto openedLayers. topLayer reads the newest entry that is still open to
     * decide what Back closes first.
     */
    private static final int LAYER_CHROME = 1;
    private static final int LAYER_PANEL = 2;

    /**
     * Five seconds, the same delay armChromeHide waits before it hides an idle chrome bar.
     */
    private static final long CHROME_HIDE_MS = 5000L;

    /**
     * Chip separator: a middle dot with one space on each side.
     */
    private static final String DOT = " \u00b7 ";
    /**
     * Tuning for the channels panel: the selection opens three rows below the list top, pages
     * scroll over 320 ms, the recycled pool holds 16 row holders, and warmup starts 2 s after view
     * setup, building 8 holders and prefetching 48 logos. The same numbers appear as literals in
     * scrollChannelIntoView, setChannelSelection and warmChannelsPanel.
     */
    private static final int CHANNELS_PANEL_OPEN_OFFSET = 3;
    private static final int CHANNELS_PANEL_PAGE_MS = 320;
    private static final int CHANNELS_PANEL_VIEW_POOL = 16;
    private static final long CHANNELS_PANEL_WARM_DELAY_MS = 2000L;
    private static final int CHANNELS_PANEL_WARM_ROWS = 8;
    private static final int CHANNELS_PANEL_WARM_LOGOS = 48;
    /**
     * Value of activeUI while playing live. ARCHIVE_MODE_UI (2) covers archive, paused and
     * timeshift playback, and most of the code compares activeUI with the bare numbers 1 and 2.
     */
    public static final int LIVE_MODE_UI = 1;
    /**
     * Five seconds, which matches the period of timerLive.
     */
    public static final int UPDATE_VIDEO_TIME_INFO_PERIOD = 5000;

    /**
     * Display modes as passed to setDisplayMode and named by scaleName: 0 is fit, 1 is zoom, 2 is
     * fill. scaleName names any other value as fit.
     */
    private static final int MODE_FIT = 0;
    private static final int MODE_ZOOM = 1;
    private static final int MODE_FILL = 2;
    /**
     * ConstraintLayout ratio string that derives the height from the width at 16:9.
     * applyTabletPageMetrics writes the same string for the phone stage.
     */
    private static final String VIDEO_STAGE_RATIO = "H,16:9";

    /**
     * Created and registered together in registerPlayerBroadcasts. unregisterPlayerBroadcasts
     * unregisters any that are non-null and then nulls them all, so a null field means that
     * receiver is not registered.
     */
    BroadcastReceiver pausePlayerBroadcastReceiver;
    BroadcastReceiver resumePlayerBroadcastReceiver;
    BroadcastReceiver destroyPlayerBroadcastReceiver;
    BroadcastReceiver stopPlayerBroadcastReceiver;

    /**
     * Dimming layer under an open panel, controlled by syncPanelScrim. On touch layouts a tap on
     * it closes the panel.
     */
    @BindView(R.id.panelScrimV) View panelScrimV;
    @BindView(R.id.rootCl_VideoFrag) ConstraintLayout rootCl;
    @BindView(R.id.channelTv_VideoFrag) TextView channelTv;
    @BindView(R.id.modeBadgeTv_VideoFrag) TextView modeBadgeTv;

    // ── Clock ──
    public static final int ARCHIVE_MODE_UI = 2;
    /**
     * Clock overlay with four possible placements. Utils.setClock decides which variants are
     * visible, and resolveClockView caches the first visible one.
     */
    @BindView(R.id.clockCl_VideoFrag) ConstraintLayout clockCl;
    @BindView(R.id.clock1Tv_ClockView) TimeTextView clock1Tv;
    @BindView(R.id.clock2Tv_ClockView) TimeTextView clock2Tv;
    @BindView(R.id.clock3Tv_ClockView) TimeTextView clock3Tv;
    @BindView(R.id.clock4Tv_ClockView) TimeTextView clock4Tv;
    /**
     * Null while the clock overlay is hidden. positionBadge anchors the badge to the end edge when
     * this field is clock1Tv and to the start edge otherwise.
     */
    TimeTextView clockTv;

    // Seek Time Bar
    @BindView(R.id.timeBar_VideoFrag) AnyPlayer2TimeBar timeBar;
    // TextViews for elapsed and total time
    @BindView(R.id.elapsedTv_VideoFrag) TextView elapsedTv;
    @BindView(R.id.totalTv_VideoFrag) TextView totalTv;

    // Watch TV Time Bar
    @BindView(R.id.programTimeRowLl_VideoFrag) LinearLayout programTimeRowLl;
    /**
     * Programme progress bar of the TV chrome. onViewCreated sets its corner radius fractions to
     * 0.01 and 0.99.
     */
    @BindView(R.id.epgPb_VideoFrag) NVProgressBarShort epgPb;
    @BindView(R.id.programTimeTv_VideoFrag) TextView programTimeTv;
    @BindView(R.id.programEndTv_VideoFrag) TextView programEndTv;

    // Watch Archive Time Bar
    @BindView(R.id.archiveHintsLl_VideoFrag) LinearLayout archiveHintsLl;
    @BindView(R.id.seekLl_VideoFrag) LinearLayout seekLl;

    @BindView(R.id.backHintTv_VideoFrag) TextView backHintTv;
    @BindView(R.id.archiveBackHintTv_VideoFrag) TextView archiveBackHintTv;
    @BindView(R.id.programHintTv_VideoFrag) TextView allChannelsHintTv;
    @BindView(R.id.programHintIconTv_VideoFrag) TextView allChannelsUpHintIconTv;

    // Program Info
    @BindView(R.id.programInfoLl_VideoFrag) LinearLayout programInfoLl;
    @BindView(R.id.nextLl_VideoFrag) LinearLayout nextLl;
    @BindView(R.id.nextCapTv_VideoFrag) TextView nextCapTv;
    @BindView(R.id.nextTimeTv_VideoFrag) TextView nextTimeTv;
    @BindView(R.id.programTv_VideoFrag) TextView programTv;
    @BindView(R.id.nextTitleTv_VideoFrag) TextView nextTitleTv;
    @BindView(R.id.logoFl_VideoFrag) FrameLayout logoFl;
    @BindView(R.id.logoIv_VideoFrag) ImageRView logoIv;
    @BindView(R.id.logoNumberTv_VideoFrag) TextView logoNumberTv;
    @BindView(R.id.badgeLl_VideoFrag) LinearLayout badgeLl;
    @BindView(R.id.badgeNumberTv_VideoFrag) TextView badgeNumberTv;
    @BindView(R.id.badgeProgramTv_VideoFrag) TextView badgeProgramTv;
    @BindView(R.id.badgeTitleTv_VideoFrag) TextView badgeTitleTv;
    /**
     * Collects remote digits. bindChannelNumberEntry routes each change to the Next row and hands
     * the finished number to playChannelByNumber.
     */
    @BindView(R.id.channelNumberEntryV_VideoFrag) ChannelNumberEntryView channelNumberEntryV;

    @BindView(R.id.descTv_VideoFrag) TextView descTv;

    @BindView(R.id.formatTv_VideoFrag) TextView formatTv;

    /**
     * Bottom chrome bar for the TV and landscape layouts. On the portrait page it stays GONE, and
     * the mobile band shows the same data instead.
     */
    @BindView(R.id.chromeLl_VideoFrag) LinearLayout chromeLl;
    @BindView(R.id.chromeHeaderDividerV_VideoFrag) View chromeHeaderDividerV;
    @BindView(R.id.liveHintsLl_VideoFrag) LinearLayout liveHintsLl;
    /**
     * Gradient plate drawn behind the chrome. positionChromePlate shows it only when
     * PlayerMenuScrimPolicy allows for the current chrome and panel state.
     */
    @BindView(R.id.chromePlateV_VideoFrag) View chromePlateV;

    @BindView(R.id.chromeHintSlotFl_VideoFrag) FrameLayout chromeHintSlotFl;
    @BindView(R.id.groupHintIconTv_VideoFrag) TextView groupHintIconTv;
    @BindView(R.id.mobileBandCl_VideoFrag) ConstraintLayout mobileBandCl;
    @BindView(R.id.chromeHintDividerV_VideoFrag) View chromeHintDividerV;
    @BindView(R.id.recentHintIconTv_VideoFrag) TextView recentHintIconTv;
    @BindView(R.id.channelsHintIconTv_VideoFrag) TextView channelsHintIconTv;
    @BindView(R.id.recentHintTv_VideoFrag) TextView recentHintTv;
    @BindView(R.id.groupHintTv_VideoFrag) TextView groupHintTv;
    @BindView(R.id.channelsHintDividerV_VideoFrag) View channelsHintDividerV;
    @BindView(R.id.menuHintIconTv_VideoFrag) TextView menuHintIconTv;
    @BindView(R.id.menuHintDividerV_VideoFrag) View menuHintDividerV;
    @BindView(R.id.menuHintTv_VideoFrag) TextView menuHintTv;
    /**
     * Menu side panel. inflateMenuRows fills menuRowsLl from menuActions and keeps menuRows in the
     * same order, so index i refers to the same action in both lists.
     */
    @BindView(R.id.menuLl_VideoFrag) LinearLayout menuLl;
    @BindView(R.id.menuPanelHintTv_VideoFrag) TextView menuPanelHintTv;
    @BindView(R.id.menuSv_VideoFrag) ScrollView menuSv;
    @BindView(R.id.menuRowsLl_VideoFrag) LinearLayout menuRowsLl;
    @BindView(R.id.menuTitleTv_VideoFrag) TextView menuTitleTv;
    @BindView(R.id.menuArchiveStateTv_VideoFrag) TextView menuArchiveStateTv;
    @BindView(R.id.menuPositionTv_VideoFrag) TextView menuPositionTv;
    /**
     * Option panel shared by audio, captions, scale and stats. optionRows holds one view for each
     * entry of options, in the same order, and renderOptions relies on that pairing.
     */
    @BindView(R.id.optionLl_VideoFrag) LinearLayout optionLl;
    @BindView(R.id.optionPanelHintTv_VideoFrag) TextView optionPanelHintTv;
    @BindView(R.id.optionHintDividerV_VideoFrag) View optionHintDividerV;
    @BindView(R.id.optionCloseTv_VideoFrag) TextView optionCloseTv;
    @BindView(R.id.optionSv_VideoFrag) ScrollView optionSv;
    @BindView(R.id.optionRowsLl_VideoFrag) LinearLayout optionRowsLl;
    @BindView(R.id.optionEmptyTv_VideoFrag) TextView optionEmptyTv;
    @BindView(R.id.optionTitleTv_VideoFrag) TextView optionTitleTv;
    /**
     * Channels panel. channelsRv lists the adapter's channels, and sizeChannelsPanel sets the
     * height of channelsListFrame to a whole number of rows.
     */
    @BindView(R.id.channelsLl_VideoFrag) LinearLayout channelsLl;
    @BindView(R.id.channelsPanelHintTv_VideoFrag) TextView channelsPanelHintTv;
    @BindView(R.id.channelsListFrame_VideoFrag) FrameLayout channelsListFrame;
    @BindView(R.id.channelsRv_VideoFrag) FastRecyclerView channelsRv;
    @BindView(R.id.channelsScrollIndicatorV_VideoFrag) LiveScrollIndicator channelsScrollIndicatorV;
    @BindView(R.id.channelsTitleTv_VideoFrag) TextView channelsTitleTv;
    @BindView(R.id.channelsPositionTv_VideoFrag) TextView channelsPositionTv;
    /**
     * Back-to-live card with Yes and No buttons. confirmLiveChecked tells which button the remote
     * has focused.
     */
    @BindView(R.id.confirmLl_VideoFrag) LinearLayout confirmLl;
    @BindView(R.id.confirmPanelHintTv_VideoFrag) TextView confirmPanelHintTv;
    @BindView(R.id.confirmHintDividerV_VideoFrag) View confirmHintDividerV;
    @BindView(R.id.confirmTitleTv_VideoFrag) TextView confirmTitleTv;
    @BindView(R.id.confirmTextTv_VideoFrag) TextView confirmTextTv;
    @BindView(R.id.confirmButtonsLl_VideoFrag) LinearLayout confirmButtonsLl;
    @BindView(R.id.confirmYesTv_VideoFrag) TextView confirmYesTv;
    @BindView(R.id.confirmNoTv_VideoFrag) TextView confirmNoTv;

    // Mobile layout
    @BindView(R.id.mobileRootCl_VideoFrag) ConstraintLayout mobileRootCl;
    /**
     * Portrait video area. While the mobile bindings are on, its touches go through
     * bindPlayerTouch with the VIDEO target.
     */
    @BindView(R.id.mobileVideoStageFl_VideoFrag) FrameLayout mobileVideoStageFl;
    @BindView(R.id.mobileActionsDividerV_VideoFrag) View mobileActionsDividerV;
    @BindView(R.id.mobileActionsLl_VideoFrag) LinearLayout mobileActionsLl;
    @BindView(R.id.mobileActionsSv_VideoFrag) HorizontalScrollView mobileActionsSv;
    @BindView(R.id.mobileCategoriesBtnLl_VideoFrag) LinearLayout mobileCategoriesBtnLl;
    @BindView(R.id.mobileChannelTv_VideoFrag) TextView mobileChannelTv;
    @BindView(R.id.mobileChannelsBtnLl_VideoFrag) LinearLayout mobileChannelsBtnLl;
    @BindView(R.id.mobileDescTv_VideoFrag) TextView mobileDescTv;
    @BindView(R.id.mobileElapsedTv_VideoFrag) TextView mobileElapsedTv;
    @BindView(R.id.mobileEpgBoxFl_VideoFrag) FrameLayout mobileEpgBoxFl;
    @BindView(R.id.mobileEpgDayTv_VideoFrag) TextView mobileEpgDayTv;
    @BindView(R.id.mobileEpgDividerV_VideoFrag) View mobileEpgDividerV;
    @BindView(R.id.mobileEpgEmptyTv_VideoFrag) TextView mobileEpgEmptyTv;
    @BindView(R.id.mobileEpgHeadLl_VideoFrag) LinearLayout mobileEpgHeadLl;
    @BindView(R.id.mobileEpgRv_VideoFrag) RecyclerView mobileEpgRv;
    @BindView(R.id.mobileFailureFl_VideoFrag) View mobileFailureFl;
    @BindView(R.id.mobileFormatTv_VideoFrag) TextView mobileFormatTv;
    @BindView(R.id.mobileFullscreenBtnFl_VideoFrag) FrameLayout mobileFullscreenBtnFl;
    @BindView(R.id.mobileFullscreenBtnLl_VideoFrag) LinearLayout mobileFullscreenBtnLl;
    @BindView(R.id.mobileFullscreenIconTv_VideoFrag) TextView mobileFullscreenIconTv;
    @BindView(R.id.mobileGuideBtnLl_VideoFrag) LinearLayout mobileGuideBtnLl;
    @BindView(R.id.mobileHistoryBtnLl_VideoFrag) LinearLayout mobileHistoryBtnLl;
    @BindView(R.id.mobileInfoLl_VideoFrag) LinearLayout mobileInfoLl;
    @BindView(R.id.mobileLiveBtnLl_VideoFrag) LinearLayout mobileLiveBtnLl;
    @BindView(R.id.mobileLogoFl_VideoFrag) FrameLayout mobileLogoFl;
    @BindView(R.id.mobileLogoIv_VideoFrag) ImageRView mobileLogoIv;
    @BindView(R.id.mobileModeTv_VideoFrag) TextView mobileModeTv;
    @BindView(R.id.mobileMoreBtnLl_VideoFrag) LinearLayout mobileMoreBtnLl;
    @BindView(R.id.mobileNextLl_VideoFrag) LinearLayout mobileNextLl;
    @BindView(R.id.mobileNextTimeTv_VideoFrag) TextView mobileNextTimeTv;
    @BindView(R.id.mobileNextTitleTv_VideoFrag) TextView mobileNextTitleTv;
    @BindView(R.id.mobilePauseBtnLl_VideoFrag) LinearLayout mobilePauseBtnLl;
    @BindView(R.id.mobilePinFl_VideoFrag) View mobilePinFl;
    @BindView(R.id.mobileProgramEndTv_VideoFrag) TextView mobileProgramEndTv;
    @BindView(R.id.mobileProgramPb_VideoFrag) NVProgressBarShort mobileProgramPb;
    @BindView(R.id.mobileProgramTimeTv_VideoFrag) TextView mobileProgramTimeTv;
    @BindView(R.id.mobileProgramTv_VideoFrag) TextView mobileProgramTv;
    @BindView(R.id.mobileSearchBtnLl_VideoFrag) LinearLayout mobileSearchBtnLl;
    @BindView(R.id.mobileSeekLl_VideoFrag) LinearLayout mobileSeekLl;
    /**
     * Host view wrapped by mobileSheet, the portrait bottom sheet that takes the place of the menu
     * and option panels.
     */
    @BindView(R.id.mobileSheetV_VideoFrag) MobileChoiceSheetView mobileSheetV;
    @BindView(R.id.mobileTimeBar_VideoFrag) AnyPlayer2TimeBar mobileTimeBar;
    @BindView(R.id.mobileTotalTv_VideoFrag) TextView mobileTotalTv;

    /**
     * Created on the first refreshMobileEpg call and reused across rebuilds.
     */
    private MobilePlayerEpgAdapter mobileEpgAdapter;
    /**
     * Built in ensureMobileLayer once the stub is inflated. It is null before that, and also when
     * the layout has no failure view.
     */
    private MobileFailureView mobileFailure;
    /**
     * Answer still owed to the PIN sheet. answerChannelCode clears the field before calling it, so
     * each answer is delivered at most once.
     */
    private MobilePinGate.Answer mobilePinAnswer;
    private MobileLibraryPinSheet mobilePinSheet;
    private MobileLivePlayerSheet mobileSheet;
    /**
     * Current state of the dock wiring. setMobileBindingsEnabled returns early when asked for the
     * state it already has.
     */
    private boolean mobileBindingsEnabled;
    private boolean mobileLandscape;
    /**
     * Whether the landscape touch handlers are bound, so that setMobileLandscapeTouch rebinds only
     * when the state changes.
     */
    private boolean mobileLandscapeZonesBound;
    private boolean mobilePortrait;
    /**
     * Landscape touch layout on a tablet-class smallest width. TouchChromeMetrics sizes the bars
     * and panels from this flag.
     */
    private boolean mobileTablet;
    /**
     * True only while dismissSheet runs, which lets onMobileSheetDismissed tell dismissals started
     * by code from those started by the user.
     */
    private boolean mobileSheetClosingFromCode;
    /**
     * Three states: null means never bound in this view, true means bound, false means released.
     * onDestroyView resets it to null.
     */
    private Boolean phoneTouchBindings;
    /**
     * Set when the PIN sheet hid a visible landscape chrome, so that answerChannelCode shows the
     * chrome again afterwards.
     */
    private boolean pinHidChrome;

    /**
     * 1 while playing live, 2 for archive, paused or timeshift playback. remoteMode, the mode
     * badge and most of the key handling branch on it.
     */
    int activeUI;
    /**
     * True when the channel's tvgRec is non-zero. When false, pausing and left/right seeking go
     * through the player's timeshift instead of archive URLs.
     */
    boolean archiveExist;
    boolean backKeyPressed;
    long centerKeyDownTime;
    /**
     * True while the channels panel lists recent history rather than the current group. An empty
     * history leaves it false.
     */
    boolean channelsPanelHistory;
    /**
     * Set when playback went straight back into the archive after a seek, so the pending
     * after-scroll timer skips its own restart once.
     */
    boolean playArchiveManuallyFlag;
    /**
     * True while the left or right key is held down, so repeated key-down events do not start a
     * second seek.
     */
    boolean scrollLeft;
    boolean scrollRight;
    /**
     * Seek step in ms: 30 s for the first press, then 10 min for each repeat tick of the scroll
     * timers.
     */
    long scrollTime;
    /**
     * Marks that the archive position was moved by seeking. playVideoAfterPause then restarts the
     * archive at that position instead of simply continuing.
     */
    boolean scrolledFlag;
    /**
     * True while a seek is in progress. The chrome-hide and pause-progress timers skip their work
     * while it is set.
     */
    boolean scrollingFlag;
    APPlayerImpl player;
    /**
     * Player passed in by adoptPlayer. initializePlayer takes it and clears the field.
     */
    private APPlayerImpl handedPlayer;
    /**
     * Set when initializePlayer adopted a handed player. onCreate then skips starting playback.
     */
    private boolean playerAdopted;
    /**
     * Makes sure the hierarchy listener on the player surface is installed only once per fragment.
     */
    private boolean playerSurfaceWatched;
    /**
     * Set by onCreate when PlayerStartGate deferred the start. onViewCreated clears it and tries
     * the start again.
     */
    private boolean playbackStartPending;
    private boolean frameResizeWatched;
    /**
     * True while toggleFullscreen holds the activity in user landscape. releaseFullscreen unlocks
     * the orientation again.
     */
    private boolean fullscreenHeld;
    /**
     * In-place fullscreen. It makes usesMobilePlayerPage return false except inside a tablet
     * window.
     */
    private boolean pageFullscreen;
    /**
     * Pointer bridges for the open panel's rows and for the screen-level chrome. Each one is
     * cleared before it is replaced.
     */
    private AnyPlayer2PointerBridge pointerPanel;
    private AnyPlayer2PointerBridge pointerScreen;

    // Timers
    Timer timerAfterScroll;
    /**
     * Each timer below is started by its own start method, which returns early while the field is
     * non-null, and cancelled by the matching stop method.
     */
    Timer timerBadge;
    Timer timerChrome;
    Timer timerLive;
    Timer timerPause;
    Timer timerScrollChannels;
    Timer timerStats;
    /**
     * Hold-to-repeat seeking for timeshift on channels without archive. Each repeat calls
     * stepTimeshift, which moves 30 s.
     */
    private final HoldRepeat timeshiftSeekBackward = HoldRepeat.repeating(KeyEvent.KEYCODE_DPAD_LEFT,
            () -> stepTimeshift(false));
    private final HoldRepeat timeshiftSeekForward = HoldRepeat.repeating(KeyEvent.KEYCODE_DPAD_RIGHT,
            () -> stepTimeshift(true));
    Timer timerScrollLeft;
    Timer timerScrollRight;

    /**
     * Channel this screen plays. It is updated each time playback switches channel; the selection
     * made while scrolling lives in ChannelsManager instead.
     */
    ChannelItem channel;

    /**
     * Running height animation of a panel. applyPanelHeight cancels it before starting another
     * one.
     */
    private ValueAnimator panelHeightAnimator;
    /**
     * When true, the next applyPanelHeight jumps straight to the new height instead of animating.
     * That call resets the flag.
     */
    private boolean panelOpening;
    private int panel = PANEL_NONE;
    /**
     * Stack of opened layers, newest last, with each value present at most once. pushLayer and
     * removeLayer keep it in that shape.
     */
    private final List<Integer> openedLayers = new ArrayList<>();

    private int menuIndex;
    /**
     * True while a menu or option panel slides out. dispatchKeyEvent swallows every key until the
     * flag clears.
     */
    private boolean menuLeaving;
    private int optionIndex;
    /**
     * Whether the open option panel came from a remote key. RemoteOverlayPolicy uses it to decide
     * whether closing goes back to the frame or to the menu.
     */
    private boolean optionsOpenedByRemote;
    private boolean settingsOpenedByRemote;
    /**
     * Focused confirm button, true for Yes. openConfirmLive resets it to Yes each time the card
     * opens.
     */
    private boolean confirmLiveChecked = true;
    /**
     * Set when stats were opened from the chrome rather than from the menu, so closing them
     * returns to the frame.
     */
    private boolean statsOpenedFromChrome;
    private boolean statsExclusive;
    /**
     * Visibility of the views hidden for the stats panel. They are restored in the same order when
     * exclusivity ends.
     */
    private final List<VisibilitySnapshot> statsHiddenViews = new ArrayList<>();

    /**
     * Visibility the programme time row should have when it is shown. It is INVISIBLE when there
     * is no EPG entry, so the row keeps its space.
     */
    int liveTimeRowVisibility = View.VISIBLE;
    int mobileLiveTimeRowVisibility = View.VISIBLE;
    /**
     * Set through setRemoteHintSuppressed. It hides the arrow hints and moves the chrome bar to
     * its panel-open geometry.
     */
    private boolean settingsHintSuppressed;

    /**
     * Wall-clock time of the last keepChrome rearm, used to limit rearming to once per second.
     */
    private long chromeKeptAt;
    private boolean chromeVisible;
    /**
     * Incremented by every arm and stop, so a badge-hide task that fires late sees a changed
     * number and does nothing.
     */
    private long badgeHideGeneration;
    private long scrollChannelsGeneration;

    private Runnable channelsPanelLogosWarmRunnable;
    private Runnable channelsPanelRowsWarmRunnable;

    /**
     * Cache keys for refreshMobileEpg: the channel listed last, and the next programme start or
     * stop time after which the list must be rebuilt.
     */
    private int mobileEpgChannelId = -1;
    private long mobileEpgNextBoundaryMs = Long.MAX_VALUE;
    private boolean mobileEpgDirty = true;
    /**
     * Channel index that startTest begins from.
     */
    int test_start = 0;

    /**
     * Texts from the latest EPG loading notification. The portrait band shows the title while the
     * first load is running.
     */
    private String epgLoadingTitle = "";
    private String epgLoadingProgress = "";

    private final List<MenuAction> menuActions = new ArrayList<>();
    private final List<View> menuRows = new ArrayList<>();
    private final List<PlayerOption> options = new ArrayList<>();
    private final List<View> optionRows = new ArrayList<>();
    /**
     * Built with the application context when the fragment is constructed, so it exists before any
     * view and survives view recreation.
     */
    private final ChannelsPanelAdapter channelsAdapter = new ChannelsPanelAdapter(IPTVApplication.getAppContext());
    /**
     * Measured distance in px between the tops of two channel rows. Zero forces channelsRowStride
     * to measure again.
     */
    private int channelsRowStride = 0;

	/**
	 * True for either touch layout, and false for the TV remote layout.
	 */
	private boolean mobileTouchUi() {
		return mobilePortrait || mobileLandscape;
	}

	/**
	 * Counters used only by startTest while it steps through the channels.
	 */
	class StatInfo {
		int i = 0;
		int success = 0;
		int bad = 0;
		int badError = 0;
		int badTimeout = 0;
		int rebuffering = 0;
		int error404 = 0;
		boolean repeat = false;
		boolean rendered = false;
		String bufferKey = null;
		Date start = null;
	}
	StatInfo mStat = new StatInfo();

	public VideoFragment() {
		// BaseFragment setting. applyDeviceLayout later replaces it for each layout, using
		// MobileVodExitPolicy.
		useDoubleBack = true;
	}
	/**
	 * Creates or adopts the player and decides whether playback starts now, waits for the view, or
	 * is not needed at all.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.log("Video", "onCreate()", "Video frag", 1);
		// After process death in the player, PlayerKillGuard reports the kill once. The restored
		// screen is then dropped and live TV is reopened as the navigation root instead of being
		// resumed.
		if (savedInstanceState != null && PlayerKillGuard.consumeKilledInPlayer()) {
			L.log("Video", "onCreate(): Error! : STRANGE_VIDEO_BUG : -> back()", "Video frag", 4);
			showProgress(false);
			releasePlayer();
			reopenAfterKilledInPlayer();
			return;
		}
		// The player must exist before anything tries to start it, and ChannelsManager must be
		// started for the channel lookups that follow.
		initializePlayer();
		ChannelsManager.shared().start();
		// An adopted player keeps its running stream, so no new start is issued.
		if (playerWasAdopted()) {
			L.log("Video", "onCreate(): плеер принят от прежнего экрана : запуск не нужен", "Video frag", 1);
			return;
		}
		// DEFER means the activity has no player yet. The start is retried from onViewCreated.
		PlayerStart start = PlayerStartGate.decide(player);
		if (start == PlayerStart.DEFER) {
			L.log("Video", "onCreate(): плеера ещё нет (перезапуск активити) : старт отложен до onViewCreated()", "Video frag", 1);
			playbackStartPending = true;
			return;
		}
		startPlayback(start);
	}
	/**
	 * Carries out the start decision. An archive programme handed over from the live list takes
	 * priority over the decision, except for DEFER, so the handoff is not consumed while there is
	 * nothing to play it on.
	 */
	private void startPlayback(PlayerStart start) {
		if (start != PlayerStart.DEFER && playMobileArchiveHandoff()) return;
		switch (start) {
			case PLAY:
				playVideo("onCreate()");
				return;
			// A paused replacement player is left paused until the user resumes it.
			case HOLD_REPLACEMENT_PAUSE:
				L.log("Video", "startPlayback(): replacement на паузе : запуск отложен", "Video frag", 1);
				return;
			case RESUME_REPLACEMENT:
				player.resume();
				return;
			// Reached for DEFER and for any decision this switch does not handle.
			default:
				L.log("Video", "startPlayback(): Error! : плеера нет : запуск пропущен", "Video frag", 4);
		}
	}
	/**
	 * Consumes a programme handed over from the live list and plays it from its start, but only
	 * when it belongs to the current channel, the channel records archive and the programme has
	 * fully ended. Example: a 20:00-21:00 programme plays at 21:30, while at 20:30 its stop lies
	 * in the future and false is returned. The handoff is consumed before these checks, so a
	 * refused one is dropped.
	 */
	private boolean playMobileArchiveHandoff() {
		TVProgramItem program = MobileLiveHandoff.consumeArchive();
		if (program == null || player == null) return false;
		ChannelItem current = ChannelsManager.shared().getCurrentChannel();
		long now = AnyPlayer2Time.nowMs();
		if (current == null || program.getChannelId() != current.getId() ||
				current.getTvgRec() == 0 || program.getStop() > now ||
				program.getStart() > now) return false;
		// Switches to archive mode first, so any render triggered by the start shows archive
		// state. scrolledFlag marks a position chosen by seeking.
		activeUI = 2;
		scrolledFlag = true;
		scrollingFlag = false;
		// Clears any pause so the archive plays, then sets the time, start, end and programme
		// start to the programme's bounds before playVideoArchive reads them.
		player.setPauseFlag(false);
		player.setVideoTime(program.getStart(), "mobile live archive handoff");
		player.setVideoTimeStart(program.getStart(), "mobile live archive handoff");
		player.setVideoTimeEnd(program.getStop());
		player.setTVProgramStart(program.getStart());
		player.playVideoArchive("mobile live archive handoff", true);
		return true;
	}
	/**
	 * Inflates the layout and binds the view fields with ButterKnife. ensureMobileLayer binds
	 * again later, once the stub has added the mobile views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video, container, false);
		unbinder = ButterKnife.bind(this, view);
		return view;
	}
	/**
	 * Runs the per-view setup first, then any start that onCreate deferred because the player did
	 * not exist yet.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onViewCreated();
		if (!playbackStartPending) return;
		playbackStartPending = false;
		L.log("Video",
				"onViewCreated(): отложенный старт после перезапуска активити", "Video frag", 1);
		// The gate is asked again, because the player may exist now that the setup has run
		// initializePlayer.
		startPlayback(PlayerStartGate.decide(player));
	}
	/**
	 * Relayouts after a configuration change, such as a rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (rootCl == null) return;
		// Posted so that applyDeviceLayout reads the sizes of the new configuration. isAdded
		// covers a detach that happens in between.
		rootCl.post(() -> {
			if (isAdded()) applyDeviceLayout();
		});
	}
	/**
	 * Tear-down order: cancel pending digit input, unlock the orientation, drop stats exclusivity
	 * without restoring views that are about to be destroyed, stop warmup and seek repeats, then
	 * unhook every listener before the base class unbinds the views.
	 */
	@Override public void onDestroyView() {
		cancelChannelNumberEntry();
		releaseFullscreen();
		releaseStatsExclusivity(false);
		cancelChannelsPanelWarmup();
		cancelTimeshiftSeek();
		if (menuLl != null) menuLl.animate().cancel();
		if (optionLl != null) optionLl.animate().cancel();
		menuLeaving = false;
		setMobileBindingsEnabled(false);
		setPhoneTouchBindingsEnabled(false);
		// Reset to null rather than false, so the next view binds the touch targets from scratch.
		phoneTouchBindings = null;
		setMobileLandscapeTouch(false);
		if (timeBar != null) timeBar.setScrubListener(null);
		if (pointerScreen != null) pointerScreen.clear();
		if (pointerPanel != null) pointerPanel.clear();
		pointerScreen = null;
		pointerPanel = null;
		mobilePortrait = false;
		mobileLandscape = false;
		frameResizeWatched = false;
		// The activity's player view outlives this view, so it is resized back to the non-portrait
		// layout.
		applyPlayerSurfaceLayout(false);
		super.onDestroyView();
	}
	/**
	 * Removes the broadcast receivers when the fragment itself is destroyed.
	 */
	@Override
	public void onDestroy() {
		// The receivers are registered with the app-wide LocalBroadcastManager and would otherwise
		// keep calling into a destroyed fragment.
		unregisterPlayerBroadcasts();
		super.onDestroy();
	}
	/**
	 * Starts listening for theme changes. onStop removes the listener, so theme changes repaint
	 * only while the fragment is started.
	 */
	@Override
	public void onStart() {
		super.onStart();
		AnyPlayer2Theme.addListener(this);
	}
	/**
	 * Repaints the chrome after a theme change.
	 */
	@Override public void onAnyPlayer2ThemeChanged() {
		View view = getView();
		// Posted so the repaint runs on the main thread after the theme change finishes. Without a
		// view there is nothing to repaint.
		if (view != null) view.post(this::renderChrome);
	}
	/**
	 * Swaps a disallowed automatic channel, reconnects the player callback, resumes playback, and
	 * restores a stats panel that was open.
	 */
	@Override
	public void onResume() {
		// Runs before the base resume, so the base class already sees the replacement channel.
		replaceBlockedChannelForResume();
		super.onResume();
		if (player != null) {
			// The callback is installed again on each resume so player events reach this instance.
			setCallback();
			player.onResume();
			resumePlaybackAfterReturn();
		}
		// onStop cancelled the stats timer. A stats panel that is still open is refreshed again,
		// and the other surfaces are hidden again.
		if (panel == PANEL_STATS) {
			startStatsTimer();
			enforceStatsExclusivity();
		}
	}
	/**
	 * Pauses the player and stops the channel list's own scrolling while the screen is not in
	 * front.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (channelsRv != null) channelsRv.stop();
		if (player != null) player.onPause();
	}
	/**
	 * Reconnects a player that was re-created elsewhere before resuming it.
	 */
	@Override
	public void onReInitPlayer() {
		super.onReInitPlayer();
		if (player != null) {
			setCallback();
			player.resume();
		}
	}
	/**
	 * When the current channel was chosen automatically and ChannelHistory no longer allows it,
	 * switches to AutoStart's pick, starts it live and shows the badge. A channel the user chose
	 * is left alone, and nothing happens when no replacement exists.
	 */
	public void replaceBlockedChannelForResume() {
		if (ChannelsManager.shared().isCurrentChannelChosenByUser()) return;
		if (ChannelHistory.isAllowed(ChannelsManager.shared().getCurrentChannel())) return;
		ChannelItem replacement = AutoStart.channelForAutoStart();
		if (replacement == null) return;
		ChannelsManager.shared().applyAutomaticReplacement(replacement);
		L.log("Video", "replaceBlockedChannelForResume(): " + Utils.getCIN(replacement), "Video frag");
		channel = ChannelsManager.shared().getCurrentChannel();
		SessionChannels.remember(channel);
		archiveExist = channel != null && channel.getTvgRec() != 0;
		playVideo("replaceBlockedChannelForResume()");
		showBadge();
		armBadgeHide();
	}
	/**
	 * Decides how playback continues when the screen returns: LiveResume may veto it, a closed
	 * session is reopened, archive mode resumes timeshift or continues the archive, and live mode
	 * restarts the live stream.
	 */
	private void resumePlaybackAfterReturn() {
		if (!LiveResume.mayResume(player)) {
			L.log("Video", "resumePlaybackAfterReturn(): пауза, уже играет или канал закрыт : -> return", "Video frag", 1);
			return;
		}
		if (LiveResume.isClosed(player)) {
			LiveResume.reopenIfClosed(player, "VideoFragment.onResume()");
			return;
		}
		// Timeshift resume is tried first because timeshift playback also runs in mode 2.
		if (activeUI == 2) {
			if (player.resumeTimeshift()) {
				L.log("Video", "resumePlaybackAfterReturn(): TIMESHIFT : -> resumeTimeshift()", "Video frag", 1);
				return;
			}
			L.log("Video", "resumePlaybackAfterReturn(): ARCHIVE_MODE_UI : -> setVideoPlay()", "Video frag", 1);
			setVideoPlay();
			return;
		}
		L.log("Video", "resumePlaybackAfterReturn(): LIVE_MODE_UI : -> playVideo()", "Video frag", 1);
		playVideo("resumePlaybackAfterReturn()");
	}
	/**
	 * Releases the player on request, after stopping any seek repeat.
	 */
	@Override
	public void onReleasePlayer() {
		super.onReleasePlayer();
		// Seek repeats are cancelled first so that none fires against a released player.
		cancelTimeshiftSeek();
		if (player != null) player.releasePlayer(true);
	}
	/**
	 * Stops the underlying player and then releases the wrapper.
	 */
	@Override
	public void onStopPlayer() {
		super.onStopPlayer();
		if (player != null) {
			if (player.getPlayer() != null) player.getPlayer().stop();
			player.releasePlayer(true);
		}
	}
	/**
	 * Restarts a stopped stream when the main screen asks for it, for example after a server
	 * update.
	 */
	@Override
	public void restartPlayerFromMain() {
		super.restartPlayerFromMain();
		if (player == null) return;
		L.log("Video", "restartPlayerFromMain(): -> player.playStoppedVideo()", "ServerUpdating");
		L.log("Video", "restartPlayerFromMain()", "Video Errors", 4);
		// Restarts the stopped stream with all three flags false.
		player.playStoppedVideo(false, false, false);
	}
	/**
	 * Stops everything that ticks while the screen is hidden.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Every periodic timer is stopped here so none keeps posting to the activity while the
		// screen is hidden; the badge and the clocks stop as well.
		AnyPlayer2Theme.removeListener(this);
		stopTimerLive();
		stopTimerPause();
		stopChromeTimer();
		stopStatsTimer();
		hideBadge();
		stopTimerScrollChannels();
		Utils.stopClock(clock1Tv, clock2Tv, clock3Tv, clock4Tv);
	}
	/**
	 * Resets all state that belongs to a view, because the fragment can outlive its view on the
	 * back stack or across a configuration change. It then lays out the screen and shows the badge
	 * for the current channel.
	 */
	private void onViewCreated() {
		setWindowFlagNoLimits();
		AnyPlayer2Motion.install(rootCl);
		// onCreate may have run before the activity had its player view.
		if (player == null) initializePlayer();
		// Warms the image cache with the first 48 channel logos at 210 by 210.
		Project.getProject().getImageManager().prefetchChannelLogos(ChannelsManager.shared().getCurrentChannels(), 48, 210, 210);
		// Timer references from an earlier view are dropped, so the start methods, which return
		// early while a field is non-null, create fresh timers.
		timerLive = null;
		timerPause = null;
		timerScrollChannels = null;
		Utils.setClock(clockCl,clock1Tv, clock2Tv, clock3Tv, clock4Tv, true, getActivity());
		resolveClockView();
		positionBadge();
		scrolledFlag = false;
		scrollingFlag = false;
		isEpgLoadingVisible = false;
		backKeyPressed = false;
		centerKeyDownTime = 0;
		// No panel or layer survives a view recreation, so every overlay container starts hidden.
		panel = PANEL_NONE;
		openedLayers.clear();
		badgeLl.setVisibility(View.GONE);
		chromeLl.setVisibility(View.GONE);
		chromePlateV.setVisibility(View.GONE);
		liveHintsLl.setVisibility(View.GONE);
		archiveHintsLl.setVisibility(View.GONE);
		menuLl.setVisibility(View.GONE);
		optionLl.setVisibility(View.GONE);
		channelsLl.setVisibility(View.GONE);
		confirmLl.setVisibility(View.GONE);
		chromeVisible = false;
		epgPb.setMinRadius(0.01f);
		epgPb.setMaxRadius(0.99f);
		// Channels panel setup, warmup, digit entry and pointer binding all need the bound views.
		initChannelsPanel();
		warmChannelsPanel();
		bindChannelNumberEntry();
		bindScreenPointer();
		channel = ChannelsManager.shared().getCurrentChannel();
		SessionChannels.remember(channel);
		// Without a current channel nothing below can render, so setup stops here.
		if (channel == null) {
			L.log("Video", "onViewCreated(): Error! : channel = null : -> back()", "Video frag", 4);
			return;
		}
		archiveExist = channel.getTvgRec() != 0;
		// A non-empty archive URL means the player is already playing from the archive.
		if (player != null && player.getPlayer() != null) activeUI = isEmpty(player.getUrlArchive()) ? 1 : 2;
		else {
			L.log("Video", "onViewCreated(): Error! : player = null : LIVE_MODE_UI", "Video frag", 4);
			activeUI = 1;
		}
		L.log("Video", "onViewCreated(): " + getActiveUIName() + " : " + Utils.getCIN(channel) + " : archiveExist = " + archiveExist, "Video frag");
		styleChrome();
		applyDeviceLayout();
		showBadge();
		armBadgeHide();
		// A paused player without a live ExoPlayer, or in a replacement state, belongs to a closed
		// session. The chrome is shown in archive mode without touching the stream; otherwise the
		// normal pause path runs.
		if (player != null && player.isPause()) {
			if (player.getPlayer() == null || player.hasReplacementState()) {
				L.log("Video", "onViewCreated(): player.isPause = true : сессия закрыта : -> showChrome()", "Video frag", 1);
				activeUI = 2;
				showChrome();
				showProgress(false);
			}
			else {
				L.log("Video", "onViewCreated(): player.isPause = true : -> setVideoPause()", "Video frag", 1);
				setVideoPause("onViewCreated()");
			}
		}
	}
	/**
	 * Whether finger input owns the screen: either touch layout, or a phone-class configuration
	 * even when neither layout is active.
	 */
	private boolean fingerOwnsScreen() {
		return mobileTouchUi() || com.velmevik.ui.mobile.MobileUi.isPhoneLayer(
				getResources().getConfiguration());
	}
	/**
	 * Chooses the portrait page: never in a TV ui mode, always in a tablet window, never in
	 * in-place fullscreen, and otherwise only in portrait orientation. Example: a phone in
	 * portrait with pageFullscreen set gets false and uses the landscape-style chrome.
	 */
	private boolean usesMobilePlayerPage() {
		Configuration configuration = getResources().getConfiguration();
		int uiMode = configuration.uiMode & Configuration.UI_MODE_TYPE_MASK;
		if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION) return false;
		if (inTabletWindow()) return true;
		if (pageFullscreen) return false;
		return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	/**
	 * Whether the video sits in a window, meaning a tablet window or portrait, rather than filling
	 * the screen. It drives the fullscreen button's icon and label.
	 */
	private boolean inWindow() {
		return !pageFullscreen &&
				(inTabletWindow() || MobileUi.isPortrait(getResources().getConfiguration()));
	}
	/**
	 * True when MainActivity reports this fragment as its tablet live window.
	 */
	private boolean inTabletWindow() {
		Activity activity = getActivity();
		return activity instanceof MainActivity && ((MainActivity) activity).isTabletLiveWindow(this);
	}
	/**
	 * Whether TabletPortraitChrome treats the current phone-layer, portrait and smallest-width
	 * values as a portrait tablet frame.
	 */
	private boolean inTabletPortrait() {
		Configuration c = getResources().getConfiguration();
		return com.velmevik.ui.mobile.live.TabletPortraitChrome.portraitFrame(
				com.velmevik.ui.mobile.MobileUi.isPhoneLayer(c),
				com.velmevik.ui.mobile.MobileUi.isPortrait(c),
				c.smallestScreenWidthDp);
	}
	/**
	 * Called by the host when the tablet layout changes. It derives the layout again and repaints
	 * the chrome.
	 */
	public void onTabletHostChanged() {
		if (!isAdded()) return;
		applyDeviceLayout();
		renderChrome();
	}
	// Inflates the mobile layer stub on first use and rebinds views into it.
	private boolean ensureMobileLayer() {
		if (mobileRootCl != null) return true;
		View root = getView();
		if (root == null) return false;
		android.view.ViewStub stub = root.findViewById(R.id.mobileStub_VideoFrag);
		if (stub == null) return false;
		stub.inflate();
		// The mobile fields stayed null until the stub was inflated, so the whole fragment is
		// bound again and the new unbinder replaces the old one.
		unbinder = ButterKnife.bind(this, root);
		if (mobileRootCl != null) {
			// The page is shown only if the current configuration uses it.
			mobileRootCl.setVisibility(usesMobilePlayerPage() ? View.VISIBLE : View.GONE);
		}
		if (mobileSheetV != null) {
			mobileSheet = new MobileLivePlayerSheet(mobileSheetV);
			mobileSheet.onDismiss(this::onMobileSheetDismissed);
		}
		mobileFailure = mobileFailureFl == null ? null : new MobileFailureView(mobileFailureFl);
		L.log("Video", "ensureMobileLayer(): мобильный слой раздут", "Video frag", 1);
		// Returns false when the inflated layout lacks the root; callers then keep the
		// non-portrait layout.
		return mobileRootCl != null;
	}

    /**
     * Chooses between the portrait page, landscape touch and TV layouts and rewires everything for
     * that choice. It runs after the views are bound and whenever the configuration, fullscreen
     * state or tablet host changes. Portrait sizes the page, drops the pointer bridges, enables
     * the dock and starts the band ticker; the other layouts disable the dock, restore the
     * surface, bind landscape zones or pointers, and reposition the chrome and any open panel.
     */
    private void applyDeviceLayout() {
        boolean portrait = usesMobilePlayerPage();
        useDoubleBack = MobileVodExitPolicy.requiresDoubleBack(fingerOwnsScreen());
        // Portrait cannot continue without the stub, so the previous layout stays in place.
        if (portrait && !ensureMobileLayer()) return;
        boolean wasPortrait = mobilePortrait;
        mobilePortrait = portrait;
        mobileLandscape = !portrait
                && MobileUi.isPhoneLayer(getResources().getConfiguration());
        Configuration cfg = getResources().getConfiguration();
        mobileTablet = mobileLandscape
                && TouchChromeMetrics.tabletClass(cfg.smallestScreenWidthDp);
        // A cached row stride is only valid for the layout it was measured in.
        if (wasPortrait != mobilePortrait) channelsRowStride = 0;
        if (wasPortrait != mobilePortrait) {
            // When the layout flips between portrait and the others, an open sheet or TV panel is
            // closed so it is not left in the wrong form.
            switch (MobilePlayerRotation.onRotate(
                    mobilePortrait, panel != PANEL_NONE, mobileSheet != null && mobileSheet.isOpen())) {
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
        // Landscape channel rows are fixed at 56dp; zero lets the adapter use its default height.
        channelsAdapter.setLandscapeRowHeightPx(mobileLandscape ? dp(56.0F) : 0);
        channelsRowStride = 0;
        // The clocks are hidden in portrait and when no clock variant is visible.
        if (clockCl != null) clockCl.setVisibility(portrait || clockTv == null ? View.GONE : View.VISIBLE);
        if (portrait) {
            boolean viewport = inTabletWindow();
            applyTabletPageMetrics(viewport);
            // Portrait has no pointer chrome, so both bridges are released.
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
            // The portrait band refreshes itself through the live timer.
            startTimerLive();
            return;
        }
        setMobileBindingsEnabled(false);
        applyPlayerSurfaceLayout(false);
        // Landscape touch zones take the place of the pointer bridges.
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
        // The live timer runs only while the chrome is shown.
        if (!chromeVisible) stopTimerLive();
        // After leaving portrait on a pointer-capable layout, the screen pointer is bound again,
        // along with the pointer for whichever menu or option panel is open.
        if (wasPortrait != mobilePortrait && MobilePlayerTouchLayer.pointer(mobileLandscape)) {
            bindScreenPointer();
            if (panel == PANEL_MENU) bindMenuPointer();
            else if (panel != PANEL_NONE && panel != PANEL_CHANNELS && panel != PANEL_CONFIRM_LIVE) {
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
        // While the zones are bound, the panels are made clickable so touches on a panel do not
        // fall through to the video target behind it.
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
     * Closes whichever panel is open. Every option-type panel goes through closeMenu, which also
     * hides optionLl.
     */
    private void closeChromePanel() {
        switch (panel) {
            case PANEL_NONE:
                break;
            case PANEL_MENU:
                closeMenu();
                break;
            case PANEL_CHANNELS:
                closeChannels();
                break;
            case PANEL_CONFIRM_LIVE:
                closeConfirmLive();
                break;
            default:
                closeMenu();
                break;
        }
    }

    /** Re-lays out whichever panel is open to the current bounds. */
    private void relayoutOpenPanel() {
        if (panel == PANEL_CHANNELS && channelsLl != null
                && channelsLl.getVisibility() == View.VISIBLE) {
            positionChannelsPanel();
            renderChannelsPanel();
            sizeChannelsPanel(channelsAdapter.getItemCount());
        } else if (panel == PANEL_MENU && menuLl != null
                && menuLl.getVisibility() == View.VISIBLE) {
            renderMenu(false);
        } else if (panel == PANEL_CONFIRM_LIVE && confirmLl != null
                && confirmLl.getVisibility() == View.VISIBLE) {
            applyConfirmLiveFrame();
            renderConfirmLive();
        } else if (optionLl != null && optionLl.getVisibility() == View.VISIBLE) {
            // Stats rows are laid out differently for touch and for TV, so they are inflated again
            // for the new layout.
            if (panel == PANEL_STATS) inflateOptionRows();
            renderOptions(false);
            // The relayout may have shown surfaces that the stats panel keeps hidden.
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
        if (mobileBindingsEnabled == on) return;
        mobileBindingsEnabled = on;
        if (!on) {
            mobileVideoStageFl.setOnTouchListener(null);
            if (mobileTimeBar != null) mobileTimeBar.setScrubListener(null);
            // Every dock button is unhooked so a released dock cannot act on the player.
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
        // Binds the stage touch, the scrub bar and each dock button. Optional buttons are checked
        // for null because some layouts lack them.
        bindMobileVideoZones();
        if (mobileTimeBar != null) mobileTimeBar.setScrubListener(this::scrubTo);
        mobilePauseBtnLl.setOnClickListener(v -> runMobilePauseToggle());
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
            // releaseRows decides from the previous state whether there is anything to undo. The
            // state becomes false either way.
            boolean shouldRelease =
                    MobilePlayerTouchLayer.releaseRows(phoneTouchBindings, on);
            phoneTouchBindings = false;
            if (!shouldRelease) return;
            confirmYesTv.setOnClickListener(null);
            confirmNoTv.setOnClickListener(null);
            // timeBar belongs to the layout that is always present, unlike the confirm and close
            // targets being reset here.
            timeBar.setScrubListener(null);
            confirmYesTv.setMinWidth(0);
            confirmYesTv.setMinHeight(0);
            confirmNoTv.setMinWidth(0);
            confirmNoTv.setMinHeight(0);
            optionCloseTv.setOnClickListener(null);
            optionCloseTv.setClickable(false);
            optionCloseTv.setFocusable(false);
            optionCloseTv.setMinWidth(0);
            // The close control goes back to wrapping its text.
            ViewGroup.LayoutParams lp = optionCloseTv.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            optionCloseTv.setLayoutParams(lp);
            return;
        }
        // Already bound; binding again would only repeat the same work.
        if (phoneTouchBindings != null && phoneTouchBindings) return;
        phoneTouchBindings = true;
        // 48dp minimum touch targets for both confirm buttons and for the close control.
        confirmYesTv.setMinWidth(dp(48.0F));
        confirmYesTv.setMinHeight(dp(48.0F));
        confirmNoTv.setMinWidth(dp(48.0F));
        confirmNoTv.setMinHeight(dp(48.0F));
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
        // Sets both the minimum height and the layout height, so the row neither grows nor shrinks
        // with its text.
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
        // setLayoutParams triggers a layout pass, so it is called only when a value actually
        // changed.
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
        // Per-gesture state lives in one-element arrays because the lambda cannot reassign
        // captured locals.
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
                    // The first finger's id is kept so the drag keeps following that finger while
                    // others come and go.
                    primaryId[0] = event.getPointerId(0);
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Records the most fingers seen during the gesture, so a two-finger tap is
                    // still recognised when the fingers lift one by one.
                    maxFingers[0] = Math.max(maxFingers[0], event.getPointerCount());
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_MOVE:
                    trackFirstPointer(event, primaryId[0], start, drag);
                    return false;
                case MotionEvent.ACTION_UP:
                    trackFirstPointer(event, primaryId[0], start, drag);
                    // The whole gesture is classified once, at lift: the drag in dp plus the
                    // target, the chrome state and the finger count. Example: a 150 px drag on a
                    // density 3 screen arrives as 50 dp.
                    runPlayerTouch(PlayerTouchPolicy.onFingers(
                            DeviceClass.of(getResources().getConfiguration()),
                            drag[0] / density(), drag[1] / density(), target, chromeVisible,
                            maxFingers[0]));
                    return true;
                default:
                    return false;
            }
        });
    }

    /**
     * Writes the tracked finger's offset from the gesture start into drag.
     */
    private static void trackFirstPointer(
            MotionEvent event, int pointerId, float[] start, float[] drag) {
        // A negative index means the tracked finger is not in this event, and the last drag is
        // kept.
        int index = event.findPointerIndex(pointerId);
        if (index < 0) return;
        drag[0] = event.getX(index) - start[0];
        drag[1] = event.getY(index) - start[1];
    }

    /**
     * Pixels per dp for the current display.
     */
    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Carries out the action PlayerTouchPolicy chose for a finished gesture.
     */
    private void runPlayerTouch(PlayerTouchPolicy.Action action) {
        switch (action) {
            case TOGGLE_CHROME:
                // Whether a tap toggles the chrome is decided by PlayerTouchPolicy for the current
                // orientation.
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
        // Only MainActivity owns the player view; any other host is left alone.
        Activity activity = getActivity();
        if (!(activity instanceof MainActivity)) return;
        LinearLayout player = ((MainActivity) activity).playerView;
        ViewGroup.LayoutParams pp = player.getLayoutParams();
        if (pp == null) return;
        boolean tablet = inTabletWindow();
        // The tablet window rectangle stays null until the parent has a size.
        Rect tabletStage = tablet ? tabletWindowRectPx(player) : null;
        // No tablet frame yet: retry after the next layout pass.
        if (tablet && tabletStage == null) {
            if (rootCl != null) {
                rootCl.post(() -> {
                    if (isAdded()) applyPlayerSurfaceLayout(mobilePortrait);
                });
            }
            return;
        }
        // Full screen by default; the tablet window rectangle or the portrait height override it
        // below.
        int targetWidth = tabletStage != null ? tabletStage.width() : FrameLayout.LayoutParams.MATCH_PARENT;
        int targetHeight = tabletStage != null ? tabletStage.height() : FrameLayout.LayoutParams.MATCH_PARENT;
        // Wait until the root has a current size before sizing the portrait surface.
        if (tabletStage == null && portrait) {
            int rw = rootCl == null ? 0 : rootCl.getWidth();
            int rh = rootCl == null ? 0 : rootCl.getHeight();
            // A stale root size would size the surface for the previous orientation, so sizing
            // waits until the frame is current.
            if (!MobilePlayerSurface.frameIsCurrent(rw, rh, true)) {
                if (rootCl != null) {
                    rootCl.post(() -> {
                        if (mobilePortrait) applyPlayerSurfaceLayout(true);
                    });
                }
                return;
            }
            // The portrait height follows the root's width, with MobilePlayerSurface supplying the
            // figure.
            targetHeight = MobilePlayerSurface.portraitHeightPx(rw);
        }
        // The tablet window anchors at top-start with margins, portrait pins to the top centre,
        // and full screen centres in both directions.
        int gravity = tabletStage != null
                ? (Gravity.TOP | Gravity.START)
                        : (portrait ? Gravity.TOP | Gravity.CENTER_HORIZONTAL
                                : (Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL));
        int startMarginPx = tabletStage == null ? 0 : tabletStage.left;
        int topMarginPx = tabletStage == null ? 0 : tabletStage.top;
        // Compares the size first and then the gravity and margins, so setLayoutParams and the
        // resulting layout pass only happen on a real change.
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
        // Only the tablet window gets a framed background; 0 clears it otherwise.
        player.setBackgroundResource(
                tabletStage != null ? R.drawable.bg_tablet_live_window : 0);
        watchFrameResize();
        stretchPlayerSurfaceChildren(player);
    }

    /*
     * Page metrics derive from the device class, layout, and measured frame height.
     */
    private void applyTabletPageMetrics(boolean tablet) {
        // Without the mobile root there is nothing to size.
        if (mobileRootCl == null) return;
        Resources res = getResources();
        // A portrait tablet frame uses intermediate sizes, and only outside a tablet window.
        boolean portraitTablet = !tablet && inTabletPortrait();
        int frameHeightDp = tablet ? tabletFrameHeightDp() : 0;
        // A zero frame height means the host has not laid out yet, so this runs again after the
        // next pass.
        if (tablet && frameHeightDp <= 0) {
            mobileRootCl.post(() -> {
                if (isAdded()) applyTabletPageMetrics(inTabletWindow());
            });
            return;
        }
        // The tablet window draws inside the host's frame, so system window insets are not applied
        // there.
        mobileRootCl.setFitsSystemWindows(!tablet);
        if (tablet) mobileRootCl.setPadding(0, 0, 0, 0);

        /* Video window: 16:9 by ratio on phones, height from the measured frame on tablets. */
        if (mobileVideoStageFl != null) {
            ViewGroup.LayoutParams raw = mobileVideoStageFl.getLayoutParams();
            if (raw instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) raw;
                lp.dimensionRatio = tablet ? null : "H,16:9";
                // A height of 0 lets the 16:9 ratio size the phone stage; the tablet sets an
                // explicit height taken from the frame.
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
                // The band is a fixed 158dp in the tablet window; elsewhere it wraps its content.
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
            mobileActionsLl.setVisibility(View.VISIBLE);
            mobileActionsLl.setBackgroundResource(tablet ? 0 : R.color.anyplayer2_live_plate);
            int actsTop = tablet ? dp(5) : portraitTablet ? dp(5)
                    : res.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_acts_top);
            mobileActionsLl.setPaddingRelative(actSide, actsTop, actSide, 0);
        }
        // One height for every action column, taken from the tablet, portrait-tablet or phone
        // dimension.
        int actHeight = tablet
                ? dp(58)
                : portraitTablet ? dp(54) : res.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_act_h);
        for (View act : actionColumns()) {
            if (act == null) continue;
            ViewGroup.LayoutParams raw = act.getLayoutParams();
            if (raw != null && raw.height != actHeight) {
                raw.height = actHeight;
                act.setLayoutParams(raw);
            }
        }
        applyActionsRowWidths();
    }

    /** Pixel rectangle of the tablet video window inside the surface's parent, or null before it is laid out. */
    private Rect tabletWindowRectPx(View surface) {
        // Builds the rectangle in px: left from TabletLiveHost, 12dp from the top, and width and
        // height from TabletLandscapeChrome for the parent's size in dp. Example: a 1600 by 1000
        // px parent at density 2 is passed on as 800 by 500 dp.
        ViewParent parent = surface == null ? null : surface.getParent();
        if (!(parent instanceof View)) return null;
        View stage = (View) parent;
        float density = getResources().getDisplayMetrics().density;
        int frameWidthDp = Math.round(stage.getWidth() / density);
        int frameHeightDp = Math.round(stage.getHeight() / density);
        if (frameWidthDp <= 0 || frameHeightDp <= 0) return null;
        int left = dp(TabletLiveHost.playerLeftDp());
        int top = dp(12);
        return new Rect(left, top,
                left + dp(TabletLandscapeChrome.videoWidthDp(frameWidthDp)),
                top + dp(TabletLandscapeChrome.windowHeightDp(frameHeightDp)));
    }

    /**
     * Height of the player surface's parent in dp, or 0 when the parent is unavailable or not laid
     * out yet.
     */
    private int tabletFrameHeightDp() {
        Activity activity = getActivity();
        if (!(activity instanceof MainActivity)) return 0;
        View surface = ((MainActivity) activity).playerView;
        return surface != null && surface.getParent() instanceof View && ((View) surface.getParent()).getHeight() > 0
                ? Math.round(((View) surface.getParent()).getHeight() / getResources().getDisplayMetrics().density)
                : 0;
    }
    /**
     * Installs the resize listener once per view. It reacts only to a real size change and
     * re-applies both the tablet metrics and the surface layout on the next frame.
     */
    private void watchFrameResize() {
        if (frameResizeWatched || rootCl == null) return;
        frameResizeWatched = true;
        rootCl.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l == or - ol && b - t == ob - ot) return;
            v.post(() -> {
                if (!isAdded()) return;
                applyTabletPageMetrics(inTabletWindow());
                applyPlayerSurfaceLayout(mobilePortrait);
            });
        });
    }

    /**
     * Forces every child of the player surface to fill it, but only on touch layouts.
     */
    private void stretchPlayerSurfaceChildren(LinearLayout surface) {
        if (!mobileTouchUi()) return;
        if (!playerSurfaceWatched) {
            playerSurfaceWatched = true;
            // Children the player adds later, such as a new video view, trigger another layout
            // pass once they are attached.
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
            if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT
                    || lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                child.setLayoutParams(lp);
            }
        }
    }

    /**
     * Portrait-only repaint of the band: mode badge, channel, logo, programme or no-EPG text,
     * actions, inline EPG and seek row.
     */
    private void renderMobilePlayer() {
        if (!mobilePortrait || mobileRootCl == null || channel == null) return;
        boolean live = activeUI == 1;
        int accent = AnyPlayer2Theme.accent();

        LivePlayerBadgeMode.Mode badgeMode = LivePlayerBadgeMode.of(live, timeshiftControls());
        mobileModeTv.setText(getStringUI(LivePlayerBadgeMode.textRes(badgeMode)));
        // The badge is filled with the accent in the modes LivePlayerBadgeMode marks, and drawn as
        // an outline otherwise.
        final boolean primaryMode = LivePlayerBadgeMode.accentFilled(badgeMode);
        mobileModeTv.setBackground(primaryMode ? rounded(dp(6), accent, 0)
                : rounded(dp(6), color(R.color.anyplayer2_outline), color(R.color.anyplayer2_outline_strong)));
        mobileModeTv.setTextColor(primaryMode ? AnyPlayer2Theme.onAccent() : color(R.color.anyplayer2_text_primary));
        mobileChannelTv.setText(channel.getTitle());
        mobileFormatTv.setText(streamFormat());

        renderMobileLogo();

        // Archive mode reads the player's time; live mode uses the clock.
        long time = !live ? player != null ? player.getVideoTime() : AnyPlayer2Time.nowMs() : AnyPlayer2Time.nowMs();
        TVProgramItem program = live ? channel.getTVProgramLive() : channel.getTVProgramArchive(time);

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

    /**
     * Shows the logo only when logos are enabled and the channel has both an icon URL and a cached
     * file name; otherwise it draws a plain rounded card.
     */
    private void renderMobileLogo() {
        if (mobileLogoFl == null || mobileLogoIv == null) return;
        if (!ChannelsView.logosEnabled() || isEmpty(channel.getIconUrl()) || isEmpty(channel.getImageFileName())) {
            mobileLogoFl.setBackground(rounded(dp(9), color(R.color.anyplayer2_surface_2), 0));
            mobileLogoIv.setVisibility(View.GONE);
            return;
        }
        mobileLogoFl.setBackground(AnyPlayer2LogoCard.drawable(dp(9), channel.getImageFileName()));
        AnyPlayer2LogoCard.applyPadding(mobileLogoIv, channel.getImageFileName());
        mobileLogoIv.setVisibility(View.VISIBLE);
        // Loads the logo into the view at 205 by 110.
        Project.getProject().getImageManager().putImage(channel.getImageFileName(), mobileLogoIv, 205, 110);
    }

    /**
     * Fills the band for one programme: title, times, description, progress and the next
     * programme.
     */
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
        mobileLiveTimeRowVisibility = View.VISIBLE;

        // The next programme is looked up one second past this one's stop; a stop at 21:00:00
        // looks up 21:00:01.
        TVProgramItem next = channel.getTVProgramArchive(stop + 1000);
        if (next == null) {
            // INVISIBLE keeps the row's space so the band does not jump.
            mobileNextLl.setVisibility(View.INVISIBLE);
        } else {
            mobileNextLl.setVisibility(View.VISIBLE);
            mobileNextTitleTv.setText(next.getTitle());
            mobileNextTimeTv.setText(Utils.getString(
                    getStringUI(R.string.anyplayer2_player_time_range), Utils.getTimeStr(next.getStart()), Utils.getTimeStr(next.getStop())));
        }
    }

    /**
     * Fills the band when there is no programme, telling apart a first EPG load from a channel
     * without EPG.
     */
    private void renderMobileNoProgram() {
        // A non-empty epg_first_loading setting means the first EPG load is still running.
        boolean loading = !isEmpty(Project.getProject().getDBManager().getSettingsValue("epg_first_loading"));
        mobileProgramTv.setText(loading && !isEmpty(epgLoadingTitle) ? epgLoadingTitle : "");
        mobileProgramTimeTv.setText("");
        mobileProgramEndTv.setText("");
        mobileProgramPb.setVisibility(View.INVISIBLE);
        // Recorded so applyMobileTimeRow keeps the empty time row invisible rather than visible.
        mobileLiveTimeRowVisibility = View.INVISIBLE;
        mobileDescTv.setText(getStringUI(loading ? R.string.anyplayer2_player_epg_loading_desc : R.string.anyplayer2_player_no_epg_desc));
        mobileNextLl.setVisibility(View.INVISIBLE);
    }

    /**
     * Binds the mobile action row: play/pause, the live button when it applies
     * and the fixed actions. The leading fullscreen action is shown on tablets only.
     */
    private void renderMobileActions() {
        boolean paused = player != null && player.isPause();
        if (mobileFullscreenBtnLl != null) {
            // The leading fullscreen action exists only in a tablet window; the floating button
            // serves the other touch layouts.
            boolean tabletRow = inTabletWindow();
            mobileFullscreenBtnLl.setVisibility(tabletRow ? View.VISIBLE : View.GONE);
            if (tabletRow) {
                bindMobileAct(mobileFullscreenBtnLl, "fullscreen",
                        MobilePlayerFullscreen.labelRes(true));
            }
        }
        bindMobileAct(mobilePauseBtnLl,
                paused ? "play_arrow" : "pause",
                paused ? R.string.anyplayer2_mobile_player_play :
                        R.string.anyplayer2_mobile_player_pause);
        // Whether the live button shows depends on the current mode and the timeshift controls.
        boolean live = PlayerActionsRow.showsLive(LivePlayerBadgeMode.of(
                activeUI == 1, timeshiftControls()), paused);
        mobileLiveBtnLl.setVisibility(live ? View.VISIBLE : View.GONE);
        if (live) {
            bindMobileAct(mobileLiveBtnLl, "live_tv",
                    R.string.anyplayer2_mobile_player_live);
        }
        bindMobileAct(mobileChannelsBtnLl, "view_list",
                R.string.anyplayer2_mobile_player_channels);
        bindMobileAct(mobileCategoriesBtnLl, "menu", R.string.anyplayer2_live_categories);
        bindMobileAct(mobileGuideBtnLl, "calendar_month",
                R.string.anyplayer2_mobile_player_guide);
        bindMobileAct(mobileHistoryBtnLl, "history",
                R.string.anyplayer2_mobile_player_history);
        bindMobileAct(mobileSearchBtnLl, "search",
                R.string.anyplayer2_mobile_player_search);
        bindMobileAct(mobileMoreBtnLl, "more_horiz",
                R.string.anyplayer2_mobile_player_more);
        // Keep the action widths in sync with which columns are visible.
        applyActionsRowWidths();
        renderMobileFullscreenButton();
    }

    /**
     * Shows the floating fullscreen button on touch UIs while the chrome is
     * visible, binds its icon and label, and positions it.
     */
    private void renderMobileFullscreenButton() {
        if (mobileFullscreenBtnFl == null) return;
        boolean chromeShown = MobilePlayerChrome.visible(mobilePortrait,
                mobileActionsLl != null, chromeVisible);
        boolean shown = PlayerFullscreenButton.visible(mobileTouchUi(), chromeShown);
        mobileFullscreenBtnFl.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (!shown) return;
        mobileFullscreenBtnFl.setOnClickListener(v -> toggleFullscreen());
        // The icon and description switch between entering and leaving fullscreen depending on
        // whether the video is windowed.
        boolean windowed = inWindow();
        if (mobileFullscreenIconTv != null) {
            mobileFullscreenIconTv.setText(PlayerFullscreenButton.icon(windowed));
        }
        mobileFullscreenBtnFl.setContentDescription(
                getStringUI(MobilePlayerFullscreen.labelRes(windowed)));
        positionMobileFullscreenButton();
    }

    /**
     * Sets the fullscreen button's bottom margin from the window positions of
     * the fragment root and the player surface, the chrome's bottom inset and
     * a fixed gap (PlayerFullscreenButton.bottomMarginPx).
     */
    private void positionMobileFullscreenButton() {
        View root = getView();
        Activity activity = getActivity();
        if (mobileFullscreenBtnFl == null || root == null
                || !(activity instanceof MainActivity)) {
            return;
        }
        View surface = ((MainActivity) activity).playerView;
        if (surface == null || root.getHeight() <= 0) return;
        int[] rootXy = new int[2];
        int[] surfaceXy = new int[2];
        root.getLocationInWindow(rootXy);
        surface.getLocationInWindow(surfaceXy);
        int gapPx = getResources()
                .getDimensionPixelSize(R.dimen.anyplayer2_mobile_fs_btn_gap);
        // Passes the root's bottom edge, the surface's bottom edge (0 when unmeasured), the chrome
        // inset and the gap, all in window px.
        int bottom = PlayerFullscreenButton.bottomMarginPx(
                rootXy[1] + root.getHeight(),
                surface.getHeight() <= 0 ? 0 : surfaceXy[1] + surface.getHeight(),
                playerChromeBottomInsetPx(), gapPx);
        ViewGroup.LayoutParams raw = mobileFullscreenBtnFl.getLayoutParams();
        if (!(raw instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) raw;
        // Unchanged margins skip the layout pass.
        if (lp.bottomMargin == bottom) return;
        lp.bottomMargin = bottom;
        mobileFullscreenBtnFl.setLayoutParams(lp);
    }

    /**
     * The action columns of the mobile actions row.
     */
    private View[] actionColumns() {
        // Fixed order; entries may be null when a layout lacks a column.
        return new View[]{mobilePauseBtnLl, mobileLiveBtnLl, mobileChannelsBtnLl,
                mobileCategoriesBtnLl, mobileGuideBtnLl, mobileHistoryBtnLl,
                mobileSearchBtnLl, mobileFullscreenBtnLl, mobileMoreBtnLl};
    }

    /**
     * Sizes the visible action columns to the row's measured width (PlayerActionsRow).
     */
    private void applyActionsRowWidths() {
        if (mobileActionsSv == null || mobileActionsLl == null) return;
        // Usable width is the scroll view's width minus the row's own start and end padding.
        int rowPx = mobileActionsSv.getWidth()
                - mobileActionsLl.getPaddingStart() - mobileActionsLl.getPaddingEnd();
        if (rowPx <= 0) {
            // Not laid out yet: re-apply once the row has a width.
            mobileActionsSv.post(() -> {
                if (isAdded()) applyActionsRowWidths();
            });
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // Only visible columns share the width. Example: 1080 px usable at density 3 is 360 dp,
        // and with seven columns shown PlayerActionsRow returns the width for each column.
        int shown = 0;
        for (View act : actionColumns()) {
            if (act != null && act.getVisibility() != View.GONE) shown++;
        }
        int widthPx = dp(PlayerActionsRow.itemWidthDp(shown,
                Math.round(rowPx / density)));
        // A non-positive width from the policy leaves the columns as they are.
        if (widthPx <= 0) return;
        for (View act : actionColumns()) {
            if (act == null || act.getVisibility() == View.GONE) continue;
            ViewGroup.LayoutParams raw = act.getLayoutParams();
            if (raw != null && raw.width != widthPx) {
                raw.width = widthPx;
                act.setLayoutParams(raw);
            }
        }
    }

    /**
     * Fills one action column: icon, label and the label as its content description.
     */
    private void bindMobileAct(LinearLayout act, String icon, int label) {
        if (act == null) return;
        // Missing icon or label views are tolerated; the content description is set in any case.
        TextView iconTv = act.findViewById(R.id.iconTv_MobilePlayerAct);
        TextView labelTv = act.findViewById(R.id.labelTv_MobilePlayerAct);
        if (iconTv != null) iconTv.setText(icon);
        if (labelTv != null) labelTv.setText(getStringUI(label));
        act.setContentDescription(getStringUI(label));
    }

    /**
     * Rebuilds the inline EPG list in portrait: programmes from the start of the
     * current day onward, scrolled to the live programme. Tapping a finished
     * programme plays it from the archive.
     */
    private void refreshMobileEpg(boolean force) {
        if (!mobilePortrait || channel == null || mobileEpgRv == null) return;
        long now = AnyPlayer2Time.nowMs();
        int channelId = channel.getId();
        // Skip the rebuild unless forced, dirty, another channel or a programme boundary passed.
        if (!force
                && !mobileEpgDirty
                && mobileEpgChannelId == channelId
                && now < mobileEpgNextBoundaryMs) {
            return;
        }
        // Resets the cache keys; the next boundary is computed again below from the visible items.
        mobileEpgDirty = false;
        mobileEpgChannelId = channelId;
        mobileEpgNextBoundaryMs = Long.MAX_VALUE;
        // Up to 64 programmes of this channel.
        List<TVProgramItem> source = TVProgramManager.shared().getTVPrograms(
                channelId, channel.getTitle(), false, 64);
        long dayStart = EpgDayLabelPolicy.startOfDay(now, AnyPlayer2Time.zone());
        // The stop times go to MobilePlayerEpgWindow, which picks the first row to show for the
        // start of today.
        long[] stops = new long[source.size()];
        for (int i = 0; i < source.size(); i++) stops[i] = source.get(i).getStop();
        List<TVProgramItem> visible =
                new ArrayList<>(source.subList(MobilePlayerEpgWindow.firstRow(stops, dayStart),
                        source.size()));
        // Remember the nearest upcoming boundary for the next rebuild.
        for (TVProgramItem item : visible) {
            // Example at 20:30 with items 20:00-21:00 and 21:00-22:00: the first stop gives 21:00,
            // and the later start and stop cannot lower it, so the list is rebuilt after 21:00.
            if (item.getStart() > now) {
                mobileEpgNextBoundaryMs = Math.min(mobileEpgNextBoundaryMs, item.getStart());
            }
            if (item.getStop() > now) {
                mobileEpgNextBoundaryMs = Math.min(mobileEpgNextBoundaryMs, item.getStop());
            }
        }
        if (mobileEpgAdapter == null) {
            // Tapping an item plays it from the archive; the adapter takes a Kotlin function,
            // hence the Unit return.
            mobileEpgAdapter = new MobilePlayerEpgAdapter(program -> {
                playMobileArchiveProgram(program);
                return Unit.INSTANCE;
            });
            mobileEpgRv.setLayoutManager(
                    new LinearLayoutManager(requireContext()));
            mobileEpgRv.setAdapter(mobileEpgAdapter);
            // No item animator, so full resubmits are not animated.
            mobileEpgRv.setItemAnimator(null);
        }
        // The flag tells the adapter whether the channel has archive.
        mobileEpgAdapter.submit(visible, channel.getTvgRec() != 0);
        boolean empty = visible.isEmpty();
        mobileEpgEmptyTv.setVisibility(empty ? View.VISIBLE : View.GONE);
        mobileEpgRv.setVisibility(empty ? View.GONE : View.VISIBLE);
        renderMobileEpgDay(now);
        // Negative when no programme is live now. The scroll is posted because the list has not
        // laid out the new data yet.
        int live = mobileEpgAdapter.livePosition(now);
        if (live >= 0) {
            int index = live;
            mobileEpgRv.post(() -> {
                if (mobilePortrait && mobileEpgRv != null) mobileEpgRv.scrollToPosition(index);
            });
        }
    }

    /**
     * Renders the EPG day label for the watched day: "today" on the current day,
     * the policy's text otherwise.
     */
    private void renderMobileEpgDay(long now) {
        if (mobileEpgDayTv == null) return;
        // Archive playback labels the day of the watched time; live labels the day of now.
        long shown = activeUI == 1 || player == null
                ? now : player.getVideoTime();
        EpgDayLabelPolicy.Label label = EpgDayLabelPolicy.label(shown, now,
                AnyPlayer2Locale.current(), AnyPlayer2Time.zone());
        mobileEpgDayTv.setText(label.getKind() == EpgDayLabelPolicy.Kind.TODAY
                ? getStringUI(R.string.anyplayer2_day_today)
                : label.getText().replace('\n', ' '));
    }

    /** Plays a programme of the EPG list from the archive, from its start. */
    private void playMobileArchiveProgram(TVProgramItem item) {
        if (!mobilePortrait || item == null || channel == null || player == null) return;
        long now = AnyPlayer2Time.nowMs();
        if (item.getChannelId() != channel.getId()
                || channel.getTvgRec() == 0
                || item.getStop() > now
                || item.getStart() > now) {
            return; // only finished programmes of a channel with archive
        }
        // Same sequence as playMobileArchiveHandoff: archive mode, clear the pause, set the time
        // bounds, then start.
        activeUI = 2;
        scrolledFlag = true;
        scrollingFlag = false;
        player.setPauseFlag(false);
        player.setVideoTime(item.getStart(), "Mobile EPG play from start");
        player.setVideoTimeStart(item.getStart(), "Mobile EPG play from start");
        player.setVideoTimeEnd(item.getStop());
        player.setTVProgramStart(item.getStart());
        player.playVideoArchive("Mobile EPG", true);
        renderMobilePlayer();
    }

    /**
     * Failures with either of these two titles return without a dialog and stay in the status
     * overlay.
     */
    private boolean suppressPlaybackErrorDialog(String title) {
        return getStringUI(R.string.play_video_error).equals(title)
                || getStringUI(R.string.video_playback_error).equals(title);
    }

    /**
     * Replaces the callback given at creation. Here a failure dialog leads to the channel list,
     * and the no-internet dialog either retries live playback or opens the channel list.
     */
    private void setCallback() {
        player.setCallback(new APPlayerOffline.IAPPlayerCallback() {
            @Override
            public void showProgress(Boolean isProgressShouldBeShown) {
                // Only an explicit false hides the progress; true is ignored.
                if (Boolean.FALSE.equals(isProgressShouldBeShown)) VideoFragment.this.showProgress(false);
            }

            @Override
            public void showProgressWithDelay(Boolean isProgressShouldBeShown, long delay) {
                if (Boolean.FALSE.equals(isProgressShouldBeShown)) VideoFragment.this.showProgress(false);
            }

            @Override
            public void showWrongDlg(String stName, String stMessageText) {
                if (suppressPlaybackErrorDialog(stName)) {
                    L.log("Video", "setCallback(): playback error stays in status overlay: " + stMessageText, "Wrong", 4);
                    return;
                }
                L.log("Video", "setCallback(): showWrongDlg(): Error! : " + stName + " : " + stMessageText + " : -> showWrongDlg", "Wrong", 4);
                showPlaybackFailure(stName, stMessageText, "Video: setCallback(): showWrongDlg()", new WrongDlgFragment.IWrongDlgCallback() {
                            @Override
                            public void onResult() {
                                showChannels();
                            }
                        });
            }

            @Override
            public void showNoInternetDlg(int iMessageTextId) {
                L.log("Video", "setCallback(): showNoInternetDlg(): Error! : -> showNoInternetDlg", "Wrong", 4);
                VideoFragment.this.showNoInternetDlg(isRepeat -> {
                    if (!isRepeat) {
                        L.log("Video", "setCallback(): showNoInternetDlg(): Error! : isRepeat = false : -> showChannels()", "Wrong", 4);
                        showChannels();
                    } else {
                        L.log("Video", "setCallback(): showNoInternetDlg(): Error! : isRepeat = true : -> playVideo()", "Wrong", 4);
                        playVideo("showNoInternetDlg()");
                    }
                });
            }

            @Override
            public void onVideoEnd() {
            }

            @Override
            public void onUpdateCurrentPosition(long position) {
            }

            @Override
            public void updateVideoTimeUI(String updateVideoTimeUIText) {
                // Each time update from the player recomputes the archive position and the seek
                // bar.
                updateVideoTime("Video callback " + updateVideoTimeUIText);
            }

            @Override
            public void onVideoPause() {
            }
        });
    }

    /**
     * True once a handed player has been adopted.
     */
    private boolean playerWasAdopted() {
        return playerAdopted;
    }

    /**
     * Hands over a running player; {@link #initializePlayer} takes it over
     * instead of creating a new one.
     */
    public void adoptPlayer(APPlayerImpl handed) {
        // Has an effect only before initializePlayer runs, which consumes it.
        handedPlayer = handed;
    }

    /**
     * Detaches the player from this fragment and stops listening to its broadcasts.
     *
     * @return the player, or {@code null} when there is none
     */
    public APPlayerImpl detachPlayerForHandover() {
        // The receivers go first and the field is nulled, so later lifecycle calls here leave the
        // handed player alone.
        APPlayerImpl handed = player;
        unregisterPlayerBroadcasts();
        player = null;
        return handed;
    }

    /**
     * True while a player exists and its session is not closed.
     */
    public boolean hasLivePlaybackSession() {
        return player != null && !LiveResume.isClosed(player);
    }

    /**
     * Takes over a handed player, or creates and initializes a new one in the
     * activity's player view.
     */
    public void initializePlayer() {
        Activity act = getActivity();
        if (act == null) {
            return;
        }

        // Returns quietly without an activity or player view; onViewCreated tries again later.
        LinearLayout frameLayout = act.findViewById(R.id.playerView_MainAct);
        if (frameLayout == null) {
            return;
        }

        DisplayMetricsItem dm = Utils.getDisplayMetrics();
        int w1 = dm.getWidth();
        int h1 = dm.getHeight();
        int w = frameLayout.getWidth();
        int h = frameLayout.getHeight();

        // Real display metrics include the system bars, giving the full physical size the player
        // is set up with.
        Display display = act.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        L.log("Video", "frameLayout - dm.width: " + w1 + ", dm.height: " + h1 + "" + "frame: w: " + w + ", height: " + h + ", width: " + width + ", height: " + height, "PlayVideo");

        // A handed player is taken over without touching its stream; otherwise create one here.
        APPlayerImpl handed = handedPlayer;
        handedPlayer = null;
        if (handed != null) {
            player = handed;
            playerAdopted = true;
            // The handed player moves into this activity with this fragment's callback and size,
            // without restarting its stream.
            player.changePlayer(act, initCallback(), width, height);
            LiveSession.attach(player);
            registerPlayerBroadcasts();
            L.log("Video", "initializePlayer(): \u043f\u043b\u0435\u0435\u0440 \u043f\u0440\u0438\u043d\u044f\u0442 \u043e\u0442 \u043f\u0440\u0435\u0436\u043d\u0435\u0433\u043e \u044d\u043a\u0440\u0430\u043d\u0430 : \u043f\u043e\u0442\u043e\u043a \u043d\u0435 \u0442\u0440\u043e\u043d\u0443\u0442", "Video frag", 1);
            return;
        }
        // A new player is created inside the activity's player view.
        player = new APPlayerImpl(getContext(), frameLayout, width, height, 2);
        LiveSession.attach(player);
        if (player.getPlayer() != null) {
            L.log("Video", "initializePlayer(): Error! : player = null : -> return", "Wrong", 4);
            return;
        }
        player.setArchiveScrollFlag(false);
        // Initialises the player in live mode with this fragment's callback, then listens for
        // control broadcasts.
        player.init(1, act, initCallback());
        registerPlayerBroadcasts();
    }

    /**
     * Callback used from creation until setCallback replaces it; its failure and no-internet
     * dialogs only close.
     */
    private APPlayerOffline.IAPPlayerCallback initCallback() {
        return new APPlayerOffline.IAPPlayerCallback() {
            @Override
            public void showProgress(Boolean isProgressShouldBeShown) {
                if (Boolean.FALSE.equals(isProgressShouldBeShown)) VideoFragment.this.showProgress(false);
            }

            @Override
            public void showProgressWithDelay(Boolean isProgressShouldBeShown, long delay) {
                if (Boolean.FALSE.equals(isProgressShouldBeShown)) VideoFragment.this.showProgress(false);
            }

            @Override
            public void showWrongDlg(String stName, String stMessageText) {
                if (suppressPlaybackErrorDialog(stName)) {
                    L.log("Video", "initializePlayer(): playback error stays in status overlay: " + stMessageText, "Wrong", 4);
                    return;
                }
                L.log("Video", "initializePlayer(): init(): showWrongDlg(): Error! : " + stName + " : " + stMessageText + " : -> showWrongDlg", "Wrong", 4);
                showPlaybackFailure(stName, stMessageText, "Video: initializePlayer(): init(): showWrongDlg()", new WrongDlgFragment.IWrongDlgCallback() {
                            @Override
                            public void onResult() {
                            }
                        });
            }

            @Override
            public void showNoInternetDlg(int iMessageTextId) {
                VideoFragment.this.showNoInternetDlg(isRepeat -> {});
            }

            @Override
            public void onVideoEnd() {
            }

            @Override
            public void onUpdateCurrentPosition(long position) {
            }

            @Override
            public void updateVideoTimeUI(String updateVideoTimeUIText) {
                updateVideoTime("Video initializePlayer " + updateVideoTimeUIText);
            }

            @Override
            public void onVideoPause() {
            }
        };
    }


    private void registerPlayerBroadcasts() {
        // Removing first keeps a single receiver per action even if this runs twice.
        unregisterPlayerBroadcasts();


        stopPlayerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stop runs pause, stop and release, in that order.
                onPause();
                onStopPlayer();
                onReleasePlayer();
            }
        };

        resumePlayerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resume reconnects the player and then runs the normal resume path.
                onReInitPlayer();
                onResume();
            }
        };

        pausePlayerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onPause();
            }
        };

        destroyPlayerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReleasePlayer();
            }
        };

        // All four listen on the app-wide local broadcast manager, by plain action name.
        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).registerReceiver(stopPlayerBroadcastReceiver, new IntentFilter("onStopPlayer"));
        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).registerReceiver(resumePlayerBroadcastReceiver, new IntentFilter("onResumePlayer"));
        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).registerReceiver(pausePlayerBroadcastReceiver, new IntentFilter("onPausePlayer"));
        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).registerReceiver(destroyPlayerBroadcastReceiver, new IntentFilter("onDestroyPlayer"));
    }

    private void unregisterPlayerBroadcasts() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(IPTVApplication.getAppContext());
        for (BroadcastReceiver receiver : new BroadcastReceiver[]{
                stopPlayerBroadcastReceiver,
                resumePlayerBroadcastReceiver,
                pausePlayerBroadcastReceiver,
                destroyPlayerBroadcastReceiver}) {
            if (receiver != null) lbm.unregisterReceiver(receiver);
        }
        stopPlayerBroadcastReceiver = null;
        resumePlayerBroadcastReceiver = null;
        pausePlayerBroadcastReceiver = null;
        destroyPlayerBroadcastReceiver = null;
    }



    private void releasePlayer() {
        // Closes the playback session and detaches the callback so late player events do not reach
        // this fragment.
        if (player == null) {
            return;
        }
        player.closePlaybackSession("VideoFragment.releasePlayer()");
        player.setCallback(null);
    }

    private void showChannels() {
        // The tablet's window stands beside the live list, which opens the requested layer while the window plays on.
        if (inTabletWindow()) {
            Fragment list = getParentFragmentManager().findFragmentById(R.id.fragmentContainerRl);
            if (list instanceof MobileLiveFragment) ((MobileLiveFragment) list).openHandoffLayer();
            return;
        }
        // On phone layers this policy may return to the navigation root, releasing the player on
        // the way, instead of pushing a list screen.
        if (MobileLiveEntryPolicy.allChannels(MobileUi.isPhoneLayer(getContext()))
                == MobileLiveEntryPolicy.AllChannels.BACK_TO_ROOT) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                MobileLiveEntryPolicy.leaveToRoot(activity.getSupportFragmentManager(), this::releasePlayer);
            }
            return;
        }
        // The playlist view setting picks a tile grid or a list; either one receives the running
        // player.
        if (Utils.getPlaylistView().contentEquals("tile")) {
            changeFragment(new ChannelsTableFragment(player), "ChannelsTableFragment");
        } else {
            changeFragment(new ChannelsListFragment(player), "ChannelsListFragment");
        }
    }

    /**
     * Key routing, in order of precedence: the slide-out lock, Back with digit cancel, remote keys
     * over an open panel, the open panel itself, the base class, remote actions, and last the
     * plain D-pad mapping.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (menuLeaving) {
            return true;
        }

        if (isBackKey(event)) {
            // Back is handled on key up only; the down event is swallowed so the handling runs
            // once.
            if (event.getAction() != KeyEvent.ACTION_UP) {
                return true;
            }
            if (channelNumberEntryV != null && channelNumberEntryV.isEntering()) {
                cancelChannelNumberEntry();
                return true;
            }
            if (consumeBack()) {
                return true;
            }

        }



        if (onRemotePanelKey(event)) {
            return true;
        }

        // 7: confirm-live panel, 6: channels panel
        if (panel == PANEL_CONFIRM_LIVE) {
            return onConfirmLiveKey(event);
        }
        if (panel == PANEL_CHANNELS) {
            return onChannelsKey(event);
        }

        if (panel != PANEL_NONE) {
            return onPanelKey(event);
        }

        // Only reached with no panel open.
        if (super.dispatchKeyEvent(event)) {
            return true;
        }

        int eventCode = event.getKeyCode();

        if (onRemoteKey(event)) {
            return true;
        }

        switch (eventCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                // Back that no layer consumed is reported as handled on key up and passed on
                // otherwise.
                return event.getAction() == KeyEvent.ACTION_UP;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                L.log("Video", "dispatchKeyEvent(): UP : -> showChannels()", "Video frag");
                showChannels();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    L.log("Video", "dispatchKeyEvent(): DOWN : -> showChannels()", "Video frag");
                    showChannels();
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Live mode: left opens the recent-history channels panel. Down events are
                // swallowed so each press opens the panel once.
                if (activeUI != 2) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        L.log("Video", "dispatchKeyEvent(): LEFT : -> openChannels(history)", "Video frag");
                        openChannels(true);
                    }
                    return true;
                }
                // Mode 2 without archive means timeshift, which is sought with hold-repeat.
                if (!archiveExist) {
                    return timeshiftSeekKey(event, false);
                }

                // Archive: key down starts or continues seeking back, key up ends the seek and
                // arms the delayed restart.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    scrollArchiveLeft(true);
                    return true;
                } else {
                    scrollArchiveLeft(false);
                    return true;
                }


            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right mirrors left: in live mode it opens the current group's panel, with
                // timeshift it seeks forward, and in archive it scrolls forward.
                if (activeUI != 2) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        L.log("Video", "dispatchKeyEvent(): RIGHT : -> openChannels()", "Video frag");
                        openChannels(false);
                    }
                    return true;
                }
                if (!archiveExist) {
                    return timeshiftSeekKey(event, true);
                }

                if (event.getAction() == KeyEvent.ACTION_UP) {
                    scrollArchiveRight(true);
                    return true;
                } else {
                    scrollArchiveRight(false);
                    return true;
                }

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // OK shows the chrome and opens the menu on release.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    onCenterKeyPressed();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Maps the key through RemoteKeyPolicy for the current mode. Digits act on key down; other
     * handled actions act on key up and swallow the down. Pressing the key of the overlay that is
     * already open closes it instead of acting again.
     */
    private boolean onRemoteKey(KeyEvent event) {
        RemoteKeyPolicy.Mode mode = remoteMode();
        RemoteKeyPolicy.Action action = RemoteKeyPolicy.actionOf(mode, event.getKeyCode());
        if (action == RemoteKeyPolicy.Action.SYSTEM || action == RemoteKeyPolicy.Action.NONE) {
            return false;
        }
        if (action == RemoteKeyPolicy.Action.DIGIT) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            appendChannelNumber(RemoteKeyPolicy.digitOf(event.getKeyCode()));
            return true;
        }
        if (!handles(action)) {
            return false;
        }
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }
        L.log("Video", "onRemoteKey(): " + mode + " : " + action, "Video frag");
        if (RemoteOverlayPolicy.resultOf(action, openOverlay()) == RemoteOverlayPolicy.Result.CLOSE) {
            L.log("Video", "onRemoteKey(): повторное нажатие " + action + " : закрываем", "Video frag");
            closeOverlay();
            return true;
        }
        return runRemoteAction(action);
    }

    /**
     * Over an open panel only the actions listed in handlesOverPanel count. The panel is closed
     * first; if the key matches that panel's own overlay, closing is the whole effect, otherwise
     * the new action runs.
     */
    private boolean onRemotePanelKey(KeyEvent event) {
        if (panel == PANEL_NONE) {
            return false;
        }
        RemoteKeyPolicy.Action action = RemoteKeyPolicy.actionOf(RemoteKeyPolicy.Mode.LIVE_PANEL,
                event.getKeyCode());
        if (!handlesOverPanel(action)) {
            return false;
        }
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }
        L.log("Video", "onRemotePanelKey(): LIVE_PANEL : " + action, "Video frag");
        boolean sameOverlay =
                RemoteOverlayPolicy.resultOf(action, openOverlay()) == RemoteOverlayPolicy.Result.CLOSE;
        closeOpenPanel();
        if (sameOverlay) {
            L.log("Video", "onRemotePanelKey(): повторное нажатие " + action + " : только закрыли", "Video frag");
            return true;
        }
        return runRemoteAction(action);
    }

    /**
     * Remote actions that may replace an open panel.
     */
    private static boolean handlesOverPanel(RemoteKeyPolicy.Action action) {
        switch (action) {
            case FAVORITE:
            case RECENT:
            case GUIDE:
            case SEARCH:
            case INFO:
            case CAPTIONS:
            case AUDIO_TRACK:
            case SETTINGS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Overlay kind for RemoteOverlayPolicy: the chrome alone counts as INFO, and the scale, engine
     * and confirm panels count as OTHER.
     */
    private RemoteOverlayPolicy.Overlay openOverlay() {
        switch (panel) {
            case PANEL_NONE:
                return chromeVisible ? RemoteOverlayPolicy.Overlay.INFO : RemoteOverlayPolicy.Overlay.NONE;
            case PANEL_MENU:
                return RemoteOverlayPolicy.Overlay.MENU;
            case PANEL_AUDIO:
                return RemoteOverlayPolicy.Overlay.AUDIO_TRACK;
            case PANEL_STATS:
                return RemoteOverlayPolicy.Overlay.STATS;
            case PANEL_CHANNELS:
                return channelsPanelHistory ? RemoteOverlayPolicy.Overlay.RECENT
                        : RemoteOverlayPolicy.Overlay.CHANNELS;
            case PANEL_CAPTIONS:
                return RemoteOverlayPolicy.Overlay.CAPTIONS;
            default:
                return RemoteOverlayPolicy.Overlay.OTHER;
        }
    }

    /**
     * Closing an overlay takes the same path as Back.
     */
    private void closeOverlay() {
        consumeBack();
    }

    /**
     * Recorded so RemoteOverlayPolicy can decide where closing settings leads.
     */
    private boolean openAppSettingsByRemote() {
        settingsOpenedByRemote = true;
        openAppSettings();
        return true;
    }

    /**
     * Sets whether the option panel counts as opened by remote, then repaints the hints and, if a
     * panel is open, its close label.
     */
    private void markOpenedByRemote(boolean audioTrack) {
        optionsOpenedByRemote = audioTrack;
        renderArrowHints();
        if (panel != PANEL_NONE) {
            renderOptions(false);
        }
    }

    /**
     * Closes the open panel with its own close method; the menu closes here without its slide
     * animation.
     */
    private void closeOpenPanel() {
        if (panel == PANEL_CONFIRM_LIVE) {
            closeConfirmLive();
        } else if (panel == PANEL_CHANNELS) {
            closeChannels();
        } else if (panel == PANEL_AUDIO || panel == PANEL_SCALE
                || panel == PANEL_ENGINE || panel == PANEL_STATS || panel == PANEL_CAPTIONS) {
            closeOptions();
        } else if (panel == PANEL_MENU) {
            closeMenu();
        }
    }

    /**
     * Runs a remote action. Captions pass whether the panel actually opened, because openCaptions
     * refuses when there are no text tracks.
     */
    private boolean runRemoteAction(RemoteKeyPolicy.Action action) {
        switch (action) {
            case CHANNEL_UP:
                scrollChannels(true);
                return true;
            case CHANNEL_DOWN:
                scrollChannels(false);
                return true;
            case FAVORITE:
                toggleFavoriteByRemote();
                return true;
            case LAST_CHANNEL:
                playPreviousChannel();
                return true;
            case GUIDE:
                openChannels(false);
                return true;
            case SEARCH:
                openSearchByRemote();
                return true;
            case RECENT:
                openChannelsHistory();
                return true;
            case INFO:
                showChrome();
                return true;
            case CAPTIONS:
                openCaptions();
                markOpenedByRemote(panel == PANEL_CAPTIONS);
                return true;
            case AUDIO_TRACK:
                openOptions(PANEL_AUDIO);
                markOpenedByRemote(true);
                return true;
            case SETTINGS:
                return openAppSettingsByRemote();
            case MENU:
                openMenu();
                return true;
            case LIVE:
                backToLive();
                return true;
            case PLAY:
                runMediaPlayUp();
                return true;
            case PAUSE:
                setVideoPause("MEDIA_PAUSE");
                return true;
            case PLAY_PAUSE:
                runMediaPlayPauseUp();
                return true;
            case STOP:
                return consumeBack();
            default:
                return false;
        }
    }

    /**
     * Remote actions the player screen reacts to when no panel is open.
     */
    private static boolean handles(RemoteKeyPolicy.Action action) {
        switch (action) {
            case CHANNEL_UP:
            case CHANNEL_DOWN:
            case FAVORITE:
            case LAST_CHANNEL:
            case GUIDE:
            case SEARCH:
            case RECENT:
            case CAPTIONS:
            case AUDIO_TRACK:
            case SETTINGS:
            case MENU:
            case LIVE:
            case INFO:
            case PLAY:
            case PAUSE:
            case PLAY_PAUSE:
            case STOP:
                return true;
            default:
                return false;
        }
    }

    /**
     * The toggle may require the favourites password; otherwise the channels panel is refreshed so
     * its mark updates.
     */
    private void toggleFavoriteByRemote() {
        ChannelItem channel = ChannelsManager.shared().getCurrentChannel();
        if (channel == null) {
            return;
        }
        if (FavoriteToggle.run(channel.getId(), channel.getTitle())
                == FavoriteTogglePolicy.Result.ASK_PASSWORD) {
            askFavoritesPassword(channel);
            return;
        }
        refreshChannelsPanelAfterFavorite();
    }

    /**
     * Asks for the favourites password on behalf of the given channel.
     */
    private void askFavoritesPassword(ChannelItem channel) {
        FragmentActivity act = getActivity();
        if (act == null){
            return;
        }

        AnyPlayer2PinDlgFragment
                .newInstanceVerifyMain(channel.getId(), channel.getTitle(), "Video", (id, pass) -> {
                    // An id of 0 from the dialog means it was cancelled; otherwise the toggle is
                    // repeated and the panel refreshed.
                    if (id == 0)
                        return;
                    FavoriteToggle.run(id, channel.getTitle());
                    refreshChannelsPanelAfterFavorite();
                })
                .show(act.getSupportFragmentManager(), "PasswordDlgFragment");
    }

    private void refreshChannelsPanelAfterFavorite() {
        // Only an open channels panel has visible rows to refresh.
        if (panel == PANEL_CHANNELS && channelsAdapter != null) {
            channelsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each of these entries asks the live list to open a given layer and then leaves through
     * showChannels.
     */
    private void openSearchByRemote() {
        ChannelsBaseFragment.openLiveSearchOnStart();
        MobileLiveHandoff.requestLayer(MobileLiveHandoff.Layer.SEARCH);
        showChannels();
    }

    private void openLiveCategories() {
        MobileLiveHandoff.requestLayer(MobileLiveHandoff.Layer.CATEGORIES);
        showChannels();
    }

    private void openLiveGuide() {
        MobileLiveHandoff.requestLayer(MobileLiveHandoff.Layer.PROGRAMS);
        showChannels();
    }

    /**
     * Archive key mapping in mode 2, the live player mapping otherwise.
     */
    private RemoteKeyPolicy.Mode remoteMode() {
        return activeUI == 2
                ? RemoteKeyPolicy.Mode.ARCHIVE
                : RemoteKeyPolicy.Mode.LIVE_PLAYER;
    }

    private void appendChannelNumber(int digit) {
        if (channelNumberEntryV != null) {
            channelNumberEntryV.onDigit(digit);
        }
    }

    /**
     * Plays the newest history entry other than the current channel, updating the badge and
     * starting it live. With no such entry nothing changes.
     */
    private void playPreviousChannel() {
        ChannelsManager.shared().ensureChannelNumbers();
        ChannelItem current = ChannelsManager.shared().getCurrentChannel();
        for (ChannelItem item : ChannelHistory.recent()) {
            if (current != null && item.getId() == current.getId()) {
                continue;
            }
            L.log("Video", "playPreviousChannel(): -> " + item.getNumUIStr(), "Video frag");
            ChannelsManager.shared().setCurrentChannel(item);
            channel = item;
            archiveExist = item.getTvgRec() != 0;
            SessionChannels.remember(item);
            setChannelAndTVProgramInfoUI();
            playVideo("playPreviousChannel()");
            return;
        }
        L.log("Video", "playPreviousChannel(): истории нет : -> return", "Video frag");
    }

    private static boolean isBackKey(KeyEvent event) {
        int code = event.getKeyCode();
        return code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE;
    }


    // Layer 1 is the chrome, layer 2 an open panel; stale layers are dropped from the top.
    private Integer topLayer() {
        while (!openedLayers.isEmpty()) {
            int layer = openedLayers.get(openedLayers.size() - 1);
            if (layer == LAYER_CHROME && chromeVisible) {
                return layer;
            }
            if (layer == LAYER_PANEL && panel != PANEL_NONE) {
                return layer;
            }
            // Example: [1, 2] after the panel closed drops 2 and returns 1 if the chrome is still
            // visible; an empty list gives null.
            openedLayers.remove(openedLayers.size() - 1);
        }
        return null;
    }


    /**
     * Removing and then adding moves an existing layer to the top, so each value appears once.
     */
    private void pushLayer(int layer) {
        openedLayers.remove(Integer.valueOf(layer));
        openedLayers.add(layer);
    }


    private void removeLayer(int layer) {
        openedLayers.remove(Integer.valueOf(layer));
    }


    /**
     * Undoes one level per Back: the top layer (chrome or a panel) first, then a paused player
     * resumes, archive mode asks to confirm going live, a visible chrome hides, and a playback
     * problem screen may lead to the channel list. Returns false when nothing applied, leaving
     * Back to the caller.
     */
    private boolean consumeBack() {
           //Remove scroll channel Handler
            cancelTimerScrollChannels();

            Integer top = topLayer();
            if (top != null && top == LAYER_CHROME) {
                hideChrome();
                return true;
            }

            if (top != null && top == LAYER_PANEL && panel == PANEL_CONFIRM_LIVE) {
                closeConfirmLive();
                return true;
            }

            if (top != null && top == LAYER_PANEL && panel == PANEL_CHANNELS) {
                closeChannels();
                return true;
            }

            if (top != null && top == LAYER_PANEL && ( panel == PANEL_AUDIO ||
                                                        panel == PANEL_SCALE ||
                                                        panel == PANEL_ENGINE ||
                                                        panel == PANEL_STATS ||
                                                        panel == PANEL_CAPTIONS )) {
                closeOptions();
                return true;
            }

            if (top != null && top == LAYER_PANEL && panel == PANEL_MENU) {
                // The menu slides out before it closes.
                closeMenuAnimated();
                return true;
            }

            // Outside the layers, a pause is undone before anything else.
            if (player != null && player.getPlayer() != null && player.isPause()) {
                L.log("Video", "consumeBack(): pause : -> playVideoAfterPause()", "Video frag");
                playVideoAfterPause("consumeBack()");
                return true;
            }

            if (activeUI == 2) {
                L.log("Video", "consumeBack(): ARCHIVE_MODE_UI : -> openConfirmLive()", "Video frag");
                openConfirmLive();
                return true;
            }



            if (chromeVisible) {
                hideChrome();
                return true;
            }



            // With a playback problem shown in the centre and channels available, Back leads to
            // the channel list instead of leaving.
            if (PlaybackCenterState.backLeavesToChannels(centreKind(), playerHintRowVisible())
                    && !ChannelsManager.shared().getChannels().isEmpty()) {
                L.log("Video", "consumeBack(): playback centre : -> showChannels()", "Video frag");
                showChannels();
                return true;
            }

            return false;
    }

    /**
     * Collects the ids of status items that belong to the playback centre and lets
     * PlaybackCenterState classify them.
     */
    private PlaybackCenterKind centreKind() {
        List<String> centreIds = new ArrayList<>();
        for (AppStatusManager.StatusItem item : AppStatusManager.shared().snapshot()) {
            if (PlaybackCenterState.belongsToCentre(item.id)) {
                centreIds.add(item.id);
            }
        }
        return PlaybackCenterState.kindFor(centreIds);
    }

    /**
     * OK brings up the chrome first so the menu opens over it.
     */
    private void onCenterKeyPressed() {
        L.log("Video", "onCenterKeyPressed(): -> openMenu()", "Video frag");
        showChrome();
        openMenu();
    }

    /**
     * Resumes a paused player, or pauses a playing one that has an underlying player.
     */
    private void togglePause(String reason) {
        if (player == null) return;
        if (player.isPause()) {
            L.log("Video", "togglePause(): " + reason + " : -> playVideoAfterPause()", "Video frag");
            playVideoAfterPause(reason);
        } else {
            if (player.getPlayer() == null) return;
            L.log("Video", "togglePause(): " + reason + " : -> setVideoPause()", "Video frag");
            setVideoPause(reason);
        }
    }

    /**
     * Play works only in mode 2, with archive or timeshift available, and only while paused.
     */
    private void runMediaPlayUp() {
        if (activeUI != 2) {
            L.log("Video", "runMediaPlayUp(): " + getActiveUIName() + " : -> return", "Video frag");
            return;
        }
        if (!archiveExist && !timeshiftControls()) {
            L.log("Video", "runMediaPlayUp(): " + getActiveUIName() + " : archiveExist = false : -> return", "Video frag");
            return;
        }
        if (!player.isPause()) {
            L.log("Video", "runMediaPlayUp(): " + getActiveUIName() + " : pauseFlag = false : -> return", "Video frag");
            return;
        }
        L.log("Video", "runMediaPlayUp(): " + getActiveUIName() + " : -> playVideoAfterPause()", "Video frag");
        playVideoAfterPause("runMediaPlayUp()");
    }

    private void runMediaPlayPauseUp() {
        togglePause("runMediaPlayPauseUp()");
    }

    /**
     * Leaving the archive: unpause if paused; otherwise rejoin the timeshift live head, or failing
     * that stop the archive download and restart live.
     */
    private void onBackArchiveMode() {
        if (player.isPause()) {
            L.log("Video", "onBackArchiveMode(): ARCHIVE_MODE_UI : pauseFlag = true : -> playVideoAfterPause()", "Video frag");
            playVideoAfterPause("onBackArchiveMode()");
        } else if (!returnToTimeshiftLive("onBackArchiveMode()")) {
            player.pauseDownload();
            L.log("Video", "onBackArchiveMode(): ARCHIVE_MODE_UI -> LIVE_MODE_UI : -> playVideo()", "Video frag");
            playVideo("onBackArchiveMode()");
        }
    }

    /**
     * Only for channels without archive, where mode 2 means timeshift. Returns false when the
     * player cannot rejoin the live head.
     */
    private boolean returnToTimeshiftLive(String reason) {
        if (player == null || archiveExist) return false;
        if (!player.returnToTimeshiftLiveHead()) return false;
        L.log("Video", "returnToTimeshiftLive(): " + reason + " : TIMESHIFT : ARCHIVE_MODE_UI -> LIVE_MODE_UI", "Video frag");
        cancelTimeshiftSeek();
        activeUI = 1;
        hidePauseUI();
        renderChrome();
        return true;
    }

    /**
     * Timeshift controls exist only without archive and when the player offers them.
     */
    private boolean timeshiftControls() {
        return player != null && !archiveExist && player.isTimeshiftControlAvailable();
    }

    /**
     * Pressing one direction cancels a repeat running in the other, then hands this event to the
     * held direction.
     */
    private boolean timeshiftSeekKey(KeyEvent event, boolean forward) {
        HoldRepeat opposite = forward ? timeshiftSeekBackward : timeshiftSeekForward;
        if (opposite.isActive()) opposite.cancel();
        HoldRepeat direction = forward ? timeshiftSeekForward : timeshiftSeekBackward;
        direction.onKeyEvent(event);
        return true;
    }

    /**
     * Moves 30 s either way; the chrome is shown only when the player accepted the seek.
     */
    private void stepTimeshift(boolean forward) {
        if (player == null) return;
        if (player.seekTimeshift(forward ? 30000L : -30000L)) {
            showChrome();
        }
    }

    /**
     * Stops both seek repeats, whether or not they are running.
     */
    private void cancelTimeshiftSeek() {
        if (timeshiftSeekBackward != null) timeshiftSeekBackward.cancel();
        if (timeshiftSeekForward != null) timeshiftSeekForward.cancel();
    }

    /**
     * Resumes after a pause by the path that matches the state. With a live underlying player: no
     * archive resumes timeshift or restarts live; archive after a seek with the scroll flag
     * restarts the archive at the new position; otherwise the archive simply continues. Without
     * one, or in a replacement state, the closed session resumes through player.resume().
     */
    private void playVideoAfterPause(String reason) {
        if (player == null) {
            L.log("Video", "playVideoAfterPause(): " + reason + " : Error! : player = null : -> return", "Video frag", 4);
            return;
        }
        if (player.getPlayer() != null && !player.hasReplacementState()) {
            if (ChannelsManager.shared().getCurrentChannel() == null) {
                L.log("Video", "playVideoAfterPause(): " + reason + " : Error! : currentChannel = null : -> return", "Video frag", 4);
                return;
            } else {
                if (!archiveExist) {
                    if (player.resumeTimeshift()) {
                        L.log("Video", "playVideoAfterPause(): " + reason + " : TIMESHIFT : -> resumeTimeshift()", "Video frag");
                        hidePauseUI();
                    } else {
                        L.log("Video", "playVideoAfterPause(): " + reason + " : archiveExist = false : ARCHIVE_MODE_UI -> LIVE_MODE_UI : -> playVideo()", "Video frag");
                        playVideo("playVideoAfterPause()");
                    }
                } else {
                    if (scrolledFlag) {
                        if (player.isArchiveScrollFlag()) {
                            L.log("Video", "playVideoAfterPause(): " + reason + " : scrolledFlag = true : archiveScrollFlag = true : -> playVideoArchive()", "Video frag");
                            // Marks this restart so the after-scroll timer does not start the
                            // archive a second time.
                            playArchiveManuallyFlag = true;
                            hidePauseUI();
                            player.setPauseFlag(false);
                            player.playVideoArchive("after PAUSE", true);
                        } else {
                            L.log("Video", "playVideoAfterPause(): " + reason + " : scrolledFlag = true -> setVideoPlay()", "Video frag");
                            setVideoPlay();
                        }
                    } else {
                        L.log("Video", "playVideoAfterPause(): " + reason + " : -> setVideoPlay()", "Video frag");
                        setVideoPlay();
                    }
                }
            }
        } else {
            L.log("Video", "playVideoAfterPause(): " + reason + " : сессия закрыта : -> player.resume()", "Video frag", 1);
            hidePauseUI();
            player.setPauseFlag(false);
            player.resume();
            updateVideoTime("replacement resume");
        }
    }

    /**
     * Live start: cancel seeking, hide any failure, switch to mode 1 and repaint before the player
     * starts, so the chrome never shows archive state for a live stream.
     */
    private void playVideo(String reason) {
        L.log("Video", "playVideo(): " + reason + " : LIVE_MODE_UI : player.playVideoLive()", "Video frag");
        cancelTimeshiftSeek();
        hidePlaybackFailure();
        activeUI = 1;
        renderChrome();
        if (player == null) return;
        player.playVideoLive("playVideo()", true);
    }

    /**
     * Pauses. Without archive only a timeshift pause is possible. With archive in live mode, the
     * stream first switches to the archive at the current moment with the pause flag set, so
     * resuming continues from where the viewer paused; then the player pauses and the chrome stays
     * up.
     */
    private void setVideoPause(String reason) {
        if (player == null) return;
        if (player.getPlayer() == null) return;
        if (!archiveExist) {
            if (player.pauseTimeshift()) {
                L.log("Video", "setVideoPause(): PAUSE : " + reason + " : TIMESHIFT", "PlayVideo");
                activeUI = 2;
                showChrome();
                showProgress(false);
            } else {
                L.log("Video", "setVideoPause(): " + reason + " : NO ARCHIVE : archiveExist = false : -> return", "Video frag", 4);
            }
            return;
        }
        if (activeUI != 2) {
            TVProgramItem TVProgram_live = channel.getTVProgramLive();
            if (TVProgram_live == null) {
                L.log("Video", "setVideoPause(): " + reason + " : " + getActiveUIName() + " : Error! : tvProgramLive = null : -> return", "Video frag", 4);
                return;
            }
            ChannelItem channelItem = ChannelsManager.shared().getCurrentChannel();
            if (channelItem == null) {
                L.log("Video", "setVideoPause(): " + reason + " : " + getActiveUIName() + " : Error! : ChannelsManager.shared().getCurrentChannel() = null : -> return", "Video frag", 4);
                return;
            }
            long videoTime = AnyPlayer2Time.nowMs();
            TVProgramItem TVProgram_reserv = channelItem.getTVProgramArchive(videoTime);
            if (TVProgram_reserv == null) {
                L.log("Video", "setVideoPause(): " + reason + " : " + getActiveUIName() + " : Error! : tvProgramLive = null : -> return", "Video frag", 4);
                return;
            }
            L.log("Video", "setVideoPause(): PAUSE : " + reason + " : " + Utils.getCIN(channel) + " : " + Utils.getShortTvProgramTitle(TVProgram_live) + " : " + Utils.getShortTvProgramTitle(TVProgram_reserv) + " : -> playVideoArchive()", "PlayVideo");
            // The archive position is set to now, so the paused frame continues from the live
            // point.
            player.setVideoTime(videoTime, "Video setVideoPause()");
            player.setPauseFlag(true);
            player.playVideoArchive("set PAUSE", true);
        }
        L.log("Video", "setVideoPause(): PAUSE : " + reason, "PlayVideo");
        activeUI = 2;
        player.setVideoPause();
        showChrome();
        showProgress(false);
    }


    /**
     * Mode name for diagnostic text; empty for values other than 1 and 2.
     */
    private String getActiveUIName() {
        if (activeUI == 1) {
            return "LIVE_MODE_UI 1";
        } else if (activeUI == 2) {
            return "ARCHIVE_MODE_UI 2";
        } else {
            return "";
        }
    }

    /**
     * Clears the pause UI before the player resumes.
     */
    private void setVideoPlay() {
        hidePauseUI();
        player.setVideoPlay();
    }

    /**
     * Ends the pause display: forgets the seek mark, stops the pause timer, rearms the chrome hide
     * and hides the progress.
     */
    public void hidePauseUI() {
        if (chromeLl == null) return;
        scrolledFlag = false;
        stopTimerPause();
        armChromeHide();
        showProgress(false);
    }

    /**
     * Applies the theme typeface and base text sizes once per view, then scales the whole bar
     * around its bottom centre.
     */
    private void styleChrome() {
        if (chromeLl == null) return;
        Typeface ty = AnyPlayer2Theme.typeface(requireContext());
        badgeNumberTv.setTypeface(ty, Typeface.BOLD);
        badgeTitleTv.setTypeface(ty, Typeface.BOLD);
        badgeProgramTv.setTypeface(ty);
        channelTv.setTypeface(ty, Typeface.BOLD);
        formatTv.setTypeface(ty, Typeface.BOLD);
        logoNumberTv.setTypeface(ty, Typeface.BOLD);
        modeBadgeTv.setTypeface(ty, Typeface.BOLD);
        programTv.setTypeface(ty, Typeface.BOLD);
        programTimeTv.setTypeface(ty, Typeface.BOLD);
        programEndTv.setTypeface(ty, Typeface.BOLD);
        descTv.setTypeface(ty);
        nextCapTv.setTypeface(ty, Typeface.BOLD);
        nextTitleTv.setTypeface(ty, Typeface.BOLD);
        nextTimeTv.setTypeface(ty);
        elapsedTv.setTypeface(ty, Typeface.BOLD);
        totalTv.setTypeface(ty, Typeface.BOLD);
        menuHintTv.setTypeface(ty, Typeface.BOLD);
        allChannelsHintTv.setTypeface(ty, Typeface.BOLD);
        recentHintTv.setTypeface(ty, Typeface.BOLD);
        groupHintTv.setTypeface(ty, Typeface.BOLD);
        backHintTv.setTypeface(ty, Typeface.BOLD);

        scaleText(badgeNumberTv, R.dimen.anyplayer2_ts_badge_number);
        scaleText(badgeTitleTv, R.dimen.anyplayer2_ts_badge_title);
        scaleText(badgeProgramTv, R.dimen.anyplayer2_ts_meta);
        scaleText(logoNumberTv, R.dimen.anyplayer2_ts_logo_number);
        scaleText(channelTv, R.dimen.anyplayer2_ts_section);
        scaleText(formatTv, R.dimen.anyplayer2_ts_caption);
        scaleText(modeBadgeTv, R.dimen.anyplayer2_ts_caption);
        scaleText(programTv, R.dimen.anyplayer2_ts_program_title);
        scaleText(programTimeTv, R.dimen.anyplayer2_ts_time_code);
        scaleText(programEndTv, R.dimen.anyplayer2_ts_time_code);
        scaleText(descTv, R.dimen.anyplayer2_ts_meta);
        scaleText(nextCapTv, R.dimen.anyplayer2_ts_caption);
        scaleText(nextTitleTv, R.dimen.anyplayer2_ts_meta);
        scaleText(nextTimeTv, R.dimen.anyplayer2_ts_caption);
        scaleText(elapsedTv, R.dimen.anyplayer2_ts_time_code);
        scaleText(totalTv, R.dimen.anyplayer2_ts_time_code);
        scaleText(menuHintTv, R.dimen.anyplayer2_ts_remote_hint);
        scaleText(allChannelsHintTv, R.dimen.anyplayer2_ts_remote_hint);
        scaleText(recentHintTv, R.dimen.anyplayer2_ts_remote_hint);
        scaleText(groupHintTv, R.dimen.anyplayer2_ts_remote_hint);
        scaleText(backHintTv, R.dimen.anyplayer2_ts_remote_hint);
        applyUiScale(chromeLl, 0.5f, 1f);
    }

    /**
     * Scales by the theme's UI scale. The pivots are set after layout, once the size is known;
     * fractions 0.5 and 1 scale around the bottom centre, so the bar grows upward and sideways.
     */
    private void applyUiScale(View v, float pivotXFraction, float pivotYFraction) {
        float scale = AnyPlayer2Theme.uiScale();
        v.setScaleX(scale);
        v.setScaleY(scale);
        v.post(() -> {
            v.setPivotX(v.getWidth() * pivotXFraction);
            v.setPivotY(v.getHeight() * pivotYFraction);
        });
    }

    /**
     * Portrait panels stay at scale 1 to fit the phone width.
     */
    private void applyPanelScale(View v, float pivotXFraction, float pivotYFraction) {
        if (mobilePortrait) {
            v.setScaleX(1f);
            v.setScaleY(1f);
        } else {
            applyUiScale(v, pivotXFraction, pivotYFraction);
        }
    }

    /**
     * Sets the size in px straight from the dimension, avoiding a second density conversion.
     */
    private void scaleText(TextView view, int baseSizeDimen) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(baseSizeDimen));
    }

    /**
     * Repaints the chrome bar. In portrait the bar is forced hidden and the mobile page repaints
     * instead.
     */
    public void renderChrome() {
        if (chromeLl == null) return;
        if (mobilePortrait) {
            chromeLl.setVisibility(View.GONE);
            chromePlateV.setVisibility(View.GONE);
            chromeVisible = false;
            renderMobilePlayer();
            return;
        }
        int accent = AnyPlayer2Theme.accent();
        chromeLl.setBackground(rounded(dp(13f), AnyPlayer2Theme.panelColor(color(R.color.anyplayer2_surface_1)), color(R.color.anyplayer2_outline)));
        chromeHintDividerV.setBackgroundColor(color(R.color.anyplayer2_outline));
        menuHintIconTv.setTextColor(accent);
        channelsHintIconTv.setTextColor(accent);
        recentHintIconTv.setTextColor(accent);
        groupHintIconTv.setTextColor(accent);

        renderChannelInfo();
        renderProgram();
        renderArrowHints();
    }

    private void renderArrowHints() {
        if (liveHintsLl == null || archiveHintsLl == null || menuPanelHintTv == null) return;
        // Picks which hint row shows from the touch mode, the chrome state, whether a panel hint
        // or suppression applies, and archive mode.
        int panelHint = panelHintRes();
        // 2 = live hints, 3 = archive hints
        int hint = LivePlayerHints.visibleHint(
                mobileTouchUi(),
                chromeVisible,
                panelHint != 0 || settingsHintSuppressed,
                activeUI == 2);
        // Touch layouts hide the hint slot and its divider.
        boolean phoneChrome = mobileTouchUi();
        if (chromeHintSlotFl != null) chromeHintSlotFl.setVisibility(vis(!phoneChrome));
        if (chromeHintDividerV != null) chromeHintDividerV.setVisibility(vis(!phoneChrome));
        liveHintsLl.setVisibility(vis(hint == 2));
        archiveHintsLl.setVisibility(vis(hint == 3));
        archiveBackHintTv.setText(getStringUI(R.string.anyplayer2_player_hint_archive_back));
        renderPanelHints(panelHint);
    }

    /**
     * The same hint text goes to every panel's hint line; touch layouts hide those lines.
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

    /**
     * VISIBLE for true, GONE for false.
     */
    private static int vis(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    /**
     * Repositions the chrome because suppressed hints switch the bar to its panel-open geometry
     * (see barState).
     */
    @Override
    public void setRemoteHintSuppressed(boolean suppressed) {
        if (settingsHintSuppressed == suppressed) {
            return;
        }
        settingsHintSuppressed = suppressed;
        positionChrome();
        renderArrowHints();
    }

    /**
     * Hint text resource for the open panel, or 0 for none and on touch layouts. Option panels
     * show a close-to-frame hint when RemoteOverlayPolicy says closing returns to the frame.
     */
    private int panelHintRes() {
        if (mobileTouchUi()) {
            return 0;
        }
        switch (panel) {
            case PANEL_MENU:
                return R.string.anyplayer2_action_menu_hint;
            case PANEL_AUDIO:
            case PANEL_SCALE:
            case PANEL_ENGINE:
            case PANEL_STATS:
            case PANEL_CAPTIONS:
                return RemoteOverlayPolicy.closeOptionsTo(optionsOpenedByRemote,
                        panel == PANEL_STATS && statsOpenedFromChrome)
                                == RemoteOverlayPolicy.CloseTo.FRAME
                        ? R.string.anyplayer2_player_hint_panel_options_close
                        : R.string.anyplayer2_player_hint_panel_options;
            case PANEL_CHANNELS:
                return channelsPanelHistory
                        ? R.string.anyplayer2_player_channels_history_hint
                        : R.string.anyplayer2_player_channels_hint;
            case PANEL_CONFIRM_LIVE:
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
        // Null reports a cancelled entry, which restores the programme rows.
        if (number == null) {
            renderProgram();
            return;
        }
        // While typing, the Next row shows the pending number and its time line is hidden.
        showChrome();
        nextLl.setVisibility(View.VISIBLE);
        nextCapTv.setText(getStringUI(R.string.anyplayer2_player_channel_number_countdown));
        nextTitleTv.setText(Utils.getString(getStringUI(R.string.anyplayer2_player_channel_number_pending), number));
        nextTimeTv.setVisibility(View.GONE);
    }

    private void playChannelByNumber(String number) {
        // An unknown number is announced by ChannelNumberAnswer and leaves playback unchanged.
        ChannelItem target = ChannelsManager.shared().getChannelByNumUIStr(number);
        if (target == null) {
            ChannelNumberAnswer.notFound(number);
            renderProgram();
            return;
        }
        // A known number switches playback to that channel at once.
        ChannelsManager.shared().setCurrentChannel(target);
        channel = target;
        archiveExist = target.getTvgRec() != 0;
        SessionChannels.remember(target);
        setChannelAndTVProgramInfoUI();
        renderProgram();
        playVideo("playChannelByNumber()");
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
        int panel = AnyPlayer2Theme.panelColor(color(R.color.anyplayer2_surface_1));
        // The alpha stops 245, 219 and 0 out of 255 are scaled by the panel colour's own alpha.
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{
                        withAlphaFactor(panel, 245), withAlphaFactor(panel, 219), withAlphaFactor(panel, 0)});
    }

    /**
     * Scales the colour's alpha by alpha/255. Example: a colour with alpha 200 and factor 219
     * gives round(200 * 0.8588) = 172.
     */
    private static int withAlphaFactor(int color, int alpha) {
        return Color.argb(Math.round(Color.alpha(color) * (alpha / 255f)),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Fills the chrome header: number, group and channel title, stream format, and either the logo
     * card or, without a logo, the number when numbers are enabled.
     */
    private void renderChannelInfo() {
        if (logoFl == null || channel == null) {
            return;
        }
        // Numbers may not be assigned yet, and getNumUIStr reads them.
        ChannelsManager.shared().ensureChannelNumbers();
        logoNumberTv.setText(channel.getNumUIStr());
        logoNumberTv.setTextColor(AnyPlayer2Theme.accent());
        channelTv.setText(LiveChromeHeader.barTitle(
                ChannelsManager.shared().currentGroupTitle(), channel.getTitle()));
        formatTv.setText(streamFormat());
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

    /**
     * Programme rows first, then the seek row, which depends on them.
     */
    private void renderProgram() {
        renderProgramRows();
        renderSeek();
    }

    private void renderProgramRows() {
        if (programTv == null || channel == null) {
            return;
        }
        // Picks the programme: live uses the current programme, archive the one covering the
        // player's time.
        boolean live = activeUI == 1;
        int accent = AnyPlayer2Theme.accent();
        LivePlayerBadgeMode.Mode badgeMode = LivePlayerBadgeMode.of(live, timeshiftControls());
        boolean liveBadge = LivePlayerBadgeMode.accentFilled(badgeMode);
        modeBadgeTv.setText(getStringUI(LivePlayerBadgeMode.textRes(badgeMode)));
        modeBadgeTv.setBackground(liveBadge ? rounded(dp(7), accent, 0)
                : rounded(dp(7), color(R.color.anyplayer2_outline), color(R.color.anyplayer2_outline_strong)));
        modeBadgeTv.setTextColor(liveBadge ? AnyPlayer2Theme.onAccent()
                : color(R.color.anyplayer2_text_primary));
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
        // Progress uses the same time the programme was chosen with: live progress for live,
        // archive progress otherwise.
        ProgressItem p = Utils.getProgressInfo(start, stop, videoTime);
        epgPb.setVisibility(View.VISIBLE);
        epgPb.setBgColor(colorStr(color(R.color.anyplayer2_outline)));
        epgPb.setProgressColor(colorStr(accent));
        epgPb.setProgress(live ? p.getProgressLive() : p.getProgress());
        // The next programme is looked up one second after this one ends.
        TVProgramItem next = channel.getTVProgramArchive(stop + 1000);
        if (next == null) {
            nextLl.setVisibility(View.GONE);
        } else {
            nextLl.setVisibility(View.VISIBLE);
            nextCapTv.setText(getStringUI(R.string.next));
            nextTitleTv.setText(next.getTitle());
            nextTimeTv.setVisibility(View.VISIBLE);
            nextTimeTv.setText(Utils.getString(getStringUI(R.string.anyplayer2_player_time_range), Utils.getTimeStr(next.getStart()), Utils.getTimeStr(next.getStop())));
        }
    }

    private void renderNoProgram() {
        // Without EPG data the title row shows the channel name, and the time row keeps its space
        // as INVISIBLE.
        isEpgLoadingVisible = !isEmpty(Project.getProject().getDBManager().getSettingsValue("epg_first_loading"));
        programTv.setText(channel.getTitle());
        programTimeTv.setText("");
        programEndTv.setText("");
        programTimeRowLl.setVisibility(View.INVISIBLE);
        liveTimeRowVisibility = View.INVISIBLE;
        descTv.setText(getStringUI(isEpgLoadingVisible
                ? R.string.anyplayer2_player_epg_loading_desc : R.string.anyplayer2_player_no_epg_desc));
        epgPb.setVisibility(View.INVISIBLE);
        nextLl.setVisibility(View.GONE);
    }

    /**
     * Archive channels in mode 2 show the archive scale; every other case goes through the
     * timeshift check.
     */
    private void renderSeek() {
        if (seekLl == null) {
            return;
        }
        boolean showScale = activeUI == 2 && archiveExist;
        if (showScale) {
            applyTimeRow(true);
            return;
        }
        renderTimeshiftSeek();
    }

    /**
     * Applies the geometry to both the TV and the mobile rows; the progress pieces take the
     * recorded live row visibility.
     */
    private void applyTimeRow(boolean showScale) {
        LivePlayerChromeGeometry.TimeRow geo = LivePlayerChromeGeometry.timeRow(showScale);
        seekLl.setVisibility(geo.getSeek() ? View.VISIBLE : View.GONE);
        int progressVis = geo.getProgress() ? liveTimeRowVisibility : View.GONE;
        programTimeTv.setVisibility(progressVis);
        programEndTv.setVisibility(progressVis);
        epgPb.setVisibility(progressVis);
        if (geo.getSeek()) {
            // The seek scale lives in the time row, so that row is forced visible.
            programTimeRowLl.setVisibility(View.VISIBLE);
        }
        applyMobileTimeRow(geo);
    }

    private void applyMobileTimeRow(LivePlayerChromeGeometry.TimeRow geo) {
        if (mobileSeekLl == null || mobileProgramTimeTv == null) {
            return;
        }
        mobileSeekLl.setVisibility(geo.getSeek() ? View.VISIBLE : View.GONE);
        int progressVis = geo.getProgress() ? mobileLiveTimeRowVisibility : View.GONE;
        mobileProgramTimeTv.setVisibility(progressVis);
        mobileProgramEndTv.setVisibility(progressVis);
        mobileProgramPb.setVisibility(progressVis);
    }

    /**
     * Writes the same values to the TV bar and, when present, to the mobile bar.
     */
    private void bindSeekRow(String elapsed, String total, float watch, float remain) {
        elapsedTv.setText(elapsed);
        totalTv.setText(total);
        timeBar.setProgress(watch);
        timeBar.setLive(remain);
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

    /**
     * Timeshift scale in mode 2. The snapshot is [dvrStart, dvrEnd, streamBase]; the watched
     * fraction comes from TimeshiftChrome, the live marker is -1 and the buffered mark 0.
     */
    private void renderTimeshiftSeek() {
        long[] snapshot = activeUI == 2 && player != null ? player.timeshiftChromeSnapshot() : null;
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

    /**
     * Builds the chips: height as 1080p, frame rate and bitrate. Example: 1080 lines, 25 fps and 4
     * 500 000 bps give 1080p, 25 fps and 4.5 Mbps; 800 000 bps would give 800 kbps.
     */
    private String streamFormat() {
        if (player == null) {
            return "";
        }
        Format video = player.getCurrentVideoFormat();
        if (video == null) {
            return "";
        }
        List<String> chips = new ArrayList<>();
        if (video.height > 0) {
            chips.add(video.height + "p");
        }
        if (video.frameRate > 0) {
            chips.add(Utils.getString(getStringUI(R.string.anyplayer2_player_fps), fpsStr(video.frameRate)));
        }
        long bps = displayBitrate(video.bitrate, player.getBitrateEstimate());
        if (bps > 0) {
            // The English locale keeps a dot as the decimal separator.
            float mbps = bps / 1_000_000f;
            chips.add(mbps >= 1f
                    ? Utils.getString(getStringUI(R.string.anyplayer2_player_mbps), String.format(Locale.ENGLISH, "%.1f", mbps))
                    : Utils.getString(getStringUI(R.string.anyplayer2_player_kbps), String.valueOf(bps / 1000)));
        }
        return PlayerStreamFormat.join(chips);
    }

    /**
     * Prefers the format's bitrate; otherwise the live estimate, floored at 0. Example: bitrate -1
     * with estimate 3 200 000 gives 3 200 000, and estimate -5 gives 0.
     */
    static long displayBitrate(int videoBitrate, long liveBitrateEstimate) {
        return videoBitrate > 0 ? videoBitrate : Math.max(liveBitrateEstimate, 0);
    }

    /**
     * Values within 0.05 of a whole number print as integers: 29.97 becomes 30, while 23.5 becomes
     * 23.50.
     */
    private String fpsStr(float fps) {
        int rounded = Math.round(fps);
        return Math.abs(fps - rounded) < 0.05f ? String.valueOf(rounded) : String.format(Locale.ENGLISH, "%.2f", fps);
    }

    public void showChrome() {
        if (chromeLl == null) {
            return;
        }
        // Playing archive refreshes its time first so the bar shows the current position.
        if (activeUI == 2 && player != null && !player.isPause() && !isEmpty(player.getUrlArchive())) {
            updateVideoTime("showChrome");
        }
        if (mobilePortrait) {
            // Portrait keeps the bar hidden and repaints the page; the live timer refreshes the
            // band.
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
            pushLayer(LAYER_CHROME);
        }
        hideBadge();
        chromeLl.setVisibility(View.VISIBLE);
        positionChromePlate(barState());
        renderChrome();
        if (activeUI == 1) {
            startTimerLive();
        }
        shiftClock();
        // Each show restarts the five-second hide countdown.
        armChromeHide();
        refreshStatusPlateInsets();
    }

    public void hideChrome() {
        if (chromeLl == null) {
            return;
        }
        // Portrait has no bar to hide; the live timer keeps running for the band.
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
        // Hiding on TV also stops the live refresh and moves the clocks back.
        stopTimerLive();
        stopChromeTimer();
        shiftClock();
        refreshStatusPlateInsets();
    }

    private int barState() {
        // 1 means an options or menu panel (1 to 5, or the captions panel 8) is open and takes
        // priority. 2 means the channels panel or suppressed settings hints. Panel 7 gives 0
        // unless hints are suppressed.
        boolean panelOpen = panel == PANEL_MENU || panel == PANEL_AUDIO || panel == PANEL_SCALE
                || panel == PANEL_ENGINE || panel == PANEL_STATS || panel == PANEL_CAPTIONS;
        if (panelOpen) {
            return 1;
        }
        if (panel == PANEL_CHANNELS || settingsHintSuppressed) {
            return 2;
        }
        return 0;
    }
    /**
     * Lays out the chrome bar for barState: opposite side from a history panel on the start edge,
     * sizes from resources on TV and from TouchChromeMetrics in landscape touch, then paddings,
     * band gaps and logo size.
     */
    private void positionChrome() {
        if (chromeLl == null || mobilePortrait) {
            return;
        }
        ViewGroup.LayoutParams raw = chromeLl.getLayoutParams();
        if (!(raw instanceof ConstraintLayout.LayoutParams)) {
            return;
        }
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) raw;
        int barState = barState();
        boolean panelOpen = barState != 0;
        PlayerBarFigure.Rect bar = LivePlayerChromeGeometry.bar(barState);
        int side = mobileLandscape ? dp(12) : getResources().getDimensionPixelSize(bar.getSideRes());
        // A history panel on the start edge pushes the bar to the end edge, so the two do not
        // overlap.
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

    /**
     * Vertical gaps between the chrome rows: MobileLandscapeChrome values in landscape touch, the
     * chrome dimensions on TV.
     */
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

    /**
     * Null views and views without margin params are skipped; unchanged margins avoid a layout
     * pass.
     */
    private void setRowTopMargin(View row, int topPx) {
        if (row == null) {
            return;
        }
        ViewGroup.LayoutParams raw = row.getLayoutParams();
        if (!(raw instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) raw;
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

    /**
     * Logo card size: TouchChromeMetrics in landscape touch, fixed dimensions otherwise.
     */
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

    /**
     * The plate spans the full width in landscape touch and uses the plate figure elsewhere; its
     * gradient is rebuilt each time so it follows the theme.
     */
    private void positionChromePlate(int barState) {
        if (chromePlateV == null) {
            return;
        }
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
     * Restarts a 5 s countdown that hides the chrome on the UI thread, unless the player is
     * paused, a seek is running or a panel is open when it fires. A paused player arms nothing.
     */
    private synchronized void armChromeHide() {
        stopChromeTimer();
        if (player != null && player.isPause()) {
            return;
        }
        timerChrome = new Timer();
        timerChrome.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity act = getActivity();
                if (act == null) {
                    return;
                }
                act.runOnUiThread(() -> {
                    if (player != null && (player.isPause() || scrollingFlag)) {
                        return;
                    }
                    if (panel != PANEL_NONE) {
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
        // The badge names the selected channel, which while scrolling may differ from the one
        // playing.
        if (badgeLl == null || channel == null) {
            return;
        }
        // The portrait mobile layout never shows the badge.
        if (mobilePortrait) {
            stopBadgeTimer();
            badgeLl.setVisibility(View.GONE);
            return;
        }
        ChannelItem shown = ChannelsManager.shared().getSelectedChannel();
        if (shown == null) {
            shown = channel;
        }
        badgeLl.setBackground(rounded(dp(18), AnyPlayer2Theme.panelColor(color(R.color.anyplayer2_surface_1)), 0));

        boolean showNum = ChannelsView.numbersEnabled();
        ChannelsManager.shared().ensureChannelNumbers();
        badgeNumberTv.setVisibility(showNum ? View.VISIBLE : View.GONE);
        badgeNumberTv.setText(shown.getNumUIStr());
        badgeNumberTv.setTextColor(AnyPlayer2Theme.accent());
        badgeTitleTv.setText(shown.getTitle());
        // The title moves 21dp from the start only when the number is shown.
        ViewGroup.LayoutParams titleLp = badgeTitleTv.getLayoutParams();
        if (titleLp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) titleLp).setMarginStart(showNum ? dp(21) : 0);
            badgeTitleTv.setLayoutParams(titleLp);
        }
        TVProgramItem tvProgram = shown.getTVProgramLive();
        badgeProgramTv.setText(tvProgram == null ? "" : tvProgram.getTitle());
        badgeProgramTv.setVisibility(tvProgram == null ? View.GONE : View.VISIBLE);
        badgeLl.setVisibility(View.VISIBLE);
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

    /**
     * Hides the badge 3 s later unless another arm or stop changed the generation, or a channel
     * scroll is still pending. Portrait arms nothing.
     */
    private synchronized void armBadgeHide() {
        stopBadgeTimer();
        if (mobilePortrait) {
            return;
        }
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
                    // A pending channel scroll keeps the badge; the scroll timer hides it when it
                    // fires.
                    if (timerScrollChannels != null) {
                        return;
                    }
                    hideBadge();
                });
            }
        }, 3000L);
    }

    private synchronized void stopBadgeTimer() {
        // The generation bump disarms a task already queued on the UI thread, which cancel cannot
        // reach.
        ++badgeHideGeneration;
        if (timerBadge == null) {
            return;
        }
        timerBadge.cancel();
        timerBadge = null;
    }

    /**
     * Moves the clocks off a channels panel: clocks 1 and 2 shift right by the scaled panel width
     * when it sits on the start edge, clocks 3 and 4 shift left when it sits on the end. Example:
     * a 400 px width at scale 1.2 moves them 480 px. Clocks 2 and 4 are also lifted above the
     * chrome.
     */
    private void shiftClock() {
        if (clock1Tv == null) {
            return;
        }
        float panelWidth = getResources().getDimension(R.dimen.anyplayer2_channel_panel_w)
                * AnyPlayer2Theme.uiScale();
        // Panel 6 is the channels panel.
        boolean panelOpen = panel == PANEL_CHANNELS;
        boolean onStart = channelsPanelOnStart();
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
        // Any earlier warmup is cancelled so two do not run at once.
        cancelChannelsPanelWarmup();
        // Pre-create row holders off-screen, one per frame, so inflation happens
        // before the panel is shown.
        channelsPanelRowsWarmRunnable = new Runnable() {
            // Holders created so far by this runnable.
            private int done;

            @Override
            public void run() {
                // Stops when the view or the list was replaced, or the fragment was detached.
                if (channelsRv != recycler || !isAdded()) {
                    if (channelsPanelRowsWarmRunnable == this) {
                        channelsPanelRowsWarmRunnable = null;
                    }
                    return;
                }
                RecyclerView.RecycledViewPool pool = recycler.getRecycledViewPool();
                // Room for 16 pooled holders of view type 0; one is added per run.
                pool.setMaxRecycledViews(0, 16);
                pool.putRecycledView(channelsAdapter.createViewHolder(recycler, 0));
                // Stop after eight holders.
                if (++done < 8) {
                    recycler.post(this);
                } else if (channelsPanelRowsWarmRunnable == this) {
                    channelsPanelRowsWarmRunnable = null;
                }
            }
        };
        // Starts 2 s after the view is set up.
        recycler.postDelayed(channelsPanelRowsWarmRunnable, 2000L);
        if (ChannelsView.logosEnabled()) {
            channelsPanelLogosWarmRunnable = () -> {
                if (channelsRv != recycler || !isAdded()) {
                    channelsPanelLogosWarmRunnable = null;
                    return;
                }
                // Prefetches the first 48 logos at the size ChannelLogoCard draws them.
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
        // Removes both pending runnables from the list's queue and forgets them.
        FastRecyclerView recycler = channelsRv;
        if (recycler != null) {
            if (channelsPanelRowsWarmRunnable != null) {
                recycler.removeCallbacks(channelsPanelRowsWarmRunnable);
            }
            if (channelsPanelLogosWarmRunnable != null) {
                recycler.removeCallbacks(channelsPanelLogosWarmRunnable);
            }
        }
        channelsPanelRowsWarmRunnable = null;
        channelsPanelLogosWarmRunnable = null;
    }

    /**
     * The badge goes to the end edge when clock1Tv is the visible clock, else to the start edge,
     * and its scaling pivots on that edge.
     */
    private void positionBadge() {
        if (badgeLl == null) {
            return;
        }
        boolean clockRight = clockTv != null && clockTv == clock1Tv;
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) badgeLl.getLayoutParams();
        lp.startToStart = clockRight ? ConstraintLayout.LayoutParams.UNSET : ConstraintLayout.LayoutParams.PARENT_ID;
        lp.endToEnd = clockRight ? ConstraintLayout.LayoutParams.PARENT_ID : ConstraintLayout.LayoutParams.UNSET;
        lp.topMargin = dp(18);
        badgeLl.setLayoutParams(lp);
        badgeLl.setGravity(clockRight ? Gravity.END : Gravity.START);
        applyUiScale(badgeLl, clockRight ? 1f : 0f, 0f);
    }

    /**
     * Lifts a clock above the scaled chrome bar, or pushes it below the bar when down is true. The
     * bar scales around its bottom, so its visible top sits height * (scale - 1) above its layout
     * top. Example: top 900, height 200, scale 1.2 and a 16 px gap give 844, so a clock ending at
     * 870 moves up 26 px. A hidden bar resets the clock.
     */
    private void shiftClockBy(View panelView, TextView clock, boolean down) {
        if (panelView == null || clock == null) {
            return;
        }
        if (panelView.getVisibility() != View.VISIBLE) {
            clock.setTranslationY(0f);
            return;
        }
        panelView.post(() -> {
            if (clock == null || panelView.getVisibility() != View.VISIBLE) {
                return;
            }
            float scale = AnyPlayer2Theme.uiScale();
            float gap = dp(8);
            if (down) {
                float targetTop = panelView.getTop() + (panelView.getHeight() * scale) + gap;
                float distance = targetTop - clock.getTop();
                clock.setTranslationY(Math.max(0f, distance));
                return;
            }
            float targetBottom = panelView.getTop() - (panelView.getHeight() * (scale - 1f)) - gap;
            float distance = targetBottom - clock.getBottom();
            clock.setTranslationY(Math.min(0f, distance));
        });
    }

    /**
     * Keeps the loading title and percentage; a length of -1 marks the final notice. Example:
     * progress 0.42 shows 42%.
     */
    @Override
    public void showEPGLoadingProgressNotify(long length, float progress, int status) {
        super.showEPGLoadingProgressNotify(length, progress, status);
        epgLoadingTitle = getStringUI(status == 0 ? R.string.tv_program_loading2 : R.string.tv_program_loading3);
        if (length == -1L) {
            epgLoadingProgress = getStringUI(R.string.tv_program_loading7);
            L.log("Video"   , "showEPGLoadingProgressNotify(): isVisible = " + isEpgLoadingVisible + " : "
                    + (status == 1 ? "\u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0430 100%"
                    : "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 100%"), "EPG");
        } else {
            epgLoadingProgress = Utils.getString("%.0f%%", 100f * progress);
        }
        // The chrome repaints only while it is showing the loading state.
        if (chromeVisible && isEpgLoadingVisible) renderProgram();
        if (mobilePortrait) {
            // the last notification marks the mobile EPG for a full refresh
            if (length == -1L) mobileEpgDirty = true;
            renderMobilePlayer();
        }
    }

    /**
     * New EPG data marks the inline list stale; portrait repaints at once, otherwise the list is
     * rebuilt on the next portrait render.
     */
    @Override
    public void showEPGUpdatedNotify() {
        super.showEPGUpdatedNotify();
        mobileEpgDirty = true;
        if (mobilePortrait) renderMobilePlayer();
    }

    /**
     * Moves the selection one step, clamped at the ends or wrapping when IConstants.NEED_REVERS is
     * set. Example: stepping left at 0 stays at 0, or goes to the last channel with wrapping.
     * Playback follows later through the scroll timer.
     */
    private void scrollChannels(boolean isRight) {
        int scroll_qty;
        if (isRight) scroll_qty = 1;
        else scroll_qty = -1;
        int current = ChannelsManager.shared().getSelectedPos();
        int new_pos = current + scroll_qty;
        if (new_pos < 0) {
            new_pos = 0;
            if (IConstants.NEED_REVERS) new_pos = ChannelsManager.shared().getChannelsQty() - 1;
        } else if (new_pos >= ChannelsManager.shared().getChannelsQty()) {
            new_pos = ChannelsManager.shared().getChannelsQty() - 1;
            if (IConstants.NEED_REVERS) new_pos = 0;
        }
        setChannelByPos(new_pos);
    }

    /**
     * Selects without playing; setChannelAndTVProgramInfoUI shows the badge and arms the timer
     * that plays the selection.
     */
    public void setChannelByPos(int pos) {
        ChannelsManager.shared().setSelectedChannelByPos(pos);
        setChannelAndTVProgramInfoUI();
    }

    /** Reminder "Play": switch playback to the given channel immediately. */
    public void playChannelFromReminder(com.velmevik.main.dto.ChannelItem target) {
        if (target == null) {
            return;
        }
        ChannelsManager.shared().setCurrentChannel(target);
        channel = target;
        archiveExist = target.getTvgRec() != 0;
        SessionChannels.remember(target);
        setChannelAndTVProgramInfoUI();
        playVideo("playChannelFromReminder()");
    }

    /* Tablet window: always start playback. */
    public void playChannelInTabletWindow(com.velmevik.main.dto.ChannelItem target) {
        // The current channel is updated before the handoff check, which compares against it.
        if (target == null) {
            return;
        }
        ChannelsManager.shared().setCurrentChannel(target);
        channel = target;
        archiveExist = target.getTvgRec() != 0;
        SessionChannels.remember(target);
        // A programme the list handed over (an ended one with archive) plays from the archive.
        if (!playMobileArchiveHandoff()) playVideo("playChannelInTabletWindow()");
        renderMobilePlayer();
    }

    /**
     * Lets the tablet host route Back through the same layered logic.
     */
    public boolean consumeTabletWindowBack() {
        return consumeBack();
    }

    /**
     * Runs on the UI thread because scrolling callers may not be on it. It hides the chrome, shows
     * the badge for the selected channel and restarts the play timer.
     */
    public void setChannelAndTVProgramInfoUI() {
        Activity act = getActivity();
        if (act == null) return;
        act.runOnUiThread(() -> {
            ChannelItem channel = ChannelsManager.shared().getSelectedChannel();
            if (badgeLl == null || channel == null) {
                return;
            }
            hideChrome();
            showBadge();
            startTimerScrollChannels();
        });
    }
    /**
     * Fires 1.5 s after the last scroll; the first tick stops the timer, so it acts once. It then
     * plays the selected channel if it differs from the current one.
     */
    private void startTimerScrollChannels() {
        if (timerScrollChannels != null) stopTimerScrollChannels();
        // a newer generation makes already queued ticks of an old timer do nothing
        final long generation = ++scrollChannelsGeneration;
        timerScrollChannels = new Timer();
        timerScrollChannels.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity act = getActivity();
                if (act == null) return;
                act.runOnUiThread(() -> {
                    if (generation != scrollChannelsGeneration) return;
                    stopTimerScrollChannels();
                    hideBadge();
                    cancelChannelNumberEntry();
                    ChannelItem channel = ChannelsManager.shared().getSelectedChannel();
                    if (ChannelsManager.shared().getCurrentChannel() == null
                            || channel == null || channel.getId() != ChannelsManager.shared().getCurrentChannel().getId()) {
                        // Commits the selection as the current channel before starting it live.
                        ChannelsManager.shared().setCurrentChannelByPos(ChannelsManager.shared().getSelectedPos());
                        VideoFragment.this.channel = channel;
                        archiveExist = channel != null && channel.getTvgRec() != 0;
                        SessionChannels.remember(channel);
                        playVideo("startTimerScrollChannels()");
                    }
                });
            }
        }, 1500, 1000);
    }

    /**
     * The generation bump disarms a tick already queued on the UI thread.
     */
    private void stopTimerScrollChannels() {
        scrollChannelsGeneration++;
        if (timerScrollChannels == null) return;
        timerScrollChannels.cancel();
        timerScrollChannels = null;
    }

    /**
     * Only a pending scroll is cancelled, together with its badge and digit entry.
     */
    private void cancelTimerScrollChannels() {
        if (timerScrollChannels != null) {
            stopTimerScrollChannels();
            hideBadge();
            cancelChannelNumberEntry();
        }
    }

    /**
     * Key down: the first press refreshes the time, shows the chrome, seeks back 30 s and starts
     * the 10 min repeat; further downs are ignored while the key is held. Key up: stops the
     * repeat, marks the seek and arms the delayed restart.
     */
    private void scrollArchiveLeft(boolean isUp) {
        if (isUp) {
            L.log("Video"   , "scrollArchiveLeft(): LEFT : OFF : scrollLeft = false : scrolledFlag = true" , false, false, "Archive vt");
            scrollLeft = false;
            scrolledFlag = true;
            stopTimerLeftScroll();
            startTimerAfterScroll();
        } else {
            if (scrollLeft) {
                L.log("Video"   , "scrollArchiveLeft(): LEFT : ON : scrollLeft = true : scrolledFlag = " + scrolledFlag + " : -> return" , false, false, "Archive vt");
                return;
            }
            L.log("Video"   , "scrollArchiveLeft(): LEFT : ON : " + ": scrollLeft = false -> true : scrolledFlag = " + scrolledFlag + " : scrollingFlag = true" , false, false, "Archive vt");
            updateVideoTime("scrollArchiveLeft()");
            showChrome();
            stopTimerAfterScroll();
            scrollTime = 30 * 1000L;
            scrollArchiveTime(false);
            scrollLeft = true;
            scrollingFlag = true;
            startTimerLeftScroll();
        }
    }

    /**
     * Same as scrollArchiveLeft, moving forward.
     */
    private void scrollArchiveRight(boolean isUp) {
        if (isUp) {
            scrollRight = false;
            scrolledFlag = true;
            stopTimerRightScroll();
            startTimerAfterScroll();
        } else {
            if (scrollRight) {
                return;
            }
            updateVideoTime("scrollArchiveRight()");
            showChrome();
            stopTimerAfterScroll();
            scrollTime = 30 * 1000L;
            scrollArchiveTime(true);
            scrollRight = true;
            scrollingFlag = true;
            startTimerRightScroll();
        }
    }

    /**
     * Moves the archive position by scrollTime and sets the player's time without restarting it.
     * Forward moves are clamped to now. When no programme covers the target, forward keeps the old
     * time and backward snaps to the current programme's start. Example: at 20:00:10 a 30 s back
     * step gives 19:59:40; if no programme covers that, the time becomes 20:00:00.
     */
    public void scrollArchiveTime(boolean isRight) {
        String log_str = "* scrollArchiveTime(): " + (isRight ? "RIGHT : " : "LEFT : ");
        if (player == null || player.getPlayer() == null) {
            L.log("Video"   , log_str + "Error! : player = null : -> return" , false, false, "Archive vt", 4);
            return;
        }
        if (isEmpty(player.getUrlArchive())) {
            L.log("Video"   , log_str + "Error! : urlArchive = null : -> return" , false, false, "Archive vt", 4);
            return;
        }
        long vtOld = player.getVideoTime();
        long vt = vtOld;
        // The scroll flag stops updateVideoTime from overwriting the seek with the player's
        // position.
        player.setArchiveScrollFlag(true);
        playArchiveManuallyFlag = false;
        TVProgramItem tvProgram = channel.getTVProgramArchive(vt);
        if (tvProgram == null) {
            L.log("Video"   , log_str + "Error! : tvProgram = null : " + Utils.getCIN(channel) + " : -> return" , false, false, "Archive vt", 4);
            return;
        }
        if (isRight) {
            vt += scrollTime;
            L.log("Video"   , log_str + "vt old = " + Utils.getSV( vtOld ) + " + scrollTime = " + Utils.getSV( scrollTime) + " = vt = " + Utils.getSV( vt ), false, false, "Archive vt" );
            long dtNowMs = AnyPlayer2Time.nowMs();
            if (vt >= dtNowMs) {
                long dtNow_tmp = vt;
                vt = dtNowMs;
                L.log("Video"   , log_str + "vt = " + Utils.getSV( dtNow_tmp ) + " >= dtNowMs = " + Utils.getSV( dtNowMs ) + " : vt = dtNow = " + Utils.getSV( vt ), false, false, "Archive vt", 4 );
            }
        } else {
            vt -= scrollTime;
            L.log("Video"   , log_str + "vt old = " + Utils.getSV( vtOld ) + " - scrollTime " + Utils.getSV( scrollTime) + " = vt = " + Utils.getSV( vt )  , false, false, "Archive vt");
        }
        TVProgramItem tvProgramNew = channel.getTVProgramArchive(vt);
        if (tvProgramNew == null) {
            if (isRight) {
                vt = vtOld;
                L.log("Video"   , log_str + "tvProgramNew = null : " + "vt old = vt = " + Utils.getSV( vt ), false, false, "Archive vt", 4 );
            } else {
                vt = tvProgram.getStart();
                L.log("Video"   , log_str + "tvProgramNew = null : " + "vt old = " + Utils.getSV( vtOld ) + " : start = vt = " + Utils.getSV( vt ), false, false, "Archive vt", 4 );
            }
            L.log("Video"   , log_str + "vt old = " + Utils.getSV( vtOld ) + " : vt start = vt = " + Utils.getSV( vt ), false, false, "Archive vt", 4 );
            player.setVideoTime(vt, "Video scrollArchiveTime() tvProgramNew = null");
            player.setVideoTimeStart(vt, "Video scrollArchiveTime() tvProgramNew = null");
            player.setTVProgramStart(vt);
            setVideoTimeProgress(tvProgram, channel); // для seek bar
        } else {
            L.log("Video"   , log_str + "vt old = " + Utils.getSV( vtOld ) + " : vt start = vt = " + Utils.getSV( vt )  , false, false, "Archive vt", 4 );
            player.setVideoTime(vt, "Video scrollArchiveTime()");
            player.setVideoTimeStart(vt, "Video scrollArchiveTime()");
            player.setTVProgramStart(tvProgramNew.getStart());
            setVideoTimeProgress(tvProgramNew, channel); // для seek bar
        }
    }

    /**
     * Derives the archive time from the player: start time plus the ExoPlayer position, so
     * 20:00:00 plus 754 000 ms is 20:12:34. Skipped during a seek. A tag containing PAUSE also
     * starts the pause timer.
     */
    public void updateVideoTime(String tag) {
        String log_str = "updateVideoTime(): " + tag + " : ";
        if (player == null || player.getPlayer() == null) {
            L.log("Video"   , log_str + "Error! : player = null : -> return" , false, false, "Archive vt", 4 );
            return;
        }
        if (isEmpty(player.getUrlArchive())) {
            L.log("Video"   , log_str + "Error! : urlArchive = null : -> return" , false, false, "Archive vt", 4);
            return;
        }
        if (player.isArchiveScrollFlag()) {
            L.log("Video"   , log_str + "archiveScrollFlag = true : " + Utils.getCIN(channel) + " : -> return" , false, false, "Archive vt", 4);
            return;
        }
        long vtOld = player.getVideoTime();
        long exoPos = player.getPlayer().getCurrentPosition();
        long vt = player.getVideoTimeStart() + exoPos;
        // The programme is looked up on the manager's current channel, and the seek bar is then
        // repainted for it.
        TVProgramItem tvProgram = ChannelsManager.shared().getCurrentChannel().getTVProgramArchive(vt);
        if (tvProgram == null) {
            L.log("Video"   , log_str + "vt start ( " + Utils.getSV( player.getVideoTimeStart() ) + " ) + player position ( " + Utils.getSV( exoPos ) + " ) = " + Utils.getSV( vt ) + " : vt = " + Utils.getSV( vtOld ), false, false, "Video Time", 4 );
            L.log("Video"   , log_str + "Error! : tvProgram = null : " + Utils.getCIN(channel) + " : -> return", false, false, "Archive vt", 4);
            return;
        }
        L.log("Video"   , log_str + "vt old = " + Utils.getSV( vtOld ) + " : vt start = " + Utils.getSV( player.getVideoTimeStart() ) + " + player position = " + Utils.getSV( exoPos ) + " = vt = " + Utils.getSV( vt ), false, false, "Video Time", 4 );
        if (tag.contains("PAUSE")) {
            L.log("Video"   , log_str + " : startTimerPause()", false, false, "Archive vt", 4);
            startTimerPause();
        }
        player.setVideoTime(vt, "Video updateVideoTime()");
        player.setTVProgramStart(tvProgram.getStart());
        setVideoTimeProgress(tvProgram, channel);
    }

    /**
     * Repaints the seek bar for a programme, in archive mode only. The buffered share is (play
     * time - start + buffered ms) / duration; e.g. 15 min into a 60 min programme with 30 s
     * buffered gives 930 000 / 3 600 000 = 0.258.
     */
    private void setVideoTimeProgress(TVProgramItem tvProgram, ChannelItem channel) {
        if (activeUI != 2 || channelTv == null || timeBar == null) {
            L.log("Video"   , "setVideoTimeProgress(): Error! : activeUI != ARCHIVE_MODE_UI : " + getActiveUIName() + " : -> return", "Video frag", 4);
            return;
        }
        long start = tvProgram.getStart();
        long stop = tvProgram.getStop();
        long videoTime = player.getVideoTime();
        ProgressItem pi = Utils.getProgressInfo(start, stop, videoTime);
        L.log("Video"   , "setVideoTimeProgress(): vt = " + Utils.getSV( videoTime ) + " - start = " + Utils.getSV( start ) + " = passed = " + Utils.getSV( pi.getPassed() ) + " = " + pi.getPassedStr() + " : progress = " + pi.getProgressStr() + " : " + Utils.getShortTvProgramTitle(tvProgram), false, false, "Video Time");
        Activity act = getActivity();
        if (act == null || channel == null) return;
        act.runOnUiThread(() -> {
            if (timeBar == null) return;
            bindSeekRow(
                    Utils.getTimeStr(LivePlayerSeekRow.leftMs(start, stop, videoTime)),
                    Utils.getTimeStr(LivePlayerSeekRow.rightMs(start, stop, videoTime)),
                    pi.getProgress(), pi.getProgressLive());
            renderProgram();
            if (mobilePortrait) {
                renderMobilePlayer();
            }
            if (player == null || player.getPlayer() == null) {
                L.log("Video"   , "setVideoTimeProgress(): Error! : player = null : -> return" , false, false, "Archive vt", 4);
                return;
            }
            long position = player.getPlayer().getDownloadedBufferMs();
            // A negative buffer or an empty programme leaves the buffered mark unchanged.
            if (position < 0 || pi.getDuration() <= 0) return;
            position = player.getVideoTimePlay() - start + position;
            float proc = (float) position / pi.getDuration();
            bindSeekBuffered(proc);
        });
    }
    /**
     * Refreshes the programme rows 3 s after starting and every 5 s after that.
     * MobilePlayerBandTicker decides on each tick, off the UI thread, whether the timer keeps
     * running.
     */
    public synchronized void startTimerLive() {
        if (timerLive != null) return;
        timerLive = new Timer();
        timerLive.schedule(new TimerTask() {
            @Override
            public void run() {
                boolean live = activeUI == 1;
                if (!MobilePlayerBandTicker.ticks(mobilePortrait, live, chromeVisible)) {
                    L.log("Video", "startTimerLive(): " + getActiveUIName() + " : chromeVisible = " + chromeVisible + " : stopTimerLive() : -> return", false, false, "Archive vt", 4);
                    stopTimerLive();
                    return;
                }
                Activity act = getActivity();
                if (act == null) return;
                act.runOnUiThread(() -> {
                    // In portrait archive mode the band also reads the player's time again.
                    if (MobilePlayerBandTicker.refreshesArchiveTime(mobilePortrait, live)) {
                        updateVideoTime("mobile band tick");
                    }
                    renderProgram();
                    if (mobilePortrait) {
                        renderMobilePlayer();
                    }
                });
            }
        }, 3000, 5000);
    }

    public synchronized void stopTimerLive() {
        if (timerLive == null) return;
        timerLive.cancel();
        timerLive = null;
    }
    /**
     * During a pause, moves the live marker and the buffered mark every 5 s after a 3 s delay;
     * ticks during a seek are skipped.
     */
    public synchronized void startTimerPause() {
        if (timerPause != null) return;
        timerPause = new Timer();
        timerPause.schedule(new TimerTask() {
            @Override
            public void run() {
                if (scrollingFlag) {
                    L.log("Video"   , "startTimerPause(): scrollingFlag = true : -> return", false, false, "Archive vt", 4);
                    return;
                }
                Activity act = getActivity();
                if (act == null) return;
                act.runOnUiThread(() -> {
                    showPauseProgressLive();
                });
            }
        }, 3000, 5000);
    }

    private void showPauseProgressLive() {
        // Uses the channel's current archive programme; the live progress shows how far the
        // broadcast has run while playback stands still.
        TVProgramItem tvProgram = channel.getTvProgramArchive();
        if (tvProgram == null) return;
        if (timeBar == null) return;
        long start = tvProgram.getStart();
        long stop = tvProgram.getStop();
        ProgressItem pi = Utils.getProgressInfo(start, stop, 0);
        L.log("Video"   , "showPauseProgressLive(): progress 2 live = " + pi.getProgressLive() + " : start = " + Utils.getSV( start ) + " : stop = " + Utils.getSV( stop ) + " : dtNow = " + Utils.getSV( pi.getDtMsNow() ) + " : passed live = " + Utils.getSV( pi.getPassed() ) + " = " + pi.getPassedStr() + " : progress live = " + pi.getProgressLiveStr(), false, false, "Archive vt", 4);
        bindSeekLive(pi.getProgressLive());
        if (player == null || player.getPlayer() == null || pi.getDuration() <= 0) return;
        long position = player.getPlayer().getDownloadedBufferMs();
        if (position < 0) return;
        position = player.getVideoTimePlay() - start + position;
        float proc = (float) position / pi.getDuration();
        bindSeekBuffered(proc);
    }

    public synchronized void stopTimerPause() {
        if (timerPause == null) return;
        timerPause.cancel();
        timerPause = null;
    }
    /**
     * Repeat for a held left key: after 1 s, a 10 min step every second.
     */
    public synchronized void startTimerLeftScroll() {
        if (timerScrollLeft != null) return;
        timerScrollLeft = new Timer();
        timerScrollLeft.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity act = getActivity();
                if (act == null) return;
                act.runOnUiThread(() -> {
                    L.log("Video"   , "+ startTimerLeftScroll(): SCROLL LEFT " , false, false, "Archive vt");
                    scrollTime = 10 * 60 * 1000L;
                    scrollArchiveTime(false);
                });
            }
        }, 1000, 1000);
    }

    public synchronized void stopTimerLeftScroll() {
        if (timerScrollLeft == null) return;
        timerScrollLeft.cancel();
        timerScrollLeft = null;
    }
	/**
	 * Opens the back-to-live card with Yes focused; the chrome repaints if shown so its hints
	 * match.
	 */
	private void openConfirmLive() {
		panel = PANEL_CONFIRM_LIVE; // confirm-live panel
		syncPanelScrim();
		pushLayer(LAYER_PANEL);
		confirmLiveChecked = true;
		hideBadge();
		if (chromeVisible) renderChrome();
		confirmLl.setBackground(rounded(dp(14), AnyPlayer2Theme.panelColor(color(R.color.anyplayer2_surface_1)), 0));
		applyConfirmLiveFrame();
		confirmLl.setVisibility(View.VISIBLE);
		renderConfirmLive();
		renderArrowHints();
	}

	/**
	 * Closes the card and shows the chrome again.
	 */
	private void closeConfirmLive() {
		panel = PANEL_NONE;
		releasePanelPointer();
		syncPanelScrim();
		removeLayer(2);
		confirmLl.setVisibility(View.GONE);
		renderArrowHints();
		showChrome();
	}

	/**
	 * Touch layouts only: size, padding and button arrangement come from MobilePlayerConfirmCard.
	 * Landscape lets the text take the remaining height; a button width of 0 from the policy means
	 * full-width buttons, and a height of 0 wraps the content.
	 */
	private void applyConfirmLiveFrame() {
		ViewGroup.LayoutParams raw = confirmLl.getLayoutParams();
		if (raw == null || !mobileTouchUi()) return;
		final boolean landscape = mobileLandscape;
		raw.width = dp(MobilePlayerConfirmCard.widthDp(landscape));
		int heightDp = MobilePlayerConfirmCard.heightDp(landscape);
		raw.height = heightDp == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : dp(heightDp);
		confirmLl.setLayoutParams(raw);
		int padding = dp(MobilePlayerConfirmCard.paddingDp(landscape));
		confirmLl.setPaddingRelative(padding, padding, padding, padding);
		LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) confirmTextTv.getLayoutParams();
		textParams.height = landscape ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
		textParams.weight = landscape ? 1f : 0f;
		confirmTextTv.setLayoutParams(textParams);
		boolean row = MobilePlayerConfirmCard.buttonsInRow(landscape);
		confirmButtonsLl.setOrientation(row ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		LinearLayout.LayoutParams buttonsParams = (LinearLayout.LayoutParams) confirmButtonsLl.getLayoutParams();
		buttonsParams.topMargin = 0;
		confirmButtonsLl.setLayoutParams(buttonsParams);
		int buttonWidthDp = MobilePlayerConfirmCard.buttonWidthDp(landscape);
		int buttonWidth = buttonWidthDp == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : dp(buttonWidthDp);
		int buttonHeight = dp(48);
		int gap = dp(10);
		for (int index = 0; index < confirmButtonsLl.getChildCount(); index++) {
			View button = confirmButtonsLl.getChildAt(index);
			LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) button.getLayoutParams();
			buttonParams.width = buttonWidth;
			buttonParams.height = buttonHeight;
			// Buttons in a row are spaced by a start margin and stacked ones by a top margin, 10dp
			// each.
			buttonParams.topMargin = row || index == 0 ? 0 : gap;
			buttonParams.setMarginStart(row && index > 0 ? gap : 0);
			button.setLayoutParams(buttonParams);
			if (button instanceof TextView) ((TextView) button).setGravity(Gravity.CENTER);
		}
	}

	/**
	 * On TV the focused button is filled with the accent; touch layouts fill neither and use the
	 * button surface.
	 */
	private void renderConfirmLive() {
		int activeFill = AnyPlayer2Theme.accent();
		boolean focusChrome = !mobileTouchUi();
		boolean yesActive = focusChrome && confirmLiveChecked;
		boolean noActive = focusChrome && !confirmLiveChecked;
		confirmYesTv.setBackground(rounded(dp(10), yesActive ? activeFill : buttonSurface(focusChrome), 0));
		confirmYesTv.setTextColor(yesActive ? AnyPlayer2Theme.onAccent() : color(R.color.anyplayer2_text_primary));
		confirmNoTv.setBackground(rounded(dp(10), noActive ? activeFill : buttonSurface(focusChrome), 0));
		confirmNoTv.setTextColor(noActive ? AnyPlayer2Theme.onAccent() : color(R.color.anyplayer2_text_primary));
	}

	private int buttonSurface(boolean focusChrome) {
		return focusChrome ? 0 : color(R.color.anyplayer2_button_surface);
	}

	/**
	 * Repaints only on a change.
	 */
	private void setConfirmLiveChecked(boolean toLiveChecked) {
		if (confirmLiveChecked == toLiveChecked) return;
		confirmLiveChecked = toLiveChecked;
		renderConfirmLive();
	}

	/**
	 * Closes first; Yes then leaves the archive through onBackArchiveMode.
	 */
	private void runConfirmLive(boolean toLive) {
		confirmLiveChecked = toLive;
		closeConfirmLive();
		if (toLive) onBackArchiveMode();
	}

	/**
	 * Up or Down on key down moves focus between Yes and No, OK or Enter on key up confirms, and
	 * every other key is swallowed.
	 */
	private boolean onConfirmLiveKey(KeyEvent event) {
		int code = event.getKeyCode();
		if (event.getAction() == KeyEvent.ACTION_DOWN && (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)) {
			setConfirmLiveChecked(!confirmLiveChecked);
			return true;
		}
		if (event.getAction() == KeyEvent.ACTION_UP && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)) {
			runConfirmLive(confirmLiveChecked);
			return true;
		}
		return true;
	}

	/**
	 * Repeat for a held right key: after 1 s, a 10 min step every second.
	 */
	public synchronized void startTimerRightScroll() {
		if (timerScrollRight != null) {
			return;
		}

		timerScrollRight = new Timer();
		timerScrollRight.schedule(new TimerTask() {
			@Override public void run() {
				Activity act = getActivity();
				if (act == null) return;
				act.runOnUiThread(() -> {
					L.log("Video","+ startTimerRightScroll(): SCROLL RIGHT : -> scrollTvProgramsTime()", false, false, "Archive vt");
					scrollTime = 10 * 1 * 60 * 1000L; // ~10 min (ms)
					scrollArchiveTime(true); });
			}
		}, 1000L, 1000L);
	}

	public synchronized void stopTimerRightScroll() {
		if (timerScrollRight == null) { return; }
		timerScrollRight.cancel();
		timerScrollRight = null;
	}

	/**
	 * Restarts the archive 1.5 s after a seek ends. The tick stops the timer first, so it runs
	 * once. It stands down when a restart already happened, when paused (only clearing
	 * scrollingFlag), or without a player or channel.
	 */
	public synchronized void startTimerAfterScroll() {
		if (timerAfterScroll != null) {
			return;
		}
		timerAfterScroll = new Timer();
		timerAfterScroll.schedule(new TimerTask() {
			@Override public void run() {
				Activity act = getActivity();
				if (act == null) return;
				act.runOnUiThread(() -> {
					stopTimerAfterScroll();
					if (playArchiveManuallyFlag) {
						L.log("Video","startTimerAfterScroll(): playArchiveManuallyFlag = true -> false : -> return", false, false, "Archive vt");
						playArchiveManuallyFlag = false;
						return;
					}
					if (player != null && player.isPause()) {
						L.log("Video","startTimerAfterScroll(): pauseFlag = true : -> return", false, false, "Archive vt");
						scrollingFlag = false;
						return;
					}
					if (player == null || player.getPlayer() == null) {
						return;
					}
					if (!ChannelsManager.shared().hasCurrentChannel()) {
						L.log("Video","startTimerAfterScroll(): !ChannelsManager.shared().hasCurrentChannel() : -> return", false, false, "Archive vt");
						return;
					}
					hidePauseUI();
					player.setPauseFlag(false);
					player.playVideoArchive("after SCROLL", true);
					scrollingFlag = false; });
			}
		}, 1500, 1000L);
	}

	public synchronized void stopTimerAfterScroll() {
		if (timerAfterScroll == null) { return; }
		timerAfterScroll.cancel();
		timerAfterScroll = null;
	}

	/**
	 * Opens the menu over a shown chrome. Portrait uses the sheet; otherwise the menu panel
	 * replaces the option and channels panels and slides in from its side when motion is on.
	 */
	private void openMenu() {
		statsOpenedFromChrome = false;
		showChrome(); // # keep the top/status chrome up while an overlay is open
		panel = PANEL_MENU; // menu panel
		syncPanelScrim();
		pushLayer(LAYER_PANEL);
		menuIndex = 0;
		hideBadge();
		buildMenu();
		if (sheetPanels()) {
			showMenuSheet();
			return;
		}
		optionLl.setVisibility(View.GONE);
		channelsLl.setVisibility(View.GONE);
		resetMenuOffset();
		menuLl.setVisibility(View.VISIBLE);
		panelOpening = true;
		renderMenu();
		positionChrome();
		if (!mobilePortrait && com.velmevik.ui.theme.AnyPlayer2Motion.isEnabled()) {
			// Starts off the edge by menuExitDistance and slides to 0 in 220 ms.
			menuLl.setTranslationX(menuExitDistance());
			menuLl.animate().translationX(0f).setDuration(220).start();
		}
	}

	/** # Slides the overlay off the side first, then closes. */
	private void closeMenuAnimated() {
		slideMenuOutToEdge(this::closeMenu);
	}

	private void closeMenu() {
		closeMenu(true);
	}

	/** # restoreChrome = false when the next step already owns the screen (settings). */
	private void closeMenu(boolean restoreChrome) {
		releaseStatsExclusivity(true);
		dismissSheet();
		statsOpenedFromChrome = false;
		panel = PANEL_NONE;
		releasePanelPointer();
		syncPanelScrim();
		removeLayer(2);
		menuLeaving = false;
		menuLl.animate().cancel();
		menuLl.setVisibility(View.GONE);
		optionLl.setVisibility(View.GONE);
		stopStatsTimer();
		positionChrome();
		if (restoreChrome) showChrome();
	}

	/** # The shared menu container keeps its slide offset across opens; clear it
	 *  before showing the menu again. */
	private void resetMenuOffset() {
		if (menuLl == null) return;
		menuLeaving = false;
		menuLl.animate().cancel();
		menuLl.setTranslationX(0f);
	}

	/**
	 * Returns from an option panel to the menu. Layer 2 already stands for the panel, so nothing
	 * is pushed.
	 */
	private void backToMenu() {
		statsOpenedFromChrome = false;
		panel = PANEL_MENU;
		syncPanelScrim();
		optionLl.setVisibility(View.GONE);
		stopStatsTimer();
		buildMenu();
		if (sheetPanels()) {
			showMenuSheet();
			return;
		}
		resetMenuOffset();
		menuLl.setVisibility(View.VISIBLE);
		panelOpening = true;
		renderMenu();
		positionChrome();
	}

	/** Menu order: Pause/Resume, Restart, Live, History, Channels, All channels, Audio,
	 *  Subtitles, Scale, Stats, Fullscreen, Library, Settings. */
	private void buildMenu() {
		menuActions.clear();
		boolean paused = player != null && player.isPause();
		// Pause or resume is offered only when archive or timeshift allows pausing.
		if (archiveExist || timeshiftControls()) menuActions.add(new MenuAction(
				paused ? "play_arrow" : "pause",
				getStringUI(paused
						? R.string.anyplayer2_vodplayer_action_resume
						: R.string.anyplayer2_vodplayer_action_pause),
				getStringUI(paused
						? R.string.anyplayer2_vodplayer_action_resume_value
						: R.string.anyplayer2_vodplayer_action_pause_value),
				() -> { togglePause("menu"); closeMenu(); }));
		if (archiveExist) menuActions.add(new MenuAction("restart_alt",
				getStringUI(R.string.anyplayer2_player_action_restart),
				getStringUI(R.string.anyplayer2_player_action_restart_value), this::restartProgramFromStart));
		// The live entry appears only in mode 2.
		if (activeUI == 2) menuActions.add(new MenuAction("live_tv",
				getStringUI(R.string.anyplayer2_player_action_live),
				getStringUI(R.string.anyplayer2_player_action_live_value), this::backToLive));
		// Tablet windows also get history, channels and all channels, since they have no separate
		// dock.
		if (inTabletWindow()) {
			menuActions.add(new MenuAction("history",
					getStringUI(R.string.anyplayer2_mobile_player_history), "", this::openChannelsHistory));
			menuActions.add(new MenuAction("view_list",
					getStringUI(R.string.anyplayer2_mobile_player_channels), "", this::openChannels));
			menuActions.add(new MenuAction("list_alt",
					getStringUI(R.string.all_channels), "", this::openAllChannels));
		}
		menuActions.add(new MenuAction("graphic_eq",
				getStringUI(R.string.anyplayer2_vodplayer_action_audio), currentAudioName(),
				() -> openOptions(PANEL_AUDIO)));
		menuActions.add(new MenuAction("subtitles",
				getStringUI(R.string.anyplayer2_player_captions_action),
				currentCaptionsName(), this::openCaptions));
		menuActions.add(new MenuAction("aspect_ratio",
				getStringUI(R.string.anyplayer2_vodplayer_action_scale),
				scaleName(currentDisplayMode()), () -> openOptions(PANEL_SCALE)));
		menuActions.add(new MenuAction("insights",
				getStringUI(R.string.anyplayer2_player_action_stats),
				getStringUI(R.string.anyplayer2_player_action_stats_value), this::openStreamStatsFromMenu));
		// Fullscreen toggle in portrait or on phone layouts.
		if (mobilePortrait || com.velmevik.ui.mobile.MobileUi
				.isPhoneLayer(getResources().getConfiguration())) {
			menuActions.add(new MenuAction("fullscreen", getStringUI(
					com.velmevik.ui.mobile.live.MobilePlayerFullscreen.labelRes(inWindow())), "",
					this::toggleFullscreen));
		}
		// Library entry only when the library is visible.
		if (com.velmevik.main.playlist.LibraryAccessPolicy.visible()) menuActions.add(new MenuAction("video_library",
				getStringUI(R.string.anyplayer2_section_library), "", this::openLibraryFromActions));
		menuActions.add(new MenuAction("tune",
				getStringUI(R.string.anyplayer2_player_action_settings),
				getStringUI(R.string.anyplayer2_player_action_settings_value), () -> {
					settingsOpenedByRemote = false;
					openAppSettings();
				}));
		// Keeps a remembered index inside the rebuilt list; the settings row is always added, so
		// the list is never empty.
		if (menuIndex >= menuActions.size()) menuIndex = menuActions.size() - 1;
		if (sheetPanels()) return; // the sheet builds its own rows when shown
		inflateMenuRows();
	}

	/** Toggles fullscreen: tablet panels, in-place page fullscreen, or a held
	 *  landscape orientation, depending on the device class. */
	private void toggleFullscreen() {
		FragmentActivity act = getActivity();
		if (act == null) return;
		// The menu closes first so the layout change runs without it.
		closeMenu();
		Configuration cfg = getResources().getConfiguration();
		boolean tabletHost = act instanceof MainActivity
				&& ((MainActivity) act).isTabletLiveHostFits();
		switch (com.velmevik.ui.mobile.live.PlayerFullscreenMode.of(
				com.velmevik.ui.mobile.live.PlayerFullscreenMode.tabletClass(
						cfg.smallestScreenWidthDp), tabletHost)) {
			case TABLET_PANELS:
				((MainActivity) act).toggleTabletLiveFullscreen();
				return;
			case IN_PLACE:
				// In place: toggles page fullscreen and relays out; entering fullscreen shows the
				// chrome.
				pageFullscreen = !pageFullscreen;
				applyDeviceLayout();
				if (pageFullscreen) showChrome();
				return;
			default: // hold user landscape, or release the orientation again
				// Otherwise by rotation: from portrait the activity is held in user landscape,
				// otherwise the orientation is released.
				fullscreenHeld = com.velmevik.ui.mobile.live.MobilePlayerFullscreen
						.holdsLandscape(MobileUi.isPortrait(cfg));
				act.setRequestedOrientation(fullscreenHeld
						? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
						: android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/** Clears in-place fullscreen and any held landscape orientation. */
	private void releaseFullscreen() {
		pageFullscreen = false;
		if (!fullscreenHeld) return;
		fullscreenHeld = false;
		FragmentActivity act = getActivity();
		if (act != null) act.setRequestedOrientation(
				android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Slides the menu out, then hands over to the library without restoring the chrome.
	 */
	private void openLibraryFromActions() {
		slideMenuOutToEdge(() -> {
			if (!isAdded()) return;
			closeMenu(false);
			hideChrome();
			FragmentActivity act = getActivity();
			if (act instanceof MainActivity) ((MainActivity) act).openLibrary(true);
		});
	}

	/** Asks for the settings code first when one is required. */
	private void openAppSettings() {
		FragmentActivity act = getActivity();
		if (com.velmevik.main.access.SettingsLock.needsCode() && act != null) {
			closeMenu();
			closeLayersBeforeSettings();
			AnyPlayer2PinDlgFragment.IPasswordDlgFragment listener = (ch, password) -> {
				// An empty password means the dialog was cancelled; otherwise the unlock time is
				// stored before settings open.
				if (Utils.isEmpty(password)) return;
				Project.getProject().getDBManager().setPasswordMainTime();
				openSettingsDestination();
			};
			AnyPlayer2PinDlgFragment.newInstanceVerifyMain(0, "", "Video", listener)
					.show(act.getSupportFragmentManager(), "PasswordDlgFragment");
			return;
		}
		openSettingsDestination();
	}

	/** Phone settings open as a page; otherwise the settings drawer opens. */
	private void openSettingsDestination() {
		// A phone UI mode opens settings as a page on an empty screen; other modes open the drawer
		// after the menu slides out.
		if (com.velmevik.main.mobile.MobileSurface.settingsEntry(
				getResources().getConfiguration().uiMode)
				== com.velmevik.main.mobile.SettingsEntry.PHONE_PAGE) {
			settingsOpenedByRemote = false;
			closeMenu(false);
			com.velmevik.main.access.SettingsEntryLayers.openOnEmptyScreen(
					this::closeLayersBeforeSettings,
					() -> changeFragment(new com.velmevik.ui.mobile.settings.MobileSettingsFragment(),
							com.velmevik.ui.mobile.settings.MobileSettingsFragment.class.getSimpleName()));
			return;
		}
		// Remember which row to snap back to BEFORE anything rebuilds the menu.
		int returnMenuIndex = menuIndex;
		// Whether closing settings returns to the menu, as RemoteOverlayPolicy decides from how
		// settings were opened.
		boolean underneath =
				com.velmevik.ui.remote.RemoteOverlayPolicy.settingsReturnTo(settingsOpenedByRemote)
						== com.velmevik.ui.remote.RemoteOverlayPolicy.CloseTo.MENU;
		settingsOpenedByRemote = false;
		slideMenuOutToEdge(() -> {
			FragmentActivity act = getActivity();
			if (act == null) return;
			closeMenu(false);
			com.velmevik.main.access.SettingsEntryLayers.openOnEmptyScreen(
					this::closeLayersBeforeSettings,
					() -> {
						// # When the menu should come back, the drawer reopens it on close.
						MainActivity host = act instanceof MainActivity
								? (MainActivity) act : null;
						// When the drawer cannot open there is no fallback; the screen stays as it
						// is.
						if (host != null
								&& host.openSettingsDrawer(underneath
										? () -> reopenMenuFromSettings(returnMenuIndex) : null)) {
							return;
						}
						L.log("Video",
								"openSettingsDestination(): Error! : settings drawer unavailable",
								"Video frag", 4);
					});
		});
	}

	/** Hides the player chrome before settings open. */
	private void closeLayersBeforeSettings() {
		hideChrome();
	}

	/** Plays the side-panel slide-off before running the action, when the menu is
	 *  showing and motion is enabled; otherwise runs it at once. */
	private void slideMenuOutToEdge(Runnable after) {
		// Runs the action at once when the menu is hidden, in portrait, or with motion off.
		if (menuLl == null || menuLl.getVisibility() != View.VISIBLE
				|| mobilePortrait || !com.velmevik.ui.theme.AnyPlayer2Motion.isEnabled()) {
			after.run();
			return;
		}
		// menuLeaving blocks keys until the slide ends, so no key reaches a half-closed menu.
		menuLeaving = true;
		menuLl.animate().cancel();
		menuLl.animate().translationX(menuExitDistance()).setDuration(220)
				.withEndAction(() -> {
					menuLeaving = false;
					after.run();
				}).start();
	}

	/** Re-enters the menu after settings close, landing on the row the settings
	 *  open came from. */
	private void reopenMenuFromSettings(int restoreIndex) {
		// # The fragment may already be detached when this fires.
		if (menuLl == null || !isAdded()) return;
		openMenu();
		// openMenu reset the index to 0; an index still inside the rebuilt list is restored.
		if (restoreIndex >= 0 && restoreIndex < menuActions.size()) {
			menuIndex = restoreIndex;
			renderMenu();
		}
	}

  /**
   * Distance that moves the menu fully off its edge: width times scale (at least 1) plus 24dp.
   * Example: 480 px at scale 1.25 gives 600 px plus 24dp.
   */
  private float menuExitDistance() {
    ViewGroup.LayoutParams lp = menuLl.getLayoutParams();
    int width =
        lp != null && lp.width > 0
            ? lp.width
            : menuLl.getWidth();
    if (width <= 0) width = getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_panel_w);
    return width * Math.max(1f, menuLl.getScaleX()) + dp(24);
  }

  /**
   * Rebuilds the rows from menuActions in order, then attaches touch and pointer handlers to the
   * new views.
   */
  private void inflateMenuRows() {
    menuRows.clear();
    menuRowsLl.removeAllViews();
    LayoutInflater inf = LayoutInflater.from(getContext());
    for (MenuAction action : menuActions) {
      View row = inf.inflate(R.layout.item_anyplayer2_player_action, menuRowsLl, false);
      TextView icon = row.findViewById(R.id.iconTv_AnyPlayer2PlayerAction);
      TextView label = row.findViewById(R.id.labelTv_AnyPlayer2PlayerAction);
      TextView value = row.findViewById(R.id.valueTv_AnyPlayer2PlayerAction);
      icon.setText(action.icon);
      label.setText(action.label);
      value.setText(action.value);
      menuRowsLl.addView(row);
      menuRows.add(row);
    }
    bindMobileMenuRows();
    bindMenuPointer();
  }

  /**
   * Portrait menus and options use the bottom sheet when it exists.
   */
  private boolean sheetPanels() {
    return mobilePortrait && mobileSheet != null;
  }

  /**
   * Whether the open panel is shown as a sheet; the channels and confirm panels keep their views
   * even in portrait.
   */
  private boolean panelIsSheet() {
    if (!sheetPanels()) return false;
    return panel == PANEL_MENU
        || panel == PANEL_AUDIO
        || panel == PANEL_CAPTIONS
        || panel == PANEL_SCALE
        || panel == PANEL_STATS;
  }

  private void showMenuSheet() {
    // Sheet rows carry only label and value. A tap sets menuIndex and runs the action;
    // out-of-range indices are ignored.
    List<MobileLivePlayerSheet.Row> rows = new ArrayList<>();
    for (MenuAction action : menuActions) {
      rows.add(new MobileLivePlayerSheet.Row(action.label, action.value));
    }
    mobileSheet.showActions(
        getStringUI(R.string.anyplayer2_action_menu_title),
        rows,
        index -> {
          if (index < 0 || index >= menuActions.size()) {
            return;
          }
          menuIndex = index;
          menuActions.get(index).run.run();
        });
  }

  /**
   * Stats get the grouped read-only sheet; other panels get a value list where a tap applies the
   * option and closes.
   */
  private void showOptionsSheet(int which) {
    List<MobileLivePlayerSheet.Row> rows = new ArrayList<>();
    if (which == PANEL_STATS) {
      mobileSheet.showStats(
          getStringUI(R.string.anyplayer2_player_stats_title),
          getStringUI(R.string.anyplayer2_mobile_player_stats_live),
          statsRows());
      return;
    }
    for (PlayerOption option : options) {
      rows.add(new MobileLivePlayerSheet.Row(option.label, option.hint));
    }
    mobileSheet.showValues(
        optionTitleTv.getText().toString(),
        rows,
        selectedOptionIndex(),
        index -> {
          if (index < 0 || index >= options.size()) {
            return;
          }
          optionIndex = index;
          options.get(index).apply.run();
          closeOptions();
        });
  }

  /** Grouped stream-stats rows: a new {@link PlayerOption#sectionResId} starts a header row. */
  private List<MobileLivePlayerSheet.Row> statsRows() {
    // Example: two video rows followed by two audio rows give header, row, row, header, row, row.
    List<MobileLivePlayerSheet.Row> rows = new ArrayList<>();
    int section = 0;
    for (PlayerOption option : options) {
      if (option.sectionResId != 0 && option.sectionResId != section) {
        section = option.sectionResId;
        rows.add(new MobileLivePlayerSheet.Row(getStringUI(section), "", true));
      }
      rows.add(new MobileLivePlayerSheet.Row(option.label, option.hint));
    }
    return rows;
  }

  /** Paint the PIN sheet over the player, or refuse when the touch layer is unavailable. */
  @Override
  public void askChannelCode(String channelTitle, MobilePinGate.Answer answer) {
    // Refuses at once when there is no touch layout or no PIN host.
    if (!mobileTouchUi() || !ensureMobileLayer() || mobilePinFl == null) {
      answer.onAnswer(false);
      return;
    }
    mobilePinAnswer = answer;
    // The sheet is built on first use and then reused.
    if (mobilePinSheet == null) {
      mobilePinSheet =
          new MobileLibraryPinSheet(
              requireActivity(),
              mobilePinFl,
              () -> answerChannelCode(true),
              () -> answerChannelCode(false));
    }
    // In landscape a visible chrome would sit over the sheet, so it is hidden and the fact
    // remembered.
    pinHidChrome = mobileLandscape && chromeVisible;
    if (pinHidChrome) {
      hideChrome();
    }
    mobilePinSheet.renderChannel(channelTitle, mobileLandscape);
    mobilePinFl.setVisibility(View.VISIBLE);
    // Brought to the front so it covers the other overlays.
    mobilePinFl.bringToFront();
  }

  /** Paints the mobile player failure state, or falls back to the error dialog. */
  void showPlaybackFailure(
      String title,
      String text,
      String tag,
      WrongDlgFragment.IWrongDlgCallback capturingCallback) {
    // Touch layouts paint the failure over the player; others use the dialog with its callback.
    MobileFailureView mobileFailure = mobileFailure();
    if (mobileFailure == null) {
      showWrongDlg(title, text, tag, capturingCallback);
      return;
    }
    mobileFailure.show(title, text);
  }

  /**
   * Null unless finger input owns the screen and the mobile layer exists.
   */
  private MobileFailureView mobileFailure() {
    return fingerOwnsScreen() && ensureMobileLayer() ? mobileFailure : null;
  }

  private void hidePlaybackFailure() {
    if (mobileFailure != null) {
      mobileFailure.hide();
    }
  }

  /**
   * The pending answer is cleared before answering, so a re-entrant call cannot answer twice.
   */
  private void answerChannelCode(boolean accepted) {
    MobilePinGate.Answer waiting = mobilePinAnswer;
    mobilePinAnswer = null;
    if (mobilePinFl != null) {
      mobilePinFl.setVisibility(View.GONE);
    }
    if (pinHidChrome) {
      pinHidChrome = false;
      showChrome();
    }
    if (accepted) {
      // An accepted code records the unlock time.
      Project.getProject().getDBManager().setPasswordMainTime();
    }
    if (waiting != null) {
      waiting.onAnswer(accepted);
    }
  }

  /**
   * Marks the dismissal as coming from code for the duration of the call.
   */
  private void dismissSheet() {
    if (mobileSheet == null || !mobileSheet.isOpen()) {
      return;
    }
    mobileSheetClosingFromCode = true;
    mobileSheet.dismiss();
    mobileSheetClosingFromCode = false;
  }

  /**
   * A user dismissal closes the matching panel; dismissals from code were already handled.
   */
  private void onMobileSheetDismissed() {
    if (mobileSheetClosingFromCode || !isAdded()) {
      return;
    }
    if (panel == PANEL_MENU) {
      closeMenu();
    } else if (panel != PANEL_NONE) {
      closeOptions();
    }
  }

  /**
   * Touch rows get the landscape menu row height and a click that selects and runs the action, as
   * long as the menu is still open.
   */
  private void bindMobileMenuRows() {
    if (!MobilePlayerTouchLayer.rows(mobileTouchUi())) return;
    for (int i = 0; i < menuRows.size(); i++) {
      int index = i;
      View row = menuRows.get(i);
      setPhoneRowHeight(row, landscapeMenuRowHeightDp(), 0);
      row.setClickable(true);
      row.setFocusable(true);
      row.setOnClickListener(
          v -> {
            if (!MobilePlayerTouchLayer.rows(mobileTouchUi()) || panel != PANEL_MENU || index >= menuActions.size()) return;
            menuIndex = index;
            renderMenu(false);
            menuActions.get(index).run.run();
          });
    }
  }

  /**
   * True when any hint row shows: a panel hint, or the chrome hints as LivePlayerHints decides.
   */
  @Override
  public boolean playerHintRowVisible() {
    if (!isAdded()) return false;
    if (panelHintRes() != 0) return true;
    int hint = LivePlayerHints.visibleHint(mobileTouchUi(), chromeVisible, settingsHintSuppressed, activeUI == 2);
    return hint != 0;
  }

  /**
   * Bottom inset of the visible chrome (portrait dock or landscape bar) relative to this view; 0
   * when detached.
   */
  @Override
  public int playerChromeBottomInsetPx() {
    if (!isAdded()) return 0;
    View chrome = MobilePlayerChrome.bottom(mobilePortrait, mobileActionsLl, chromeLl);
    boolean visible = MobilePlayerChrome.visible(mobilePortrait, mobileActionsLl != null, chromeVisible);
    return PlaybackSurface.chromeInsetOf(visible, chrome, getView());
  }

  /**
   * Repositions the fullscreen button, then lets the host refresh its status plate.
   */
  private void refreshStatusPlateInsets() {
    renderMobileFullscreenButton();
    FragmentActivity activity = getActivity();
    if (activity instanceof MainActivity) ((MainActivity) activity).refreshStatusPlateInsets();
  }

  private void renderMenu() {
    renderMenu(true);
  }

  /**
   * Repaints the menu; moveFocus also scrolls the selected row into view. In portrait the sheet is
   * refreshed instead.
   */
  private void renderMenu(boolean moveFocus) {
    if (menuLl == null) return;
    if (sheetPanels()) {
      // Only refresh the sheet while it is showing the menu.
      if (mobileSheet.isOpen() && panel == PANEL_MENU) {
        showMenuSheet();
      }
      return;
    }
    int accent = AnyPlayer2Theme.accent(), onAccent = AnyPlayer2Theme.onAccent();
    Typeface tf = AnyPlayer2Theme.typeface(requireContext());

    // Landscape anchors the panel; portrait spans the root width; otherwise the fixed panel width.
    ViewGroup.LayoutParams lp = menuLl.getLayoutParams();
    // Landscape anchors the menu to a side plate, portrait spans the root width less 24dp, and TV
    // uses the panel dimension.
    if (mobileLandscape && lp instanceof ConstraintLayout.LayoutParams) {
      applyLandscapePanel(menuLl, (ConstraintLayout.LayoutParams) lp, false);
    } else if (mobilePortrait && rootCl != null && rootCl.getWidth() > 0) {
      lp.width = Math.max(1, rootCl.getWidth() - dp(24));
      if (lp instanceof ViewGroup.MarginLayoutParams) {
        ((ViewGroup.MarginLayoutParams) lp).setMarginEnd(dp(12));
      }
    } else {
      lp.width = getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_panel_w);
      if (lp instanceof ViewGroup.MarginLayoutParams) {
        ((ViewGroup.MarginLayoutParams) lp).setMarginEnd(getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_panel_end));
      }
    }
    menuLl.setLayoutParams(lp);
    int bg = AnyPlayer2Theme.panelColor(color(R.color.anyplayer2_surface_1));
    if (!mobileLandscape) {
      menuLl.setBackground(mobilePortrait
          ? rounded(dp(14), bg, 0)
          : roundedStart(dp(14), bg));
    }
    menuTitleTv.setTypeface(tf, Typeface.BOLD);
    scaleText(menuTitleTv, R.dimen.anyplayer2_ts_caption);
    menuPositionTv.setTypeface(tf, Typeface.BOLD);
    // The position reads like 3 of 9, counting from one.
    menuPositionTv.setText(Utils.getString(getStringUI(R.string.anyplayer2_player_action_menu_position), menuIndex + 1, menuActions.size()));
    scaleText(menuPositionTv, R.dimen.anyplayer2_ts_caption_small);
    // Without archive a line explains why; its text depends on whether timeshift is available.
    boolean archiveMissing = !archiveExist;
    menuArchiveStateTv.setVisibility(archiveMissing ? View.VISIBLE : View.GONE);
    if (archiveMissing) {
      menuArchiveStateTv.setTypeface(tf);
      menuArchiveStateTv.setText(getStringUI(timeshiftControls()
          ? R.string.anyplayer2_player_menu_no_provider_archive
          : R.string.anyplayer2_player_menu_timeshift_not_started));
      scaleText(menuArchiveStateTv, R.dimen.anyplayer2_ts_meta_small);
    }
    for (int i = 0; i < menuRows.size(); i++) {
      View row = menuRows.get(i);
      boolean selected = i == menuIndex;
      PlayerActionRow.paint(row, selected, accent, onAccent, color(R.color.anyplayer2_text_primary), color(R.color.anyplayer2_text_secondary), color(R.color.anyplayer2_text_tertiary));
      TextView label = row.findViewById(R.id.labelTv_AnyPlayer2PlayerAction);
      TextView value = row.findViewById(R.id.valueTv_AnyPlayer2PlayerAction);
      label.setTypeface(tf, Typeface.BOLD);
      scaleText(label, R.dimen.anyplayer2_ts_list_row);
      value.setTypeface(tf);
      scaleText(value, R.dimen.anyplayer2_ts_meta_small);
    }
    if (!menuRows.isEmpty()) {
      AnyPlayer2Motion.allowOverflow(menuRowsLl, menuRowsLl);
    }
    // Grows to fit the rows, up to the ceiling, on layouts that allow it.
    if (panelGrowsByRows()) sizePanelToRows(menuLl, menuSv, menuRowsLl);
    applyPanelScale(menuLl, 1f, 1f);
    if (moveFocus) {
      scrollMenuIntoView();
    }
  }

  /**
   * Scrolls after the pending layout so the row's position is real; a detached row is skipped.
   */
  private void scrollMenuIntoView() {
    if (menuIndex < 0 || menuIndex >= menuRows.size()) return;
    // Resolve the row geometry after the pending layout pass.
    View row = menuRows.get(menuIndex);
    menuSv.post(() -> {
      if (menuSv == null || menuSv.getChildCount() == 0 || row.getParent() == null) return;
      Rect r = new Rect(0, 0, row.getWidth(), row.getHeight());
      menuSv.offsetDescendantRectToMyCoords(row, r);
      menuSv.requestChildRectangleOnScreen(menuSv.getChildAt(0), r, false);
    });
  }

  /**
   * Opens an option panel: resets the remote origin, switches the panel, rebuilds the options for
   * the kind (anything other than audio, captions or scale builds stats), then shows the sheet or
   * slides the panel in. Stats also start the 1 s refresh.
   */
  private void openOptions(int which) {
    optionsOpenedByRemote = false;
    panel = which;
    syncPanelScrim();
    positionChrome();
    pushLayer(LAYER_PANEL);
    options.clear();
    stopStatsTimer();
    menuLl.animate().cancel();
    menuLl.setVisibility(View.GONE);
    if (which == PANEL_AUDIO) {
      optionTitleTv.setText(getStringUI(R.string.anyplayer2_vodplayer_audio_title));
      buildAudioOptions();
    } else if (which == PANEL_CAPTIONS) {
      optionTitleTv.setText(getStringUI(R.string.anyplayer2_player_captions_title));
      buildCaptionsOptions();
    } else if (which == PANEL_SCALE) {
      optionTitleTv.setText(getStringUI(R.string.anyplayer2_vodplayer_scale_title));
      buildScaleOptions();
    } else {
      optionTitleTv.setText(getStringUI(R.string.anyplayer2_player_stats_title));
      buildStatsOptions();
      enableStatsExclusivity();
    }
    // Focus starts on the selected option, or on 0.
    optionIndex = Math.max(0, selectedOptionIndex());
    if (sheetPanels()) {
      showOptionsSheet(which);
      if (which == PANEL_STATS) {
        startStatsTimer();
      }
      return;
    }
    inflateOptionRows();
    optionLl.animate().cancel();
    // Start off-screen so the panel can slide in.
    optionLl.setTranslationX(optionExitDistance());
    optionLl.setVisibility(View.VISIBLE);
    panelOpening = true;
    renderOptions();
    // Portrait opens in place; otherwise slide in when motion is enabled.
    if (mobilePortrait || !AnyPlayer2Motion.isEnabled()) {
      optionLl.setTranslationX(0f);
    } else {
      optionLl.animate().translationX(0f).setDuration(220L).start();
    }
    if (which == PANEL_STATS) {
      startStatsTimer();
    }
  }

  /**
   * Stats opened from the menu close back to the menu.
   */
  private void openStreamStatsFromMenu() {
    statsOpenedFromChrome = false;
    openOptions(PANEL_STATS);
  }

  /**
   * Stats opened from the chrome hide the chrome first and close back to the frame.
   */
  private void openStreamStatsFromChrome() {
    statsOpenedFromChrome = true;
    hideChrome();
    openOptions(PANEL_STATS);
  }

  /**
   * Slides the panel out when possible; the closing work runs at the end either way.
   */
  private void closeOptions() {
    // Without an animated slide-out, close right away.
    if (mobilePortrait || !AnyPlayer2Motion.isEnabled() || optionLl == null
        || optionLl.getVisibility() != View.VISIBLE) {
      finishCloseOptions();
      return;
    }
    menuLeaving = true;
    optionLl.animate().cancel();
    optionLl.animate().translationX(optionExitDistance()).setDuration(220L)
        .withEndAction(() -> {
          menuLeaving = false;
          finishCloseOptions();
        }).start();
  }

  /**
   * Closes to the frame or back to the menu, as RemoteOverlayPolicy decides from the remote origin
   * and the stats origin.
   */
  private void finishCloseOptions() {
    releaseStatsExclusivity(true);
    if (RemoteOverlayPolicy.closeOptionsTo(optionsOpenedByRemote, panel == PANEL_STATS && statsOpenedFromChrome)
        == RemoteOverlayPolicy.CloseTo.FRAME) {
      dismissSheet();
      statsOpenedFromChrome = false;
      optionsOpenedByRemote = false;
      panel = PANEL_NONE;
      releasePanelPointer();
      syncPanelScrim();
      positionChrome();
      removeLayer(2);
      optionLl.setVisibility(View.GONE);
      stopStatsTimer();
      showChrome();
      return;
    }
    backToMenu();
  }

  /**
   * Hides the TV overlays while stats show and keeps their visibility for later. A second call
   * only hides them again. Timers that would show them are stopped, and the activity's status
   * overlay is suppressed.
   */
  private void enableStatsExclusivity() {
    if (statsExclusive) {
      enforceStatsExclusivity();
      return;
    }
    statsHiddenViews.clear();
    // The touch UI leaves the other surfaces alone.
    if (!mobileTouchUi()) {
      rememberStatsSurface(badgeLl);
      rememberStatsSurface(chromeLl);
      rememberStatsSurface(menuLl);
      rememberStatsSurface(channelsLl);
      rememberStatsSurface(confirmLl);
      rememberStatsSurface(clockCl);
      rememberStatsSurface(mobileActionsLl);
    }
    statsExclusive = true;
    stopBadgeTimer();
    stopChromeTimer();
    stopTimerLive();
    enforceStatsExclusivity();
    setMainStatusOverlaySuppressed(true);
  }

  private void rememberStatsSurface(View view) {
    if (view != null) {
      statsHiddenViews.add(new VisibilitySnapshot(view));
    }
  }

  /**
   * Hides every remembered view again, for example after a resume or a relayout showed them.
   */
  private void enforceStatsExclusivity() {
    if (!statsExclusive) {
      return;
    }
    for (VisibilitySnapshot snapshot : statsHiddenViews) {
      snapshot.view.setVisibility(View.GONE);
    }
  }

  /**
   * Ends exclusivity, restoring the remembered visibility when asked; onDestroyView passes false
   * because its views are going away.
   */
  private void releaseStatsExclusivity(boolean restoreVisibility) {
    if (!statsExclusive) {
      return;
    }
    if (restoreVisibility) {
      for (VisibilitySnapshot snapshot : statsHiddenViews) {
        snapshot.view.setVisibility(snapshot.visibility);
      }
    }
    statsHiddenViews.clear();
    statsExclusive = false;
    setMainStatusOverlaySuppressed(false);
  }

    /**
     * Row indices into options as buildStatsOptions orders them: 0-3 video, 4-7 audio, 8-11
     * network. The TV layout splits the network block at 10 into two columns of two.
     */
    private static final int STATS_BLOCK_FIRST = 0;
    private static final int STATS_BLOCK_SECOND = 4;
    private static final int STATS_BLOCK_THIRD = 8;
    private static final int STATS_BLOCK_END = 12;

    private void setMainStatusOverlaySuppressed(boolean suppressed) {
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setStatusOverlaySuppressed(suppressed);
        }
    }

    /**
     * Like menuExitDistance, but with 52dp beyond the scaled width.
     */
    private float optionExitDistance() {
        if (optionLl == null) return 0;
        ViewGroup.LayoutParams params = optionLl.getLayoutParams();
        int width = params != null && params.width > 0 ? params.width : optionLl.getWidth();
        return width * Math.max(1f, optionLl.getScaleX()) + dp(52);
    }

    /**
     * First option marked selected, or 0 when none is.
     */
    private int selectedOptionIndex() {
        for (int i = 0; i < options.size(); ++i) {
            if (options.get(i).selected) return i;
        }
        return 0;
    }


    /**
     * Lists the audio groups, judged by the mime type of each group's first format. labelIndex
     * counts audio groups only and is the index passed to setAudioTrack. Example: groups video,
     * audio en, text, audio de give options 0 (en) and 1 (de).
     */
    private void buildAudioOptions() {
        if (player == null || player.getPlayer() == null || player.getPlayer().playerExo == null) return;
        TrackGroupArray groups = player.getPlayer().playerExo.getCurrentTrackGroups();
        int selected = player.getSelectedAudioTrack();
        int labelIndex = 0;
        for (int group = 0; group < groups.length; ++group) {
            Format format = groups.get(group).getFormat(0);
            if (format.sampleMimeType == null || !format.sampleMimeType.contains("audio")) continue;
            int track = labelIndex;
            options.add(new PlayerOption(audioTrackName(format, labelIndex), audioTrackHint(format), labelIndex == selected, () -> {
                if (player != null) player.setAudioTrack(track);
            }));
            ++labelIndex;
        }
    }

    /**
     * Off comes first with -1, then each text track i at row i + 1.
     */
    private void buildCaptionsOptions() {
        if (player == null) return;
        List<Format> tracks = player.getTextTrackFormats();
        int selected = player.getSelectedTextTrack();
        options.add(new PlayerOption(getStringUI(R.string.anyplayer2_player_captions_off), getStringUI(R.string.anyplayer2_player_captions_off_hint), selected == -1, () -> {
            if (player != null) player.setTextTrack(-1);
        }));
        for (int i = 0; i < tracks.size(); ++i) {
            int track = i;
            options.add(new PlayerOption(captionsTrackName(tracks.get(i), i), captionsTrackHint(tracks.get(i)), i == selected, () -> {
                if (player != null) player.setTextTrack(track);
            }));
        }
    }

    /**
     * Открывает панель субтитров, только если у видео есть текстовые дорожки.
     * Иначе показывает ответ «титров нет».
     */
    private void openCaptions() {
        int trackCount = player == null ? 0 : player.getTextTrackFormats().size();
        if (!TextTrackPolicy.opens(trackCount)) {
            L.log("Video", "openCaptions(): текстовых дорожек нет", "Video frag");
            CaptionsAnswer.noTracks();
            return;
        }
        openOptions(PANEL_CAPTIONS);
    }

    /**
     * Off when there is no player, when the selection is -1, or when the index lies beyond the
     * list.
     */
    private String currentCaptionsName() {
        if (player == null) return getStringUI(R.string.anyplayer2_player_captions_off);
        int selected = player.getSelectedTextTrack();
        if (selected == -1) return getStringUI(R.string.anyplayer2_player_captions_off);
        List<Format> tracks = player.getTextTrackFormats();
        if (selected >= tracks.size()) return getStringUI(R.string.anyplayer2_player_captions_off);
        return captionsTrackName(tracks.get(selected), selected);
    }

    /**
     * The language name, or a numbered unnamed label counting from 1.
     */
    private String captionsTrackName(Format format, int index) {
        String language = languageName(format.language);
        if (!isEmpty(language)) return language;
        return Utils.getString(getStringUI(R.string.anyplayer2_player_captions_unnamed), index + 1);
    }

    private String captionsTrackHint(Format format) {
        String codec = codecName(format.sampleMimeType);
        return isEmpty(codec) ? "" : codec;
    }

    /**
     * Three fixed rows for modes 0, 1 and 2, with the current mode marked selected.
     */
    private void buildScaleOptions() {
        int selected = currentDisplayMode();
        options.add(new PlayerOption(getStringUI(R.string.anyplayer2_vodplayer_scale_fit), getStringUI(R.string.anyplayer2_vodplayer_scale_fit_hint), selected == 0, () -> setDisplayMode(0)));
        options.add(new PlayerOption(getStringUI(R.string.anyplayer2_vodplayer_scale_zoom), getStringUI(R.string.anyplayer2_vodplayer_scale_zoom_hint), selected == 1, () -> setDisplayMode(1)));
        options.add(new PlayerOption(getStringUI(R.string.anyplayer2_vodplayer_scale_fill), getStringUI(R.string.anyplayer2_vodplayer_scale_fill_hint), selected == 2, () -> setDisplayMode(2)));
    }

    /**
     * Rebuilt on each stats tick from live counters; the row order must match the STATS_BLOCK
     * indices.
     */
    private void buildStatsOptions() {
        options.clear();
        if (player == null) return;
        Format video = player.getCurrentVideoFormat();
        Format audio = player.getCurrentAudioFormat();
        addStat(R.string.anyplayer2_player_stats_video, R.string.anyplayer2_player_stats_codec, codecName(video));
        addStat(R.string.anyplayer2_player_stats_video, R.string.blocks_decoded, String.valueOf(player.decodedVideoOutputBufferCount()));
        addStat(R.string.anyplayer2_player_stats_video, R.string.frames_shown, String.valueOf(player.renderedVideoOutputBufferCount()));
        addStat(R.string.anyplayer2_player_stats_video, R.string.frames_lost, String.valueOf(player.getDroppedVideoFrames()));
        addStat(R.string.anyplayer2_player_stats_audio, R.string.anyplayer2_player_stats_codec, codecName(audio));
        addStat(R.string.anyplayer2_player_stats_audio, R.string.anyplayer2_player_stats_channels, audioChannels(audio));
        addStat(R.string.anyplayer2_player_stats_audio, R.string.anyplayer2_player_stats_audio_played, String.valueOf(player.renderedAudioOutputBufferCount()));
        addStat(R.string.anyplayer2_player_stats_audio, R.string.lost_buffers, String.valueOf(player.getLostAudioBufferCount()));
        addStat(R.string.anyplayer2_player_stats_network, R.string.anyplayer2_player_stats_period, StreamStatisticsFormat.elapsed(player.getStatisticsElapsedMs()));
        addStat(R.string.anyplayer2_player_stats_network, R.string.read, player.getReadBytes() > 0 ? Utils.getSizeFromBytes(player.getReadBytes()) : statsDash());
        addStat(R.string.anyplayer2_player_stats_network, R.string.anyplayer2_player_stats_input_bitrate, formatStatsMbps(player.getDemuxBitrate()));
        addStat(R.string.anyplayer2_player_stats_network, R.string.stream_bitrate, formatStatsMbps(player.getInputBitrate()));
    }

    private String statsDash() {
        return getStringUI(R.string.anyplayer2_player_stats_dash);
    }

    /**
     * StreamStatisticsFormat's name for the mime type, then the format's codecs string, then a
     * dash.
     */
    private String codecName(Format format) {
        if (format == null) return statsDash();
        String codec = StreamStatisticsFormat.codecName(format.sampleMimeType);
        if (isEmpty(codec) && !isEmpty(format.codecs)) codec = format.codecs;
        return isEmpty(codec) ? statsDash() : codec;
    }

    /**
     * Known layouts get a label: 6 reads 6 (5.1), 8 reads 8 (7.1), and mono and stereo use
     * localised formats.
     */
    private String audioChannels(Format format) {
        if (format == null || format.channelCount <= 0) return statsDash();
        int channels = format.channelCount;
        if (channels == 1) return String.format(getStringUI(R.string.anyplayer2_player_stats_channels_mono), channels);
        if (channels == 2) return String.format(getStringUI(R.string.anyplayer2_player_stats_channels_stereo), channels);
        if (channels == 6) return "6 (5.1)";
        if (channels == 8) return "8 (7.1)";
        return String.valueOf(channels);
    }

    /**
     * Zero or negative shows a dash; otherwise one decimal with a dot.
     */
    private String formatStatsMbps(float kbps) {
        if (kbps <= 0f) return statsDash();
        String value = String.format(Locale.ENGLISH, "%.1f", StreamStatisticsFormat.megabitsPerSecond(kbps));
        return Utils.getString(getStringUI(R.string.anyplayer2_player_mbps), value);
    }

    /** Добавляет строку статистики «метка — значение» в секцию sectionResId. */
    private void addStat(int sectionResId, int labelResId, String hint) {
        options.add(new PlayerOption(sectionResId, getStringUI(labelResId), hint, false, () -> {
        }));
    }

    /**
     * Refreshes every second after a 1 s delay, on the UI thread; starting again replaces the
     * running timer.
     */
    private synchronized void startStatsTimer() {
        stopStatsTimer();
        timerStats = new Timer();
        timerStats.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> onStatsTick());
            }
        }, 1000L, 1000L);
    }

    /**
     * Ignored once stats are closed. The sheet is updated in place, or shown again if that fails.
     * Views are rebuilt only when the row count changed; otherwise only the hint texts are
     * rewritten.
     */
    private void onStatsTick() {
        if (panel != PANEL_STATS) return;
        buildStatsOptions();
        if (sheetPanels()) {
            if (!mobileSheet.updateStats(statsRows())) showOptionsSheet(PANEL_STATS);
            return;
        }
        if (options.size() != optionRows.size()) {
            inflateOptionRows();
            renderOptions();
            return;
        }
        for (int i = 0; i < optionRows.size(); ++i) {
            TextView hint = optionRows.get(i).findViewById(R.id.hintTv_AnyPlayer2PlayerOption);
            hint.setText(options.get(i).hint);
        }
    }

    private synchronized void stopStatsTimer() {
        if (timerStats == null) return;
        timerStats.cancel();
        timerStats = null;
    }

    /**
     * Unknown modes are named as fit.
     */
    private String scaleName(int mode) {
        if (mode == 1) return getStringUI(R.string.anyplayer2_vodplayer_scale_zoom);
        if (mode == 2) return getStringUI(R.string.anyplayer2_vodplayer_scale_fill);
        return getStringUI(R.string.anyplayer2_vodplayer_scale_fit);
    }

    /**
     * Mode 0 when there is no player.
     */
    private int currentDisplayMode() {
        return player != null && player.getPlayer() != null ? player.getDisplayMode() : 0;
    }

    private void setDisplayMode(int mode) {
        if (player == null) return;
        player.setCurrentChannelDisplayMode(mode);
    }

    /**
     * Applies the resolved display mode again and refreshes the menu's scale value if the menu is
     * open.
     */
    public void refreshDisplayModeIfNeeded() {
        if (player == null) return;
        player.applyResolvedDisplayMode();
        if (panel == PANEL_MENU) renderMenu();
    }

    /**
     * Rebuilds the option rows for the current panel, with stats in their own layout, then rebinds
     * touch and pointer.
     */
    private void inflateOptionRows() {
        optionRows.clear();
        optionRowsLl.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (panel == PANEL_STATS) {
            inflateStatsRows(inflater);
        } else {
            // Опции — строки одна под другой.
            optionRowsLl.setOrientation(LinearLayout.VERTICAL);
            for (PlayerOption option : options) {
                View row = inflater.inflate(R.layout.item_anyplayer2_player_option, optionRowsLl, false);
                bindOptionRow(row, option);
                optionRowsLl.addView(row);
                optionRows.add(row);
            }
        }
        // Телефон: строки выбираются касанием.
        bindMobileOptionRows();
        bindOptionsPointer();

        // Fewer than two options shows the empty note, but only for audio; with no options the
        // list is hidden.
        boolean empty = options.size() < 2;
        optionSv.setVisibility(options.isEmpty() ? View.GONE : View.VISIBLE);
        optionEmptyTv.setVisibility(panel == PANEL_AUDIO && empty ? View.VISIBLE : View.GONE);
        optionEmptyTv.setText(getStringUI(R.string.anyplayer2_vodplayer_audio_empty));
    }

    /** Ландшафтный телефонный раздел статистики: строка «МЕТКА  значение» в одну линию. */
    private void layOutStatsRowInOneLine(View row) {
        View label = row.findViewById(R.id.labelTv_AnyPlayer2PlayerOption);
        View hint = row.findViewById(R.id.hintTv_AnyPlayer2PlayerOption);
        if (!(label.getParent() instanceof LinearLayout)) return;
        LinearLayout texts = (LinearLayout) label.getParent();
        texts.setOrientation(LinearLayout.HORIZONTAL);
        texts.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams labelParams = (LinearLayout.LayoutParams) label.getLayoutParams();
        labelParams.width = 0;
        labelParams.weight = 1f;
        label.setLayoutParams(labelParams);
        LinearLayout.LayoutParams hintParams = (LinearLayout.LayoutParams) hint.getLayoutParams();
        hintParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        hintParams.topMargin = 0;
        hintParams.setMarginStart(dp(8));
        hint.setLayoutParams(hintParams);
    }

    /**
     * Телефонные ряды опций: касание выбирает пункт и возвращает в меню.
     * Панели статистики не касается.
     */
    private void bindMobileOptionRows() {
        if (!MobilePlayerTouchLayer.rows(mobileTouchUi()) || panel == PANEL_STATS) return;
        for (int i = 0; i < optionRows.size(); ++i) {
            final int index = i;
            View row = optionRows.get(i);
            // 46dp touch rows with 4dp gaps, and no gap above the first.
            setPhoneRowHeight(row, 46, i == 0 ? 0 : 4);
            row.setClickable(true);
            row.setFocusable(true);
            row.setOnClickListener(v -> {
                if (!MobilePlayerTouchLayer.rows(mobileTouchUi()) || index >= options.size()) return;
                optionIndex = index;
                renderOptions(false);
                options.get(index).apply.run();
                // After applying, touch returns to the menu.
                backToMenu();
            });
        }
    }

    /**
     * Раскладка статистики: телефон — одна колонка с заголовками секций;
     * планшет — видео и звук рядом, под ними «Сеть» в две колонки.
     */
    private void inflateStatsRows(LayoutInflater inflater) {
        // Touch uses one column. A header is inserted whenever the section changes, starting from
        // 0, which no string id equals, so the first row gets a header.
        if (mobileTouchUi()) {
            optionRowsLl.setOrientation(LinearLayout.VERTICAL);
            LinearLayout table = newStatsColumn(false);
            optionRowsLl.addView(table, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int block = STATS_BLOCK_FIRST;
            for (PlayerOption option : options) {
                if (option.sectionResId != block) {
                    table.addView(newStatsSectionHeader(option.sectionResId));
                    block = option.sectionResId;
                }
                View row = inflater.inflate(R.layout.item_anyplayer2_player_option, table, false);
                bindOptionRow(row, option);
                row.setPaddingRelative(dp(12), dp(6), dp(12), dp(6));
                table.addView(row);
                // Landscape touch puts label and value on one 44dp line.
                if (mobileLandscape) {
                    layOutStatsRowInOneLine(row);
                    // В ландшафте высота дорога — строки плотнее.
                    setPhoneRowHeight(row, 44, 0);
                }
                optionRows.add(row);
            }
            // The touch layout ends here; the network block below is for TV only.
            return;
        } else {
            optionRowsLl.setOrientation(LinearLayout.VERTICAL);
            // TV: video and audio side by side, each with a header and four rows.
            LinearLayout video = new LinearLayout(requireContext());
            video.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout videoLeft = newStatsColumn(false);
            LinearLayout videoRight = newStatsColumn(false);
            video.addView(videoLeft, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            rightParams.setMarginStart(dp(4));
            video.addView(videoRight, rightParams);
            optionRowsLl.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            videoLeft.addView(newStatsSectionHeader(R.string.anyplayer2_player_stats_video));
            addStatsRows(inflater, videoLeft, STATS_BLOCK_FIRST, STATS_BLOCK_SECOND);
            videoRight.addView(newStatsSectionHeader(R.string.anyplayer2_player_stats_audio));
            addStatsRows(inflater, videoRight, STATS_BLOCK_SECOND, STATS_BLOCK_THIRD);
            // A 1dp divider separates them from the network block.
            View sectionSpacer = new View(requireContext());
            sectionSpacer.setBackgroundColor(color(R.color.anyplayer2_outline));
            LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
            spacerParams.setMargins(dp(9), dp(7), dp(9), dp(3));
            optionRowsLl.addView(sectionSpacer, spacerParams);
        }
        TextView networkHeader = newStatsSectionHeader(R.string.anyplayer2_player_stats_network);
        networkHeader.setGravity(Gravity.CENTER);
        optionRowsLl.addView(networkHeader);
        LinearLayout network = new LinearLayout(requireContext());
        network.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout networkLeft = newStatsColumn(false);
        LinearLayout networkRight = newStatsColumn(false);
        network.addView(networkLeft, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams networkRightParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        networkRightParams.setMarginStart(dp(4));
        network.addView(networkRight, networkRightParams);
        optionRowsLl.addView(network, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Network rows split into 8-9 on the left and 10-11 on the right.
        addStatsRows(inflater, networkLeft, STATS_BLOCK_THIRD, 10);
        addStatsRows(inflater, networkRight, 10, STATS_BLOCK_END);
    }

    private void addStatsRows(LayoutInflater inflater, LinearLayout parent, int startInclusive, int endExclusive) {
        // Stops at the block end or the end of options, whichever comes first.
        for (int i = startInclusive; i < endExclusive && i < options.size(); ++i) {
            PlayerOption option = options.get(i);
            View row = inflater.inflate(R.layout.item_anyplayer2_player_option, parent, false);
            bindOptionRow(row, option);
            row.setPaddingRelative(dp(9), dp(4), dp(9), dp(4));
            TextView hint = row.findViewById(R.id.hintTv_AnyPlayer2PlayerOption);
            ViewGroup.MarginLayoutParams hintParams = (ViewGroup.MarginLayoutParams) hint.getLayoutParams();
            hintParams.topMargin = dp(1);
            hint.setLayoutParams(hintParams);
            parent.addView(row);
            optionRows.add(row);
        }
    }

    // Вертикальная колонка статистики, прижатая к верху и к началу или концу строки.
    private LinearLayout newStatsColumn(boolean right) {
        // Vertical column aligned to the top and to the start, or to the end when right is true.
        LinearLayout column = new LinearLayout(requireContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(right ? Gravity.END | Gravity.TOP : Gravity.START | Gravity.TOP);
        return column;
    }

    /**
     * Section header in bold accent, slightly letter-spaced, with font padding removed for a
     * tighter line.
     */
    private TextView newStatsSectionHeader(int titleResId) {
        TextView header = new TextView(requireContext());
        header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPaddingRelative(dp(9), dp(3), dp(9), dp(1));
        header.setText(getStringUI(titleResId));
        header.setTextColor(AnyPlayer2Theme.accent());
        header.setTypeface(AnyPlayer2Theme.typeface(requireContext()), Typeface.BOLD);
        header.setIncludeFontPadding(false);
        header.setLetterSpacing(0.06f);
        scaleText(header, R.dimen.anyplayer2_ts_caption_small);
        return header;
    }

    /**
     * An empty hint hides its line.
     */
    private void bindOptionRow(View row, PlayerOption option) {
        TextView label = row.findViewById(R.id.labelTv_AnyPlayer2PlayerOption);
        label.setText(option.label);
        TextView hint = row.findViewById(R.id.hintTv_AnyPlayer2PlayerOption);
        hint.setText(option.hint);
        hint.setVisibility(isEmpty(option.hint) ? View.GONE : View.VISIBLE);
    }

    private void renderOptions() {
        renderOptions(true);
    }

    /**
     * Repaints the option panel: close label, placement for the layout, padding, then each row's
     * selection colours. Stats rows are never highlighted. scroll also brings the focused row into
     * view.
     */
    private void renderOptions(boolean scroll) {
        if (optionLl == null) {
            return;
        }
        int accent = AnyPlayer2Theme.accent();
        int onAccent = AnyPlayer2Theme.onAccent();
        Typeface theme = AnyPlayer2Theme.typeface(requireContext());
        boolean stats = panel == PANEL_STATS;

        optionLl.setBackground(rounded(dp(14), AnyPlayer2Theme.panelColor(color(R.color.anyplayer2_surface_1)), 0));
        if (optionCloseTv != null) {
            // The close label says close or back depending on where closing leads.
            boolean toFrame = RemoteOverlayPolicy.closeOptionsTo(
                    optionsOpenedByRemote, panel == PANEL_STATS && statsOpenedFromChrome)
                    == RemoteOverlayPolicy.CloseTo.FRAME;
            optionCloseTv.setText(getStringUI(toFrame
                    ? R.string.anyplayer2_player_panel_close_hint_close
                    : R.string.anyplayer2_player_panel_close_hint));
        }
        // Portrait centres the panel; TV docks it to the end edge.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) optionLl.getLayoutParams();
        // topToTop 0 is the parent id, so portrait centres the panel between top and bottom.
        lp.topToTop = mobilePortrait ? 0 : ConstraintLayout.LayoutParams.UNSET;
        if (mobilePortrait) {
            // Portrait: full width with side insets, sized to its rows.
            lp.width = 0;
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.verticalBias = 0.50f;
            lp.topMargin = dp(18);
            lp.bottomMargin = dp(18);
            lp.setMarginStart(dp(12));
            lp.setMarginEnd(dp(12));
        } else if (mobileLandscape) {
            // Landscape touch docks the panel at the bottom end.
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            applyLandscapePanel(optionLl, lp, false);
        } else {
            lp.width = getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_panel_w);
            lp.startToStart = ConstraintLayout.LayoutParams.UNSET;
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.topMargin = 0;
            lp.bottomMargin = 0;
            lp.setMarginStart(0);
            lp.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_panel_end));
        }
        optionLl.setLayoutParams(lp);
        // Header padding on top, hint band padding at the bottom.
        int headerTop = getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_panel_header_top);
        int hintBottom = getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_hint_row_bottom);
        int hintInset = getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_hint_inset);
        optionLl.setPaddingRelative(0, headerTop, 0, hintBottom);
        ((View) optionTitleTv.getParent()).setPaddingRelative(hintInset, 0, hintInset, 0);
        optionTitleTv.setTypeface(theme, Typeface.BOLD);
        scaleText(optionTitleTv, R.dimen.anyplayer2_ts_section);

        for (int i = 0; i < optionRows.size(); i++) {
            View row = optionRows.get(i);
            PlayerOption option = options.get(i);
            boolean selected = !stats && i == optionIndex;
            row.setBackgroundColor(selected ? accent : android.graphics.Color.TRANSPARENT);
            AnyPlayer2Motion.focusScale(row, selected, 1.02f);

            TextView label = row.findViewById(R.id.labelTv_AnyPlayer2PlayerOption);
            TextView hint = row.findViewById(R.id.hintTv_AnyPlayer2PlayerOption);
            TextView mark = row.findViewById(R.id.markTv_AnyPlayer2PlayerOption);
            label.setTypeface(theme, Typeface.BOLD);
            label.setTextColor(selected ? onAccent : color(R.color.anyplayer2_text_primary));
            scaleText(label, stats ? R.dimen.anyplayer2_ts_meta : R.dimen.anyplayer2_ts_list_row);
            hint.setTypeface(theme);
            hint.setTextColor(selected ? onAccent : color(R.color.anyplayer2_text_tertiary));
            hint.setAlpha(selected ? 0.75f : 1f);
            scaleText(hint, R.dimen.anyplayer2_ts_meta_small);
            // The mark shows the option already applied, independent of focus.
            mark.setVisibility(option.selected ? View.VISIBLE : View.INVISIBLE);
            mark.setTextColor(selected ? onAccent : accent);
        }
        if (!optionRows.isEmpty()) {
            // Let the focused row's scale-up draw outside the rows container.
            AnyPlayer2Motion.allowOverflow(optionRowsLl, optionRowsLl);
        }

        if (panelGrowsByRows()) {
            sizePanelToRows(optionLl, optionSv, optionRowsLl);
        }
        applyPanelScale(optionLl, 1f, 1f);

        if (scroll) {
            scrollOptionIntoView();
        }
    }

    /**
     * Same deferred scroll as scrollMenuIntoView.
     */
    private void scrollOptionIntoView() {
        if (optionIndex < 0 || optionIndex >= optionRows.size()) {
            return;
        }
        View row = optionRows.get(optionIndex);
        optionSv.post(() -> {
            if (optionSv == null || optionSv.getChildCount() == 0 || row.getParent() == null) {
                return;
            }
            Rect rect = new Rect(0, 0, row.getWidth(), row.getHeight());
            optionSv.offsetDescendantRectToMyCoords(row, rect);
            optionSv.requestChildRectangleOnScreen(optionSv.getChildAt(0), rect, false);
        });
    }

    /**
     * Empty without a current audio format.
     */
    private String currentAudioName() {
        Format format = player == null ? null : player.getCurrentAudioFormat();
        if (format == null) {
            return "";
        }
        return audioTrackName(format, player.getSelectedAudioTrack());
    }

    private String audioTrackName(Format format, int index) {
        String language = languageName(format.language);
        if (!isEmpty(language)) {
            return language;
        }
        return Utils.getString(getStringUI(R.string.anyplayer2_vodplayer_audio_unnamed), index + 1);
    }

    /**
     * Example: 6 channels with audio/ac3 give 5.1 · AC3.
     */
    private String audioTrackHint(Format format) {
        StringBuilder out = new StringBuilder();
        if (format.channelCount > 0) {
            out.append(channelsLabel(format.channelCount));
        }
        String codec = codecName(format.sampleMimeType);
        if (!isEmpty(codec)) {
            if (out.length() > 0) {
                out.append(" \u00b7 ");
            }
            out.append(codec);
        }
        return out.toString();
    }

    /**
     * Channel count as a layout: 1 gives 1.0, 2 gives 2.0, 6 gives 5.1, 8 gives 7.1, and any other
     * n gives n.0.
     */
    private String channelsLabel(int channelCount) {
        if (channelCount == 1) {
            return "1.0";
        }
        if (channelCount == 2) {
            return "2.0";
        }
        if (channelCount == 6) {
            return "5.1";
        }
        if (channelCount == 8) {
            return "7.1";
        }
        return channelCount + ".0";
    }

    /**
     * Subtype after the slash in upper case, so audio/mp4a-latm becomes MP4A-LATM; a string
     * without a slash is returned as is, and null as empty.
     */
    private String codecName(String mime) {
        if (mime == null) {
            return "";
        }
        int slash = mime.indexOf('/');
        return slash < 0 ? mime : mime.substring(slash + 1).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Display name of the language in the app language, upper-cased; de shown in English reads
     * GERMAN.
     */
    private String languageName(String language) {
        if (isEmpty(language)) {
            return "";
        }
        return new java.util.Locale(language)
                .getDisplayLanguage(new java.util.Locale(locale()))
                .toUpperCase(java.util.Locale.ENGLISH);
    }

    /**
     * Saved app language, or ru when none is stored.
     */
    private String locale() {
        String saved = Project.getProject().getDBManager().getSettingsValue("app_language");
        return isEmpty(saved) ? "ru" : saved;
    }

    /**
     * Leaves archive or timeshift from the menu: closes it, clears the pause, rejoins the
     * timeshift live head when possible, and otherwise stops the archive download and restarts
     * live.
     */
    private void backToLive() {
        if (player == null || player.getPlayer() == null) {
            return;
        }
        closeMenu();
        if (player.isPause()) {
            hidePauseUI();
            player.setPauseFlag(false);
        }
        if (returnToTimeshiftLive("menu: back to live")) {
            showChrome();
            return;
        }
        player.pauseDownload();
        playVideo("menu: back to live");
        showChrome();
    }

    /**
     * Plays the programme airing now from its start, out of the archive, in mode 2.
     */
    private void restartProgramFromStart() {
        if (player == null || player.getPlayer() == null || channel == null) {
            return;
        }
        TVProgramItem program = channel.getTVProgramArchive(AnyPlayer2Time.nowMs());
        if (program == null) {
            L.log("Video", "restartProgramFromStart(): Error! : tvProgram = null : -> return", "Video frag", 4);
            return;
        }
        long start = program.getStart();
        L.log("Video", "restartProgramFromStart(): start = " + Utils.getSV(start) + " : " + Utils.getShortTvProgramTitle(program), "Video frag");
        closeMenu();
        activeUI = 2;
        scrolledFlag = true;
        player.setVideoTime(start, "Video restartProgramFromStart()");
        player.setVideoTimeStart(start, "Video restartProgramFromStart()");
        player.setTVProgramStart(start);
        player.setPauseFlag(false);
        player.playVideoArchive("restart from program start", true);
        showChrome();
    }

    /**
     * Keys for an open menu or option panel. Up and Down act on key down and wrap around; stats
     * scroll by 60dp instead. Left closes options, Right closes the menu, and OK applies or runs
     * the focused entry. Every key is consumed.
     */
    private boolean onPanelKey(KeyEvent event) {
        int key = event.getKeyCode();
        boolean option = panel != PANEL_MENU;
        boolean optionList = option && panel != PANEL_STATS;
        boolean vertical = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN;
        // Up/Down act on key down, everything else on key up.
        if (vertical) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
        } else if (event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (optionList) {
                    if (!optionRows.isEmpty()) {
                        // Example with 5 rows: up from 0 goes to 4.
                        optionIndex = optionIndex <= 0 ? optionRows.size() - 1 : optionIndex - 1;
                    }
                    renderOptions();
                } else if (option) {
                    optionSv.smoothScrollBy(0, -dp(60));
                } else {
                    if (!menuActions.isEmpty()) {
                        menuIndex = menuIndex <= 0 ? menuActions.size() - 1 : menuIndex - 1;
                    }
                    renderMenu();
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (optionList) {
                    if (!optionRows.isEmpty()) {
                        optionIndex = optionIndex >= optionRows.size() - 1 ? 0 : optionIndex + 1;
                    }
                    renderOptions();
                } else if (option) {
                    optionSv.smoothScrollBy(0, dp(60));
                } else {
                    if (!menuActions.isEmpty()) {
                        menuIndex = menuIndex >= menuActions.size() - 1 ? 0 : menuIndex + 1;
                    }
                    renderMenu();
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (option) {
                    closeOptions();
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!option) {
                    closeMenuAnimated();
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (option) {
                    if (optionList && optionIndex >= 0 && optionIndex < options.size()) {
                        options.get(optionIndex).apply.run();
                    }
                    closeOptions();
                } else if (menuIndex >= 0 && menuIndex < menuActions.size()) {
                    menuActions.get(menuIndex).run.run();
                }
                return true;

            default:
                // The open panel consumes every other key.
                return true;
        }
    }

    /**
     * Set up once per view: fast layout manager, no animations, fixed size, 14 cached views and
     * standard D-pad navigation.
     */
    private void initChannelsPanel() {
        channelsRv.setLayoutManager(new FastLinearLayoutManager(getContext()));

        channelsRv.setItemAnimator(null);
        channelsRv.setHasFixedSize(true);
        channelsRv.setItemViewCacheSize(14);

        channelsRv.setAdapter(channelsAdapter);
        channelsRv.setReverseOn(false);

        channelsScrollIndicatorV.setMinThumbHeight(
                getResources().getDimension(R.dimen.anyplayer2_player_panel_scroll_thumb_h));
        channelsRv.setStandardDpadNavigation(true);
        // On touch layouts a tap selects the row under the finger and plays it.
        final GestureDetector mobileChannelTap = new GestureDetector(requireContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent event) {
                        // Claim the down so the following tap can be detected.
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent event) {
                        if (!MobilePlayerTouchLayer.rows(mobileTouchUi()) || panel != PANEL_CHANNELS) {
                            return false;
                        }
                        View row = channelsRv.findChildViewUnder(event.getX(), event.getY());
                        if (row == null) {
                            return false;
                        }
                        int pos = channelsRv.getChildAdapterPosition(row);
                        if (pos == RecyclerView.NO_POSITION) {
                            return false;
                        }
                        setChannelSelection(pos);
                        playSelectedChannel();
                        return true;
                    }
                });
        channelsRv.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
                if (MobilePlayerTouchLayer.rows(mobileTouchUi())) {
                    mobileChannelTap.onTouchEvent(event);
                }
                // The listener only watches; returning false leaves scrolling to the list.
                return false;
            }
        });
        channelsRv.setDelegate(new FastRecyclerView.FastRecyclerViewDelegate() {
            @Override
            public void selectItem(int pos, int col, boolean selected) {
            }

            @Override
            public void checkItem(int pos, int col, boolean checked, boolean byTimer) {
                // A checked row becomes the adapter's selection and updates the position text.
                if (checked) {
                    channelsAdapter.setSelectedPos(pos);
                    renderChannelsPosition();
                }
            }

            @Override
            public void showFastScroll(boolean show, double delta) {
                if (channelsScrollIndicatorV == null) {
                    return;
                }
                channelsScrollIndicatorV.render(true, delta, LiveScrollIndicator.visibleFraction(channelsRv));
            }

            @Override
            public void navigateFastCursor(double delta, boolean castToPage) {
            }

            @Override
            public void setItemsUpDownPos(int channelUpPos, int channelDownPos) {
            }

            @Override
            public void startScrolling() {
            }

            @Override
            public void stopScrolling() {
            }

            @Override
            public void leftDown() {
            }
        });
    }

    private void openChannels() {
        // The activity may take the tap to toggle its tablet live list instead.
        android.app.Activity act = getActivity();
        if (act instanceof com.velmevik.ui.activities.main.MainActivity
                && ((com.velmevik.ui.activities.main.MainActivity) act).toggleTabletLiveList()) {
            return;
        }
        openChannels(false);
    }

    private void openAllChannels() {
        // Always open on the full catalogue, not the category last applied.
        ChannelsManager.shared().getChannelsByGroup("\u0412\u0441\u0435 \u043a\u0430\u043d\u0430\u043b\u044b");
        openChannels(false);
    }

    /**
     * Opens the channels panel: recent history when asked and non-empty, otherwise the current
     * group. Focus goes to the playing channel, falling back to its position by id and then to 0.
     * The size check is posted so it runs after the first layout.
     */
    private void openChannels(boolean history) {
        panel = PANEL_CHANNELS;
        syncPanelScrim();
        pushLayer(LAYER_PANEL);
        List<ChannelItem> historyRows = history ? ChannelHistory.recent() : null;
        channelsPanelHistory = historyRows != null && !historyRows.isEmpty();
        showChrome();
        positionChrome();
        hideBadge();

        menuLl.setVisibility(View.GONE);
        optionLl.setVisibility(View.GONE);

        List<ChannelItem> list = channelsPanelHistory
                ? historyRows : ChannelsManager.shared().getCurrentChannels();
        channelsAdapter.setItems(list);
        channelsAdapter.setCurrentId(channel == null ? -1 : channel.getId());

        // In history, the playing channel's index in the list; otherwise the manager's current
        // position.
        int focusPos = channelsPanelHistory
                ? indexOfChannel(list, channel)
                : ChannelsManager.shared().getCurrentPos();
        if (!channelsPanelHistory && focusPos < 0 && channel != null) {
            focusPos = ChannelsManager.shared().getChannelPosById(channel.getId());
        }
        channelsAdapter.setSelectedPos(Math.max(0, focusPos));
        channelsAdapter.notifyDataSetChanged();
        channelsRv.setCheckedPos(Math.max(0, focusPos));

        positionChannelsPanel();
        String panelTitle = getStringUI(channelsPanelHistory
                ? R.string.anyplayer2_player_channels_history_title
                : R.string.anyplayer2_player_channels_title);
        if (!channelsPanelHistory) {
            panelTitle = Utils.getString(getStringUI(R.string.anyplayer2_player_channels_title_with_group),
                    panelTitle, ChannelsManager.shared().currentGroupTitle());
        }
        channelsTitleTv.setText(panelTitle);
        renderChannelsPanel();
        // Sized after the header and hint are styled, as relayoutOpenPanel does, so the measured
        // chrome matches what is drawn and the list keeps whole rows.
        sizeChannelsPanel(list.size());
        channelsLl.setVisibility(View.VISIBLE);

        scrollChannelIntoView();

        shiftClock();

        channelsRv.post(this::checkChannelsPanelSize);
    }

    /**
     * Index of the channel with the same id; 0 when it is absent or null.
     */
    private int indexOfChannel(List<ChannelItem> list, ChannelItem wanted) {
        if (wanted == null) {
            return 0;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == wanted.getId()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Sets the list frame to a whole number of rows within the ceiling and the panel height around
     * it.
     */
    private void sizeChannelsPanel(int rows) {
        if (channelsLl == null || channelsListFrame == null) {
            return;
        }
        int stride = channelsRowStride();
        PanelHeightPolicy.Size size = PanelHeightPolicy.measure(
                rows, stride, panelChrome(channelsLl, channelsListFrame), panelCeiling());

        // Re-layout the list frame only when its height actually changes.
        ViewGroup.LayoutParams listLp = channelsListFrame.getLayoutParams();
        int listH = PanelHeightPolicy.listHeight(size, stride);
        if (listLp.height != listH) {
            listLp.height = listH;
            channelsListFrame.setLayoutParams(listLp);
        }
        applyPanelHeight(channelsLl, size.height);
    }

    /**
     * Fits a panel to its measured rows, up to the ceiling.
     */
    private void sizePanelToRows(ViewGroup panel, View rowsHost, ViewGroup rows) {
        if (panel == null || rowsHost == null || rows == null) return;
        PanelHeightPolicy.Size size = PanelHeightPolicy.measureRows(
                panelRowHeights(panel, rows), panelChrome(panel, rowsHost),
                panelCeiling());
        applyPanelHeight(panel, size.height);
    }

    /**
     * Measures the rows at the panel's inner width with unbounded height; GONE rows stay 0.
     */
    private int[] panelRowHeights(ViewGroup panel, ViewGroup rows) {
        int width = panelWidth(panel) - panel.getPaddingStart() - panel.getPaddingEnd();
        rows.measure(
                View.MeasureSpec.makeMeasureSpec(Math.max(1, width), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int[] heights = new int[rows.getChildCount()];
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.getVisibility() == View.GONE) continue;
            int height = row.getMeasuredHeight();
            ViewGroup.LayoutParams lp = row.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lp;
                height += margins.topMargin + margins.bottomMargin;
            }
            heights[i] = height;
        }
        return heights;
    }

    /**
     * The current width, else the layout width, else the channels panel width.
     */
    private int panelWidth(ViewGroup panel) {
        if (panel.getWidth() > 0) return panel.getWidth();
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        if (lp != null && lp.width > 0) return lp.width;
        return channelsPanelWidth();
    }

    /**
     * Height of everything in the panel except the rows host: padding, margins, and fixed or
     * measured child heights.
     */
    private int panelChrome(ViewGroup panel, View rowsHost) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                Math.max(1, panelWidth(panel) - panel.getPaddingStart() - panel.getPaddingEnd()),
                View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int chrome = panel.getPaddingTop() + panel.getPaddingBottom();
        for (int i = 0; i < panel.getChildCount(); i++) {
            View child = panel.getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            ViewGroup.LayoutParams childLp = child.getLayoutParams();
            if (childLp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) childLp;
                chrome += margins.topMargin + margins.bottomMargin;
            }
            if (child == rowsHost) continue;
            if (childLp != null && childLp.height > 0) {
                chrome += childLp.height;
            } else {
                child.measure(widthSpec, heightSpec);
                chrome += child.getMeasuredHeight();
            }
        }
        return chrome;
    }

    /**
     * Tallest panel allowed, divided by the UI scale because panels are drawn scaled. Example: a
     * 1080 px frame, 120 px top and scale 1.2 give 800 px.
     */
    private int panelCeiling() {
        if (mobileLandscape) {
            return (int) (dp(landscapePanelCeilingDp())
                    / Math.max(0.5f, AnyPlayer2Theme.uiScale()));
        }
        int frame = rootCl == null ? 0 : rootCl.getHeight();
        int top = getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_panel_top_min);
        return Math.max(0, (int) ((frame - top) / Math.max(0.5f, AnyPlayer2Theme.uiScale())));
    }

    /**
     * Animates from the old height over 220 ms only for a visible panel that is not just opening;
     * otherwise sets the height directly. Zero or unchanged heights do nothing.
     */
    private void applyPanelHeight(View panel, int height) {
        boolean opening = panelOpening;
        panelOpening = false;
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        if (lp == null || height <= 0 || lp.height == height) return;
        if (panelHeightAnimator != null) {
            panelHeightAnimator.cancel();
            panelHeightAnimator = null;
        }
        int from = lp.height;
        if (!opening && panel.getVisibility() == View.VISIBLE && from > 0) {
            panelHeightAnimator = AnyPlayer2Motion.slide(from, height, value -> {
                ViewGroup.LayoutParams step = panel.getLayoutParams();
                if (step == null) return;
                step.height = (int) value;
                panel.setLayoutParams(step);
            }, null, 220L);
            return;
        }
        lp.height = height;
        panel.setLayoutParams(lp);
    }

    /**
     * Measures one bound holder at the panel width, margins included, and falls back to the row
     * height plus gap from resources.
     */
    private int channelsRowStride() {
        if (channelsRowStride > 0) return channelsRowStride;
        ChannelsPanelAdapter.ViewHolder holder =
                channelsAdapter.createViewHolder(channelsRv, 0);
        if (channelsAdapter.getItemCount() > 0) {
            channelsAdapter.bindViewHolder(holder, 0);
        }
        View row = holder.itemView;
        row.measure(
                View.MeasureSpec.makeMeasureSpec(channelsPanelWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int top = 0;
        int bottom = 0;
        ViewGroup.LayoutParams lp = row.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lp;
            top = margins.topMargin;
            bottom = margins.bottomMargin;
        }
        channelsRowStride = PanelHeightPolicy.rowStride(row.getMeasuredHeight(), top, bottom);
        if (channelsRowStride <= 0) {
            channelsRowStride = PanelHeightPolicy.rowStride(
                    getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_panel_row_h), 0,
                    getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_panel_row_gap));
        }
        return channelsRowStride;
    }

    //  Сверяем реальный шаг строки и при расхождении пересчитываем размер панели
    private void checkChannelsPanelSize() {
        // Compares the real distance between the first two rows with the cached stride and resizes
        // the panel when they differ.
        if (channelsRv.getChildCount() < 2) return;
        int stride = channelsRv.getChildAt(1).getTop() - channelsRv.getChildAt(0).getTop();
        if (stride <= 0 || stride == channelsRowStride) return;
        L.log("Video", "checkChannelsPanelSize(): строка " + channelsRowStride + " -> " + stride,
                "Video frag");
        channelsRowStride = stride;
        sizeChannelsPanel(channelsAdapter.getItemCount());
    }

    // Панель каналов у начального края: не в портрете, открыта панель каналов и
    // выставлен channelsPanelHistory
    private boolean channelsPanelOnStart() {
        return !mobilePortrait && panel == PANEL_CHANNELS && channelsPanelHistory;
    }

    /**
     * Portrait spans the width with 12dp sides, landscape touch uses the side plate, and TV puts
     * the panel on the start edge for history and on the end edge otherwise.
     */
    private void positionChannelsPanel() {
        if (channelsLl == null) return;
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) channelsLl.getLayoutParams();
        if (mobilePortrait) {
            // телефон в portrait: на всю ширину с отступами
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.topMargin = getResources()
                    .getDimensionPixelSize(R.dimen.anyplayer2_player_panel_top);
            lp.bottomMargin = getResources()
                    .getDimensionPixelSize(R.dimen.anyplayer2_player_panel_bottom);
            lp.width = 0;
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.setMarginStart(dp(12));
            lp.setMarginEnd(dp(12));
        } else if (mobileLandscape) {
            applyLandscapePanel(channelsLl, lp, channelsPanelOnStart());
        } else {
            int slot = getResources().getDimensionPixelSize(R.dimen.anyplayer2_live_slot_end);
            lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.topMargin = 0;
            lp.bottomMargin = 0;
            lp.width = getResources().getDimensionPixelSize(R.dimen.anyplayer2_channel_panel_w);
            if (channelsPanelOnStart()) {
                lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                lp.setMarginStart(slot);
                lp.setMarginEnd(0);
            } else {
                lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.startToStart = ConstraintLayout.LayoutParams.UNSET;
                lp.setMarginStart(0);
                lp.setMarginEnd(slot);
            }
        }
        channelsLl.setLayoutParams(lp);
    }

    /**
     * Landscape touch width, the portrait root width less 24dp, or the panel dimension.
     */
    private int channelsPanelWidth() {
        if (mobileLandscape) return dp(landscapePanelWidthDp());
        //  В портрете панель во всю ширину rootCl минус отступы
        if (mobilePortrait && rootCl != null && rootCl.getWidth() > 0) {
            return Math.max(1, rootCl.getWidth() - dp(24));
        }
        return getResources().getDimensionPixelSize(R.dimen.anyplayer2_channel_panel_w);
    }

    // Ландшафт: плашка сбоку у нижнего края со скруглёнными углами и отступом от кромки.
    private void applyLandscapePanel(View panel, ConstraintLayout.LayoutParams lp,
                                     boolean onStart) {
        // 12dp gutter; on phones the height is derived from the frame.
        int gutter = dp(12);
        lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
        lp.topMargin = 0;
        lp.bottomMargin = gutter;
        lp.width = dp(landscapePanelWidthDp());
        //  на телефоне высота плашки задаётся от высоты кадра
        if (!mobileTablet) {
            lp.height = dp(MobileLandscapeChrome.panelHeightDp(frameHeightDp()));
        }
        if (onStart) {
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            lp.setMarginStart(gutter);
            lp.setMarginEnd(0);
        } else {
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.startToStart = ConstraintLayout.LayoutParams.UNSET;
            lp.setMarginStart(0);
            lp.setMarginEnd(gutter);
        }
        panel.setBackground(rounded(dp(14),
                AnyPlayer2Theme.panelColor(color(R.color.anyplayer2_surface_1)), 0));
    }

    private int frameHeightDp() {
        int px = rootCl == null ? 0 : rootCl.getHeight();
        if (px <= 0) return 360;
        return Math.round(px / getResources().getDisplayMetrics().density);
    }

    private int frameWidthDp() {
        int px = rootCl == null ? 0 : rootCl.getWidth();
        if (px <= 0) return 800;
        return Math.round(px / getResources().getDisplayMetrics().density);
    }

    private boolean panelGrowsByRows() {
        return !mobilePortrait && (!mobileLandscape
                || TouchChromeMetrics.panelGrowsByRows(mobileTablet));
    }

    //  Все размеры плашек и полосы - из TouchChromeMetrics
    private int landscapeBarHeightDp() {
        return TouchChromeMetrics.barHeightDp(mobileTablet);
    }

    private int landscapePlateHeightDp() {
        return TouchChromeMetrics.plateHeightDp(mobileTablet);
    }

    private int landscapeBarWidthDp(boolean panelOpen) {
        return TouchChromeMetrics.barWidthDp(mobileTablet, barFrameWidthDp(), panelOpen);
    }

    private int barFrameWidthDp() {
        return getResources().getConfiguration().screenWidthDp;
    }

    private int landscapeLogoWidthDp() {
        return TouchChromeMetrics.logoWidthDp(mobileTablet);
    }

    private int landscapeLogoHeightDp() {
        return TouchChromeMetrics.logoHeightDp(mobileTablet);
    }

    private int landscapePanelWidthDp() {
        return TouchChromeMetrics.panelWidthDp(mobileTablet);
    }

    private int landscapeMenuRowHeightDp() {
        return TouchChromeMetrics.menuRowHeightDp(mobileTablet);
    }

    private int landscapePanelCeilingDp() {
        return TouchChromeMetrics.panelCeilingDp(mobileTablet, frameHeightDp());
    }

    private void closeChannels() {
        channelsRv.stop();
        panel = PANEL_NONE;
        releasePanelPointer();
        syncPanelScrim();
        positionChrome();
        removeLayer(2);
        channelsLl.setVisibility(View.GONE);
        shiftClock();
        showChrome();
    }

    // затемнение под открытой панелью, кроме панелей-шторок
    private void syncPanelScrim() {
        if (panelScrimV == null) return;
        boolean visible = PlayerMenuScrimPolicy.scrimVisible(panel != PANEL_NONE)
                && !panelIsSheet();
        panelScrimV.setVisibility(visible ? View.VISIBLE : View.GONE);
        syncPanelDismissOnTouch(visible);
        liftPanelsOverMobileLayer(visible);
    }

    // на телефоне тап по затемнению закрывает открытую панель
    private void syncPanelDismissOnTouch(boolean scrimVisible) {
        boolean touch = mobilePortrait || mobileLandscape;
        boolean closes = PlayerMenuScrimPolicy.scrimClosesOnTouch(scrimVisible, touch);
        panelScrimV.setClickable(closes);
        if (closes) {
            panelScrimV.setOnClickListener(v -> closeOpenPanel());
        } else {
            panelScrimV.setOnClickListener(null);
        }
        View[] layers = {menuLl, optionLl, channelsLl, confirmLl};
        for (View layer : layers) {
            if (layer != null) layer.setClickable(closes);
        }
        if (mobileInfoLl != null) {
            mobileInfoLl.setAlpha(PlayerMenuScrimPolicy.contentAlpha(scrimVisible, touch));
        }
    }

    private void liftPanelsOverMobileLayer(boolean lifted) {
        if (!mobilePortrait) return;
        float z = lifted ? dp(1) : 0f;
        panelScrimV.setTranslationZ(z);
        if (menuLl != null) menuLl.setTranslationZ(z);
        if (optionLl != null) optionLl.setTranslationZ(z);
        if (channelsLl != null) channelsLl.setTranslationZ(z);
        if (confirmLl != null) confirmLl.setTranslationZ(z);
    }

    private void renderChannelsPanel() {
        if (channelsLl == null) return;
        Typeface typeface = AnyPlayer2Theme.typeface(requireContext());
        int panelFill = AnyPlayer2Theme.panelColor(color(R.color.anyplayer2_surface_1));
        channelsLl.setBackground(mobilePortrait
                ? rounded(dp(14), panelFill, 0)
                : channelsPanelOnStart()
                ? roundedEnd(dp(14), panelFill)
                : roundedStart(dp(14), panelFill));
        channelsTitleTv.setTypeface(typeface, Typeface.BOLD);
        scaleText(channelsTitleTv, R.dimen.anyplayer2_ts_caption);
        channelsPositionTv.setTypeface(typeface, Typeface.BOLD);
        scaleText(channelsPositionTv, R.dimen.anyplayer2_ts_caption_small);
        renderChannelsPosition();
        renderArrowHints();
        applyPanelScale(channelsLl, channelsPanelOnStart() ? 0f : 1f, 1f);
    }

    //  Выбранный канал ставим на три строки ниже верха списка
    private void scrollChannelIntoView() {
        RecyclerView.LayoutManager manager = channelsRv.getLayoutManager();
        if (!(manager instanceof LinearLayoutManager)) return;
        int row = channelsRowStride();
        int rows = 3;
        ((LinearLayoutManager) manager).scrollToPositionWithOffset(
                channelsAdapter.getSelectedPos(), row * rows);
    }

    // Вверх/вниз отдаём списку, влево/вправо листают страницами, OK запускает канал
    private boolean onChannelsKey(KeyEvent event) {
        int direction = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ? 1
                : event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ? -1 : 0;
        if (direction != 0) {
            channelsRv.dispatchKeyEvent(event);
            return true;
        }
        channelsRv.releaseStandardDpadHold();
        if (event.getAction() != KeyEvent.ACTION_UP) return true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                pageChannels(false);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                pageChannels(true);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                playSelectedChannel();
                return true;
        }
        return true;
    }

    //  Постранично: сколько строк видно целиком - страница, так
    //  стрелки влево/вправо листают экран за экраном, не по строке
    private void pageChannels(boolean forward) {
        int count = channelsAdapter.getItemCount();
        if (count <= 0) return;
        int step = channelsPageSize();
        int target = channelsAdapter.getSelectedPos() + (forward ? step : -step);
        setChannelSelection(Math.max(0, Math.min(count - 1, target)));
    }

    private int channelsPageSize() {
        RecyclerView.LayoutManager manager = channelsRv.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            LinearLayoutManager linear = (LinearLayoutManager) manager;
            int first = linear.findFirstCompletelyVisibleItemPosition();
            int last = linear.findLastCompletelyVisibleItemPosition();
            if (first != RecyclerView.NO_POSITION && last >= first) return last - first + 1;
        }
        return 1;
    }

    // перерисовываем только старую и новую строку; прокрутка по реальному шагу строки
    private void setChannelSelection(int pos) {
        if (pos < 0 || pos >= channelsAdapter.getItemCount()) return;
        int old = channelsAdapter.getSelectedPos();
        if (pos == old) return;
        channelsAdapter.setSelectedPos(pos);
        renderChannelsPosition();
        channelsRv.setCheckedPos(pos);
        channelsAdapter.notifyItemChanged(old, "fast_recycler_standard_dpad_selection");
        channelsAdapter.notifyItemChanged(pos, "fast_recycler_standard_dpad_selection");
        channelsRv.stopScroll();
        channelsRv.smoothScrollBy(0, (pos - old) * channelsRowStride(),
                null, 320);
    }

    /**
     * Position text and the side scroll indicator of the channels panel:
     * the indicator shows where the selected channel sits in the list and
     * how much of the list is visible.
     */
    private void renderChannelsPosition() {
        if (channelsPositionTv == null) return;
        int count = channelsAdapter.getItemCount();
        int pos = count == 0 ? 0 : channelsAdapter.getSelectedPos() + 1;
        channelsPositionTv.setText(Utils.getString(
                getStringUI(R.string.anyplayer2_player_channels_position), pos, count));
        if (channelsScrollIndicatorV != null) {
            double offset = count <= 1 ? 0.0 : (double) (pos - 1) / (count - 1);
            channelsScrollIndicatorV.render(
                    true, offset, LiveScrollIndicator.visibleFraction(channelsRv));
        }
    }


    /** Plays the channel selected in the channels panel. */
    private void playSelectedChannel() {
        ChannelItem selected = channelsAdapter.getItem(channelsAdapter.getSelectedPos());
        if (selected == null) {
            return;
        }
        cancelTimerScrollChannels();
        closeChannels();
        if (channel != null && selected.getId() == channel.getId()) {
            L.log("Video", "playSelectedChannel(): тот же канал : -> return", "Video frag");
            return;
        }
        int currentChannelPos;
        if (channelsPanelHistory) {
            currentChannelPos = ChannelsManager.shared().getChannelPosById(selected.getId());
        } else {
            currentChannelPos = channelsAdapter.getSelectedPos();
        }
        if (currentChannelPos < 0) {
            ChannelsManager.shared().getChannelsByGroup("Все каналы");
            currentChannelPos = ChannelsManager.shared().getChannelPosById(selected.getId());
        }
        if (currentChannelPos >= 0) {
            L.log("Video", "playSelectedChannel(): pos = " + currentChannelPos + " : " + Utils.getCIN(selected), "Video frag");
            ChannelsManager.shared().setCurrentChannelByPos(currentChannelPos);
            ChannelsManager.shared().setSelectedChannelByPos(currentChannelPos);
            channel = ChannelsManager.shared().getCurrentChannel();
            SessionChannels.remember(channel);
            archiveExist = channel != null && channel.getTvgRec() != 0;
            playVideo("playSelectedChannel()");
            showBadge();
            armBadgeHide();
        } else {
            L.log("Video", "playSelectedChannel(): Error! : канал не найден : " + Utils.getCIN(selected), "Video frag", 4);
        }
    }

    /** Drops the panel pointer and rebinds the screen pointer. */
    private void releasePanelPointer() {
        if (pointerPanel != null) {
            pointerPanel.clear();
        }
        pointerPanel = null;
        bindScreenPointer();
    }

    /** Bind pointer to root-level playback chrome. */
    private void bindScreenPointer() {
        if (pointerScreen != null) {
            pointerScreen.clear();
        }
        pointerScreen = null;
        if (!MobilePlayerTouchLayer.pointer(fingerOwnsScreen())) {
            return;
        }

        AnyPlayer2PointerBridge pointer = new AnyPlayer2PointerBridge(pointerRoot());
        pointerScreen = pointer;
        pointer.bind(rootCl, null,
                this::clickPictureByPointer);
        pointer.bind(chromeLl, this::keepChrome, null);
        pointer.bind(menuHintIconTv, this::keepChrome, this::onCenterKeyPressed);
        pointer.bind(menuHintTv, this::keepChrome, this::onCenterKeyPressed);
        pointer.bind(allChannelsUpHintIconTv, this::keepChrome, this::showChannels);
        pointer.bind(channelsHintIconTv, this::keepChrome, this::showChannels);
        pointer.bind(allChannelsHintTv, this::keepChrome, this::showChannels);
        pointer.bind(recentHintIconTv, this::keepChrome, this::openChannelsHistory);
        pointer.bind(recentHintTv, this::keepChrome, this::openChannelsHistory);
        pointer.bind(groupHintIconTv, this::keepChrome, this::openChannels);
        pointer.bind(groupHintTv, this::keepChrome, this::openChannels);
        pointer.bind(backHintTv, this::keepChrome, this::hideChrome);
        pointer.bind(archiveBackHintTv, this::keepChrome, this::backToLive);
        // Перемотка архива по таймбару.
        timeBar.setScrubListener(this::scrubTo);
        pointer.bind(confirmYesTv, () -> setConfirmLiveChecked(true),
                () -> runConfirmLive(true));
        pointer.bind(confirmNoTv, () -> setConfirmLiveChecked(false),
                () -> runConfirmLive(false));
        pointer.bindList(channelsRv, null,
                this::playSelectedChannel);
    }

    private void openChannelsHistory() {
        openChannels(true);
    }

    /** Клик по картинке работает как ОК, если политика кликов это разрешает. */
    private void clickPictureByPointer() {
        if (PointerPictureClickPolicy.click(panel != PANEL_NONE) != PointerPictureClickPolicy.Action.OK) {
            return;
        }
        onCenterKeyPressed();
    }

    /** Продлевает показ оверлея, не чаще раза в секунду. */
    private void keepChrome() {
        if (panel != PANEL_NONE || !chromeVisible) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - chromeKeptAt < 1000) {
            return;
        }
        chromeKeptAt = now;
        armChromeHide();
    }

    /** Перемотка архивной передачи по таймбару; fraction — доля длительности передачи. */
    private void scrubTo(float fraction, boolean done) {
        keepChrome();
        if (!done || player == null || player.getPlayer() == null
                || channel == null || activeUI != 2) {
            return;
        }
        TVProgramItem tvProgram =
                channel.getTVProgramArchive(player.getVideoTime());
        if (tvProgram == null) {
            L.log("Video", "scrubTo(): Error! : tvProgram = null : -> return", "Video frag", 4);
            return;
        }
        long start = tvProgram.getStart();
        long length = tvProgram.getStop() - start;
        if (length <= 0) {
            return;
        }
        long videoTime = (long) (length * fraction) + start;
        // Не дальше текущего момента: держим секунду до края.
        long past = AnyPlayer2Time.nowMs();
        if (videoTime >= past) {
            videoTime = past - 1000;
        }
        if (videoTime < start) {
            videoTime = start;
        }
        L.log("Video", "scrubTo(): " + Math.round(fraction * 100) + "% : vt = " + Utils.getSV(videoTime) + " : " + Utils.getShortTvProgramTitle(tvProgram), "Video frag");
        player.setArchiveScrollFlag(true);
        playArchiveManuallyFlag = false;
        scrolledFlag = true;
        scrollingFlag = true;
        player.setVideoTime(videoTime, "Video scrubTo()");
        player.setVideoTimeStart(videoTime, "Video scrubTo()");
        player.setTVProgramStart(start);
        final TVProgramItem archiveProgram = tvProgram;
        timeBar.post(() -> setVideoTimeProgress(archiveProgram, channel));
        stopTimerAfterScroll();
        startTimerAfterScroll();
    }

    /** Binds pointer to menu rows. */
    private void bindMenuPointer() {
        if (pointerPanel != null) {
            pointerPanel.clear();
        }
        pointerPanel = null;
        L.log("Video", "bindMenuPointer(): строк = " + menuRows.size()
                + " : действий = " + menuActions.size()
                + " : portrait = " + mobilePortrait
                + " : корень " + (pointerRoot() == null ? "нет" : "есть"), "Pointer", false);
        if (!MobilePlayerTouchLayer.pointer(fingerOwnsScreen())) {
            return;
        }
        AnyPlayer2PointerBridge pointer = new AnyPlayer2PointerBridge(pointerRoot());
        pointerPanel = pointer;
        for (int i = 0; i < menuRows.size(); i++) {
            final int index = i;
            pointer.bind(menuRows.get(i),
                    () -> {
                        if (menuIndex == index) {
                            return;
                        }
                        menuIndex = index;
                        renderMenu(false);
                    },
                    () -> {
                        menuIndex = index;
                        if (index < menuActions.size()) {
                            menuActions.get(index).run.run();
                        }
                    });
        }
    }

    /** Binds pointer to option rows; applying an option returns to the menu. */
    private void bindOptionsPointer() {
        if (pointerPanel != null) {
            pointerPanel.clear();
        }
        pointerPanel = null;
        if (!MobilePlayerTouchLayer.pointer(fingerOwnsScreen())) {
            return;
        }
        AnyPlayer2PointerBridge pointer = new AnyPlayer2PointerBridge(pointerRoot());
        pointerPanel = pointer;
        if (panel == PANEL_STATS) {
            return;
        }
        for (int i = 0; i < optionRows.size(); i++) {
            final int index = i;
            pointer.bind(optionRows.get(i),
                    () -> {
                        if (optionIndex == index) {
                            return;
                        }
                        optionIndex = index;
                        renderOptions(false);
                    },
                    () -> {
                        optionIndex = index;
                        if (index < options.size()) {
                            options.get(index).apply.run();
                        }
                        backToMenu();
                    });
        }
    }

    /** Rounded background drawables. */
    private GradientDrawable rounded(int radiusPx, int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radiusPx);
        drawable.setColor(fill);
        if (stroke != 0) {
            drawable.setStroke(dp(1), stroke);
        }
        return drawable;
    }

    private GradientDrawable roundedEnd(int radiusPx, int fill) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fill);
        drawable.setCornerRadii(new float[]{0, 0, radiusPx, radiusPx, radiusPx, radiusPx, 0, 0});
        return drawable;
    }

    private GradientDrawable roundedStart(int radiusPx, int fill) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fill);
        drawable.setCornerRadii(new float[]{radiusPx, radiusPx, 0, 0, 0, 0, radiusPx, radiusPx});
        return drawable;
    }

    private int color(int colorResId) {
        return getResources().getColor(colorResId, null);
    }

    /** Color int as `#AARRGGBB`. */
    private String colorStr(int color) {
        return String.format(Locale.ENGLISH, "#%08X", color);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected boolean onBackKeyEvent() {
        showProgress(false);
        ChannelsManager.shared().clearUserChannelChoice();
        if (isNavigationRoot()) {
            L.log("Video", "onBackKeyEvent(): navigation root : -> exitAppWithLock()", "Video frag", 1);
            exitAppWithLock();
            return true;
        }
        back();
        releasePlayer();
        return true;
    }

    private void reopenAfterKilledInPlayer() {
        final FragmentActivity activity = getActivity();
        if (!(activity instanceof MainActivity)) {
            back();
            return;
        }
        final MainActivity main = (MainActivity) activity;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isAdded()) {
                return;
            }
            main.openLiveTv(LiveEntry.Entry.NAVIGATION_ROOT, true);
        });
    }

    private boolean isNavigationRoot() {
        FragmentActivity activityContext = getActivity();
        if (activityContext == null) {
            return false;
        }
        return (activityContext.getSupportFragmentManager().getBackStackEntryCount() <= 1);
    }

    void startTest() {
        L.log("Video", "START TEST", false, "CHANNELS_TEST");
        Thread run_tread = new Thread(new ServerBase.RunnableHelper(
                IPTVApplication.getAppContext(), null) {
            @Override
            public void run() {
                try {
                    mStat.i = test_start; // запускать тест с какого канала
                    while (true) {
                        // Фрагмент отсоединён — тест завершается
                        Activity activityContext = getActivity();
                        if (activityContext == null) {
                            return;
                        }
                        mStat.rendered = false;
                        int NN = 0;
                        while (true) {
                            Thread.sleep(1000);
                            if ((NN > 120) || mStat.rendered || (player.hasError != null)) {
                                break;
                            }
                            NN++;
                            activityContext.runOnUiThread(() -> {

                                if ((player != null) && (player.getPlayer() != null)) {
                                    if (player.getPlayer().isRendered()
                                            // реально поменялся поток
                                            && !(player.bufferKey).equals(mStat.bufferKey)) {
                                        mStat.rendered = true;
                                        player.released = false;
                                        mStat.bufferKey = player.bufferKey;
                                    }
                                }

                            });
                        }
                        activityContext.runOnUiThread(() -> {

                            ChannelItem channelTask = ChannelsManager.shared()
                                    .getSelectedChannel();
                            if (badgeLl == null || channelTask == null) {
                                return;
                            }

                            if (player.getPlayer().isRendered() && player.hasError == null) {
                                // включился канал
                                mStat.success++;
                            } else {
                                mStat.bad++;
                                if (player.is404Error) {
                                    mStat.error404++;
                                }
                                if (player.hasError != null) {
                                    mStat.badError++;
                                    L.log("Video", "WRONG CHANNEL: " + mStat.i + ", name: " + channelTask.getTitle() + ", url: " + mStat.bufferKey + ", error: " + player.hasError, false, "CHANNELS_TEST", 0);
                                } else {
                                    mStat.badTimeout++;
                                    L.log("Video", "WRONG CHANNEL: " + mStat.i + ", name: " + channelTask.getTitle() + ", url: " + mStat.bufferKey, false, "CHANNELS_TEST", 0);
                                }
                            }
                            long timeBuffering = 0;
                            if (mStat.start != null) {
                                timeBuffering = new Date().getTime() - mStat.start.getTime();
                            }
                            if (player.getPlayer().getRebufferingAmount() > 0) {
                                mStat.rebuffering++;
                            }
                            mStat.i++;
                            L.log("Video", "channel: " + mStat.i + ", name: " + channelTask.getTitle() + ", time: " + timeBuffering + ", renderedVideoOutputBufferCount: " + player.getPlayer().renderedVideoOutputBufferCount() + ", renderedAudioOutputBufferCount: " + player.getPlayer().renderedAudioOutputBufferCount() + ", buffering: " + player.getPlayer().getRebufferingAmount(), false, "CHANNELS_TEST", 3);
                            L.log("Video", "statistics: count channels=" + mStat.i + ", success: " + mStat.success + ", not start playing: " + mStat.bad + ", errors: " + mStat.badError + ", timeout: " + mStat.badTimeout + ", 404 errors: " + mStat.error404, false, "CHANNELS_TEST", 0);
                            // отчищаем данные от предыдущего канала
                            mStat.repeat = false;
                            player.hasError = null;
                            player.is404Error = true;

                            mStat.start = new Date();
                            scrollChannels(true);

                        });
                    }
                } catch (Exception ex) {
                    L.log("Video", "Error: " + ex.getLocalizedMessage(), false, "CHANNELS_TEST");
                }
            }
        });
        run_tread.start();
    }

    void startNextChannel() {
    }
}
