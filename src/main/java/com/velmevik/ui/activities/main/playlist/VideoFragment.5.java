package com.velmevik.ui.activities.main.playlist;
import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.DisplayMetricsItem;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.managers.TVProgramManager;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.player.APPlayerOffline;
import com.velmevik.main.player.LiveResume;
import com.velmevik.main.player.LiveSession;
import com.velmevik.main.player.PlaybackSurface;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.dialogs.WrongDlgFragment;
import com.velmevik.ui.activities.main.playlist.adapters.EpgDayLabelPolicy;
import com.velmevik.ui.mobile.MobilePinGate;
import com.velmevik.ui.mobile.live.MobilePlayerChrome;
import com.velmevik.ui.mobile.live.MobilePlayerEpgAdapter;
import com.velmevik.ui.mobile.live.MobilePlayerEpgWindow;
import com.velmevik.ui.mobile.live.MobilePlayerFullscreen;
import com.velmevik.ui.mobile.live.PlayerActionsRow;
import com.velmevik.ui.mobile.live.PlayerFullscreenButton;
import com.velmevik.ui.theme.AnyPlayer2Locale;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class VideoFragment extends BaseFragment implements AnyPlayer2Theme.Listener, PlaybackSurface, MobilePinGate {

    /**
     * Playback mode. 1 is treated as live for the badge mode and the EPG day label;
     * playMobileArchiveProgram sets 2 for archive playback.
     */
    int activeUI;
    ChannelItem channel;
    private boolean chromeVisible;
    private boolean mobilePortrait;
    APPlayerImpl player;
    boolean scrolledFlag, scrollingFlag;
    @BindView(R.id.mobileActionsSv_VideoFrag)
    HorizontalScrollView mobileActionsSv;
    @BindView(R.id.mobileActionsLl_VideoFrag)
    LinearLayout mobileActionsLl;
    @BindView(R.id.mobilePauseBtnLl_VideoFrag)
    LinearLayout mobilePauseBtnLl;
    @BindView(R.id.mobileLiveBtnLl_VideoFrag)
    LinearLayout mobileLiveBtnLl;
    @BindView(R.id.mobileChannelsBtnLl_VideoFrag)
    LinearLayout mobileChannelsBtnLl;
    @BindView(R.id.mobileCategoriesBtnLl_VideoFrag)
    LinearLayout mobileCategoriesBtnLl;
    @BindView(R.id.mobileGuideBtnLl_VideoFrag)
    LinearLayout mobileGuideBtnLl;
    @BindView(R.id.mobileHistoryBtnLl_VideoFrag)
    LinearLayout mobileHistoryBtnLl;
    @BindView(R.id.mobileSearchBtnLl_VideoFrag)
    LinearLayout mobileSearchBtnLl;
    @BindView(R.id.mobileFullscreenBtnLl_VideoFrag)
    LinearLayout mobileFullscreenBtnLl;
    @BindView(R.id.mobileMoreBtnLl_VideoFrag)
    LinearLayout mobileMoreBtnLl;
    @BindView(R.id.mobileEpgRv_VideoFrag)
    RecyclerView mobileEpgRv;
    @BindView(R.id.mobileEpgEmptyTv_VideoFrag)
    TextView mobileEpgEmptyTv;
    @BindView(R.id.mobileEpgDayTv_VideoFrag)
    TextView mobileEpgDayTv;
    /**
     * The floating fullscreen button over the player (PlayerFullscreenButton).
     */
    @BindView(R.id.mobileFullscreenBtnFl_VideoFrag)
    FrameLayout mobileFullscreenBtnFl;
    @BindView(R.id.mobileFullscreenIconTv_VideoFrag)
    TextView mobileFullscreenIconTv;
    /**
     * Adapter of the inline EPG list, created on the first refresh.
     */
    private MobilePlayerEpgAdapter mobileEpgAdapter;
    /**
     * Player handed over by adoptPlayer. It is consumed and cleared by the next initializePlayer.
     */
    private APPlayerImpl handedPlayer;
    /**
     * Whether this fragment took the player over from {@link #handedPlayer}
     * rather than creating it.
     */
    private boolean playerAdopted;

    /**
     * Binds the mobile action row: play/pause, the live button when it applies
     * and the fixed actions. The leading fullscreen action is shown on tablets only.
     */
    private void renderMobileActions() {
        // With no player the row shows the pause action.
        boolean paused = player != null && player.isPause();
        if (mobileFullscreenBtnLl != null) {
            boolean tabletRow = inTabletWindow();
            mobileFullscreenBtnLl.setVisibility(tabletRow ? View.VISIBLE : View.GONE);
            if (tabletRow) {
                bindMobileAct(mobileFullscreenBtnLl, "fullscreen",
                        MobilePlayerFullscreen.labelRes(true));
            }
        }
        // The button shows the action it performs: play while paused, pause otherwise.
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
        // Shown only on a touch UI while the player chrome is shown.
        boolean shown = PlayerFullscreenButton.visible(mobileTouchUi(), chromeShown);
        mobileFullscreenBtnFl.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (!shown) return;
        // Set on every render. setOnClickListener replaces the previous listener, so listeners
        // don't stack.
        mobileFullscreenBtnFl.setOnClickListener(v -> toggleFullscreen());
        // Icon and description follow the current window state, so they flip after a toggle once
        // the button is rendered again.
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
        // A root height of 0 means layout has not happened, so the margin is left as it is.
        if (surface == null || root.getHeight() <= 0) return;
        int[] rootXy = new int[2];
        int[] surfaceXy = new int[2];
        root.getLocationInWindow(rootXy);
        surface.getLocationInWindow(surfaceXy);
        int gapPx = getResources()
                .getDimensionPixelSize(R.dimen.anyplayer2_mobile_fs_btn_gap);
        // Both bottoms are in window coordinates. Example: root at y=100 with height 1800 gives
        // 1900, and a surface at y=100 with height 600 gives 700. A surface with no height yet
        // passes 0.
        int bottom = PlayerFullscreenButton.bottomMarginPx(
                rootXy[1] + root.getHeight(),
                surface.getHeight() <= 0 ? 0 : surfaceXy[1] + surface.getHeight(),
                playerChromeBottomInsetPx(), gapPx);
        ViewGroup.LayoutParams raw = mobileFullscreenBtnFl.getLayoutParams();
        if (!(raw instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) raw;
        // Returning when the margin is unchanged avoids another layout pass when nothing has
        // moved.
        if (lp.bottomMargin == bottom) return;
        lp.bottomMargin = bottom;
        mobileFullscreenBtnFl.setLayoutParams(lp);
    }

    /**
     * The action columns of the mobile actions row.
     */
    private View[] actionColumns() {
        // Fields may be null when not bound. Every caller skips nulls, and the fullscreen column
        // is counted like the others.
        return new View[]{mobilePauseBtnLl, mobileLiveBtnLl, mobileChannelsBtnLl,
                mobileCategoriesBtnLl, mobileGuideBtnLl, mobileHistoryBtnLl,
                mobileSearchBtnLl, mobileFullscreenBtnLl, mobileMoreBtnLl};
    }

    /**
     * Sizes the visible action columns to the row's measured width (PlayerActionsRow).
     */
    private void applyActionsRowWidths() {
        if (mobileActionsSv == null || mobileActionsLl == null) return;
        // The usable width excludes the inner row's start and end padding.
        int rowPx = mobileActionsSv.getWidth()
                - mobileActionsLl.getPaddingStart() - mobileActionsLl.getPaddingEnd();
        // Retries on the next frame until the row has a width. The isAdded check stops the retry
        // once the fragment is detached.
        if (rowPx <= 0) {
            // Not laid out yet: re-apply once the row has a width.
            mobileActionsSv.post(() -> {
                if (isAdded()) applyActionsRowWidths();
            });
            return;
        }
        // Example: a 1080 px row at density 3.0 is 360 dp, so itemWidthDp gets (shown, 360). The
        // result is converted back to pixels by dp().
        float density = getResources().getDisplayMetrics().density;
        int shown = 0;
        for (View act : actionColumns()) {
            if (act != null && act.getVisibility() != View.GONE) shown++;
        }
        int widthPx = dp(PlayerActionsRow.itemWidthDp(shown,
                Math.round(rowPx / density)));
        // A non-positive width leaves the current column widths unchanged.
        if (widthPx <= 0) return;
        for (View act : actionColumns()) {
            if (act == null || act.getVisibility() == View.GONE) continue;
            ViewGroup.LayoutParams raw = act.getLayoutParams();
            // Columns without layout params are skipped. Widths are set only when they differ, to
            // avoid extra layout requests.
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
        // The label is also used as the content description, so the column is announced even if
        // the label view is missing.
        if (act == null) return;
        TextView iconTv = act.findViewById(R.id.iconTv_MobilePlayerAct);
        TextView labelTv = act.findViewById(R.id.labelTv_MobilePlayerAct);
        if (iconTv != null) iconTv.setText(icon);
        if (labelTv != null) labelTv.setText(getStringUI(label));
        act.setContentDescription(getStringUI(label));
    }

    /** The channel the EPG list was last built for. */
    private int mobileEpgChannelId = -1;
    /** Time in ms of the next visible programme start/stop; the list is rebuilt there. */
    private long mobileEpgNextBoundaryMs = Long.MAX_VALUE;
    /** Set when the EPG list must be rebuilt on the next refresh. */
    private boolean mobileEpgDirty = true;

    /**
     * Rebuilds the inline EPG list in portrait: programmes from the start of the
     * current day onward, scrolled to the live programme. Tapping a finished
     * programme plays it from the archive.
     */
    private void refreshMobileEpg(boolean force) {
        // The inline list exists only in portrait.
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
        // State is reset before building, so the boundary is recomputed from the new rows only.
        mobileEpgDirty = false;
        mobileEpgChannelId = channelId;
        mobileEpgNextBoundaryMs = Long.MAX_VALUE;
        List<TVProgramItem> source = TVProgramManager.shared().getTVPrograms(
                channelId, channel.getTitle(), false, 64);
        long dayStart = EpgDayLabelPolicy.startOfDay(now, AnyPlayer2Time.zone());
        // firstRow picks the first row to keep from the stop times and the start of the day;
        // earlier rows are dropped. The sublist is copied so the adapter does not hold a view
        // backed by the source list.
        long[] stops = new long[source.size()];
        for (int i = 0; i < source.size(); i++) stops[i] = source.get(i).getStop();
        List<TVProgramItem> visible =
                new ArrayList<>(source.subList(MobilePlayerEpgWindow.firstRow(stops, dayStart),
                        source.size()));
        // Remember the nearest upcoming boundary for the next rebuild.
        for (TVProgramItem item : visible) {
            if (item.getStart() > now) {
                mobileEpgNextBoundaryMs = Math.min(mobileEpgNextBoundaryMs, item.getStart());
            }
            if (item.getStop() > now) {
                mobileEpgNextBoundaryMs = Math.min(mobileEpgNextBoundaryMs, item.getStop());
            }
        }
        // The adapter and layout manager are created once. With no item animator, each rebuild
        // replaces rows without change animations.
        if (mobileEpgAdapter == null) {
            mobileEpgAdapter = new MobilePlayerEpgAdapter(program -> {
                playMobileArchiveProgram(program);
                return Unit.INSTANCE;
            });
            mobileEpgRv.setLayoutManager(
                    new LinearLayoutManager(requireContext()));
            mobileEpgRv.setAdapter(mobileEpgAdapter);
            mobileEpgRv.setItemAnimator(null);
        }
        // The flag is the same non-zero tvgRec test that playMobileArchiveProgram applies before
        // playing from the archive.
        mobileEpgAdapter.submit(visible, channel.getTvgRec() != 0);
        boolean empty = visible.isEmpty();
        mobileEpgEmptyTv.setVisibility(empty ? View.VISIBLE : View.GONE);
        mobileEpgRv.setVisibility(empty ? View.GONE : View.VISIBLE);
        renderMobileEpgDay(now);
        // A negative position means no live row. The scroll is posted so it runs after the new
        // items are laid out, and the check is repeated because orientation may change before
        // then.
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
        // Live mode, or the absence of a player, labels the day by the clock. Otherwise the label
        // follows the player's current video time.
        long shown = activeUI == 1 || player == null
                ? now : player.getVideoTime();
        EpgDayLabelPolicy.Label label = EpgDayLabelPolicy.label(shown, now,
                AnyPlayer2Locale.current(), AnyPlayer2Time.zone());
        // The label text may contain line breaks. They are flattened to spaces for this
        // single-line view.
        mobileEpgDayTv.setText(label.getKind() == EpgDayLabelPolicy.Kind.TODAY
                ? getStringUI(R.string.anyplayer2_day_today)
                : label.getText().replace('\n', ' '));
    }

    /** Plays a programme of the EPG list from the archive, from its start. */
    private void playMobileArchiveProgram(TVProgramItem item) {
        if (!mobilePortrait || item == null || channel == null || player == null) return;
        long now = AnyPlayer2Time.nowMs();
        // Only programmes of the current channel that have finished by now, on a channel with an
        // archive (non-zero tvgRec), are playable. A programme ending exactly at now counts as
        // finished.
        if (item.getChannelId() != channel.getId()
                || channel.getTvgRec() == 0
                || item.getStop() > now
                || item.getStart() > now) {
            return; // only finished programmes of a channel with archive
        }
        // The mode and the whole time window (position, range start, end, programme start) are set
        // before playVideoArchive, so playback begins at the programme start even if the player
        // was paused.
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
     * True for the two generic playback-error titles, which stay in the status overlay instead of
     * opening a dialog. The match is on the exact localized text.
     */
    private boolean suppressPlaybackErrorDialog(String title) {
        return getStringUI(R.string.play_video_error).equals(title)
                || getStringUI(R.string.video_playback_error).equals(title);
    }

    /**
     * On dismissing an error this callback returns to the channel list, and on no internet it
     * retries or returns to channels. initCallback does neither.
     */
    private void setCallback() {
        player.setCallback(new APPlayerOffline.IAPPlayerCallback() {
            @Override
            public void showProgress(Boolean isProgressShouldBeShown) {
                // Only requests to hide the progress indicator are forwarded. Show requests are
                // ignored, and so is the delay.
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
                updateVideoTime("Video callback " + updateVideoTimeUIText);
            }

            @Override
            public void onVideoPause() {
            }
        });
    }

    private boolean playerWasAdopted() {
        return playerAdopted;
    }

    /**
     * Hands over a running player; {@link #initializePlayer} takes it over
     * instead of creating a new one.
     */
    public void adoptPlayer(APPlayerImpl handed) {
        handedPlayer = handed;
    }

    /**
     * Detaches the player from this fragment and stops listening to its broadcasts.
     *
     * @return the player, or {@code null} when there is none
     */
    public APPlayerImpl detachPlayerForHandover() {
        // Broadcasts are unregistered before the reference is dropped. The player is not stopped
        // here; the caller owns it afterwards.
        APPlayerImpl handed = player;
        unregisterPlayerBroadcasts();
        player = null;
        return handed;
    }

    /**
     * True while a player exists and LiveResume does not report its session closed.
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

        LinearLayout frameLayout = act.findViewById(R.id.playerView_MainAct);
        if (frameLayout == null) {
            return;
        }

        DisplayMetricsItem dm = Utils.getDisplayMetrics();
        int w1 = dm.getWidth();
        int h1 = dm.getHeight();
        int w = frameLayout.getWidth();
        int h = frameLayout.getHeight();

        // Real display size including system bars. This, not the frame or the utility metrics
        // (which are only logged), is passed to the player.
        Display display = act.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        L.log("Video", "frameLayout - dm.width: " + w1 + ", dm.height: " + h1 + "" + "frame: w: " + w + ", height: " + h + ", width: " + width + ", height: " + height, "PlayVideo");

        // A handed player is taken over without touching its stream; otherwise create one here.
        APPlayerImpl handed = handedPlayer;
        // Cleared before use so a later initializePlayer creates a new player instead of adopting
        // the same one twice. The earlier returns leave it set, so a handover survives a call made
        // before the player view exists.
        handedPlayer = null;
        if (handed != null) {
            player = handed;
            playerAdopted = true;
            player.changePlayer(act, initCallback(), width, height);
            // Both the adopted and the new player are attached to the live session before
            // broadcasts are registered.
            LiveSession.attach(player);
            registerPlayerBroadcasts();
            L.log("Video", "initializePlayer(): \u043f\u043b\u0435\u0435\u0440 \u043f\u0440\u0438\u043d\u044f\u0442 \u043e\u0442 \u043f\u0440\u0435\u0436\u043d\u0435\u0433\u043e \u044d\u043a\u0440\u0430\u043d\u0430 : \u043f\u043e\u0442\u043e\u043a \u043d\u0435 \u0442\u0440\u043e\u043d\u0443\u0442", "Video frag", 1);
            return;
        }
        player = new APPlayerImpl(getContext(), frameLayout, width, height, 2);
        LiveSession.attach(player);
        if (player.getPlayer() != null) {
            L.log("Video", "initializePlayer(): Error! : player = null : -> return", "Wrong", 4);
            return;
        }
        player.setArchiveScrollFlag(false);
        player.init(1, act, initCallback());
        registerPlayerBroadcasts();
    }

    /**
     * Callback for the player's first init or adoption. The error dialog has no follow-up action,
     * and the no-internet choice is ignored.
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

}
