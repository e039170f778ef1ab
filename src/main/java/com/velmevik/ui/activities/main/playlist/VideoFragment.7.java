package com.velmevik.ui.activities.main.playlist;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.player.PlaybackSurface;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.controls.HoldRepeat;
import com.velmevik.ui.mobile.MobilePinGate;
import com.velmevik.ui.theme.AnyPlayer2Theme;

/**
 * Fragment that shows the player and its on-screen chrome. activeUI is 1 while watching live and 2
 * once paused or in archive playback; channels without archive use the player's timeshift calls
 * instead.
 */
public class VideoFragment extends BaseFragment implements AnyPlayer2Theme.Listener, PlaybackSurface, MobilePinGate {
    // 1 = live mode, 2 = archive / paused mode
    int activeUI;
    boolean archiveExist;
    ChannelItem channel;
    boolean playArchiveManuallyFlag;
    APPlayerImpl player;
    boolean scrolledFlag;

    @BindView(R.id.formatTv_VideoFrag) TextView formatTv;
    @BindView(R.id.channelTv_VideoFrag) TextView channelTv;
    @BindView(R.id.programTimeTv_VideoFrag) TextView programTimeTv;
    @BindView(R.id.programTv_VideoFrag) TextView programTv;
    @BindView(R.id.programEndTv_VideoFrag) TextView programEndTv;
    @BindView(R.id.elapsedTv_VideoFrag) TextView elapsedTv;
    @BindView(R.id.totalTv_VideoFrag) TextView totalTv;
    @BindView(R.id.menuHintTv_VideoFrag) TextView menuHintTv;
    @BindView(R.id.programHintTv_VideoFrag) TextView allChannelsHintTv;
    @BindView(R.id.recentHintTv_VideoFrag) TextView recentHintTv;
    @BindView(R.id.groupHintTv_VideoFrag) TextView groupHintTv;
    @BindView(R.id.backHintTv_VideoFrag) TextView backHintTv;
    @BindView(R.id.badgeNumberTv_VideoFrag) TextView badgeNumberTv;
    @BindView(R.id.badgeTitleTv_VideoFrag) TextView badgeTitleTv;
    @BindView(R.id.badgeProgramTv_VideoFrag) TextView badgeProgramTv;
    @BindView(R.id.logoNumberTv_VideoFrag) TextView logoNumberTv;
    @BindView(R.id.modeBadgeTv_VideoFrag) TextView modeBadgeTv;
    @BindView(R.id.descTv_VideoFrag) TextView descTv;
    @BindView(R.id.nextCapTv_VideoFrag) TextView nextCapTv;
    @BindView(R.id.nextTitleTv_VideoFrag) TextView nextTitleTv;
    @BindView(R.id.nextTimeTv_VideoFrag) TextView nextTimeTv;
    @BindView(R.id.archiveBackHintTv_VideoFrag) TextView archiveBackHintTv;
    @BindView(R.id.chromeLl_VideoFrag) LinearLayout chromeLl;
    @BindView(R.id.chromeHintDividerV_VideoFrag) View chromeHintDividerV;
    @BindView(R.id.chromeHintSlotFl_VideoFrag) FrameLayout chromeHintSlotFl;
    @BindView(R.id.liveHintsLl_VideoFrag) LinearLayout liveHintsLl;
    @BindView(R.id.archiveHintsLl_VideoFrag) LinearLayout archiveHintsLl;
    @BindView(R.id.menuHintIconTv_VideoFrag) TextView menuHintIconTv;
    @BindView(R.id.channelsHintIconTv_VideoFrag) TextView channelsHintIconTv;
    @BindView(R.id.recentHintIconTv_VideoFrag) TextView recentHintIconTv;
    @BindView(R.id.groupHintIconTv_VideoFrag) TextView groupHintIconTv;
    @BindView(R.id.menuPanelHintTv_VideoFrag) TextView menuPanelHintTv;
    @BindView(R.id.chromePlateV_VideoFrag) View chromePlateV;
    private boolean chromeVisible;
    private boolean mobilePortrait;
    private boolean settingsHintSuppressed;
    /**
     * Holding left or right repeats stepTimeshift; each repeat moves the timeshift position by 30
     * seconds.
     */
    private final HoldRepeat timeshiftSeekBackward = HoldRepeat.repeating(KeyEvent.KEYCODE_DPAD_LEFT, () -> stepTimeshift(false));
    private final HoldRepeat timeshiftSeekForward = HoldRepeat.repeating(KeyEvent.KEYCODE_DPAD_RIGHT, () -> stepTimeshift(true));

    /**
     * The chrome is shown before the menu opens, so the overlay is already visible under it.
     */
    private void onCenterKeyPressed() {
        L.log("Video", "onCenterKeyPressed(): -> openMenu()", "Video frag");
        showChrome();
        openMenu();
    }

    /**
     * Pausing needs the inner player, but resuming does not, because playVideoAfterPause has its
     * own path for a missing inner player.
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
     * The play key only resumes. It does nothing in live mode, without archive or timeshift
     * controls, or when playback is not paused.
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
     * Back while paused resumes playback. While playing it first tries to jump to the timeshift
     * live head, and only if that fails stops the archive download and restarts live.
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
     * Returns false for channels with archive, or when the player cannot jump to the live head, so
     * the caller can fall back to playVideo.
     */
    private boolean returnToTimeshiftLive(String reason) {
        if (player == null || archiveExist) return false;
        if (!player.returnToTimeshiftLiveHead()) return false;
        L.log("Video", "returnToTimeshiftLive(): " + reason + " : TIMESHIFT : ARCHIVE_MODE_UI -> LIVE_MODE_UI", "Video frag");
        // A held seek key would otherwise keep stepping after the jump to live.
        cancelTimeshiftSeek();
        activeUI = 1;
        hidePauseUI();
        renderChrome();
        return true;
    }

