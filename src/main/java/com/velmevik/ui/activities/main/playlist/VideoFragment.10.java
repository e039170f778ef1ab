package com.velmevik.ui.activities.main.playlist;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import com.velmevik.R;
import com.velmevik.config.IConstants;
import com.velmevik.main.L;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.ProgressItem;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.managers.SessionChannels;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.player.PlaybackSurface;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.controls.progressbar.AnyPlayer2TimeBar;
import com.velmevik.ui.mobile.MobilePinGate;
import com.velmevik.ui.mobile.live.MobilePlayerBandTicker;
import com.velmevik.ui.theme.AnyPlayer2Theme;
import java.util.Timer;
import java.util.TimerTask;

public class VideoFragment extends BaseFragment implements AnyPlayer2Theme.Listener, PlaybackSurface, MobilePinGate {
    @BindView(R.id.timeBar_VideoFrag)
    AnyPlayer2TimeBar timeBar;
    @BindView(R.id.badgeLl_VideoFrag)
    LinearLayout badgeLl;
    @BindView(R.id.channelTv_VideoFrag)
    TextView channelTv;

    /**
     * In this class, 1 is treated as live and 2 as archive.
     */
    int activeUI;
    ChannelItem channel;
    APPlayerImpl player;
    Timer timerScrollChannels;

    /**
     * This starts true so the first mobile render does a full EPG refresh.
     */
    private boolean mobileEpgDirty = true;
    private String epgLoadingTitle = "";
    private String epgLoadingProgress = "";
    private boolean chromeVisible;

    private boolean mobilePortrait;

    @Override
    public void showEPGLoadingProgressNotify(long length, float progress, int status) {
        super.showEPGLoadingProgressNotify(length, progress, status);
        // A status of 0 picks one title and any other status picks the other.
        epgLoadingTitle = getStringUI(status == 0 ? R.string.tv_program_loading2 : R.string.tv_program_loading3);
        // A length of -1 marks the final notification, which shows a fixed text instead of a
        // percentage.
        if (length == -1L) {
            epgLoadingProgress = getStringUI(R.string.tv_program_loading7);
            L.log("Video"   , "showEPGLoadingProgressNotify(): isVisible = " + isEpgLoadingVisible + " : "
                    + (status == 1 ? "\u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0430 100%"
                    : "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 100%"), "EPG");
        } else {
            // progress is a fraction, so 0.423 is shown as "42%".
            epgLoadingProgress = Utils.getString("%.0f%%", 100f * progress);
        }
        // The program panel is redrawn only while both the chrome and the loading indicator are
        // visible.
        if (chromeVisible && isEpgLoadingVisible) renderProgram();
        if (mobilePortrait) {
            // the last notification marks the mobile EPG for a full refresh
            if (length == -1L) mobileEpgDirty = true;
            renderMobilePlayer();
        }
    }

    @Override
    public void showEPGUpdatedNotify() {
        super.showEPGUpdatedNotify();
        mobileEpgDirty = true;
        if (mobilePortrait) renderMobilePlayer();
    }

