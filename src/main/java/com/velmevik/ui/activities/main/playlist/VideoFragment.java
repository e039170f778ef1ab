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

public class VideoFragment extends BaseFragment implements AnyPlayer2Theme.Listener, PlaybackSurface, MobilePinGate {

    // A view together with the visibility it had when captured.
    private static final class VisibilitySnapshot {
        /**
         * The visibility is captured once, at construction. Later changes to the view are not
         * reflected, so restoring from a snapshot puts back the value seen at capture time.
         */
        final View view;
        final int visibility;

        VisibilitySnapshot(View view) {
            this.view = view;
            visibility = view.getVisibility();
        }
    }

    // One selectable row of a player option panel.
    private static final class PlayerOption {
        final int sectionResId;
        final String label;
        final String hint;
        final boolean selected;
        final Runnable apply;

        /**
         * Leaves sectionResId at 0, which Android never assigns as a resource id, so 0 marks an
         * option with no section.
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
        final String icon;
        final String label;
        final String value;
        final Runnable run;

        MenuAction(String icon, String label, String value, Runnable run) {
            this.icon = icon;
            this.label = label;
            this.value = value;
            this.run = run;
        }
    }

    /**
     * Fragment tag. Adding and finding this fragment by tag must use this same constant.
     */
    public static final String VIDEO_FRAGMENT_TAG = "Video";

    /**
     * Values for panel. Each must stay distinct, and PANEL_NONE (0) is the starting value of
     * panel.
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
     * Layer ids stored in openedLayers. They must stay distinct.
     */
    private static final int LAYER_CHROME = 1;
    private static final int LAYER_PANEL = 2;

    /**
     * 5000 ms, or five seconds.
     */
    private static final long CHROME_HIDE_MS = 5000L;

    /**
     * Separator made of a middle dot (U+00B7) with one space on each side.
     */
    private static final String DOT = " \u00b7 ";
    private static final int CHANNELS_PANEL_OPEN_OFFSET = 3;
    /**
     * Milliseconds; 320 ms is about a third of a second.
     */
    private static final int CHANNELS_PANEL_PAGE_MS = 320;
    private static final int CHANNELS_PANEL_VIEW_POOL = 16;
    /**
     * 2000 ms, or two seconds.
     */
    private static final long CHANNELS_PANEL_WARM_DELAY_MS = 2000L;
    private static final int CHANNELS_PANEL_WARM_ROWS = 8;
    private static final int CHANNELS_PANEL_WARM_LOGOS = 48;
    /**
     * Must differ from ARCHIVE_MODE_UI, which is 2.
     */
    public static final int LIVE_MODE_UI = 1;
    /**
     * Period in milliseconds held as an int. 5000 ms is five seconds.
     */
    public static final int UPDATE_VIDEO_TIME_INFO_PERIOD = 5000;

    /**
     * Three distinct scaling modes, numbered 0 to 2.
     */
    private static final int MODE_FIT = 0;
    private static final int MODE_ZOOM = 1;
    private static final int MODE_FILL = 2;
    /**
     * ConstraintLayout dimension ratio. "H" makes the height follow the width at 16:9, so a stage
     * 1920 px wide is 1080 px tall and one 1280 px wide is 720 px tall.
     */
    private static final String VIDEO_STAGE_RATIO = "H,16:9";

    /**
     * These stay null until created, since nothing in these fields registers them.
     */
    BroadcastReceiver pausePlayerBroadcastReceiver;
    BroadcastReceiver resumePlayerBroadcastReceiver;
    BroadcastReceiver destroyPlayerBroadcastReceiver;
    BroadcastReceiver stopPlayerBroadcastReceiver;

    /**
     * ButterKnife fills these after binding the inflated view. Before binding, and after
     * unbinding, they are null.
     */
    @BindView(R.id.panelScrimV) View panelScrimV;
    @BindView(R.id.rootCl_VideoFrag) ConstraintLayout rootCl;
    @BindView(R.id.channelTv_VideoFrag) TextView channelTv;
    @BindView(R.id.modeBadgeTv_VideoFrag) TextView modeBadgeTv;

    // ── Clock ──
    public static final int ARCHIVE_MODE_UI = 2;
    @BindView(R.id.clockCl_VideoFrag) ConstraintLayout clockCl;
    @BindView(R.id.clock1Tv_ClockView) TimeTextView clock1Tv;
    @BindView(R.id.clock2Tv_ClockView) TimeTextView clock2Tv;
    @BindView(R.id.clock3Tv_ClockView) TimeTextView clock3Tv;
    @BindView(R.id.clock4Tv_ClockView) TimeTextView clock4Tv;
    /**
     * Not bound by ButterKnife, so it stays null until code assigns it.
     */
    TimeTextView clockTv;

