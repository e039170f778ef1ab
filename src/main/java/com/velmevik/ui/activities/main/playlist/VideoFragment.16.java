package com.velmevik.ui.activities.main.playlist;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.managers.SessionChannels;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.player.PlaybackSurface;
import com.velmevik.main.server.base.ServerBase;
import com.velmevik.main.start.LiveEntry;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.playlist.adapters.ChannelsPanelAdapter;
import com.velmevik.ui.controls.progressbar.AnyPlayer2TimeBar;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.mobile.MobilePinGate;
import com.velmevik.ui.mobile.MobilePlayerTouchLayer;
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge;
import com.velmevik.ui.pointer.PointerPictureClickPolicy;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideoFragment extends BaseFragment implements AnyPlayer2Theme.Listener,
        PlaybackSurface, MobilePinGate {

    @BindView(R.id.rootCl_VideoFrag)
    ConstraintLayout rootCl;
    @BindView(R.id.badgeLl_VideoFrag)
    LinearLayout badgeLl;
    @BindView(R.id.chromeLl_VideoFrag)
    LinearLayout chromeLl;
    @BindView(R.id.timeBar_VideoFrag)
    AnyPlayer2TimeBar timeBar;
    @BindView(R.id.menuHintTv_VideoFrag)
    TextView menuHintTv;
    @BindView(R.id.menuHintIconTv_VideoFrag)
    TextView menuHintIconTv;
    @BindView(R.id.programHintTv_VideoFrag)
    TextView allChannelsHintTv;
    @BindView(R.id.programHintIconTv_VideoFrag)
    TextView allChannelsUpHintIconTv;
    @BindView(R.id.channelsHintIconTv_VideoFrag)
    TextView channelsHintIconTv;
    @BindView(R.id.recentHintTv_VideoFrag)
    TextView recentHintTv;
    @BindView(R.id.recentHintIconTv_VideoFrag)
    TextView recentHintIconTv;
    @BindView(R.id.groupHintTv_VideoFrag)
    TextView groupHintTv;
    @BindView(R.id.groupHintIconTv_VideoFrag)
    TextView groupHintIconTv;
    @BindView(R.id.backHintTv_VideoFrag)
    TextView backHintTv;
    @BindView(R.id.archiveBackHintTv_VideoFrag)
    TextView archiveBackHintTv;
    @BindView(R.id.channelsRv_VideoFrag)
    FastRecyclerView channelsRv;
    @BindView(R.id.confirmYesTv_VideoFrag)
    TextView confirmYesTv;
    @BindView(R.id.confirmNoTv_VideoFrag)
    TextView confirmNoTv;

    APPlayerImpl player;
    ChannelItem channel;
    boolean archiveExist;
    boolean scrolledFlag;
    boolean scrollingFlag;
    boolean playArchiveManuallyFlag;
    boolean channelsPanelHistory;
    /**
     * 0 means no panel is open; pointer hover, chrome renewal and picture clicks all check this.
     */
    private int panel = 0;
    private boolean chromeVisible;
    /** Время последнего продления показа оверлея (ms). */
    private long chromeKeptAt;
    private final ChannelsPanelAdapter channelsAdapter = new ChannelsPanelAdapter(
            IPTVApplication.getAppContext());
    private AnyPlayer2PointerBridge pointerScreen;
    private AnyPlayer2PointerBridge pointerPanel;
    private boolean mobilePortrait;
    private int menuIndex;
    private int optionIndex;
    private final List<MenuAction> menuActions = new ArrayList<>();
    private final List<View> menuRows = new ArrayList<>();
    private final List<PlayerOption> options = new ArrayList<>();
    private final List<View> optionRows = new ArrayList<>();
    int activeUI;
    StatInfo mStat = new StatInfo();
    /**
     * Channel index from which startTest begins.
     */
    int test_start = 0;


    /** Plays the channel selected in the channels panel. */
    private void playSelectedChannel() {
        ChannelItem selected = channelsAdapter.getItem(channelsAdapter.getSelectedPos());
        if (selected == null) {
            return;
        }
        // The timer is cancelled and the panel closed before the same-channel check, so picking
        // the current channel still closes the panel.
        cancelTimerScrollChannels();
        closeChannels();
        if (channel != null && selected.getId() == channel.getId()) {
            L.log("Video", "playSelectedChannel(): тот же канал : -> return", "Video frag");
            return;
        }
        int currentChannelPos;
        // In history mode the adapter position does not index the manager's channel list, so the
        // position is looked up by id.
        if (channelsPanelHistory) {
            currentChannelPos = ChannelsManager.shared().getChannelPosById(selected.getId());
        } else {
            currentChannelPos = channelsAdapter.getSelectedPos();
        }
        // If the id is not in the current list, the group named "Все каналы" is requested and the
        // lookup retried. The group's return value is not used.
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
            // The archive flag is true only for a channel whose getTvgRec() is nonzero.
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
        // After the panel bridge is dropped, the screen bridge is rebuilt so the playback chrome
        // reacts to the pointer again.
        if (pointerPanel != null) {
            pointerPanel.clear();
        }
        pointerPanel = null;
        bindScreenPointer();
    }

    /** Bind pointer to root-level playback chrome. */
    private void bindScreenPointer() {
        // The previous bridge is cleared before a new one is made, so no two screen bridges hold
        // the same views. When the touch layer reports no pointer, pointerScreen stays null and
        // nothing is bound, including the scrub listener.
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
        // Hovering a confirm button only marks it checked; clicking it runs the choice.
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
        // A picture click acts as OK only when the policy returns OK for the current panel state;
        // panel 0 means no panel is open.
        if (PointerPictureClickPolicy.click(panel != 0) != PointerPictureClickPolicy.Action.OK) {
            return;
        }
        onCenterKeyPressed();
    }

    /** Продлевает показ оверлея, не чаще раза в секунду. */
    private void keepChrome() {
        if (panel != 0 || !chromeVisible) {
            return;
        }
        long now = System.currentTimeMillis();
        // Throttled to one renewal of the hide timer per 1000 ms. It does nothing while a panel is
        // open or the chrome is hidden.
        if (now - chromeKeptAt < 1000) {
            return;
        }
        chromeKeptAt = now;
        armChromeHide();
    }

    /** Перемотка архивной передачи по таймбару; fraction — доля длительности передачи. */
    private void scrubTo(float fraction, boolean done) {
        // The overlay is extended on every scrub event, including the intermediate ones. Seeking
        // happens only on the final event, with a player and channel present and activeUI equal to
        // 2.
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
        // A zero or negative length would make every fraction collapse onto the start, so such a
        // programme is not scrubbed.
        if (length <= 0) {
            return;
        }
        // The fraction maps linearly onto the programme. For example, a 3,600,000 ms programme
        // scrubbed to 0.25 seeks to start + 900,000 ms.
        long videoTime = (long) (length * fraction) + start;
        // Не дальше текущего момента: держим секунду до края.
        long past = AnyPlayer2Time.nowMs();
        // The clamp to now runs before the clamp to start. If a programme's start lies in the
        // future, the result is the start, not now minus one second.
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
        // Posted to the time bar, so the progress is redrawn after the current scrub callback
        // returns.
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
                        // Hover re-renders only when the selection actually changes, to avoid
                        // redrawing on every move.
                        if (menuIndex == index) {
                            return;
                        }
                        menuIndex = index;
                        renderMenu(false);
                    },
                    () -> {
                        menuIndex = index;
                        // Rows and actions are separate lists, so the index is checked before
                        // running an action.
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
        // For panel 5 a bridge is created but no rows are bound.
        if (panel == 5) {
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
                        // The option is applied, then the menu is shown again, whether or not the
                        // index matched an option.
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
        // A stroke of 0 means no border; otherwise the border is 1 dp wide.
        if (stroke != 0) {
            drawable.setStroke(dp(1), stroke);
        }
        return drawable;
    }

    private GradientDrawable roundedEnd(int radiusPx, int fill) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fill);
        // Radii go in x,y pairs for top-left, top-right, bottom-right and bottom-left. Here only
        // the right-hand corners are rounded, regardless of layout direction.
        drawable.setCornerRadii(new float[]{0, 0, radiusPx, radiusPx, radiusPx, radiusPx, 0, 0});
        return drawable;
    }

    private GradientDrawable roundedStart(int radiusPx, int fill) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fill);
        // Only the left-hand corners are rounded.
        drawable.setCornerRadii(new float[]{radiusPx, radiusPx, 0, 0, 0, 0, radiusPx, radiusPx});
        return drawable;
    }

    private int color(int colorResId) {
        return getResources().getColor(colorResId, null);
    }

    /** Color int as `#AARRGGBB`. */
    private String colorStr(int color) {
        // %08X prints the int's two's-complement bits, so 0xFF112233 becomes "#FF112233" with
        // alpha first.
        return String.format(Locale.ENGLISH, "#%08X", color);
    }

    private int dp(float value) {
        // Example: at density 2.0, 1.5 dp rounds to 3 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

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

    private static final class PlayerOption {
        final int sectionResId;
        final String label;
        final String hint;
        final boolean selected;
        final Runnable apply;

        PlayerOption(String label, String hint, boolean selected, Runnable apply) {
            this(0, label, hint, selected, apply);
        }

        PlayerOption(int sectionResId, String label, String hint, boolean selected,
                     Runnable apply) {
            this.sectionResId = sectionResId;
            this.label = label;
            this.hint = hint;
            this.selected = selected;
            this.apply = apply;
        }
    }

    private static final class VisibilitySnapshot {
        final android.view.View view;

        final int visibility;

        VisibilitySnapshot(android.view.View target) {
            view = target;
            visibility = target.getVisibility();
        }
    }

    @Override
    protected boolean onBackKeyEvent() {
        showProgress(false);
        // The user's channel choice is cleared on every back press, before deciding whether to
        // exit.
        ChannelsManager.shared().clearUserChannelChoice();
        // When this fragment is the navigation root, back exits the app instead of popping.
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
        // Posted to the main looper so the reopen runs after the current call returns. isAdded
        // guards against the fragment being detached in the meantime.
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
        // A back stack with at most one entry counts as root. Without an activity the result is
        // false.
        return (activityContext.getSupportFragmentManager().getBackStackEntryCount() <= 1);
    }

    /**
     * Channel test. A background thread steps through channels, starting at test_start, and logs
     * per-channel and cumulative statistics under CHANNELS_TEST.
     */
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
                        // Each round checks the activity first; once the fragment is detached the
                        // thread ends.
                        if (activityContext == null) {
                            return;
                        }
                        mStat.rendered = false;
                        int NN = 0;
                        // Polls once per second and gives up after roughly two minutes (NN above
                        // 120). It stops early when the channel renders or the player reports an
                        // error.
                        while (true) {
                            Thread.sleep(1000);
                            if ((NN > 120) || mStat.rendered || (player.hasError != null)) {
                                break;
                            }
                            NN++;
                            activityContext.runOnUiThread(() -> {

                                if ((player != null) && (player.getPlayer() != null)) {
                                    // A render counts only if bufferKey differs from the one last
                                    // recorded. Otherwise the previous channel's stream would be
                                    // counted for the new one.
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
                            // The buffering time is measured from the start stamp set at the end
                            // of the previous round, so it is 0 for the first channel.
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

                            // The start time is stamped before moving to the next channel, which
                            // becomes the subject of the next round.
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

    /**
     * Counters for the channel test. i is the index of the channel being tested. success and bad
     * split rendered from not rendered, and bad is further split into badError and badTimeout.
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
        java.util.Date start = null;
    }
}