    private void scrollChannels(boolean isRight) {
        int scroll_qty;
        if (isRight) scroll_qty = 1;
        else scroll_qty = -1;
        int current = ChannelsManager.shared().getSelectedPos();
        int new_pos = current + scroll_qty;
        // With NEED_REVERS the list wraps around the ends; otherwise the position is clamped. With
        // 10 channels, going right from 9 gives 0 when wrapping and 9 when clamped.
        if (new_pos < 0) {
            new_pos = 0;
            if (IConstants.NEED_REVERS) new_pos = ChannelsManager.shared().getChannelsQty() - 1;
        } else if (new_pos >= ChannelsManager.shared().getChannelsQty()) {
            new_pos = ChannelsManager.shared().getChannelsQty() - 1;
            if (IConstants.NEED_REVERS) new_pos = 0;
        }
        setChannelByPos(new_pos);
    }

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
        SessionChannels.remember(target);
        setChannelAndTVProgramInfoUI();
        playVideo("playChannelFromReminder()");
    }

    /* Tablet window: always start playback. */
    public void playChannelInTabletWindow(com.velmevik.main.dto.ChannelItem target) {
        if (target == null) {
            return;
        }
        ChannelsManager.shared().setCurrentChannel(target);
        channel = target;
        SessionChannels.remember(target);
        playVideo("playChannelInTabletWindow()");
        renderMobilePlayer();
    }

    public boolean consumeTabletWindowBack() {
        return consumeBack();
    }

    /**
     * This runs on the UI thread. It does nothing if the fragment is detached, the views are
     * unbound, or no channel is selected.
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

    private long scrollChannelsGeneration;
    private void startTimerScrollChannels() {
        if (timerScrollChannels != null) stopTimerScrollChannels();
        // a newer generation makes already queued ticks of an old timer do nothing
        final long generation = ++scrollChannelsGeneration;
        timerScrollChannels = new Timer();
        // The first tick stops this timer, so the 1000 ms period never repeats. Playback switches
        // once, 1.5 s after the last selection change, because every new selection restarts the
        // countdown.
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
                    // Playback switches only when the selected channel differs by id from the
                    // current one, or when there is no current channel. Re-selecting the playing
                    // channel just hides the badge.
                    if (ChannelsManager.shared().getCurrentChannel() == null
                            || channel == null || channel.getId() != ChannelsManager.shared().getCurrentChannel().getId()) {
                        ChannelsManager.shared().setCurrentChannelByPos(ChannelsManager.shared().getSelectedPos());
                        VideoFragment.this.channel = channel;
                        SessionChannels.remember(channel);
                        playVideo("startTimerScrollChannels()");
                    }
                });
            }
        }, 1500, 1000);
    }

    private void stopTimerScrollChannels() {
        // The generation is bumped before the null check, so a stop also voids a tick that an
        // earlier timer already posted to the UI thread.
        scrollChannelsGeneration++;
        if (timerScrollChannels == null) return;
        timerScrollChannels.cancel();
        timerScrollChannels = null;
    }

    /**
     * The badge and number entry are reset only if a switch was still pending. Otherwise nothing
     * happens.
     */
    private void cancelTimerScrollChannels() {
        if (timerScrollChannels != null) {
            stopTimerScrollChannels();
            hideBadge();
            cancelChannelNumberEntry();
        }
    }

    /**
     * isUp means the key was released. On key down, the first step is 30 s back right away and the
     * repeat timer takes over after that. Repeated key-down events while the key is held are
     * ignored.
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
            // This must run before scrollArchiveTime: that call sets the archive scroll flag, and
            // updateVideoTime returns early once the flag is set, so the current playback position
            // would otherwise be lost.
            updateVideoTime("scrollArchiveLeft()");
            showChrome();
            stopTimerAfterScroll();
            // scrollArchiveTime reads this field, so it has to be set first.
            scrollTime = 30 * 1000L;
            scrollArchiveTime(false);
            scrollLeft = true;
            scrollingFlag = true;
            startTimerLeftScroll();
        }
    }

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
     * This moves only the stored video time and program start, not the player itself. It sets the
     * archive scroll flag so updateVideoTime stops overwriting the time from the playback
     * position.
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
        // The flag is set before the program lookups, so it stays set even when a lookup below
        // fails and the method returns.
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
            // Forward scrolling never goes past now. For example, at vt 12:00:00 and now 12:00:20,
            // a 30 s step is clamped to 12:00:20.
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
        // If the new time has no archive program, forward keeps the old time and backward snaps to
        // the start of the current program. In both cases the program start is set to vt itself,
        // and progress is drawn against the old program.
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
        // For example, a start of 10:00:00 plus a player position of 90 000 ms gives a video time
        // of 10:01:30.
        long vt = player.getVideoTimeStart() + exoPos;
        // This lookup uses the manager's current channel, not the channel field.
        TVProgramItem tvProgram = ChannelsManager.shared().getCurrentChannel().getTVProgramArchive(vt);
        if (tvProgram == null) {
            L.log("Video"   , log_str + "vt start ( " + Utils.getSV( player.getVideoTimeStart() ) + " ) + player position ( " + Utils.getSV( exoPos ) + " ) = " + Utils.getSV( vt ) + " : vt = " + Utils.getSV( vtOld ), false, false, "Video Time", 4 );
            L.log("Video"   , log_str + "Error! : tvProgram = null : " + Utils.getCIN(channel) + " : -> return", false, false, "Archive vt", 4);
            return;
        }
        L.log("Video"   , log_str + "vt old = " + Utils.getSV( vtOld ) + " : vt start = " + Utils.getSV( player.getVideoTimeStart() ) + " + player position = " + Utils.getSV( exoPos ) + " = vt = " + Utils.getSV( vt ), false, false, "Video Time", 4 );
        // Any tag containing "PAUSE" also starts the pause timer. That call does nothing if the
        // timer is already running.
        if (tag.contains("PAUSE")) {
            L.log("Video"   , log_str + " : startTimerPause()", false, false, "Archive vt", 4);
            startTimerPause();
        }
        player.setVideoTime(vt, "Video updateVideoTime()");
        player.setTVProgramStart(tvProgram.getStart());
        setVideoTimeProgress(tvProgram, channel);
    }

    private void setVideoTimeProgress(TVProgramItem tvProgram, ChannelItem channel) {
        // Progress is drawn only when activeUI is 2, which the log calls archive mode, and only
        // while the views are bound.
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
            // A negative buffer is skipped, and a zero duration is skipped so there is no division
            // by zero.
            if (position < 0 || pi.getDuration() <= 0) return;
            // The buffered fraction is measured from the program start. For example, in a 60 min
            // program played at 30 min with 60 s buffered, it is 31/60, about 0.52.
            position = player.getVideoTimePlay() - start + position;
            float proc = (float) position / pi.getDuration();
            bindSeekBuffered(proc);
        });
    }

    /*
    Every 5 sec refresh the program info and the mobile player.
     */

    Timer timerLive;
    /**
     * Calling this again while the timer runs does nothing. The first tick comes after 3 s, then
     * every 5 s.
     */
    public synchronized void startTimerLive() {
        if (timerLive != null) return;
        timerLive = new Timer();
        timerLive.schedule(new TimerTask() {
            @Override
            public void run() {
                boolean live = activeUI == 1;
                // This runs on the timer thread. The timer cancels itself once the ticker says no
                // more ticks are needed, and stays stopped until startTimerLive is called again.
                if (!MobilePlayerBandTicker.ticks(mobilePortrait, live, chromeVisible)) {
                    L.log("Video", "startTimerLive(): " + getActiveUIName() + " : chromeVisible = " + chromeVisible + " : stopTimerLive() : -> return", false, false, "Archive vt", 4);
                    stopTimerLive();
                    return;
                }
                Activity act = getActivity();
                if (act == null) return;
                act.runOnUiThread(() -> {
                    // The archive time is refreshed from the player only when the ticker allows it
                    // for this orientation and mode.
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

    /*
    Every 5sec show real Live position in seek bars of Live playing mode after pause.
     */

    Timer timerPause;
    /**
     * Calling this again while the timer runs does nothing. The first tick comes after 3 s, then
     * every 5 s.
     */
    public synchronized void startTimerPause() {
        if (timerPause != null) return;
        timerPause = new Timer();
        timerPause.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ticks are skipped, not cancelled, while scrolling, so the timer keeps running.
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
        TVProgramItem tvProgram = channel.getTvProgramArchive();
        if (tvProgram == null) return;
        if (timeBar == null) return;
        long start = tvProgram.getStart();
        long stop = tvProgram.getStop();
        // The video time passed here is 0. Only the live position, based on the current time, is
        // drawn.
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

    /*
    Every sec scroll the archive time left by 10 min.
     */

    Timer timerScrollLeft;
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
                    // Each tick overwrites the 30 s first step. Holding the key for 3 s moves back
                    // 30 s plus 3 × 10 min.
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

    boolean scrollingFlag;
    boolean scrollLeft;
    boolean scrollRight;
    boolean scrolledFlag;
    long scrollTime;
    boolean playArchiveManuallyFlag;
}