    // Seek Time Bar
    @BindView(R.id.timeBar_VideoFrag) AnyPlayer2TimeBar timeBar;
    // TextViews for elapsed and total time
    @BindView(R.id.elapsedTv_VideoFrag) TextView elapsedTv;
    @BindView(R.id.totalTv_VideoFrag) TextView totalTv;

    // Watch TV Time Bar
    @BindView(R.id.programTimeRowLl_VideoFrag) LinearLayout programTimeRowLl;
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
    @BindView(R.id.channelNumberEntryV_VideoFrag) ChannelNumberEntryView channelNumberEntryV;

    @BindView(R.id.descTv_VideoFrag) TextView descTv;

    @BindView(R.id.formatTv_VideoFrag) TextView formatTv;

    @BindView(R.id.chromeLl_VideoFrag) LinearLayout chromeLl;
    @BindView(R.id.chromeHeaderDividerV_VideoFrag) View chromeHeaderDividerV;
    @BindView(R.id.liveHintsLl_VideoFrag) LinearLayout liveHintsLl;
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
    @BindView(R.id.menuLl_VideoFrag) LinearLayout menuLl;
    @BindView(R.id.menuPanelHintTv_VideoFrag) TextView menuPanelHintTv;
    @BindView(R.id.menuSv_VideoFrag) ScrollView menuSv;
    @BindView(R.id.menuRowsLl_VideoFrag) LinearLayout menuRowsLl;
    @BindView(R.id.menuTitleTv_VideoFrag) TextView menuTitleTv;
    @BindView(R.id.menuArchiveStateTv_VideoFrag) TextView menuArchiveStateTv;
    @BindView(R.id.menuPositionTv_VideoFrag) TextView menuPositionTv;
    @BindView(R.id.optionLl_VideoFrag) LinearLayout optionLl;
    @BindView(R.id.optionPanelHintTv_VideoFrag) TextView optionPanelHintTv;
    @BindView(R.id.optionHintDividerV_VideoFrag) View optionHintDividerV;
    @BindView(R.id.optionCloseTv_VideoFrag) TextView optionCloseTv;
    @BindView(R.id.optionSv_VideoFrag) ScrollView optionSv;
    @BindView(R.id.optionRowsLl_VideoFrag) LinearLayout optionRowsLl;
    @BindView(R.id.optionEmptyTv_VideoFrag) TextView optionEmptyTv;
    @BindView(R.id.optionTitleTv_VideoFrag) TextView optionTitleTv;
    @BindView(R.id.channelsLl_VideoFrag) LinearLayout channelsLl;
    @BindView(R.id.channelsPanelHintTv_VideoFrag) TextView channelsPanelHintTv;
    @BindView(R.id.channelsListFrame_VideoFrag) FrameLayout channelsListFrame;
    @BindView(R.id.channelsRv_VideoFrag) FastRecyclerView channelsRv;
    @BindView(R.id.channelsScrollIndicatorV_VideoFrag) LiveScrollIndicator channelsScrollIndicatorV;
    @BindView(R.id.channelsTitleTv_VideoFrag) TextView channelsTitleTv;
    @BindView(R.id.channelsPositionTv_VideoFrag) TextView channelsPositionTv;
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
    @BindView(R.id.mobileSheetV_VideoFrag) MobileChoiceSheetView mobileSheetV;
    @BindView(R.id.mobileTimeBar_VideoFrag) AnyPlayer2TimeBar mobileTimeBar;
    @BindView(R.id.mobileTotalTv_VideoFrag) TextView mobileTotalTv;

    private MobilePlayerEpgAdapter mobileEpgAdapter;
    private MobileFailureView mobileFailure;
    private MobilePinGate.Answer mobilePinAnswer;
    private MobileLibraryPinSheet mobilePinSheet;
    private MobileLivePlayerSheet mobileSheet;
    private boolean mobileBindingsEnabled;
    private boolean mobileLandscape;
    private boolean mobileLandscapeZonesBound;
    private boolean mobilePortrait;
    private boolean mobileTablet;
    private boolean mobileSheetClosingFromCode;
    /**
     * Boxed, so null is a third state apart from true and false. Unboxing it while null throws
     * NullPointerException.
     */
    private Boolean phoneTouchBindings;
    private boolean pinHidChrome;