    private boolean timeshiftControls() {
        return player != null && !archiveExist && player.isTimeshiftControlAvailable();
    }

    /**
     * Only one direction repeats at a time: the opposite repeater is cancelled first. The key is
     * always reported as handled.
     */
    private boolean timeshiftSeekKey(KeyEvent event, boolean forward) {
        HoldRepeat opposite = forward ? timeshiftSeekBackward : timeshiftSeekForward;
        if (opposite.isActive()) opposite.cancel();
        HoldRepeat direction = forward ? timeshiftSeekForward : timeshiftSeekBackward;
        direction.onKeyEvent(event);
        return true;
    }

    private void stepTimeshift(boolean forward) {
        if (player == null) return;
        // For example, three repeats of the right key move the position 90 000 ms forward. The
        // chrome is shown only when the player accepts the seek.
        if (player.seekTimeshift(forward ? 30000L : -30000L)) {
            showChrome();
        }
    }

    private void cancelTimeshiftSeek() {
        if (timeshiftSeekBackward != null) timeshiftSeekBackward.cancel();
        if (timeshiftSeekForward != null) timeshiftSeekForward.cancel();
    }

    /**
     * If the inner player is gone or the player holds replacement state, it is resumed directly.
     * Otherwise a current channel is required, and the path depends on archive, timeshift and
     * whether the user scrolled.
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
                            // Set before the archive restart below, so it is already in place when
                            // playVideoArchive runs.
                            playArchiveManuallyFlag = true;
                            hidePauseUI();
                            // The pause flag is cleared before the restart. setVideoPause makes
                            // the same call with the flag set to true to enter a paused archive
                            // instead.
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
     * Mode 1 is set and the chrome redrawn even when player is null. Seek repeats and any failure
     * message are cleared first.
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
     * Without archive, only a timeshift pause is tried; if the player refuses, nothing changes.
     * With archive, pausing live switches to archive playback at the current moment and then
     * pauses it.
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
        // In mode 2 the archive stream is already playing, so only the pause below is needed.
        if (activeUI != 2) {
            // Any missing live program, current channel or archive program for now aborts the
            // pause, leaving the mode unchanged.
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
            // Read once so the archive program lookup and the player position use the same
            // instant.
            long videoTime = AnyPlayer2Time.nowMs();
            TVProgramItem TVProgram_reserv = channelItem.getTVProgramArchive(videoTime);
            if (TVProgram_reserv == null) {
                L.log("Video", "setVideoPause(): " + reason + " : " + getActiveUIName() + " : Error! : tvProgramLive = null : -> return", "Video frag", 4);
                return;
            }
            L.log("Video", "setVideoPause(): PAUSE : " + reason + " : " + Utils.getCIN(channel) + " : " + Utils.getShortTvProgramTitle(TVProgram_live) + " : " + Utils.getShortTvProgramTitle(TVProgram_reserv) + " : -> playVideoArchive()", "PlayVideo");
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
     * Used only in log text; an unknown mode gives an empty string.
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

    private void setVideoPlay() {
        hidePauseUI();
        player.setVideoPlay();
    }

    /**
     * chromeLl is null while views are unbound. Clearing scrolledFlag means the next resume will
     * not restart the archive from a scrolled position.
     */
    public void hidePauseUI() {
        if (chromeLl == null) return;
        scrolledFlag = false;
        stopTimerPause();
        armChromeHide();
        showProgress(false);
    }

    /**
     * Does nothing until views are bound. Text sizes are reset from dimensions, then the whole
     * chrome is scaled from its bottom centre (0.5, 1) so it grows upward.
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
     * Scale applies at once, but the pivot is set after layout because width and height are 0
     * before it. Example: fractions 0.5 and 1 on an 800×200 view give pivot (400, 200).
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
     * In mobile portrait the scale is reset to 1 rather than left at an earlier value.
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
     * getDimension already returns pixels, so the size is set in PX to avoid scaling it a second
     * time.
     */
    private void scaleText(TextView view, int baseSizeDimen) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(baseSizeDimen));
    }

    /**
     * In mobile portrait the TV chrome is hidden, chromeVisible is cleared and the mobile player
     * is drawn instead. Otherwise colours are read again on each call, so theme changes take
     * effect.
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
        int panelHint = panelHintRes();
        // 2 = live hints, 3 = archive hints
        int hint = LivePlayerHints.visibleHint(
                mobileTouchUi(),
                chromeVisible,
                panelHint != 0 || settingsHintSuppressed,
                activeUI == 2);
        // On a phone touch UI the remote hint slot and its divider are hidden.
        boolean phoneChrome = mobileTouchUi();
        if (chromeHintSlotFl != null) chromeHintSlotFl.setVisibility(vis(!phoneChrome));
        if (chromeHintDividerV != null) chromeHintDividerV.setVisibility(vis(!phoneChrome));
        // Only one hint row shows: 2 selects the live hints, 3 the archive hints, and any other
        // value hides both.
        liveHintsLl.setVisibility(vis(hint == 2));
        archiveHintsLl.setVisibility(vis(hint == 3));
        archiveBackHintTv.setText(getStringUI(R.string.anyplayer2_player_hint_archive_back));
        renderPanelHints(panelHint);
    }

}