    int activeUI;
    boolean archiveExist;
    boolean backKeyPressed;
    long centerKeyDownTime;
    boolean channelsPanelHistory;
    boolean playArchiveManuallyFlag;
    boolean scrollLeft;
    boolean scrollRight;
    long scrollTime;
    boolean scrolledFlag;
    boolean scrollingFlag;
    APPlayerImpl player;
    private APPlayerImpl handedPlayer;
    private boolean playerAdopted;
    private boolean playerSurfaceWatched;
    private boolean playbackStartPending;
    private boolean frameResizeWatched;
    private boolean fullscreenHeld;
    private boolean pageFullscreen;
    private AnyPlayer2PointerBridge pointerPanel;
    private AnyPlayer2PointerBridge pointerScreen;

    // Timers
    Timer timerAfterScroll;
    /**
     * java.util.Timer runs its tasks on a background thread, so any view work from them has to be
     * posted to the main thread. A cancelled Timer cannot schedule again and must be replaced.
     */
    Timer timerBadge;
    Timer timerChrome;
    Timer timerLive;
    Timer timerPause;
    Timer timerScrollChannels;
    Timer timerStats;
    /**
     * Created with the fragment, and both lambdas call stepTimeshift on this instance. DPAD_LEFT
     * passes false (backward) and DPAD_RIGHT passes true (forward), so swapping the flags reverses
     * the keys.
     */
    private final HoldRepeat timeshiftSeekBackward = HoldRepeat.repeating(KeyEvent.KEYCODE_DPAD_LEFT,
            () -> stepTimeshift(false));
    private final HoldRepeat timeshiftSeekForward = HoldRepeat.repeating(KeyEvent.KEYCODE_DPAD_RIGHT,
            () -> stepTimeshift(true));
    Timer timerScrollLeft;
    Timer timerScrollRight;

    ChannelItem channel;

    private ValueAnimator panelHeightAnimator;
    private boolean panelOpening;
    /**
     * Starts at PANEL_NONE, so no panel is open on creation.
     */
    private int panel = PANEL_NONE;
    /**
     * Holds boxed Integer layer ids. On a List<Integer>, remove(LAYER_PANEL) removes by index 2,
     * so removing a layer by value needs Integer.valueOf(...) or a cast to Object.
     */
    private final List<Integer> openedLayers = new ArrayList<>();

    private int menuIndex;
    private boolean menuLeaving;
    private int optionIndex;
    private boolean optionsOpenedByRemote;
    private boolean settingsOpenedByRemote;
    /**
     * Starts checked.
     */
    private boolean confirmLiveChecked = true;
    private boolean statsOpenedFromChrome;
    private boolean statsExclusive;
    private final List<VisibilitySnapshot> statsHiddenViews = new ArrayList<>();

    /**
     * Both start as View.VISIBLE.
     */
    int liveTimeRowVisibility = View.VISIBLE;
    int mobileLiveTimeRowVisibility = View.VISIBLE;
    private boolean settingsHintSuppressed;

    private long chromeKeptAt;
    private boolean chromeVisible;
    private long badgeHideGeneration;
    private long scrollChannelsGeneration;

    private Runnable channelsPanelLogosWarmRunnable;
    private Runnable channelsPanelRowsWarmRunnable;

    /**
     * -1 is the starting value, before any channel is recorded.
     */
    private int mobileEpgChannelId = -1;
    /**
     * Long.MAX_VALUE acts as an unset boundary. System.currentTimeMillis() never reaches it, so a
     * boundary left unset never passes.
     */
    private long mobileEpgNextBoundaryMs = Long.MAX_VALUE;
    /**
     * Starts true, so the guide counts as stale before the first load.
     */
    private boolean mobileEpgDirty = true;
    int test_start = 0;

    /**
     * These start empty rather than null, so they can be shown or joined without a null check.
     */
    private String epgLoadingTitle = "";
    private String epgLoadingProgress = "";

    private final List<MenuAction> menuActions = new ArrayList<>();
    private final List<View> menuRows = new ArrayList<>();
    private final List<PlayerOption> options = new ArrayList<>();
    private final List<View> optionRows = new ArrayList<>();
    /**
     * Created along with the fragment from the application context. It therefore exists before any
     * view is bound and is not tied to the activity's context.
     */
    private final ChannelsPanelAdapter channelsAdapter = new ChannelsPanelAdapter(IPTVApplication.getAppContext());
    private int channelsRowStride = 0;
}
