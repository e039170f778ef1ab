/*
 * Plays live channels, channel archive, the local timeshift ring and library films through one
 * player, choosing the stream URL, opening it and recovering when it stalls. A play request goes
 * from playVideoLive, playVideoArchive or playStoppedVideo through playVideo and getVideoUrl into
 * playURL. playURL either hands a plain live URL to a background timeshift attach or opens the URL
 * directly through startPreparedURL. Listeners registered in init feed buffering, first-frame and
 * end-of-stream events into a one-second stall watchdog, which reconnects, rotates the stream
 * domain or gives up. Seeks, ring reopens and end-of-stream rechecks run as delayed main-looper
 * callbacks that capture a generation counter, so a later stream change or release makes them
 * return without acting.
 */
package com.velmevik.main.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioCapabilitiesReceiver;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.velmevik.BuildConfig;
import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.DiagReporter;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.LangItem;
import com.velmevik.main.dto.ProgressItem;
import com.velmevik.main.dto.StreamDomainItem;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.managers.AppStatusManager;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.managers.ConfigManager;
import com.velmevik.main.managers.TVProgramManager;
import com.velmevik.main.player.player.APlayer;
import com.velmevik.main.player.player.AnyPlayer2Buffer;
import com.velmevik.main.player.player.PlaybackStallLog;
import com.velmevik.main.player.timeshift.TimeshiftControls;
import com.velmevik.main.player.timeshift.TimeshiftDataSourceDispatcher;
import com.velmevik.main.player.timeshift.TimeshiftRing;
import com.velmevik.main.player.timeshift.TimeshiftRuntime;
import com.velmevik.main.player.timeshift.TimeshiftSeekMachine;
import com.velmevik.main.playlist.DirectStreamPolicy;
import com.velmevik.main.playlist.PlaylistSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * timeshiftAttachGeneration is volatile and changed only inside synchronized methods because the
 * staleness check handed to TimeshiftRuntime.attachOrPassThrough can read it from the attach
 * thread. The other delayed work goes through stallHandler, which is bound to the main looper, or
 * through Activity.runOnUiThread.
 */
public class APPlayerImpl extends APPlayerOffline implements AudioCapabilitiesReceiver.Listener, LivePlaybackSession,
        PlayerStartState {

    /**
     * Holds a fixed prefix plus the sanitized URL of the last prepared stream and is only appended
     * to log lines. Being static, it is shared by every instance.
     */
    public static String currentUrl = "";
    public static final String PLAYER_LOG_TAG = "Player";

    /**
     * Error code written to the stall log when giveUpWithoutPicture stops retrying a stream that
     * never showed a picture.
     */
    private static final String NO_PICTURE_ERROR_CODE = "NO_PICTURE_AFTER_RETRIES";

    /**
     * rememberInputBitrate ignores a sample unless at least this much media, 30 s, is buffered.
     */
    private static final long BITRATE_MIN_MEDIA_MS = 30000L;

    /**
     * The one early reconnect per opening is posted EARLY_RECONNECT_MIN_MS plus a random 0 to 1500
     * ms after the watchdog starts, so it fires between 5000 and 6500 ms.
     */
    private static final long EARLY_RECONNECT_JITTER_MS = 1500L;

    private static final long EARLY_RECONNECT_MIN_MS = 5000L;

    /**
     * Delay before reopenRingAfterEndOfStream runs again when the ring asks to wait or a reopen
     * could not be issued.
     */
    private static final long RING_END_OF_STREAM_RETRY_MS = 1000L;

    /**
     * sampleDataFlow sets dataFlowing when at least this many bytes arrive within one
     * STALL_DATA_WINDOW_MS window.
     */
    private static final long STALL_DATA_MIN_BYTES = 16384L;

    /**
     * While data flows, maybeReconnectOnStall does not reconnect until the stall has lasted this
     * long.
     */
    private static final long STALL_DATA_PATIENCE_MS = 30000L;

    private static final long STALL_DATA_WINDOW_MS = 5000L;

    private static final int STALL_LOG_EVERY_TICKS = 6;

    /**
     * Reconnect cap for archive and library stalls, passed to
     * PlaybackGiveUpPolicy.noPictureAttemptLimit. Live playback takes its limit from
     * PlaybackReconnectPolicy instead.
     */
    private static final int STALL_RECONNECTS_MAX = 3;

    /**
     * Outside live playback, stallReportDelayMs and stallReconnectDelayMs return these two values.
     * Live playback uses PlaybackReconnectPolicy.delayMs(true) for both.
     */
    private static final long STALL_RECONNECT_MS = 10000L;

    private static final long STALL_REPORT_MS = 10000L;

    /**
     * Passed to TimeshiftSeekMachine as its minimum spacing between ring reopens.
     * requestTimeshiftReopen schedules a delayed reopen for any request the machine does not allow
     * immediately.
     */
    private static final long TIMESHIFT_REOPEN_MIN_INTERVAL_MS = 1000L;

    /**
     * Passed to planEndOfStream when timeshiftSnapshot returns null, so the machine always
     * receives a snapshot object.
     */
    private static final TimeshiftSeekMachine.Snapshot EMPTY_TIMESHIFT_SNAPSHOT = new TimeshiftSeekMachine.Snapshot(
            -1L, Long.MIN_VALUE, 0L, Long.MIN_VALUE, Long.MIN_VALUE, 0L);

    /**
     * appMode 1 is playlist play, either live or archive, and 2 is library play, as the log texts
     * in playStoppedVideo and playVideo show. playStoppedVideo and playVideo refuse any other
     * value.
     */
    int channelId;
    int appMode;
    /**
     * Channel whose current stream comes from the ring, set by startPreparedURL when the URL is a
     * timeshift URL and 0 otherwise. Every timeshift control and delayed timeshift callback
     * requires it to be non-zero and equal to channelId.
     */
    private int timeshiftStreamChannelId;
    /**
     * Bumped on every playURL and on every destructive release. An attach compares its captured
     * value with this field to learn whether it is still wanted.
     */
    private volatile long timeshiftAttachGeneration;
    /**
     * Each of these three counters guards one kind of delayed callback: deferred ring reopen,
     * end-of-stream recheck and the disk live-edge watch. A callback captures the value when it is
     * scheduled and quits once the value has moved on. releasePlayer bumps all three.
     */
    private int timeshiftReopenGeneration;
    private int timeshiftEndOfStreamGeneration;
    private int timeshiftDiskGeneration;
    /**
     * Wall-clock point at which timeshift was paused, or Long.MIN_VALUE when it is not paused.
     * startPreparedURL and issueRingReopen read it to decide whether a reopened ring stream must
     * come up paused.
     */
    private long timeshiftPausedWallClockMs = Long.MIN_VALUE;
    /**
     * Input bitrate from rememberInputBitrate and the channel it was measured on. playURL passes
     * it on only for archive or timeshift play of that same channel.
     */
    private int measuredBitrateKbps;
    private int measuredBitrateChannelId;
    /**
     * Archive position received by restoreReplacementState. resume consumes it once and plays the
     * archive from there. hasReplacementState reports whether it is pending.
     */
    private long replacementArchivePositionMs;
    public static final long TIMESHIFT_SEEK_STEP_MS = 30000L;

    private static final long TIMESHIFT_SEEK_EDGE_MS = 500L;

    /**
     * Plans timeshift seeks, pauses and end-of-stream handoffs. This class feeds it snapshots and
     * issue notices and carries out the plans it returns.
     */
    private final TimeshiftSeekMachine timeshiftMachine = new TimeshiftSeekMachine(
            TIMESHIFT_REOPEN_MIN_INTERVAL_MS,
            TIMESHIFT_SEEK_EDGE_MS);


    /**
     * playURL sets backBufferSeekStepMs to 30 s for archive and timeshift and to
     * LIBRARY_SEEK_STEP_MS, 10 s, for library play.
     */
    private static final int ARCHIVE_SEEK_STEP_MS = 30000;

    /**
     * An in-buffer seek target must lie at least 2000 ms inside the retained back buffer and at
     * least 1000 ms before the buffered end. Otherwise the stream is reopened instead.
     */
    private static final long ARCHIVE_SEEK_BACK_MARGIN_MS = 2000L;

    private static final long ARCHIVE_SEEK_FWD_MARGIN_MS = 1000L;

    /**
     * Seek checks run 2500 ms after the seek. The archive check accepts a position up to 4000 ms
     * short of the target, and the timeshift check widens its forward bound by the delay as well.
     */
    private static final long ARCHIVE_SEEK_VERIFY_DELAY_MS = 2500L;

    private static final long ARCHIVE_SEEK_VERIFY_TOLERANCE_MS = 4000L;

    private static final int LIBRARY_SEEK_STEP_MS = 10000;

    /**
     * Early reconnect state for one opening. The window closes once the early attempt fires or a
     * picture recovers, the counter is only logged, openingStartedMs is the wall-clock start of
     * the opening, and the runnable is the pending attempt.
     */
    private boolean earlyReconnectWindowClosed;
    private int earlyReconnects;
    private long openingStartedMs;
    private Runnable earlyReconnectRunnable;

    /**
     * Keeps requestConfigReload to one outstanding config request at a time.
     */
    private boolean configReloadPending;

    /**
     * Language list loaded on first use by getValidLanguageName.
     */
    List<LangItem> languages;

    boolean archiveScrollFlag;

    /**
     * Shared by archive and timeshift seek verification and bumped on every startPreparedURL. A
     * stream change or a newer seek therefore discards a pending check.
     */
    private int archiveSeekGeneration;

    /**
     * Used as the stall-log id and as the diagnostic source line in library mode.
     */
    private String libraryPlaybackTitle = "";

    /**
     * archiveStreamSign, archiveStreamStartMs and archiveStreamChannelId describe the archive
     * stream actually playing: its URL template, the wall-clock time at player position 0 and its
     * channel. seekWithinArchiveStream requires all three to match before it seeks inside the
     * buffer.
     */
    private String archiveStreamSign = "";

    private long archiveStreamStartMs;

    private int archiveStreamChannelId;

    /**
     * Template chosen by the last playVideoArchive. startPreparedURL copies it into
     * archiveStreamSign when an archive stream is prepared.
     */
    private String archivePendingSign = "";

    /**
     * Runs the watchdog tick, the early reconnect and every delayed seek, reopen and disk callback
     * on the main looper.
     */
    private final Handler stallHandler = new Handler(Looper.getMainLooper());

    /**
     * The active watchdog tick, or null when the watchdog is stopped. Each tick compares itself
     * with this field, so a tick removed by stopStallWatchdog cannot reschedule itself.
     */
    private Runnable stallRunnable;

    /**
     * Watchdog reconnects since the last recovery. It is reset by finishStallRecovery, by a
     * non-automatic releasePlayer and by stopStallWatchdog(true).
     */
    private int stallReconnects;

    /**
     * Byte counter value taken right after the last watchdog reconnect, so bytesOnStallAttempt can
     * measure what that attempt fetched.
     */
    private long stallAttemptBytes;

    /**
     * Ensures the banner log line in reportStall is written once per stall.
     */
    private boolean stallBannerShown;

    final LibraryResumeGuard libraryResume = new LibraryResumeGuard();

    /**
     * Start of the current stall measurement, copied from openingStartedMs when the watchdog
     * starts.
     */
    private long stallStartedMs;

    /**
     * Picture progress baseline: the wall time of the last frame or position growth, with 0
     * meaning none yet. It is paired with the last seen position and rendered-frame count, where
     * -1 means no baseline.
     */
    private long lastPictureProgressMs;

    private long lastPicturePositionMs;

    private int lastRenderedVideoFrames;

    /**
     * Reason written to the log when the buffering and error banners are removed: a rendered frame
     * or position growth.
     */
    private String pictureRecoveryReason = "кадр";

    /**
     * Set by giveUpWithoutPicture so PlaybackGiveUpPolicy does not tell the viewer twice in one
     * stall-log session.
     */
    private boolean noPictureGiveUpTold;

    /**
     * Five-second byte window kept by sampleDataFlow: its start time and byte count, the growth
     * over the last closed window, whether that growth counts as flowing data, and whether the
     * wait for flowing data has been logged.
     */
    private long dataWindowStartedMs;

    private long dataWindowStartBytes;

    private long dataWindowGrowthBytes;

    private boolean dataFlowing;

    private boolean dataWaitLogged;

    /**
     * True only while reconnectStoppedVideo runs. The play and release path read it to keep
     * reconnect counters, statuses and the stall-log session across the reopen.
     */
    private boolean automaticReconnectInitiation;

    /**
     * Set by reconnectStoppedVideo when the viewer's pause must survive the reopen.
     * startPreparedURL consumes it once, and setVideoPlay or a non-automatic playVideo clears it.
     */
    private boolean pauseSurvivesReconnect;

    private final StallReconnectPolicy stallDomainSwitch = new StallReconnectPolicy();

    private final PlaybackStallLog stallLog = new PlaybackStallLog();

    private String stallLogMode = "";

    private String stallLogId = "";

    int lastStateEndedVideoId;
    boolean firstStartPlayListMode;
    /**
     * The pause state as this class tracks it. It is set by setVideoPause, cleared by plays and
     * seeks, and read by playVideoArchive to prepare a paused archive without starting it.
     */
    boolean pauseFlag;
    /**
     * Becomes true once a URL has been prepared. After that, a live playURL shows the progress
     * indicator while the new stream opens.
     */
    boolean played = false;
    long lastPlaybackPositionMs;
    public boolean released = false;
    /**
     * Set by updatePlayer around its releasePlayer call, so a player judged reusable is not
     * released.
     */
    private boolean keepFreshPlayer = false;

    String urlLibrary;
    /**
     * A non-empty urlArchive means archive play in playlist mode. playVideoLive clears it, and
     * isLivePlayback, getVideoUrl and playStoppedVideo branch on it.
     */
    String urlArchive;
    String streamDomainOld;
    /**
     * Channel of the last playVideo that reached playURL in playlist mode. A cancelled password
     * dialog returns to it, and reconnectStoppedVideoOrWriter targets its ring writer.
     */
    ChannelItem previousChannel;
    Timer selectAudioReconnect;


    /**
     * Updated by the analytics listener from init and cleared on every playURL, so they describe
     * only the stream being opened.
     */
    Format currentAudioFormat;
    Format currentVideoFormat;

    /**
     * No player is created here; init() calls createPlayer. The constructor only records the
     * display size and frame and starts with an empty domain history.
     */
    public APPlayerImpl(Context ctx, LinearLayout videoFrame,
                        int x_, int y_, int videoPlaybackType) {
        super(ctx, videoPlaybackType);
        mWidth = x_;
        mHeight = y_;
        videoFrameLayout = videoFrame;
        played = false;
        currentTransfers = new ArrayList<>();
        firstStartPlayListMode = true;
        streamDomainOld = "";
    }

    public APlayer getPlayer() {
        return player;
    }

    public Format getCurrentAudioFormat() {
        return currentAudioFormat;
    }

    public Format getCurrentVideoFormat() {
        return currentVideoFormat;
    }

    public long getBitrateEstimate() {
        return player == null ? 0 : player.getBitrateEstimate();
    }

    public String getUrlArchive() {
        return urlArchive;
    }

    public String getUrlLibrary() {
        return urlLibrary;
    }

    public int getCurrentChannelId() {
        return channelId;
    }

    /**
     * The resume guard learns of the film before urlLibrary changes. From then on releasePlayer
     * and playStoppedVideo ask it about this URL.
     */
    public void setUrlLibrary(String url) {
        libraryResume.onFilmSelected(url);
        urlLibrary = url;
    }

    public void setLibraryPlaybackTitle(String title) {
        libraryPlaybackTitle = Utils.isEmpty(title) ? "" : title;
    }

    public long getVideoTime() {
        return videoTime;
    }

    public void setVideoTime(long vt, String info) {
        if (videoTime == vt) {
            return;
        }
        videoTime = vt;
    }

    public void onPause() {
        if(player != null) {
            player.onPause();
        }
    }

    public void onResume() {
        if(player != null) {
            player.onResume();
        }
    }

    public long getVideoTimeStart() {
        return videoTimeStart;
    }

    public void setVideoTimeStart(long vt, String info) {
        if (videoTimeStart == vt) {
            return;
        }
        videoTimeStart = vt;
    }

    public void setTVProgramStart(long vts) {
        tvProgramTimeStart = vts;
    }

    public void setVideoTimeEnd(long vte) {
        videoTimeEnd = vte;
    }

    @Override
    public long getVideoTimePlay() {
        return videoTimePlay;
    }

    @Override
    public boolean isPause() {
        return pauseFlag;
    }

    public boolean isPlayWhenReady() {
        return player != null && player.isPlayWhenReady();
    }

    /**
     * True only for an ExoPlayer that reports STATE_READY, and false without a player.
     */
    public boolean isReady() {
        return player != null && player.playerExo != null && player.playerExo.getPlaybackState() == Player.STATE_READY;
    }

    public void setPauseFlag(boolean flag) {
        pauseFlag = flag;
    }

    public boolean isArchiveScrollFlag() {
        return archiveScrollFlag;
    }

    public void setArchiveScrollFlag(boolean flag) {
        archiveScrollFlag = flag;
    }

    public double getBufferPercent() {
        return bufferPercent();
    }

    /**
     * Closes the previous stall-log session before opening the next one. The session is tagged vod
     * in library mode, archive when not live, and timeshift or live otherwise. The id is the film
     * title in library mode and the channel id in playlist mode. Example: appMode 1, a live
     * configuration and a ring URL give mode timeshift with the channel id.
     */
    private void beginStallLogSession(boolean liveConfig, boolean timeshiftUrl) {
        sendStallLog(stallLog.end(stallFacts(), android.os.SystemClock.elapsedRealtime()));
        noPictureGiveUpTold = false;
        stallLogMode = appMode == 2 ? "vod" :
                (!liveConfig ? "archive" : (timeshiftUrl ? "timeshift" : "live"));
        stallLogId = appMode == 2 ? libraryPlaybackTitle : String.valueOf(channelId);
        stallLog.begin(android.os.SystemClock.elapsedRealtime());
    }

    /**
     * Buffering starts a stall measurement in the log. Ready closes it and sends whatever lines
     * the log returns. Other states are ignored.
     */
    private void onStallLogPlaybackState(int playbackState, boolean isSeekAfterBitrateChange) {
        if (playbackState == Player.STATE_BUFFERING) {
            stallLog.onBuffering(isSeekAfterBitrateChange, android.os.SystemClock.elapsedRealtime());
        } else if (playbackState == Player.STATE_READY) {
            sendStallLog(stallLog.onReady(stallFacts(), android.os.SystemClock.elapsedRealtime()));
        }
    }

    private void endStallLogSession() {
        sendStallLog(stallLog.end(stallFacts(), android.os.SystemClock.elapsedRealtime()));
    }

    /**
     * Collects the current playback numbers for stall-log lines. The stream bitrate is taken from
     * the video format in kbps, so 4,500,000 bps gives 4500. An unset buffer_size setting is
     * reported as auto.
     */
    private PlaybackStallLog.Facts stallFacts() {
        String bufferSetting = Project.getProject().getDBManager().getSettingsValue("buffer_size");
        int bitrateKbps = currentVideoFormat != null && currentVideoFormat.bitrate > 0 ?
                currentVideoFormat.bitrate / 1000 : 0;
        return new PlaybackStallLog.Facts(
                stallLogMode,
                stallLogId,
                player == null ? 0 : player.getCurrentPosition(),
                player == null ? 0 : player.getBufferedAheadMs(),
                player == null ? 0 : player.getBitrateEstimate() / 1000,
                bitrateKbps,
                AnyPlayer2Buffer.currentTierName(),
                AnyPlayer2Buffer.currentTargetMb(),
                Utils.isEmpty(bufferSetting) ? "auto" : bufferSetting,
                networkKind());
    }

    /**
     * Reports the active network transport, checked in the order Ethernet, Wi-Fi, cellular. It
     * returns none when the active network has no capabilities, and an empty string when the
     * service is missing or any call throws.
     */
    private String networkKind() {
        try {
            android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager)
                    com.velmevik.IPTVApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return "";
            }
            android.net.NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(
                    connectivityManager.getActiveNetwork());
            if (capabilities == null) {
                return "none";
            }
            if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "eth";
            }
            if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi";
            }
            if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "cell";
            }
            return "other";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Passes each line returned by the stall log to L.log under the PlaybackStall tag.
     */
    private void sendStallLog(java.util.List<String> messages) {
        for (String message : messages) {
            L.log(PLAYER_LOG_TAG, message, "PlaybackStall", 1);
        }
    }

    /**
     * Uses the PlaybackException error code name when there is one and the exception's simple
     * class name otherwise. A null message is sent as an empty string.
     */
    @Override
    protected void reportPlaybackErrorToServer(Exception error) {
        String errorCode = error instanceof PlaybackException ?
                ((PlaybackException) error).getErrorCodeName() : error.getClass().getSimpleName();
        String errorMessage = error.getMessage() == null ? "" : error.getMessage();
        sendStallLog(stallLog.onError(errorCode, errorMessage, stallFacts(),
                android.os.SystemClock.elapsedRealtime()));
    }

    public void playURL(String url, boolean playWhenReady, long position,
                        boolean playWhenArchive, boolean clearStatistics) {
        playURL(url, playWhenReady, position, playWhenArchive, clearStatistics, false);
    }

    /**
     * Central open path. It stops the previous stream, sets the buffer profile for the mode and
     * makes sure a usable player exists. A plain live URL then goes through the timeshift attach,
     * and every other URL is prepared directly. timeshiftAttachAlreadyStarted marks the second
     * pass made when an attach returns a ring URL: that pass skips the new-opening and stall-log
     * resets and keeps the statistics.
     */
    private void playURL(String url, boolean playWhenReady, long position,
                         boolean playWhenArchive, boolean clearStatistics, boolean timeshiftAttachAlreadyStarted) {
        // Taken first, so any attach still running for an older request sees its generation as
        // stale.
        long generation = nextTimeshiftAttachGeneration();
        boolean liveConfig = appMode == 1 && !playWhenArchive;
        boolean timeshiftUrl = TimeshiftDataSourceDispatcher.isTimeshiftUrl(url);
        // Archive and library play never use the ring, so a running ring session is stopped before
        // the stream changes.
        if (!liveConfig) {
            TimeshiftRuntime.stop();
        }
        if (!automaticReconnectInitiation && !timeshiftAttachAlreadyStarted) {
            beginStreamOpening();
        }
        // Plain live gets no back-buffer seek step. Example: archive in appMode 1 gets 30000 ms, a
        // library film 10000 ms, and a ring URL in live mode 30000 ms.
        backBufferSeekStepMs = !liveConfig || timeshiftUrl ? (appMode == 2 ? LIBRARY_SEEK_STEP_MS : ARCHIVE_SEEK_STEP_MS) : 0;
        extendedSeekBufferBudget = !liveConfig;
        libraryBufferProfile = appMode == 2;
        // Reuses the measured bitrate only for playlist archive or ring play of the channel it was
        // measured on. Otherwise 0 is passed, leaving the buffer to its own estimate.
        inputBitrateKbps = appMode == 1 && (!liveConfig || timeshiftUrl) &&
                measuredBitrateChannelId != 0 && measuredBitrateChannelId == channelId ? measuredBitrateKbps : 0;

        if (!automaticReconnectInitiation && !timeshiftAttachAlreadyStarted) {
            beginStallLogSession(liveConfig, timeshiftUrl);
        }
        if (player != null) {
            if (clearStatistics && !timeshiftAttachAlreadyStarted) {
                // new stream: start statistics from zero
                resetStatisticsForNewStream();
            } else {
                // replacement of the same stream: keep the collected statistics
                preserveStatisticsForReplacement();
            }
            // On a replacement or the attach's second pass, the player's interruption phase is
            // reset while the statistics are kept.
            if (!clearStatistics || timeshiftAttachAlreadyStarted) {
                player.resetStreamInterruptionPhase();
            }
            currentAudioFormat = null;
            currentVideoFormat = null;
            player.stop();
        }
        // Shows the progress indicator only for live after the first prepared stream, and on the
        // UI thread because playURL can be re-entered from the retry thread's UI post.
        if(played && liveConfig && activity != null) {
            activity.runOnUiThread(() -> {
                if(callback != null) {
                    callback.showProgress(true);
                }
                Log.v("TAG_LOG", "showProgress");
            });
        }
        // updatePlayer returns false when the superclass's canContinue refuses. The else branch
        // then retries the whole call once after one second.
        if(updatePlayer()) {
            // Only plain live URLs are rewritten to the format chosen in settings. Ring URLs and
            // archive or library URLs are used unchanged.
            if (liveConfig && !timeshiftUrl) {
                url = getValidUrl(url);
            }
            if (liveConfig && !timeshiftUrl) {
                startTimeshiftOrDirect(generation, url, playWhenReady, position, playWhenArchive, clearStatistics);
                return;
            }
            startPreparedURL(url, playWhenReady, position, playWhenArchive, clearStatistics);
        }
        else {
            // Sleeps one second on a plain thread and re-enters playURL on the UI thread with the
            // same arguments. Nothing happens when no activity is set.
            String finalUrl = url;
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(1000);
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                L.log(PLAYER_LOG_TAG, "*** playURL(): finalUrl = " + finalUrl, "PlayVideo");
                                playURL(finalUrl, playWhenReady, position, playWhenArchive, clearStatistics,
                                        timeshiftAttachAlreadyStarted);
                            });
                        }
                    }
                    catch (Exception ignored) {
                    }
                }
            }.start();
        }
    }

    /**
     * Starts the background ring attach for a live channel or falls straight back to direct play.
     * The fallback is used when there is no player, no current channel, the current channel is not
     * the one being opened, or getTvgRec() is non-zero.
     */
    private void startTimeshiftOrDirect(
            long generation,
            String directUrl,
            boolean playWhenReady,
            long position,
            boolean playWhenArchive,
            boolean clearStatistics) {
        APlayer selectedPlayer = player;
        int selectedChannelId = channelId;
        ChannelItem selectedChannel = ChannelsManager.shared().getCurrentChannel();
        if (selectedPlayer == null || selectedChannel == null ||
                selectedChannel.getId() != selectedChannelId || selectedChannel.getTvgRec() != 0) {
            // The ring is stopped only if this request is still the newest, so a stale request
            // cannot stop a newer session's ring.
            stopUnclaimedTimeshiftAttach(generation, selectedPlayer, selectedChannelId);
            startPreparedURL(directUrl, playWhenReady, position, playWhenArchive, clearStatistics);
            return;
        }

        // The ring writer always reads the MPEG-TS form of the channel URL, whatever form the
        // player would use.
        String writerUrl = directUrl.replace("index.m3u8", "mpegts");
        // The supplier builds a fresh live URL with needNewDomain true, so each call rotates the
        // stream domain. It returns null when getVideoUrl yields one of its three error markers.
        TimeshiftRuntime.installNetworkByteSource(selectedPlayer::createTimeshiftNetworkTransportOwner, () -> {
            String nextUrl = getVideoUrl(selectedChannel.getUrl(), true, "LIVE");
            if ("stream_url_empty".equals(nextUrl) ||
                    "stream_url_incorrect".equals(nextUrl) ||
                    "stream_url_no_domain".equals(nextUrl)) {
                return null;
            }
            return nextUrl.replace("index.m3u8", "mpegts");
        });
        // The attach runs on a daemon thread so it cannot keep the process alive. Its result comes
        // back through the UI thread.
        Thread attachThread = new Thread(new TimeshiftStartRunnable(this, selectedChannelId, selectedChannel, writerUrl,
                directUrl, generation, selectedPlayer, playWhenReady, position, playWhenArchive, clearStatistics),
                "anyplayer2-timeshift-attach");
        attachThread.setDaemon(true);
        attachThread.start();
    }

    /**
     * Asks TimeshiftRuntime whether this channel plays through the ring or directly, then posts
     * the chosen URL to the UI thread. The staleness check compares the captured generation with
     * the live field, so any later playURL or destructive release makes it report stale.
     */
    void attemptTimeshiftOrDirectStart(int selectedChannelId, ChannelItem selectedChannel, String writerUrl,
            String directUrl, long generation, APlayer selectedPlayer, boolean playWhenReady, long position,
            boolean playWhenArchive, boolean clearStatistics) {
        String selectedUrl = TimeshiftRuntime.attachOrPassThrough(
                true,
                selectedChannelId,
                selectedChannel.getTvgRec(),
                writerUrl,
                directUrl,
                () -> generation == timeshiftAttachGeneration);
        // Without an activity there is no UI thread to continue on, so the attach is abandoned and
        // its ring stopped if it is still current.
        Activity selectedActivity = activity;
        if (selectedActivity == null) {
            stopUnclaimedTimeshiftAttach(generation, selectedPlayer, selectedChannelId);
            return;
        }
        selectedActivity.runOnUiThread(new TimeshiftFallbackRunnable(this, generation, selectedPlayer, selectedChannelId,
                selectedUrl, playWhenReady, position, playWhenArchive, clearStatistics));
    }

    /**
     * Runs on the UI thread with the attach result and drops it if a newer request, another player
     * or another channel has taken over in the meantime. A ring URL goes back through playURL for
     * a second pass; a direct URL is prepared at once because the first pass already stopped and
     * refreshed the player.
     */
    void attemptTimeshiftOrDirectFallback(long generation, APlayer selectedPlayer, int selectedChannelId,
            String selectedUrl, boolean playWhenReady, long position, boolean playWhenArchive, boolean clearStatistics) {
        if (generation != timeshiftAttachGeneration || player != selectedPlayer ||
                channelId != selectedChannelId) {
            return;
        }
        if (TimeshiftDataSourceDispatcher.isTimeshiftUrl(selectedUrl)) {
            playURL(selectedUrl, playWhenReady, position, playWhenArchive,
                    clearStatistics, true);
        } else {
            startPreparedURL(selectedUrl, playWhenReady, position, playWhenArchive,
                    clearStatistics);
        }
    }

    private synchronized void stopUnclaimedTimeshiftAttach(
            long generation,
            APlayer expectedPlayer,
            int expectedChannelId) {
        if (generation == timeshiftAttachGeneration && player == expectedPlayer &&
                channelId == expectedChannelId) {
            TimeshiftRuntime.stop();
        }
    }

    /**
     * Pre-increment, so the returned value equals the field until another request or a destructive
     * release bumps it.
     */
    private synchronized long nextTimeshiftAttachGeneration() {
        return ++timeshiftAttachGeneration;
    }

    private synchronized void invalidateTimeshiftAttach() {
        timeshiftAttachGeneration++;
    }

    /**
     * Prepares the stream on the current player and records what the later seek, pause and ring
     * logic needs: whether the stream is the ring, whether the ring session changed, and for
     * archive play the wall time at position 0.
     */
    private void startPreparedURL(String url, boolean playWhenReady, long position,
                                  boolean playWhenArchive, boolean clearStatistics) {
        currentUrl = " : url = " + Utils.sanitizeStreamUrlForLog(url);
        played = true;
        // Any seek check still pending belongs to the previous stream and must not act on this
        // one.
        archiveSeekGeneration++;
        timeshiftStreamChannelId = TimeshiftDataSourceDispatcher.isTimeshiftUrl(url) ? channelId : 0;
        // A token of -1, or one that differs from the machine's current owner, means a new ring
        // session, so any stored timeshift pause point no longer applies.
        long streamTimeshiftToken = TimeshiftRuntime.sessionTokenOf(url);
        boolean timeshiftSessionChanged = streamTimeshiftToken == -1 ||
                streamTimeshiftToken != timeshiftMachine.getCurrentOwnerToken();
        if (timeshiftSessionChanged) {
            timeshiftPausedWallClockMs = Long.MIN_VALUE;
        }
        // The stream opens paused either when the same ring session is being replaced while
        // paused, or when a reconnect must keep the viewer's pause. pauseSurvivesReconnect is
        // consumed here, so it affects only one prepare.
        boolean pausedAfterReplacement =
                TimeshiftControls.preparedStreamResumesPaused(!timeshiftSessionChanged, timeshiftPausedWallClockMs);
        boolean continuePaused = pausedAfterReplacement || pauseSurvivesReconnect;
        pauseSurvivesReconnect = false;
        timeshiftMachine.onStreamPrepared(streamTimeshiftToken);
        // For archive, position 0 of the new stream corresponds to videoTimeStart. Storing it with
        // the channel and template lets later archive seeks stay inside this stream's buffer.
        if (playWhenArchive) {
            archiveStreamStartMs = videoTimeStart;
            archiveStreamChannelId = channelId;
            archiveStreamSign = archivePendingSign;
        } else {
            archiveStreamStartMs = 0;
            archiveStreamSign = "";
        }
        L.log(PLAYER_LOG_TAG, "*** playURL(): " + Utils.sanitizeStreamUrlForLog(url), "PlayVideo");
        setPlayURL(url, playWhenReady, position, playWhenArchive, clearStatistics);
        // setVideoPause needs the player prepared above, so it has to come after setPlayURL.
        if (continuePaused) {
            setVideoPause();
        } else {
            pauseFlag = false;
        }
        Project.getProject().getVolumeManager().setPlayer(context, player);
    }

    /**
     * Forces the live URL into the format named by the player_live_video setting. MPEG swaps
     * index.m3u8 for mpegts, any other value swaps back. Example: ".../index.m3u8" with MPEG
     * becomes ".../mpegts". A URL already in the wanted form is unchanged.
     */
    private String getValidUrl(String url_) {
        String oldURL = url_;
        String playVideoType = Project.getProject().getDBManager().getSettingsValue("player_live_video");
        if (playVideoType.contentEquals("MPEG")) {
            if (!url_.contains("mpegts")) {
                url_ = url_.replace("index.m3u8", "mpegts");
            }
        }
        else {
            if (!url_.contains("index.m3u8")) {
                url_ = url_.replace("mpegts", "index.m3u8");
            }
        }
        if (url_.contentEquals(oldURL)) {
            L.log(PLAYER_LOG_TAG, "getValidUrl(): " + playVideoType + " : LIVE : url = " + Utils.sanitizeStreamUrlForLog(url_),
                    "PlayVideo");
        }
        else {
            L.log(PLAYER_LOG_TAG, "getValidUrl(): " + playVideoType + " : LIVE : CHANGED : url = " + Utils.sanitizeStreamUrlForLog(url_) + " <- "
                    + Utils.sanitizeStreamUrlForLog(oldURL), "PlayVideo");
        }
        return url_;
    }

    /**
     * Ends playback for good. It returns false when there is no player. Otherwise the archive
     * place is saved, the player is released with the destroy flag, and the callback is kept for
     * the owner.
     */
    @Override
    public boolean closePlaybackSession(String reason) {
        if (player == null) {
            L.log(PLAYER_LOG_TAG, "closePlaybackSession(): " + reason +
                    " : сессия уже закрыта : -> return", "PlayVideo", 1);
            return false;
        }
        // Must run before stop, while the player still reports the position that keepArchivePlace
        // adds to the stream's start time.
        keepArchivePlace(reason);
        // releasePlayer(true) nulls the callback, so it is saved and put back to keep the owner
        // attached after the session closes.
        IAPPlayerCallback owner = getCallback();
        player.stop();
        releasePlayer(true);
        setCallback(owner);
        keepScreenAwake(false);
        L.log(PLAYER_LOG_TAG, "closePlaybackSession(): " + reason +
                        " : поток остановлен, плеер и сетевой клиент освобождены",
                "PlayVideo", 1);
        return true;
    }

    /**
     * Describes archive play in playlist mode so it can be carried into a replacement player. It
     * returns null for live, library, an unknown channel or a position that is not positive. The
     * position is videoTime, or videoTimeStart when videoTime is 0 or less.
     */
    @Override
    public LiveReplacementState replacementState() {
        if (appMode != 1 || Utils.isEmpty(urlArchive)) {
            return null;
        }
        long archiveMs = videoTime > 0 ? videoTime : videoTimeStart;
        ChannelItem current = ChannelsManager.shared().getCurrentChannel();
        int id = current == null ? channelId : current.getId();
        if (id <= 0 || archiveMs <= 0) {
            return null;
        }
        return new LiveReplacementState(id, archiveMs, pauseFlag);
    }

    /**
     * Accepts the state only when it belongs to the current channel and has a positive position.
     * The position is parked in replacementArchivePositionMs until resume plays the archive from
     * it.
     */
    @Override
    public void restoreReplacementState(LiveReplacementState state) {
        ChannelItem current = ChannelsManager.shared().getCurrentChannel();
        if (current == null || current.getId() != state.getChannelId() ||
                state.getArchivePositionMs() <= 0) {
            return;
        }
        replacementArchivePositionMs = state.getArchivePositionMs();
        setVideoTime(replacementArchivePositionMs, "restoreReplacementState()");
        setVideoTimeStart(replacementArchivePositionMs, "restoreReplacementState()");
        pauseFlag = state.getPaused();
        L.log(PLAYER_LOG_TAG, "restoreReplacementState(): ARCHIVE : состояние принято",
                "PlayVideo", 1);
    }

    @Override
    public boolean hasReplacementState() {
        return replacementArchivePositionMs > 0;
    }

    /**
     * Turns the archive stream's start time plus the player position into a new archive start.
     * Example: anchor 1,000,000 ms and position 90,000 ms give a videoTimeStart and videoTime of
     * 1,090,000 ms. It does nothing for live, library or non-positive values.
     */
    private void keepArchivePlace(String reason) {
        if (player == null || appMode != 1 || Utils.isEmpty(urlArchive)) {
            return;
        }
        long anchorMs = archiveStreamStartMs > 0 ? archiveStreamStartMs : videoTimeStart;
        long positionMs = player.getCurrentPosition();
        if (anchorMs <= 0 || positionMs <= 0) {
            return;
        }
        setVideoTimeStart(anchorMs + positionMs, "keepArchivePlace(" + reason + ")");
        setVideoTime(videoTimeStart, "keepArchivePlace(" + reason + ")");
        archiveStreamStartMs = 0; // new position: the next playback of the archive is not a jump
        L.log(PLAYER_LOG_TAG, "keepArchivePlace(): " + reason +
                        " : ARCHIVE : место сохранено : vt start = " +
                        Utils.getUnixTime(videoTimeStart),
                "PlayVideo", 1);
    }

    /**
     * Tears down the current stream, and with flagDestroy the whole session: stall log, failure
     * status, pending attach and ring. The return value is the superclass's canContinue, which
     * updatePlayer uses to decide whether a new stream may open.
     */
    public boolean releasePlayer(boolean flagDestroy) {
        if (flagDestroy) {
            endStallLogSession();
        }
        if (flagDestroy) {
            clearPlaybackFailure();
        }
        if (flagDestroy) {
            invalidateTimeshiftAttach();
        }
        // Always bumped, so deferred reopens, end-of-stream rechecks and disk watches of the old
        // stream quit even when the player itself is kept.
        timeshiftEndOfStreamGeneration++;
        timeshiftReopenGeneration++;
        timeshiftDiskGeneration++;
        stopStallWatchdog(false);
        // An automatic reconnect keeps its counters, domain history and error banner; only a
        // viewer-driven change resets them.
        if (!automaticReconnectInitiation) {
            clearAttemptsQty();
            stallReconnects = 0;
            resetStallDomainSwitch();
            hidePlaybackErrorStatus(flagDestroy
                    ? "закрыл пользователь" : "новый поток");
        }
        if (flagDestroy) {
            TimeshiftRuntime.stop();
            timeshiftStreamChannelId = 0;
            timeshiftPausedWallClockMs = Long.MIN_VALUE;
            timeshiftMachine.onTerminalRelease();
        }
        // keepFreshPlayer skips the real release when updatePlayer decided the player can be
        // reused, but the resets above still apply.
        if (player != null && !keepFreshPlayer) {
            // The resume guard may refuse the position of a player that never showed a frame, so
            // the saved film position is not overwritten. Only the refusal is logged here.
            if (appMode == 2 && !libraryResume.onRelease(urlLibrary, flagDestroy, player.getCurrentPosition())) {
                L.log(PLAYER_LOG_TAG, "releasePlayer(): PERF-004 : LIBRARY : позиция защищена до первого кадра : сохранённая = " +
                                libraryResume.savedPositionFor(urlLibrary) +
                                " : позиция промежуточного плеера отброшена",
                        "PlayVideo", 1);
            }
            // Statistics are saved before release because the player that holds them is about to
            // be released.
            preserveStatisticsForReplacement();
            player.release();
            stopReconnectTimer();
            player = null;
            reusePolicy.onReleased();
            if (!automaticReconnectInitiation) {
                hideBufferingStatus();
                resetBufferingDiagnostics();
            }
            if (flagDestroy) {
                callback = null;
            }
            pauseDownload();
            Project.getProject().getVolumeManager().setPlayer(context, null);
            released = true;
            return canContinue();
        }
        if (!automaticReconnectInitiation) {
            hideBufferingStatus();
        }
        return canContinue();
    }

    /**
     * Only hides the buffering banner.
     */
    private void resetBufferingDiagnostics() {
        hideBufferingStatus();
    }

    // Resets the picture and reconnect state for a newly opened stream.
    private void beginStreamOpening() {
        clearAttemptsQty();
        earlyReconnects = 0;
        earlyReconnectWindowClosed = false;
        // Wall time of this opening. The early reconnect timing, the diagnostic delay and
        // hasPictureSinceOpening are measured from it.
        openingStartedMs = System.currentTimeMillis();
        lastPictureProgressMs = 0;
        // -1 means no baseline yet, so the first observation of a new stream cannot count as
        // progress.
        lastPicturePositionMs = -1;
        lastRenderedVideoFrames = -1;
        stallBannerShown = false;
        pictureRecoveryReason = "кадр";
        hidePlaybackErrorStatus("новый поток");
        if (earlyReconnectRunnable != null) {
            stallHandler.removeCallbacks(earlyReconnectRunnable);
            earlyReconnectRunnable = null;
        }
    }

    /**
     * Starts the one-second tick once per buffering episode and does nothing while a tick is
     * running. The tick checks picture progress, samples the byte flow and, once playback should
     * move but has shown nothing for the report delay, reports the stall. It stops itself when
     * stopStallWatchdog replaces the runnable.
     */
    private void startStallWatchdog() {
        if (stallRunnable != null) {
            return;
        }
        if (openingStartedMs == 0) {
            openingStartedMs = System.currentTimeMillis();
        }
        // The stall is measured from the opening, not from the buffering event. Example: opened at
        // T, buffering at T+3 s, so a non-live stall is reported at T+10 s.
        stallStartedMs = openingStartedMs;
        // The baseline is taken now, so only frames or positions beyond it count as progress.
        if (player != null && player.playerExo != null) {
            lastRenderedVideoFrames = player.renderedVideoOutputBufferCount();
            lastPicturePositionMs = player.playerExo.getCurrentPosition();
        }
        resetDataFlow();
        sampleDataFlow();
        stallRunnable = new Runnable() {
            @Override
            public void run() {
                if (stallRunnable != this) {
                    return;
                }
                if (observePictureProgress()) {
                    finishStallRecovery();
                }
                sampleDataFlow();
                // Time is counted from the later of the stall start and the last progress. A
                // stream that showed a picture 4 s ago is therefore 6 s away from a non-live
                // report.
                long progressStartedMs = Math.max(stallStartedMs, lastPictureProgressMs);
                long elapsedMs = System.currentTimeMillis() - progressStartedMs;
                if (elapsedMs >= stallReportDelayMs() && isPlayerExpectedToMove()) {
                    reportStall(elapsedMs);
                }
                // Reschedules only if reportStall did not stop this watchdog in the meantime, for
                // instance through a reconnect that released the player.
                if (stallRunnable == this) {
                    stallHandler.postDelayed(this, 1000L);
                }
            }
        };
        scheduleEarlyReconnect();
        stallHandler.postDelayed(stallRunnable, 1000L);
    }

    /**
     * Schedules the one early reconnect of an opening, for archive and library only; live returns
     * early. It is skipped if the window is already closed or an attempt is pending.
     */
    private void scheduleEarlyReconnect() {
        if (earlyReconnectWindowClosed || earlyReconnectRunnable != null) {
            return;
        }
        if (isLivePlayback()) {
            return;
        }
        long delayMs = EARLY_RECONNECT_MIN_MS +
                (long) (Math.random() * (EARLY_RECONNECT_JITTER_MS + 1));
        earlyReconnectRunnable = new Runnable() {
            @Override
            public void run() {
                if (earlyReconnectRunnable != this) {
                    return;
                }
                // The attempt fires at most once per opening: the window closes before any check,
                // whatever the outcome.
                earlyReconnectRunnable = null;
                earlyReconnectWindowClosed = true;
                // It does nothing if a picture arrived, or if the last five-second window saw
                // enough bytes to suggest the stream is still starting.
                if (hasPictureSinceOpening()) {
                    return;
                }
                if (dataFlowing) {
                    L.log(PLAYER_LOG_TAG,
                            "PERF-004 ранняя попытка отменена: данные идут, +" +
                                    (dataWindowGrowthBytes / 1024) + " КБ за 5 с", "Video Errors");
                    return;
                }
                earlyReconnects++;
                L.log(PLAYER_LOG_TAG, "PERF-004 ранняя попытка "
                        + earlyReconnects + "/1 +"
                        + (System.currentTimeMillis() - openingStartedMs) + " мс", "Video Errors");
                reconnectStoppedVideoOrWriter("PERF-004", false);
            }
        };
        stallHandler.postDelayed(earlyReconnectRunnable, delayMs);
    }

    /**
     * Always cancels a pending early reconnect. If no tick is running it returns before touching
     * stallStartedMs or the data window. resetCounts also clears the reconnect count and the
     * domain-switch history.
     */
    private void stopStallWatchdog(boolean resetCounts) {
        if (resetCounts) {
            stallReconnects = 0;
            resetStallDomainSwitch();
        }
        if (earlyReconnectRunnable != null) {
            stallHandler.removeCallbacks(earlyReconnectRunnable);
            earlyReconnectRunnable = null;
        }
        if (stallRunnable == null) {
            return;
        }
        stallHandler.removeCallbacks(stallRunnable);
        stallRunnable = null;
        stallStartedMs = 0;
        resetDataFlow();
    }

    /**
     * Called when a picture returns, from the watchdog or the first-frame event. It clears every
     * reconnect counter, timer and banner and closes the early window, so a stream that has played
     * once gets no early reconnect.
     */
    private void finishStallRecovery() {
        stopReconnectTimer();
        clearAttemptsQty();
        stallReconnects = 0;
        resetStallDomainSwitch();
        earlyReconnectWindowClosed = true;
        if (AppStatusManager.shared().hasStatus("buffering")) {
            L.log(PLAYER_LOG_TAG, "плашка снята: " + pictureRecoveryReason,
                    "Video Errors");
        }
        hideBufferingStatus();
        stallBannerShown = false;
        hidePlaybackErrorStatus(pictureRecoveryReason);
        clearPlaybackFailure();
        if (callback != null) {
            callback.showProgress(false);
        }
    }

    private void hidePlaybackErrorStatus(String reason) {
        if (AppStatusManager.shared().hasStatus("playback_error")) {
            L.log(PLAYER_LOG_TAG, "плашка снята: " + reason,
                    "Video Errors");
        }
        AppStatusManager.shared().remove("playback_error");
    }

    @Override
    protected boolean shouldShowPlaybackDiagnostic() {
        return shouldShowPlaybackDiagnosticForMode(
                appMode,
                openingStartedMs,
                System.currentTimeMillis());
    }

    /**
     * Library play shows the diagnostic at once, and so does a state with no opening time. Live
     * and archive wait 10 s after opening. Example: opened at 1000 ms and now 8000 ms gives false;
     * now 11000 ms gives true.
     */
    static boolean shouldShowPlaybackDiagnosticForMode(
            int mode,
            long openingStartedMs,
            long nowMs) {
        return mode == 2 ||
                openingStartedMs == 0 ||
                nowMs - openingStartedMs >= 10000L;
    }

    @Override
    protected String playbackDiagnosticSourceLine() {
        if (appMode == 2 && !Utils.isEmpty(libraryPlaybackTitle)) {
            return libraryPlaybackTitle;
        }
        return super.playbackDiagnosticSourceLine();
    }

    /**
     * These three hooks pass one flag to PlaybackReconnectPolicy: whether this is a source error
     * during live play.
     */
    @Override
    protected int reconnectAttemptLimit(Exception error) {
        return PlaybackReconnectPolicy.attemptLimit(isLiveSourceFailure(error));
    }

    @Override
    protected long reconnectDelayMs(Exception error) {
        return PlaybackReconnectPolicy.delayMs(isLiveSourceFailure(error));
    }

    @Override
    protected boolean reconnectIsEndless(Exception error) {
        return PlaybackReconnectPolicy.isEndless(isLiveSourceFailure(error));
    }

    private boolean isLiveSourceFailure(Exception error) {
        return isLivePlayback() && isSourcePlaybackError(error);
    }

    /**
     * A live HTTP 404 always asks for a new domain. Every other error is left to the superclass's
     * rule.
     */
    @Override
    protected boolean tryNewDomain(Exception error) {
        if (isLivePlayback() && hasHttpResponseCode(error, 404)) {
            return true;
        }
        return super.tryNewDomain(error);
    }

    /**
     * A source-type ExoPlaybackException is unwrapped to its source exception, then the cause
     * chain is walked. Example: a source error that wraps an InvalidResponseCodeException with 404
     * returns true for 404.
     */
    private boolean hasHttpResponseCode(Exception error, int responseCode) {
        Throwable cause = error;
        if (error instanceof ExoPlaybackException &&
                ((ExoPlaybackException) error).type == ExoPlaybackException.TYPE_SOURCE) {
            cause = ((ExoPlaybackException) error).getSourceException();
        }
        while (cause != null) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException &&
                    ((HttpDataSource.InvalidResponseCodeException) cause).responseCode == responseCode) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * A lastPictureProgressMs of 0 means no picture yet. A picture stamped before the current
     * opening does not count.
     */
    private boolean hasPictureSinceOpening() {
        return lastPictureProgressMs != 0 && lastPictureProgressMs >= openingStartedMs;
    }

    /**
     * Delegates to the resume guard for the current film URL.
     */
    public boolean hasShownPicture() {
        return libraryResume.hasShownPicture(urlLibrary);
    }

    /**
     * The watchdog reports a stall only while the player is meant to play, so a viewer pause never
     * triggers a reconnect.
     */
    private boolean isPlayerExpectedToMove() {
        return player != null && player.playerExo != null && player.playerExo.getPlayWhenReady();
    }

    /**
     * Compares the rendered-frame count and position with the previous tick and stores the new
     * values. The first progress after an opening records which signal showed it, for the log when
     * the banners are removed.
     */
    private boolean observePictureProgress() {
        if (player == null || player.playerExo == null) {
            return false;
        }
        int renderedVideoFrames = player.renderedVideoOutputBufferCount();
        long playerPositionMs = player.playerExo.getCurrentPosition();
        // A -1 baseline never counts, so the first tick after a reset only records values.
        boolean renderedNewFrame = lastRenderedVideoFrames >= 0 &&
                renderedVideoFrames > lastRenderedVideoFrames;
        boolean adaptivePositionAdvanced = lastPicturePositionMs >= 0 &&
                playerPositionMs > lastPicturePositionMs;
        // Live and archive also accept position growth; library playback counts only rendered frames.
        boolean advanced = isPictureProgressForMode(
                appMode,
                renderedNewFrame,
                adaptivePositionAdvanced);
        lastRenderedVideoFrames = renderedVideoFrames;
        lastPicturePositionMs = playerPositionMs;
        if (advanced) {
            boolean firstPicture = lastPictureProgressMs == 0;
            lastPictureProgressMs = System.currentTimeMillis();
            if (firstPicture) {
                if (adaptivePositionAdvanced) {
                    pictureRecoveryReason = "рост позиции";
                    L.log(PLAYER_LOG_TAG, "рост позиции: +" +
                            (lastPictureProgressMs - openingStartedMs) + " мс",
                            "Video Errors");
                } else if (renderedNewFrame) {
                    pictureRecoveryReason = "кадр";
                }
            }
        }
        return advanced;
    }

    /**
     * A new frame counts in every mode. Position growth alone counts except in library mode (2).
     * Example: mode 2 with only position growth gives false; mode 1 gives true.
     */
    static boolean isPictureProgressForMode(
            int mode,
            boolean renderedNewFrame,
            boolean adaptivePositionAdvanced) {
        if (renderedNewFrame) {
            return true;
        }
        return mode != 2 && adaptivePositionAdvanced;
    }

    /**
     * Driven by the first-frame event. It sets a fresh baseline at the current counts, so the
     * watchdog measures from this frame onward.
     */
    private void markPictureProgress() {
        if (player == null || player.playerExo == null) {
            return;
        }
        boolean firstPicture = lastPictureProgressMs == 0;
        lastRenderedVideoFrames = player.renderedVideoOutputBufferCount();
        lastPicturePositionMs = player.playerExo.getCurrentPosition();
        lastPictureProgressMs = System.currentTimeMillis();
        pictureRecoveryReason = "кадр";
        if (firstPicture) {
            L.log(PLAYER_LOG_TAG, "первый кадр: +" +
                    (lastPictureProgressMs - openingStartedMs) + " мс",
                    "Video Errors");
            // Only the first picture of a session confirms the stream configuration, and only in
            // playlist mode.
            markStreamConfigWorking();
        }
    }

    private void markStreamConfigWorking() {
        if (appMode != 1) {
            return;
        }
        Project.getProject().getConfigManager().markStreamConfigWorking();
    }

    /**
     * Each listener captured the ExoPlayer it was added to. Events from an older, released player
     * fail this check and are ignored.
     */
    private boolean isCurrentPlaybackPlayer(Player expectedPlayer) {
        return player != null && player.playerExo == expectedPlayer;
    }

    /**
     * Runs on every watchdog tick past the report delay: banner log once, progress indicator,
     * status text, then a possible reconnect. The elapsed time is passed rounded down to whole
     * seconds, so 12,345 ms reaches maybeReconnectOnStall as 12,000.
     */
    private void reportStall(long elapsedMs) {
        long elapsedSeconds = elapsedMs / 1000;
        if (!stallBannerShown) {
            stallBannerShown = true;
            L.log(PLAYER_LOG_TAG, "STAB-217-A: десять секунд истекли, показываю плашку",
                    "Video Errors");
        }
        L.log(PLAYER_LOG_TAG, "stall(): буферизация идёт " + elapsedSeconds +
                        " с и не кончается • " + stallDetails(),
                "Video Errors", 4);
        if (callback != null) {
            callback.showProgressWithDelay(true, 0);
        }
        showStallStatus(elapsedSeconds);
        maybeReconnectOnStall(1000 * elapsedSeconds);
    }

    /**
     * The text names the reconnect attempt and its limit only when the limit is finite. Live play,
     * or an error banner already shown, uses the error-progress slot and removes the buffering
     * banner; otherwise the buffering slot is used.
     */
    private void showStallStatus(long elapsedSeconds) {
        String detail = String.format(IPTVApplication.getStringUI(R.string.status_stall), elapsedSeconds);
        if (stallReconnects > 0 && !stallReconnectIsEndless()) {
            detail = String.format(IPTVApplication.getStringUI(R.string.status_stall_reconnect),
                    elapsedSeconds, stallReconnects, stallReconnectLimit());
        }
        if (isLivePlayback() || AppStatusManager.shared().hasStatus("playback_error")) {
            AppStatusManager.shared().showErrorProgress("playback_error",
                    String.format(IPTVApplication.getStringUI(R.string.status_buffering_title), 0),
                    detail, 0f);
            hideBufferingStatus();
        } else {
            AppStatusManager.shared().showProgress("buffering",
                    String.format(IPTVApplication.getStringUI(R.string.status_buffering_title), 0),
                    detail, 0f);
        }
    }

    /**
     * Never covers an error banner that is already shown.
     */
    private void showBufferingStatusImmediately() {
        if (AppStatusManager.shared().hasStatus("playback_error")) {
            return;
        }
        AppStatusManager.shared().showProgress("buffering",
                String.format(IPTVApplication.getStringUI(R.string.status_buffering_title), 0),
                IPTVApplication.getStringUI(R.string.status_buffering_loading), 0f);
    }

    /**
     * Decides, in order, whether to wait, give up or reconnect. Reconnect only once the stall
     * reaches the reconnect delay. Stop and tell the viewer if the give-up policy says so. Stop
     * trying when attempts are exhausted. Hold off while data flows until 30 s.
     */
    private void maybeReconnectOnStall(long elapsedMs) {
        if (elapsedMs < stallReconnectDelayMs()) {
            return;
        }
        if (PlaybackGiveUpPolicy.stopAndTellViewer(
                stallReconnects,
                stallReconnectLimit(),
                stallReconnectIsEndless(),
                hasPictureSinceOpening(),
                noPictureGiveUpTold)) {
            giveUpWithoutPicture();
            return;
        }
        if (PlaybackReconnectPolicy.attemptsExhausted(
                stallReconnects,
                stallReconnectLimit(),
                stallReconnectIsEndless())) {
            return;
        }
        // Example, non-live: at 12 s with data flowing it only logs the wait once and returns; at
        // 30 s it reconnects despite the data.
        if (dataFlowing) {
            if (elapsedMs < STALL_DATA_PATIENCE_MS) {
                if (!dataWaitLogged) {
                    dataWaitLogged = true;
                    L.log(PLAYER_LOG_TAG,
                            "STAB-218: данные идут, +" + (dataWindowGrowthBytes / 1024) +
                                    " КБ за 5 с — не рву, жду до 30 с", "Video Errors");
                }
                return;
            }
            L.log(PLAYER_LOG_TAG,
                    "STAB-218: предел 30 с истёк, картинки нет при живом входе — рву",
                    "Video Errors");
        }
        stallReconnects++;
        // The domain switch is chosen by how many bytes the previous attempt fetched, so attempts
        // that bring no data lead to a new domain.
        boolean newDomain = stallDomainSwitch.startAttempt(bytesOnStallAttempt());
        L.log(PLAYER_LOG_TAG, "сторож: переподключение "
                + PlaybackReconnectPolicy.attemptNumberForLog(
                        stallReconnects,
                        stallReconnectLimit(),
                        stallReconnectIsEndless())
                + " : площадка " + currentStreamDomain() + " : needNewDomain = " + newDomain
                + " : попыток без байт подряд = " + stallDomainSwitch.attemptsWithoutBytes(),
                "Video Errors", 4);
        showStallStatus((System.currentTimeMillis() - stallStartedMs) / 1000);
        // With the opening time cleared, the next startStallWatchdog stamps a new opening time for
        // the reconnected stream.
        openingStartedMs = 0;
        reconnectStoppedVideoOrWriter("сторож", newDomain);
        // Recorded after the reconnect, so the next attempt's byte count starts from here. A
        // negative counter is stored as 0.
        stallAttemptBytes = Math.max(0, readBytes());
    }

    private String currentStreamDomain() {
        try {
            return Project.getProject().getDBManager().getSettingsValue("stream_domain_current");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Bytes since the last reconnect. Example: 500,000 now and 300,000 stored give 200,000. If the
     * counter dropped below the stored value, for instance to 50,000 on a new source, the whole
     * 50,000 counts. A missing counter gives 0.
     */
    private long bytesOnStallAttempt() {
        long currentBytes = readBytes();
        if (currentBytes < 0) {
            return 0;
        }
        return currentBytes < stallAttemptBytes ? currentBytes : currentBytes - stallAttemptBytes;
    }

    /**
     * Stops loading for a stream that kept reconnecting without a single frame. It logs and
     * records the give-up, stops the watchdog and player, and shows the failure.
     */
    private void giveUpWithoutPicture() {
        noPictureGiveUpTold = true;
        L.log(PLAYER_LOG_TAG, "VOD-4K-NOSTART-001: " + stallReconnects +
                        " переоткрытий подряд без единого кадра — останавливаю загрузку и говорю зрителю",
                "Video Errors", 4);
        sendStallLog(stallLog.onError(NO_PICTURE_ERROR_CODE,
                "reconnects=" + stallReconnects, stallFacts(), android.os.SystemClock.elapsedRealtime()));
        stopStallWatchdog(false);
        if (player != null) {
            player.stop();
        }
        showPlaybackFailure("");
    }

    private boolean isLivePlayback() {
        return appMode == 1 && Utils.isEmpty(urlArchive);
    }

    /**
     * Live takes its limit from the reconnect policy. Otherwise the give-up policy sets it, with
     * STALL_RECONNECTS_MAX as the base and a separate case for a library film that has shown no
     * picture.
     */
    private int stallReconnectLimit() {
        if (isLivePlayback()) {
            return PlaybackReconnectPolicy.attemptLimit(true);
        }
        return PlaybackGiveUpPolicy.noPictureAttemptLimit(
                appMode == 2 && !hasPictureSinceOpening(),
                STALL_RECONNECTS_MAX);
    }

    private boolean stallReconnectIsEndless() {
        return isLivePlayback() && PlaybackReconnectPolicy.isEndless(true);
    }

    private long stallReconnectDelayMs() {
        return isLivePlayback()
                ? PlaybackReconnectPolicy.delayMs(true)
                : STALL_RECONNECT_MS;
    }

    private long stallReportDelayMs() {
        return isLivePlayback()
                ? PlaybackReconnectPolicy.delayMs(true)
                : STALL_REPORT_MS;
    }

    /**
     * While the previous channel's ring writer accepts a reconnect, only the writer reconnects and
     * the player keeps reading from the ring.
     */
    private void reconnectStoppedVideoOrWriter(String info, boolean needNewDomain) {
        if (previousChannel != null &&
                TimeshiftRuntime.reconnectWriter(previousChannel.getId())) {
            L.log(PLAYER_LOG_TAG, info +
                            " : кольцо активно -> переподключение писателя, плеер не трогаю",
                    "Video Errors");
            return;
        }
        reconnectStoppedVideo(needNewDomain, false);
    }

    /**
     * Measures byte growth over windows of at least five seconds. A new window starts on the first
     * sample or when the counter goes backwards. Example: 100,000 bytes at the window start and
     * 120,000 five seconds later give growth 20,000, which is at least 16,384, so data counts as
     * flowing.
     */
    private void sampleDataFlow() {
        long currentBytes = readBytes();
        if (currentBytes < 0) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        if (dataWindowStartedMs == 0 || currentBytes < dataWindowStartBytes) {
            dataWindowStartedMs = nowMs;
            dataWindowStartBytes = currentBytes;
            dataWindowGrowthBytes = 0;
            dataFlowing = false;
            return;
        }
        if (nowMs - dataWindowStartedMs < STALL_DATA_WINDOW_MS) {
            return;
        }
        dataWindowGrowthBytes = currentBytes - dataWindowStartBytes;
        dataFlowing = dataWindowGrowthBytes >= STALL_DATA_MIN_BYTES;
        dataWindowStartedMs = nowMs;
        dataWindowStartBytes = currentBytes;
    }

    private void resetStallDomainSwitch() {
        stallDomainSwitch.reset();
        stallAttemptBytes = 0;
    }

    private void resetDataFlow() {
        dataWindowStartedMs = 0;
        dataWindowStartBytes = 0;
        dataWindowGrowthBytes = 0;
        dataFlowing = false;
        dataWaitLogged = false;
    }

    /**
     * Returns -1 when there is no player or reading the counter throws. Callers treat a negative
     * value as unknown.
     */
    private long readBytes() {
        try {
            if (player == null) {
                return -1;
            }
            return selectReadBytes(true, super.getReadBytes());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * With timeshift enabled, TimeshiftRuntime.readBytesOr receives the player's own count as its
     * alternative.
     */
    static long selectReadBytes(boolean timeshiftEnabled, long directPlayerBytes) {
        return timeshiftEnabled
                ? TimeshiftRuntime.readBytesOr(directPlayerBytes)
                : directPlayerBytes;
    }

    /**
     * Builds the stall log suffix: the mode, the position, and when a player exists the bytes
     * read, the last window growth, the flow state and the player's input bitrate multiplied by
     * 1024. Failures while reading these values only drop that part.
     */
    private String stallDetails() {
        String mode;
        if (appMode == 2) {
            mode = "медиатека";
        } else if (Utils.isEmpty(urlArchive)) {
            mode = "эфир";
        } else {
            mode = "архив";
        }
        long positionMs = 0;
        try {
            if (player != null && player.playerExo != null) {
                positionMs = player.playerExo.getCurrentPosition();
            }
        } catch (Exception ignored) {
        }
        String network = "";
        try {
            if (player != null) {
                // bytes read, growth over the data window and the input bitrate
                network = " • прочитано " + readBytes() + " Б" +
                        " • за окно +" + dataWindowGrowthBytes + " Б" +
                        " • поток " + (dataFlowing ? "идёт" : "стоит") +
                        " • на входе " + Math.round(player.getInputBitrate() * 1024.0F) + " бит/с";
            }
        } catch (Exception ignored) {
        }
        return mode + " • позиция " + Utils.getTimeStrUI(positionMs) +
                network + " •" + currentUrl;
    }

    private void hideBufferingStatus() {
        AppStatusManager.shared().remove("buffering");
    }

    private void clearPlaybackFailure() {
        AppStatusManager.shared().remove("playback_failed");
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Only activities of the app's base type get the screen-awake request.
     */
    private void keepScreenAwake(boolean awake) {
        if (activity instanceof com.velmevik.ui.activities.base.BaseActivity) {
            ((com.velmevik.ui.activities.base.BaseActivity) activity).applyScreenAwake(awake);
        }
    }

    /**
     * Sets the mode, screen and callback and clears the resume guard's memory before the player is
     * built.
     */
    public void init(int appMode, Activity activity, IAPPlayerCallback callback) {
        Log.w("TEST_CALLBACK_LOG", "set callback");
        this.callback = callback;
        this.activity = activity;
        this.appMode = appMode;
        libraryResume.forget();
        init();
    }

    @Override
    protected String playbackErrorTitle() {
        return IPTVApplication.getStringUI(playbackErrorTitleRes());
    }

    static int playbackErrorTitleRes() {
        return R.string.anyplayer2_dlg_error_playback;
    }

    public IAPPlayerCallback getCallback() {
        return callback;
    }

    public void setCallback(IAPPlayerCallback value) {
        Log.i("TEST_CALLBACK_LOG", "set callback 2");
        callback = value;
    }

    /**
     * Moves the running player to another screen and size without reopening the stream.
     */
    public void changePlayer(Activity newActivity, IAPPlayerCallback newCallback, int x_, int y_) {
        activity = newActivity;
        callback = newCallback;
        setDisplay(x_, y_);
        L.log(PLAYER_LOG_TAG, "changePlayer(): плеер передан новому экрану : поток не трогаем : " +
                        x_ + "x" + y_, "PlayVideo", 1);
    }

    /**
     * Builds the player. For the ExoPlayer path it also registers the listeners that drive this
     * class. Format tracking, error handling, first frame, screen-awake and the state machine all
     * ignore events from a player that has since been replaced.
     */
    public void init() {
        createPlayer();
        if (!player.useVLC()) {
            player.playerExo.addAnalyticsListener(new AnalyticsListener() {

                @Override
                public void onAudioInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
                    AnalyticsListener.super.onAudioInputFormatChanged(eventTime, format, decoderReuseEvaluation);
                    currentAudioFormat = format;
                    // Receivers of this local broadcast learn that the audio format changed. The
                    // format itself is read through getCurrentAudioFormat.
                    Intent intent = new Intent("audioInputFormatChanged");
                    LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).sendBroadcast(intent);
                }

                @Override
                public void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
                    AnalyticsListener.super.onVideoInputFormatChanged(eventTime, format, decoderReuseEvaluation);
                    currentVideoFormat = format;
                }
            });

            // Passing true lets ExoPlayer handle audio focus itself. Playback starts as soon as
            // media is ready, and the built-in controller stays hidden.
            player.playerExo.setAudioAttributes(AudioAttributes.DEFAULT, true);
            player.playerExo.setPlayWhenReady(true);
            player.playerExo.setRepeatMode(Player.REPEAT_MODE_OFF);
            player.playerViewExo.refreshDrawableState();
            player.playerViewExo.requestFocus();
            player.playerViewExo.setPlayer(player.playerExo);
            player.playerViewExo.setUseController(false);
            Project.getProject().getVolumeManager().setPlayer(context, player);
            // The event logger is attached only when PlayerEventLogPolicy allows it for the build
            // type and diagnostic setting.
            if (PlayerEventLogPolicy.shouldAttach(
                    BuildConfig.DEBUG,
                    DiagReporter.isEnabled())) {
                player.playerExo.addAnalyticsListener(new APEventLogger());
            }

            Player playbackSource = player.playerExo;
            player.playerExo.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(PlaybackException error) {
                    Player.Listener.super.onPlayerError(error);
                    if (!isCurrentPlaybackPlayer(playbackSource)) {
                        return;
                    }
                    hideBufferingStatus();
                    handlePlayException(error);
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if (!isCurrentPlaybackPlayer(playbackSource)) {
                        return;
                    }
                    // This listener stops the watchdog synchronously on idle or end. The analytics
                    // listener below does the rest of the state handling on the UI thread.
                    if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
                        stopStallWatchdog(false);
                    }
                }

                @Override
                public void onRenderedFirstFrame() {
                    if (!isCurrentPlaybackPlayer(playbackSource)) {
                        return;
                    }
                    // The first frame sets the picture baseline, tells the library resume guard
                    // that the film is really playing, and clears every stall state.
                    markPictureProgress();
                    if (appMode == 2) {
                        libraryResume.onFirstFrame(urlLibrary);
                    }
                    finishStallRecovery();
                }

                @Override
                public void onIsPlayingChanged(boolean playing) {
                }

                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    if (!isCurrentPlaybackPlayer(playbackSource)) {
                        return;
                    }
                    keepScreenAwake(playWhenReady);
                }
            });
            // Applies the current playWhenReady at once, since the listener reacts only to later
            // changes.
            keepScreenAwake(playbackSource.getPlayWhenReady());
            Log.i("progres_log", "init(boolean isLive)");
            // onAudioUnderrun and onAudioSinkError feed the player's counters. onAudioCodecError
            // is only logged. onPlaybackStateChanged is moved to the UI thread and drives the
            // stream's state machine.
            player.playerExo.addAnalyticsListener(new AnalyticsListener() {
                @Override
                public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
                    if (!isCurrentPlaybackPlayer(playbackSource) || player == null) {
                        return;
                    }
                    player.recordAudioUnderrun();
                }

                @Override
                public void onAudioSinkError(EventTime eventTime, Exception audioSinkError) {
                    if (!isCurrentPlaybackPlayer(playbackSource) || player == null) {
                        return;
                    }
                    player.recordAudioSinkError();
                }

                @Override
                public void onAudioCodecError(EventTime eventTime, Exception audioCodecError) {
                    L.log(PLAYER_LOG_TAG, "onAudioCodecError(): Error! : ex = " +
                            audioCodecError.getMessage() + " : url = " + currentUrl,
                            "Video Errors", 4);
                }

                @Override
                public void onPlaybackStateChanged(EventTime eventTime, int state) {
                    AnalyticsListener.super.onPlaybackStateChanged(eventTime, state);
                    Log.i("TEST_ERROR", "state " + state);
                    activity.runOnUiThread(() -> {
                        if(!isCurrentPlaybackPlayer(playbackSource)) {
                            return;
                        }
                        if(player == null) {
                            return;
                        }
                        // The player returns whether this buffering follows a seek caused by a
                        // bitrate change, so the stall log can keep the two apart.
                        boolean isSeekAfterBitrateChange = player.onPlaybackStateChanged(state);
                        onStallLogPlaybackState(state, isSeekAfterBitrateChange);
                        if (state == Player.STATE_BUFFERING) {
                            player.addBuffering();
                        }
                        // Idle hides the progress indicator and stops the reconnect timer and
                        // watchdog. During an automatic reconnect the buffering banner is kept
                        // across the reopen.
                        if (state == Player.STATE_IDLE) {
                            if(callback != null) {
                                callback.showProgress(false);
                            }
                            if (!automaticReconnectInitiation) {
                                hideBufferingStatus();
                            }
                            stopReconnectTimer();
                            stopStallWatchdog(false);
                        } else if(state == Player.STATE_BUFFERING) {
                            lastPlaybackPositionMs = eventTime.currentPlaybackPositionMs;
                            Log.v("TAG_LOG", "STATE_BUFFERING - showProgress: " + callback);
                            showBufferingStatusImmediately();
                            startReconnectTimer(activity);
                            startStallWatchdog();
                        }
                        else if(state == Player.STATE_READY) {
                            lastStateEndedVideoId = 0;
                            selectAudioTrackByDefault(getAudioTrackIdByAppLanguage());
                            selectDisplayMode();
                            // In archive, becoming ready at a position earlier than where
                            // buffering began restarts the archive at the computed wall time.
                            // Example: buffering at 120,000 ms and ready at 0 trigger
                            // playStoppedVideo.
                            if (lastPlaybackPositionMs > eventTime.currentPlaybackPositionMs) {
                                if(!Utils.isEmpty(urlArchive)) {
                                    if(lastPlaybackPositionMs > 0) {
                                        L.log(PLAYER_LOG_TAG, "playStoppedVideo(): ready ", "PlayVideo", 4);
                                        playStoppedVideo(false, true, false);
                                    }
                                }
                            }
                        }
                        else if(state == Player.STATE_ENDED) {
                            if(callback != null) {
                                callback.showProgress(false);
                            }
                            hideBufferingStatus();
                            stopReconnectTimer();
                            stopStallWatchdog(false);
                            // A library film ends for the viewer. A live or archive stream first
                            // goes to the ring handling, and otherwise the current channel is
                            // reopened.
                            if (appMode == 2) {
                                if(callback != null) {
                                    callback.onVideoEnd();
                                }
                            }
                            else {
                                if (reopenRingAfterEndOfStream()) {
                                    return;
                                }
                                ChannelItem currentChannel = ChannelsManager.shared().getCurrentChannel();
                                if(currentChannel != null) {
                                    lastStateEndedVideoId = currentChannel.getId();
                                    L.log(PLAYER_LOG_TAG, "playStoppedVideo(): ready2 ", "PlayVideo", 4);
                                    playStoppedVideo(false, true, false);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    synchronized void stopSelectAudioTimer() {
        if (selectAudioReconnect != null) {
            selectAudioReconnect.cancel();
            selectAudioReconnect = null;
        }
    }

    public long getDuration() {
        if (player == null) {
            return 0;
        }
        return player.getDuration();
    }

    /**
     * A parked replacement position takes priority and is consumed once: the player is created if
     * needed and the archive plays from that position. Otherwise a missing player is rebuilt and
     * the stopped stream restarted. With a player present nothing else happens.
     */
    public void resume() {
        L.log(PLAYER_LOG_TAG, "resume(): resume player", "PlayVideo");
        LiveSession.resumed(this);
        if (replacementArchivePositionMs > 0) {
            long replacementPosition = replacementArchivePositionMs;
            replacementArchivePositionMs = 0;
            if (player == null) {
                init();
            }
            setVideoTime(replacementPosition, "resume replacement");
            setVideoTimeStart(replacementPosition, "resume replacement");
            L.log(PLAYER_LOG_TAG, "resume(): ARCHIVE replacement : -> playVideoArchive()",
                    "PlayVideo", 1);
            playVideoArchive("resume replacement", false, false);
            return;
        }
        if (player == null) {
            init();
            L.log(PLAYER_LOG_TAG, "resume(): ~4~ : -> playStoppedVideo()", "PlayVideo", 4);
            playStoppedVideo(false, false, false);
        }
    }

    /**
     * Pauses the player and notifies the callback: a pause event in library mode, a time refresh
     * otherwise. Without a player only the error is logged and pauseFlag is left as it was.
     */
    public void setVideoPause() {
        if (player == null) {
            L.log(PLAYER_LOG_TAG, "setVideoPause(): Error! : player = null : -> return : " +
                    currentUrl, "PlayVideo", 4);
            return;
        }
        pauseFlag = true;
        if (appMode == 2) {
            player.pause();
            L.log(PLAYER_LOG_TAG, "setVideoPause(): PAUSE : appMode = LIBRARY : -> callback.onVideoPause()",
                    "PlayVideo", 3);
            if (callback != null) {
                callback.onVideoPause();
            }
        }
        else {
            player.pause();
            if(callback != null) {
                callback.updateVideoTimeUI("PAUSE");
            }
        }
    }

    /**
     * An explicit play also clears any pause that was meant to survive a reconnect.
     */
    public void setVideoPlay() {
        if (player == null) {
            L.log(PLAYER_LOG_TAG, "setVideoPlay(): Error! : player = null || player.getPlayer() = null : " +
                    "-> return : " + currentUrl, "PlayVideo", 4);
            return;
        }
        L.log(PLAYER_LOG_TAG, "setVideoPlay(): PLAY : player.play()", "PlayVideo", 3);
        pauseSurvivesReconnect = false;
        pauseFlag = false;
        player.play();
    }

    /**
     * Reopens whatever was playing: live for a playlist channel without archive, archive at the
     * wall time just reached, or the library film at its resume position. needSoftwareDecoder asks
     * for a software decoder on the next open only.
     */
    @Override
    public void playStoppedVideo(boolean needNewDomain, boolean statisticsAnalyze, boolean needSoftwareDecoder) {
        stopWaitingForNewDownload();
        if (needSoftwareDecoder) {
            preferSoftwareVideoOnce = true;
        }
        if (player == null) {
            L.log(PLAYER_LOG_TAG, "playStoppedVideo(): ~1~ : needNewDomain = " + needNewDomain +
                    " : Error! : player = null : -> return" + currentUrl, "PlayVideo", 4);
            return;
        }
        if (appMode != 1 && appMode != 2) {
            L.log(PLAYER_LOG_TAG, "playStoppedVideo(): ~2~ : needNewDomain = " + needNewDomain +
                    " : Error! : !PLAYLIST && !LIBRARY : appMode = " + appMode +
                    " : -> return" + currentUrl, "PlayVideo", 4);
            return;
        }
        if (appMode == 1) {
            if(!ChannelsManager.shared().hasCurrentChannel()) {
                L.log(PLAYER_LOG_TAG, "playStoppedVideo(): ~3~ : needNewDomain = " + needNewDomain +
                        " : Error! : PLAYLIST && currentChannel = null : -> return" + currentUrl,
                        "PlayVideo", 4);
                return;
            }
            if (Utils.isEmpty(urlArchive)) {
                L.log(PLAYER_LOG_TAG, "playStoppedVideo(): ~4~ : needNewDomain = " + needNewDomain +
                        " : LIVE : -> playVideoLive()" + currentUrl, "PlayVideo", 1);
                playVideoLive("playStoppedVideo()", needNewDomain, statisticsAnalyze);
                return;
            }
            else {
                // The archive wall time is the stream start plus the player position. Example:
                // videoTimeStart 5,000,000 ms and position 65,000 ms give 5,065,000 ms.
                long playerCurrentPosition = player.getCurrentPosition();
                videoTime = videoTimeStart + playerCurrentPosition;
                L.log(PLAYER_LOG_TAG, "playStoppedVideo(): ~5~ : needNewDomain = " + needNewDomain +
                        " : ARCHIVE : vt start ( " + videoTimeStart +
                        " ) + player position ( " + playerCurrentPosition +
                        " ) = vt = " + videoTime, "PlayVideo", 1);
                L.log(PLAYER_LOG_TAG, "playStoppedVideo(): ~6~ : needNewDomain = " + needNewDomain +
                        " : ARCHIVE : -> playVideoArchive()" + currentUrl, "PlayVideo", 1);
                // The flag is cleared first so playVideoArchive opens the stream instead of only
                // preparing it.
                pauseFlag = false;
                playVideoArchive("playStoppedVideo()", needNewDomain, statisticsAnalyze);
            }
        }
        else {
            if (Utils.isEmpty(urlLibrary)) {
                L.log(PLAYER_LOG_TAG, "playStoppedVideo(): ~7~ : needNewDomain = " + needNewDomain +
                        " : Error! : LIBRARY && urlLibrary = null : -> return" + currentUrl,
                        "PlayVideo", 4);
                return;
            }
            long videoTimeLib = player.getCurrentPosition();
            long savedLibraryPosition = libraryResume.savedPositionFor(urlLibrary);
            L.log(PLAYER_LOG_TAG, "playStoppedVideo(): ~8~ : needNewDomain = " + needNewDomain +
                            " : LIBRARY : vt = " + videoTimeLib +
                            " : last lib pos = " + savedLibraryPosition +
                            " : защита = " + (libraryResume.isProtected() ? "да" : "нет") +
                            currentUrl,
                    "PlayVideo", 1);
            // The position saved by the resume guard wins over the player's current one.
            videoTimeLib = libraryReconnectPosition(videoTimeLib, savedLibraryPosition);
            L.log(PLAYER_LOG_TAG, "playStoppedVideo(): ~9~ : needNewDomain = " + needNewDomain +
                    " : LIBRARY : vt = " + videoTimeLib +
                    " : -> playVideo(videoTimeLib)", "PlayVideo", 1);
            playVideo("playStoppedVideo()", needNewDomain, videoTimeLib, statisticsAnalyze);
        }
    }

    // Prefers the saved position, falls back to the current one; never negative.
    static long libraryReconnectPosition(long currentPosition, long savedPosition) {
        // Example: saved 120,000 gives 120,000; saved -1 and current 45,000 give 45,000; saved -1
        // and current -5 give 0.
        return Math.max(0, savedPosition >= 0 ? savedPosition : currentPosition);
    }

    /**
     * Marks the reopen as automatic for its whole duration, so counters, banners and the stall-log
     * session survive it. The pause is carried over when ReconnectPause says a reconnect does not
     * resume a paused stream.
     */
    @Override
    public void reconnectStoppedVideo(boolean needNewDomain, boolean needSoftwareDecoder) {
        automaticReconnectInitiation = true;
        pauseSurvivesReconnect = !ReconnectPause.resumesPlayback(true, pauseFlag);
        try {
            if (player != null) {
                player.addBuffering();
            }
            playStoppedVideo(needNewDomain, false, needSoftwareDecoder);
        }
        finally {
            // Cleared in finally so a throwing reopen cannot leave later viewer actions looking
            // automatic. The buffering banner is kept only while a watchdog is running.
            automaticReconnectInitiation = false;
            if (stallRunnable == null) {
                hideBufferingStatus();
            }
        }
    }


    public void playVideoLive(String info, boolean statisticsAnalyze) {
        playVideoLive(info, false, statisticsAnalyze);
    }

    /**
     * Estimates the outgoing stream's input bitrate from the bytes read over the buffered media
     * time. Example: 11,250,000 bytes over 30,000 ms give 11,250,000 × 8 / 1024 × 1000 / 30,000 =
     * 2929 kbps. Samples under 30 s of media, with no byte count or a non-positive result are
     * ignored.
     */
    private void rememberInputBitrate() {
        if (player == null || player.playerExo == null) {
            return;
        }
        long bufferedPositionMs = player.playerExo.getBufferedPosition();
        long currentBytes = readBytes();
        if (bufferedPositionMs < BITRATE_MIN_MEDIA_MS || currentBytes <= 0) {
            return;
        }
        int bitrateKbps = (int) (currentBytes * 8.0 / 1024.0 * 1000.0 / bufferedPositionMs);
        if (bitrateKbps <= 0) {
            return;
        }
        measuredBitrateKbps = bitrateKbps;
        measuredBitrateChannelId = channelId;
    }

    /**
     * Switches to live for the current channel and opens it from position 0. A missing player is
     * created, and a missing player or channel shows a failure instead.
     */
    public void playVideoLive(String info, boolean  needNewDomain, boolean statisticsAnalyze) {
        // Runs first, while the stream being replaced still reports its byte count and buffer.
        rememberInputBitrate();
        urlArchive = "";
        if (player == null) {
            L.log(PLAYER_LOG_TAG, "* playVideoLive(): " + info + " : Error! : player = null : -> createPlayer() : " +
                    currentUrl, "PlayVideo", 4);
            createPlayer();
        }
        if (player == null) {
            L.log(PLAYER_LOG_TAG, "* playVideoLive(): " + info + " : Error! : player = null : -> центр кадра : " +
                    currentUrl, "PlayVideo", 4);
            showPlaybackFailure(IPTVApplication.getStringUI(R.string.failed_to_start_player));
            return;
        }
        ChannelItem channel = ChannelsManager.shared().getCurrentChannel();
        if(channel == null) {
            L.log(PLAYER_LOG_TAG, "* playVideoLive(): " + info + " : Error! : channel = null : -> центр кадра : "
                    + currentUrl, "PlayVideo", 4);
            showPlaybackFailure(IPTVApplication.getStringUI(R.string.failed_to_current_channel));
            return;
        }
        // Buffering diagnostics are reset only when the channel changes.
        if(channelId != channel.getId()) {
            resetBufferingDiagnostics();
        }
        channelId = channel.getId();
        TVProgramItem tvProgramLive = ChannelsManager.shared().getCurrentChannel().getTVProgramLive();
        if (tvProgramLive != null) {
            L.log(PLAYER_LOG_TAG, "* playVideoLive(): " + info + " : LIVE : " +
                    Utils.getCIN(channel) + " : " + Utils.getShortTvProgramTitle(tvProgramLive) + " : -> playVideo()", "PlayVideo", 3);
        }
        else {
            L.log(PLAYER_LOG_TAG, "* playVideoLive(): " + info + " : LIVE : " +
                    Utils.getCIN(channel)+ " : tvProgramLive = null : -> playVideo()", "PlayVideo", 3);
        }
        playVideo("playVideoLive()", needNewDomain, 0, statisticsAnalyze);
    }

    public void playVideoArchive(String info, boolean statisticsAnalyze) {
        playVideoArchive(info, false, statisticsAnalyze);
    }

    /**
     * Opens the current channel's archive at videoTime. If the target is already buffered in the
     * same archive stream it only seeks; otherwise it builds a new archive URL from the channel
     * URL. A paused archive only prepares urlArchive and the time window.
     */
    public void playVideoArchive(String info, boolean needNewDomain, boolean statisticsAnalyze) {
        rememberInputBitrate();
        if (player == null) {
            L.log(PLAYER_LOG_TAG, "~ playVideoArchive(): " + info + " : Error! : player = null : -> центр кадра" +
                    currentUrl, "PlayVideo", 4);
            showPlaybackFailure(IPTVApplication.getStringUI(R.string.failed_to_start_player));
            return;
        }
        ChannelItem channel = ChannelsManager.shared().getCurrentChannel();
        if(channel == null) {
            L.log(PLAYER_LOG_TAG, "~ playVideoArchive(): " + info + " : Error! : channel = null : -> центр кадра" +
                    currentUrl, "PlayVideo", 4);
            showPlaybackFailure(IPTVApplication.getStringUI(R.string.failed_to_current_channel));
            return;
        }
        resetBufferingDiagnostics();
        channelId = channel.getId();
        TVProgramItem tvProgram = channel.getTVProgramArchive(videoTime);
        if(tvProgram == null) {
            L.log(PLAYER_LOG_TAG, "~ playVideoArchive(): " + info + " : Error! : tvProgram = null : -> return" +
                    currentUrl, "PlayVideo", 4);
            return;
        }
        // The in-buffer seek is tried only when no new domain is needed and the viewer is not
        // paused. It still updates the programme end.
        if (!needNewDomain && !pauseFlag && seekWithinArchiveStream(info, channel, tvProgram)) {
            setVideoTimeEnd(tvProgram.getStop());
            archiveScrollFlag = false;
            return;
        }
        setVideoTimeStart(videoTime, "Player playVideoArchive()");
        setVideoTimeEnd(tvProgram.getStop());
        archiveScrollFlag = false;
        long programStart = tvProgram.getStart();
        ProgressItem progressItem = Utils.getProgressInfo(programStart, tvProgram.getStop(), videoTime);
        // The template takes whole seconds. Example: videoTimeStart 1,000,000,000 ms gives
        // 1,000,000 in archive-%d-now.ts or timeshift_abs-%d.ts, chosen by the
        // player_archive_video setting.
        long start = videoTimeStart / 1000;

        String playVideoSign;
        String playVideoType = Project.getProject().getDBManager().getSettingsValue("player_archive_video");
        if (playVideoType.contentEquals("MPEG")) {
            playVideoSign = Utils.getString("timeshift_abs-%d.ts", start);
        }
        else {
            playVideoSign = Utils.getString("archive-%d-now.ts", start);
        }
        // Remembered so startPreparedURL can mark which template the opened stream uses.
        archivePendingSign = playVideoType.contentEquals("MPEG") ?
                "timeshift_abs-%d.ts" : "archive-%d-now.ts";
        // Either stream token of the channel URL is replaced, so both its MPEG-TS and HLS forms
        // become the archive URL.
        urlArchive = channel.getUrl().replace("mpegts", playVideoSign).replace("index.m3u8", playVideoSign);
        L.log(PLAYER_LOG_TAG, "~ playVideoArchive(): " + info + " : start = " +
                        Utils.getUnixTime(programStart) + " : " + Utils.getCIN(channel) + " : " +
                        Utils.getShortTvProgramTitle(tvProgram) + " : " + playVideoType +
                        " : " + Utils.sanitizeStreamUrlForLog(urlArchive),
                "PlayVideo", 3);
        L.log(PLAYER_LOG_TAG, "~ playVideoArchive(): " + info +
                        " : vt start = vt = " + Utils.getUnixTime(videoTime) +
                        " : passed = " + Utils.getSV(progressItem.getPassed()) + " = " + progressItem.getPassedStr() +
                        " : progress = " + progressItem.getProgressStr(),
                "PlayVideo", 3);
            if (pauseFlag) {
                L.log(PLAYER_LOG_TAG, "~ playVideoArchive(): pauseFlag = true : -> return", "PlayVideo");
                return;
            }
        playVideo("playVideoArchive()", needNewDomain, 0, statisticsAnalyze);
    }

    /**
     * Seeks inside the current archive stream when the target is already buffered. Player, archive
     * URL, channel and template must match the open stream and the player must be ready. Example:
     * stream start 1,000,000 and videoTime 1,045,000 give target 45,000. Position 60,000, back
     * buffer 30,000 and buffered end 90,000 give the window [32,000..89,000], so it seeks.
     */
    private boolean seekWithinArchiveStream(String info, ChannelItem channel, TVProgramItem tvProgram) {
        String suffix = "~ " + "seekWithinArchiveStream(): " + info + " : ";
        if (player == null || player.playerExo == null || Utils.isEmpty(urlArchive) ||
                archiveStreamStartMs <= 0) {
            return false;
        }
        if (archiveStreamChannelId != channel.getId()) {
            return false;
        }
        String playVideoSign = Project.getProject().getDBManager()
                .getSettingsValue("player_archive_video")
                .contentEquals("MPEG") ?
                "timeshift_abs-%d.ts" : "archive-%d-now.ts";
        if (!playVideoSign.contentEquals(archiveStreamSign)) {
            return false;
        }
        if (player.playerExo.getPlaybackState() != Player.STATE_READY) {
            return false;
        }
        long backBufferMs = AnyPlayer2Buffer.backBufferMs();
        long currentPosition = player.playerExo.getCurrentPosition();
        long bufferedPosition = player.playerExo.getBufferedPosition();
        long targetPosition = videoTime - archiveStreamStartMs;
        long bufferLow = Math.max(0, currentPosition - backBufferMs + ARCHIVE_SEEK_BACK_MARGIN_MS);
        long bufferHigh = bufferedPosition - ARCHIVE_SEEK_FWD_MARGIN_MS;
        if (targetPosition < bufferLow || targetPosition > bufferHigh) {
            L.log(PLAYER_LOG_TAG, suffix + "мимо буфера : target = " + targetPosition +
                    " ms : окно = [" + bufferLow + ".." + bufferHigh +
                    "] ms : позиция = " + currentPosition + " : загружено до = " + bufferedPosition +
                    " : назад-буфер = " + backBufferMs + " ms : -> новая ссылка",
                    "PlayVideo", 3);
            return false;
        }
        // Keeps videoTimeStart at the stream's position-0 time, so later sums of start and
        // position stay correct.
        setVideoTimeStart(archiveStreamStartMs, "BUF-003 seekWithinArchiveStream()");
        player.seekTo(targetPosition);
        player.play();
        pauseFlag = false;
        L.log(PLAYER_LOG_TAG, suffix + "в буфере : target = " + targetPosition +
                " ms : окно = [" + bufferLow + ".." + bufferHigh + "] ms : позиция = " +
                currentPosition + " : загружено до = " + bufferedPosition +
                " : назад-буфер = " + backBufferMs + " ms : " + Utils.getCIN(channel) + " : " +
                Utils.getShortTvProgramTitle(tvProgram) + " : seekable = " +
                player.playerExo.isCurrentMediaItemSeekable() +
                " : duration = " + player.playerExo.getDuration(), "PlayVideo", 3);
        verifyArchiveSeek(targetPosition, videoTime, readBytes());
        return true;
    }

    /**
     * After 2.5 s, checks that an in-buffer archive seek landed. Example: target 50,000 and
     * position 45,000 give 49,000 < 50,000, a miss. A miss rebuilds the archive URL at the seek's
     * wall time with the in-buffer path disabled, and passes true as statisticsAnalyze.
     */
    private void verifyArchiveSeek(long targetPosition, long seekVideoTime, long startBytes) {
        int generation = archiveSeekGeneration + 1;
        archiveSeekGeneration = generation;
        stallHandler.postDelayed(() -> {
            if (generation != archiveSeekGeneration) {
                return;
            }
            if (player == null || player.playerExo == null) {
                return;
            }
            long currentPosition = player.playerExo.getCurrentPosition();
            L.log(PLAYER_LOG_TAG, "~ verifyArchiveSeek(): позиция = " + currentPosition +
                            " ms : target = " + targetPosition + " ms : из сети за " +
                            ARCHIVE_SEEK_VERIFY_DELAY_MS + " ms = " +
                            ((readBytes() - startBytes) / 1024) + " KB",
                    "PlayVideo", 3);
            if (currentPosition + ARCHIVE_SEEK_VERIFY_TOLERANCE_MS >= targetPosition) {
                return;
            }
            L.log(PLAYER_LOG_TAG, "~ verifyArchiveSeek(): промах : позиция = " +
                            currentPosition + " ms < target = " + targetPosition +
                            " ms : -> новая ссылка",
                    "PlayVideo", 1);
            setVideoTime(seekVideoTime, "verifyArchiveSeek()");
            archiveStreamStartMs = 0;
            playVideoArchive("verifyArchiveSeek()", true);
        }, ARCHIVE_SEEK_VERIFY_DELAY_MS);
    }

    /**
     * Moves ring play by seekMs. It returns false when the ring cannot be controlled, and true
     * when the seek was handled: stopped at the recording's edge, sought inside the buffer, or
     * handed to a reopen.
     */
    public boolean seekTimeshift(long seekMs) {
        if (player == null || player.playerExo == null) {
            return false;
        }
        if (appMode != 1 || !Utils.isEmpty(urlArchive)) {
            return false;
        }
        // Only a stream that really comes from this channel's ring can be moved.
        if (timeshiftStreamChannelId == 0 || timeshiftStreamChannelId != channelId) {
            return false;
        }
        TimeshiftSeekMachine.Snapshot before = timeshiftSnapshot();
        if (before == null) {
            L.log(PLAYER_LOG_TAG, "% seekTimeshift(): кольцо ещё не читается : -> return",
                    "PlayVideo", 3);
            return false;
        }
        TimeshiftSeekMachine.SeekPlan target = timeshiftMachine.planSeek(seekMs, before);
        if (target.getKind() == TimeshiftSeekMachine.SeekKind.UNAVAILABLE) {
            L.log(PLAYER_LOG_TAG, "% seekTimeshift(): кольцо ещё не читается : -> return",
                    "PlayVideo", 3);
            return false;
        }
        long targetWallClock = target.getTargetWallClockMs();
        setVideoTime(targetWallClock, "seekTimeshift()");
        String suffix = "% seekTimeshift(): " + (seekMs >= 0 ? "+" : "") + (seekMs / 1000) + " с : ";
        // At the edge only videoTime moves; the stream itself is left alone.
        if (target.getKind() == TimeshiftSeekMachine.SeekKind.AT_EDGE) {
            L.log(PLAYER_LOG_TAG, suffix + "упор в край записи : окно = [" + before.getOldestMs() +
                            ".." + before.getNewestMs() + "] : позиция = " + before.getPositionMs(),
                    "PlayVideo", 3);
            return true;
        }
        long targetPosition = target.getTargetPositionMs();
        // Only a FAST plan may seek inside the player's buffer. A failed in-buffer attempt and
        // every other plan reopen the ring at the target wall time.
        if (target.getKind() == TimeshiftSeekMachine.SeekKind.FAST &&
                seekWithinTimeshiftStream(suffix, targetPosition, before.getPositionMs(), targetWallClock)) {
            return true;
        }
        return requestTimeshiftReopen(suffix, targetWallClock);
    }

    /**
     * Combines the reader anchor, the player position clamped to 0 or more, the recorded window
     * and the current elapsed-realtime clock. It is null when there is no player or the channel
     * has no recorded window.
     */
    private TimeshiftSeekMachine.Snapshot timeshiftSnapshot() {
        if (player == null || player.playerExo == null) {
            return null;
        }
        long[] recorded = TimeshiftRuntime.recordedWindowMs(channelId);
        if (recorded == null) {
            return null;
        }
        long[] anchor = TimeshiftRuntime.readerAnchorSnapshot(channelId);
        return new TimeshiftSeekMachine.Snapshot(
                anchor[0],
                anchor[1],
                Math.max(0, player.playerExo.getCurrentPosition()),
                recorded[0],
                recorded[1],
                android.os.SystemClock.elapsedRealtime());
    }

    /**
     * Reopens at once when the machine allows it. Otherwise one delayed reopen is scheduled, at
     * whatever target the machine holds when the delay ends, so several quick seeks end in a
     * single reopen.
     */
    private boolean requestTimeshiftReopen(String suffix, long targetWallClockMs) {
        TimeshiftSeekMachine.Reopen decision = timeshiftMachine.requestReopen(
                targetWallClockMs, android.os.SystemClock.elapsedRealtime());
        if (decision.getKind() == TimeshiftSeekMachine.ReopenKind.NOW) {
            return reopenTimeshiftAt(suffix, targetWallClockMs);
        }
        int generation = timeshiftReopenGeneration + 1;
        timeshiftReopenGeneration = generation;
        int expectedChannelId = channelId;
        L.log(PLAYER_LOG_TAG, suffix + "переоткрытие сведено : цель = " +
                        Utils.getUnixTime(targetWallClockMs) + " : через " + decision.getDelayMs() + " мс",
                "PlayVideo", 3);
        stallHandler.postDelayed(() -> {
            if (generation != timeshiftReopenGeneration) {
                return;
            }
            if (player == null || player.playerExo == null || channelId != expectedChannelId) {
                return;
            }
            if (timeshiftStreamChannelId == 0 || timeshiftStreamChannelId != channelId) {
                return;
            }
            // Long.MIN_VALUE means the machine no longer holds a deferred target, for instance
            // because a newer reopen already ran.
            long latestTarget = timeshiftMachine.deferredTarget();
            if (latestTarget == Long.MIN_VALUE) {
                return;
            }
            reopenTimeshiftAt("% requestTimeshiftReopen(): ", latestTarget);
        }, decision.getDelayMs());
        return true;
    }

    /**
     * Same window rule as archive seeks. Example: position 40,000, back buffer 30,000 and buffered
     * end 70,000 give [12,000..69,000]. A target outside it is refused so the caller reopens the
     * ring.
     */
    private boolean seekWithinTimeshiftStream(String suffix, long targetPosition, long currentPosition, long targetWallClock) {
        if (player.playerExo.getPlaybackState() != Player.STATE_READY) {
            return false;
        }
        long backBufferMs = AnyPlayer2Buffer.backBufferMs();
        long bufferedPosition = player.playerExo.getBufferedPosition();
        long bufferLow = Math.max(0, currentPosition - backBufferMs + ARCHIVE_SEEK_BACK_MARGIN_MS);
        long bufferHigh = bufferedPosition - ARCHIVE_SEEK_FWD_MARGIN_MS;
        if (targetPosition < bufferLow || targetPosition > bufferHigh) {
            L.log(PLAYER_LOG_TAG, suffix + "мимо буфера : target = " + targetPosition +
                            " ms : окно = [" + bufferLow + ".." + bufferHigh + "] ms : позиция = " +
                            currentPosition + " : загружено до = " + bufferedPosition +
                            " : -> переоткрытие кольца",
                    "PlayVideo", 3);
            return false;
        }
        player.seekTo(targetPosition);
        player.play();
        pauseFlag = false;
        L.log(PLAYER_LOG_TAG, suffix + "в буфере : target = " + targetPosition +
                        " ms : окно = [" + bufferLow + ".." + bufferHigh + "] ms : позиция = " +
                        currentPosition + " : загружено до = " + bufferedPosition +
                        " : назад-буфер = " + backBufferMs + " ms",
                "PlayVideo", 3);
        verifyTimeshiftSeek(targetPosition, targetWallClock);
        return true;
    }

    /**
     * TimeshiftRuntime.seekUrl returns null once the channel's ring is gone, and issueRingReopen
     * reports that case as a failure.
     */
    private boolean reopenTimeshiftAt(String suffix, long targetWallClockMs) {
        String url = TimeshiftRuntime.seekUrl(channelId, targetWallClockMs);
        return issueRingReopen(suffix, url, targetWallClockMs, Long.MIN_VALUE);
    }

    // Reopens the ring stream at the target. token == Long.MIN_VALUE marks a commanded
    // reopen, any other token an end-of-stream handoff.
    private boolean issueRingReopen(String suffix, String url, long targetWallClockMs, long token) {
        if (url == null) {
            L.log(PLAYER_LOG_TAG, suffix + "кольцо этого канала больше не активно" +
                            " : -> поток не трогаю", "PlayVideo", 1);
            timeshiftMachine.onIssueFailed();
            return false;
        }
        long anchorMs = TimeshiftRuntime.readerAnchorSnapshot(channelId)[0];
        long nowMs = android.os.SystemClock.elapsedRealtime();
        // The machine records a commanded reopen and an end-of-stream handoff differently, and
        // both anchor on the reader's current position.
        if (token == Long.MIN_VALUE) {
            timeshiftMachine.onIssued(targetWallClockMs, anchorMs, nowMs);
        } else {
            timeshiftMachine.onEndOfStreamIssued(token, targetWallClockMs, anchorMs, nowMs);
        }
        timeshiftReopenGeneration++;
        // A paused timeshift stays paused after the reopen: the pause point moves to the target
        // and pauseFlag is set before the stream is replaced.
        boolean pausedAfterReplacement = timeshiftPausedWallClockMs != Long.MIN_VALUE;
        if (pausedAfterReplacement) {
            timeshiftPausedWallClockMs = targetWallClockMs;
            pauseFlag = true;
        }
        L.log(PLAYER_LOG_TAG, suffix + "переоткрытие кольца : "
                        + Utils.sanitizeStreamUrlForLog(url)
                        + (pausedAfterReplacement ? " : на паузе" : ""),
                "PlayVideo", 3);
        playURL(url, false, 0, false, false);
        // Checked again because startPreparedURL clears the pause point when the ring session
        // changed; in that case the new stream is not paused.
        if (pausedAfterReplacement && timeshiftPausedWallClockMs != Long.MIN_VALUE) {
            setVideoPause();
        }
        return true;
    }

    /**
     * Example: target 100,000 accepts positions from 96,000 to 106,500, that is 4000 short up to
     * the 2500 ms delay plus 4000 past.
     */
    static boolean timeshiftSeekLanded(long landedPositionMs, long targetPositionMs) {
        long delta = landedPositionMs - targetPositionMs;
        // Playback keeps moving the position forward after the seek, so the
        // acceptance range is asymmetric.
        return delta >= -ARCHIVE_SEEK_VERIFY_TOLERANCE_MS &&
                delta <= ARCHIVE_SEEK_VERIFY_DELAY_MS + ARCHIVE_SEEK_VERIFY_TOLERANCE_MS;
    }

    // Reopens the ring when an in-buffer seek did not land near its target.
    private void verifyTimeshiftSeek(long targetPosition, long targetWallClock) {
        // Uses the same generation counter as archive verification, so only the newest seek of
        // either kind is checked.
        int generation = archiveSeekGeneration + 1;
        archiveSeekGeneration = generation;
        stallHandler.postDelayed(() -> {
            if (generation != archiveSeekGeneration) {
                return;
            }
            if (player == null || player.playerExo == null) {
                return;
            }
            if (timeshiftStreamChannelId == 0 || timeshiftStreamChannelId != channelId) {
                return;
            }
            long currentPosition = player.playerExo.getCurrentPosition();
            if (timeshiftSeekLanded(currentPosition, targetPosition)) {
                return;
            }
            L.log(PLAYER_LOG_TAG, "% verifyTimeshiftSeek(): промах : позиция = " +
                            currentPosition + " ms : ожидалось [" +
                            (targetPosition - ARCHIVE_SEEK_VERIFY_TOLERANCE_MS) + ".." +
                            (targetPosition + ARCHIVE_SEEK_VERIFY_DELAY_MS +
                                    ARCHIVE_SEEK_VERIFY_TOLERANCE_MS) +
                            "] ms : -> переоткрытие кольца",
                    "PlayVideo", 1);
            requestTimeshiftReopen("% verifyTimeshiftSeek(): ", targetWallClock);
        }, ARCHIVE_SEEK_VERIFY_DELAY_MS);
    }

    /**
     * Timeshift controls need an ExoPlayer, playlist live mode, the player's channel as the
     * current channel and a readable ring. The final decision is left to TimeshiftControls.
     */
    public boolean isTimeshiftControlAvailable() {
        if (player == null || player.playerExo == null) {
            return false;
        }
        if (appMode != 1 || !Utils.isEmpty(urlArchive)) {
            return false;
        }
        ChannelItem current = ChannelsManager.shared().getCurrentChannel();
        if (current == null || current.getId() != channelId) {
            return false;
        }
        TimeshiftSeekMachine.Snapshot snapshot = timeshiftSnapshot();
        if (snapshot == null) {
            return false;
        }
        return TimeshiftControls.controlsAvailable(
                true,
                current.getTvgRec() != 0,
                timeshiftStreamChannelId,
                channelId,
                timeshiftMachine.basis(snapshot).getWallClockMs(),
                snapshot.getOldestMs(),
                snapshot.getNewestMs());
    }

    // Oldest, newest and the basis clock taken from one snapshot, so the recording
    // bounds and the position shown between them stay consistent.
    public long[] timeshiftChromeSnapshot() {
        // Returns null when controls are unavailable or the basis has no wall-clock time yet.
        if (!isTimeshiftControlAvailable()) {
            return null;
        }
        TimeshiftSeekMachine.Snapshot snapshot = timeshiftSnapshot();
        if (snapshot == null) {
            return null;
        }
        long basis = timeshiftMachine.basis(snapshot).getWallClockMs();
        if (basis == Long.MIN_VALUE) {
            return null;
        }
        return new long[] {snapshot.getOldestMs(), snapshot.getNewestMs(), basis};
    }

    /**
     * Long.MIN_VALUE means the ring cannot be read right now.
     */
    private long timeshiftWallClockMs() {
        TimeshiftSeekMachine.Snapshot snapshot = timeshiftSnapshot();
        if (snapshot == null) {
            return Long.MIN_VALUE;
        }
        return timeshiftMachine.basis(snapshot).getWallClockMs();
    }

    /**
     * Pauses ring play at the wall-clock point the machine plans, cancels pending ring work,
     * pauses the player and starts disk recording so the pause can outlast the memory ring.
     */
    public boolean pauseTimeshift() {
        if (!isTimeshiftControlAvailable()) {
            return false;
        }
        TimeshiftSeekMachine.Snapshot snapshot = timeshiftSnapshot();
        if (snapshot == null) {
            return false;
        }
        TimeshiftSeekMachine.PausePlan plan = timeshiftMachine.planPause(snapshot);
        long wallClockMs = plan.getPausedWallClockMs();
        if (wallClockMs == Long.MIN_VALUE) {
            return false;
        }
        // Pending reopen, seek-verify and end-of-stream callbacks must not act after the pause.
        cancelPendingTimeshiftCallbacks();
        timeshiftPausedWallClockMs = wallClockMs;
        setVideoTime(wallClockMs, "pauseTimeshift()");
        L.log(PLAYER_LOG_TAG, "% pauseTimeshift(): пауза на "
                        + Utils.getUnixTime(wallClockMs) + " : " + plan.getKind()
                        + " : сохранена цель = "
                        + (plan.getPreservedTargetMs() == Long.MIN_VALUE ? "нет"
                        : Utils.getUnixTime(plan.getPreservedTargetMs()))
                        + " : писатель продолжает запись",
                "PlayVideo", 3);
        setVideoPause();
        startTimeshiftDiskLevel();
        return true;
    }

    // On pause the writer continues recording to disk; without a disk the pause is
    // held in memory only.
    private void startTimeshiftDiskLevel() {
        boolean diskActive = TimeshiftRuntime.startDiskLevel(channelId);
        L.log(PLAYER_LOG_TAG, "% startTimeshiftDiskLevel(): "
                        + (diskActive ? "запись продолжается на диск, до 60 мин"
                        : "диск недоступен : -> пауза по памяти"),
                "PlayVideo", 3);
        if (diskActive) {
            scheduleTimeshiftLiveEdgeWatch();
        }
    }

    /**
     * Polls once a second while the disk level of this channel's ring is active. When the viewer
     * reaches the live edge, play returns to the live head. If that return fails, polling
     * continues. A newer generation, a channel change or an inactive disk ends the loop.
     */
    private void scheduleTimeshiftLiveEdgeWatch() {
        int generation = timeshiftDiskGeneration + 1;
        timeshiftDiskGeneration = generation;
        stallHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (generation != timeshiftDiskGeneration) {
                    return;
                }
                if (timeshiftStreamChannelId == 0 || timeshiftStreamChannelId != channelId) {
                    return;
                }
                if (!TimeshiftRuntime.isDiskActive(channelId)) {
                    return;
                }
                long[] recorded = TimeshiftRuntime.recordedWindowMs(channelId);
                if (recorded != null && TimeshiftControls.caughtUpWithLiveEdge(
                        true, pauseFlag, timeshiftWallClockMs(), recorded[1])) {
                    // The viewer caught up with the live edge: disk recording ends and
                    // playback returns to the live head.
                    L.log(PLAYER_LOG_TAG, "% scheduleTimeshiftLiveEdgeWatch():"
                            + " зритель догнал эфир : -> запись на диск закончена",
                            "PlayVideo", 3);
                    if (returnToTimeshiftLiveHead()) {
                        return;
                    }
                }
                if (generation == timeshiftDiskGeneration) {
                    stallHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    // Invalidates every pending reopen, seek-verify and end-of-stream handoff.
    private void cancelPendingTimeshiftCallbacks() {
        timeshiftReopenGeneration++;
        archiveSeekGeneration++;
        timeshiftEndOfStreamGeneration++;
    }

    /**
     * Continues ring play from the pause point, or from the current basis when none was stored. It
     * plays on if that point is still recorded, and otherwise reopens where TimeshiftControls says
     * the reader can continue.
     */
    public boolean resumeTimeshift() {
        if (!isTimeshiftControlAvailable()) {
            return false;
        }
        long[] bounds = TimeshiftRuntime.recordedWindowMs(channelId);
        if (bounds == null) {
            return false;
        }
        // The stored point is read before being cleared below. Every outcome, including
        // UNAVAILABLE, then forgets the pause.
        long resumeWallClockMs = timeshiftPausedWallClockMs != Long.MIN_VALUE
                ? timeshiftPausedWallClockMs
                : timeshiftWallClockMs();
        TimeshiftSeekMachine.Snapshot snapshot = timeshiftSnapshot();
        // Without an anchor the reader state is treated as NONE.
        boolean anchored = snapshot != null
                && timeshiftMachine.basis(snapshot).getAnchorMs() != Long.MIN_VALUE;
        TimeshiftControls.ResumePlan decision = TimeshiftControls.resumePlan(
                anchored ? TimeshiftRuntime.readerState(channelId) : TimeshiftRing.ReaderState.NONE,
                resumeWallClockMs,
                bounds[0],
                bounds[1]);
        timeshiftPausedWallClockMs = Long.MIN_VALUE;
        if (decision.getAction() == TimeshiftControls.Resume.UNAVAILABLE) {
            L.log(PLAYER_LOG_TAG, "% resumeTimeshift(): записи нет : -> поток не трогаю",
                    "PlayVideo", 1);
            return false;
        }
        if (decision.getAction() == TimeshiftControls.Resume.PLAY) {
            L.log(PLAYER_LOG_TAG, "% resumeTimeshift(): точка "
                            + Utils.getUnixTime(resumeWallClockMs)
                            + " ещё записана : -> play()",
                    "PlayVideo", 3);
            setVideoPlay();
            return true;
        }
        L.log(PLAYER_LOG_TAG, "% resumeTimeshift(): чтение "
                        + TimeshiftRuntime.readerState(channelId) + " : -> продолжаю с "
                        + Utils.getUnixTime(decision.getTargetWallClockMs()),
                "PlayVideo", 1);
        return reopenTimeshiftAt("% resumeTimeshift(): ", decision.getTargetWallClockMs());
    }

    // Returns true when the ring handles the end of stream: either a reopen was
    // issued or a recheck was scheduled.
    private boolean reopenRingAfterEndOfStream() {
        // RELEASE returns false so the caller falls back to playStoppedVideo. WAIT and a failed
        // reopen schedule a recheck. A successful reopen continues from the planned wall time with
        // the planned token.
        if (timeshiftStreamChannelId == 0 || timeshiftStreamChannelId != channelId) {
            return false;
        }
        long[] endedSegment = TimeshiftRuntime.resumeAfterEndedSegment(channelId);
        TimeshiftSeekMachine.Snapshot snapshot = timeshiftSnapshot();
        TimeshiftSeekMachine.EosPlan plan = timeshiftMachine.planEndOfStream(
                TimeshiftRuntime.hasLiveSession(channelId),
                endedSegment[0],
                endedSegment[1],
                snapshot != null ? snapshot : EMPTY_TIMESHIFT_SNAPSHOT);
        if (plan.getKind() == TimeshiftSeekMachine.EosKind.RELEASE) {
            L.log(PLAYER_LOG_TAG, "% reopenRingAfterEndOfStream(): писатель остановлен"
                            + " штатно : -> прямой путь",
                    "PlayVideo", 1);
            return false;
        }
        if (plan.getKind() == TimeshiftSeekMachine.EosKind.WAIT) {
            L.log(PLAYER_LOG_TAG, "% reopenRingAfterEndOfStream(): продолжать"
                            + " пока нечем или ждёт более новая перемотка : писатель жив"
                            + " : -> жду 1000 мс",
                    "PlayVideo", 1);
            scheduleRingEndOfStreamRecheck();
            return true;
        }
        long resumeMs = plan.getTargetWallClockMs();
        L.log(PLAYER_LOG_TAG, "% reopenRingAfterEndOfStream(): конец потока кольца"
                        + " : -> продолжаю с " + Utils.getUnixTime(resumeMs)
                        + " : токен = " + plan.getToken(),
                "PlayVideo", 1);
        if (issueRingReopen("% reopenRingAfterEndOfStream(): ",
                TimeshiftRuntime.resumeUrl(channelId, plan.getToken()),
                resumeMs, plan.getToken())) {
            return true;
        }
        scheduleRingEndOfStreamRecheck();
        return true;
    }

    // Rechecks the ring after a short delay while the same player and channel are current.
    private void scheduleRingEndOfStreamRecheck() {
        // Captures the player and channel, so the recheck does nothing after either changes. When
        // the ring no longer takes the end of stream, the stream is restarted through
        // playStoppedVideo.
        int generation = timeshiftEndOfStreamGeneration + 1;
        timeshiftEndOfStreamGeneration = generation;
        APlayer expectedPlayer = player;
        int expectedChannelId = channelId;
        stallHandler.postDelayed(() -> {
            if (generation != timeshiftEndOfStreamGeneration) {
                return;
            }
            if (player == null || player != expectedPlayer || channelId != expectedChannelId) {
                return;
            }
            if (reopenRingAfterEndOfStream()) {
                return;
            }
            L.log(PLAYER_LOG_TAG, "% scheduleRingEndOfStreamRecheck(): кольца больше нет"
                            + " : -> playStoppedVideo()",
                    "PlayVideo", 1);
            playStoppedVideo(false, true, false);
        }, RING_END_OF_STREAM_RETRY_MS);
    }

    /**
     * Jumps to the newest recorded point and forgets any pause. If the runtime discarded the disk
     * buffer, it reopens at the ring's live head URL; otherwise it seeks the ring to the newest
     * point.
     */
    public boolean returnToTimeshiftLiveHead() {
        if (!isTimeshiftControlAvailable()) {
            return false;
        }
        long[] bounds = TimeshiftRuntime.recordedWindowMs(channelId);
        if (bounds == null) {
            return false;
        }
        timeshiftPausedWallClockMs = Long.MIN_VALUE;
        setVideoTime(bounds[1], "returnToTimeshiftLiveHead()");
        // The machine learns of the jump before the stream is replaced, so basis calculations use
        // the live edge immediately.
        timeshiftMachine.goLive(bounds[1], android.os.SystemClock.elapsedRealtime());
        // stops the live edge watch of the disk level
        timeshiftDiskGeneration++;
        if (TimeshiftRuntime.returnToLive(channelId)) {
            L.log(PLAYER_LOG_TAG, "% returnToTimeshiftLiveHead(): дисковый буфер удалён"
                            + " : окно набирается заново",
                    "PlayVideo", 3);
            // the disk buffer was discarded: reopen at the live head of the ring
            return issueRingReopen("% returnToTimeshiftLiveHead(): ",
                    TimeshiftRuntime.liveHeadUrl(channelId),
                    bounds[1], Long.MIN_VALUE);
        }
        return reopenTimeshiftAt("% returnToTimeshiftLiveHead(): ", bounds[1]);
    }

    /**
     * Seeks within the open film and plays it. notifySeekTo tells the superclass about the jump.
     * Without a player nothing happens.
     */
    public void playVideoLibrary(long vt) {
        if (player == null) {
            return;
        }
        L.log(PLAYER_LOG_TAG, "playVideoLibrary(): vt = " + vt + " : player.play()" +
                        currentUrl, "PlayVideo");
        player.seekTo(vt);
        player.play();
        notifySeekTo(vt);
        pauseFlag = false;
        archiveScrollFlag = false;
    }

    /**
     * Common open path: checks the mode and channel, may show the password dialog, builds the URL
     * through getVideoUrl, turns its error markers into messages or a retry, and finally calls
     * playURL. vt is the start position, used by library play.
     */
    public void playVideo(String info, boolean needNewDomain, long vt, boolean statisticsAnalyze) {
        Log.v("TAG_LOG", "STATE_IDLE - hideProgress - playVideo");
        if(callback != null) {
            callback.showProgress(false);
        }
        clearPlaybackFailure();
        // A viewer-driven play drops a pause carried from an earlier reconnect; an automatic one
        // keeps it.
        if (!automaticReconnectInitiation) {
            pauseSurvivesReconnect = false;
        }
        if (player == null) {
            L.log(PLAYER_LOG_TAG, "** playVideo(): from " + info + " : Error! : player = null : -> центр кадра" +
                    currentUrl, "PlayVideo", 4);
            showPlaybackFailure(IPTVApplication.getStringUI(R.string.failed_to_start_player));
            return;
        }
        if (appMode != 1 && appMode != 2) {
            L.log(PLAYER_LOG_TAG, "** playVideo(): from " + info + " : Error! : appMode != PLAYLIST && appMode != LIBRARY : " +
                    "-> центр кадра" + currentUrl, "PlayVideo", 4);
            showPlaybackFailure(IPTVApplication.getStringUI(R.string.unknown));
            return;
        }
        String url_ = "";
        String suffix = "";
        String mode =  "LIVE";
        boolean playWhenArchive = false;
        ChannelItem currentChannel = null;
        if (appMode == 1) {
            currentChannel = ChannelsManager.shared().getCurrentChannel();
            // A channel without a title is treated like a missing one.
            if (currentChannel == null ||
                    Utils.isEmpty(currentChannel.getTitle()) ) {
                L.log(PLAYER_LOG_TAG, "** playVideo(): from " + info + " : Error! : currentChannel = null || title = null " +
                        ": -> центр кадра" + currentUrl, "PlayVideo", 4);
                showPlaybackFailure(IPTVApplication.getStringUI(R.string.failed_to_current_channel));
                return;
            }
            // true means the dialog took over or playback was stopped; playback continues only
            // from the dialog's result.
            if(showPasswordDlg(currentChannel)) {
                return;
            }
            url_ = currentChannel.getUrl();
            if (!Utils.isEmpty(urlArchive)) {
                mode = "ARCHIVE";
                playWhenArchive = true;
            }
        }
        else {
            if (Utils.isEmpty(urlLibrary)) {
                L.log(PLAYER_LOG_TAG, "** playVideo(): Error! : from " + info + " : urlLibrary = null " +
                        ": -> центр кадра" + currentUrl, "PlayVideo", 4);
                showPlaybackFailure("");
                return;
            }
            mode = "LIBRARY";
        }
        // getVideoUrl returns either a URL or one of three marker strings, which the switch below
        // maps to a message.
        url_ = getVideoUrl(url_, needNewDomain, mode);
        switch (url_) {
            case "stream_url_empty":
                suffix = IPTVApplication.getStringUI(R.string.link_video_empty);
                break;
            case "stream_url_incorrect":
                suffix = IPTVApplication.getStringUI(R.string.link_video_incorrect);
                break;
            case "stream_url_no_domain":
                // With no domain to rotate to, live play retries silently after a config reload
                // instead of failing.
                if (retryWhenNothingToRotate(info)) {
                    return;
                }
                suffix = IPTVApplication.getStringUI(R.string.no_video_domain_found);
                break;
        }
        if (!Utils.isEmpty(suffix)) {
            L.log(PLAYER_LOG_TAG, "** playVideo(): Error! : from " + info + " : needNewDomain = " + needNewDomain +
                    " : player.stop() : -> центр кадра" + currentUrl, "PlayVideo", 4);
            player.stop();
            showPlaybackFailure(suffix);
            return;
        }
        if (appMode == 1) {
            previousChannel = currentChannel;
        }
        L.log(PLAYER_LOG_TAG, "** playVideo(): from " + info + " : " + mode + " : url = " + Utils.sanitizeStreamUrlForLog(url_),
                "PlayVideo", 3);
        // Counted and logged before playURL, so the stall log shows the reconnect before the new
        // opening.
        if (automaticReconnectInitiation) {
            player.recordAutomaticReconnect();
            sendStallLog(stallLog.onReconnect(stallFacts(), android.os.SystemClock.elapsedRealtime()));
        }
        if (appMode == 2) {
            libraryResume.onAttemptStarted(urlLibrary, vt);
        }
        // Read before playURL, because startPreparedURL consumes pauseSurvivesReconnect.
        boolean restoreViewerPause = pauseSurvivesReconnect;
        playURL(url_, false, vt, playWhenArchive, statisticsAnalyze);
        if (ReconnectPause.resumesPlayback(automaticReconnectInitiation, restoreViewerPause)) {
            pauseFlag = false;
        }
        archiveScrollFlag = false;
    }


    /**
     * Picks the URL for the mode and fills in the stream host. It returns error markers for an
     * empty URL, a URL not on the expected stream host, a missing current server, or an empty
     * domain pool.
     */
    private String getVideoUrl(String urlLive, boolean needNewDomain, String mode) {
        // Playlist mode uses the archive URL while one is set and the live URL otherwise; library
        // mode uses the film URL.
        String url_ = appMode == 1 ?
                (Utils.isEmpty(urlArchive) ? urlLive : urlArchive) : urlLibrary;
        String suffix = mode + " : needNewDomain = " + needNewDomain;
        if (Utils.isEmpty(url_)) {
            L.log(PLAYER_LOG_TAG, "getVideoUrl(): Error! : " + suffix + " : url = null : -> return",
                    "PlayVideo", 4);
            return "stream_url_empty";
        }
        if (!url_.contains("{domain_stream}")) {
            // a direct stream of the user's own playlist, the main one or an added source, is used as is
            if (appMode == 1 && DirectStreamPolicy.keepsAsIs(url_,
                    PlaylistSource.present() || !TVProgramManager.isProviderChannel(channelId))) {
                L.log(PLAYER_LOG_TAG, "getVideoUrl(): " + suffix +
                                " : own playlist direct stream : url = " + Utils.sanitizeStreamUrlForLog(url_),
                        "PlayVideo");
                return url_;
            }
            L.log(PLAYER_LOG_TAG, "getVideoUrl(): Warning! : " + suffix +
                    " : url - NO {domain_stream}" +
                    " : url = " + Utils.sanitizeStreamUrlForLog(url_), "PlayVideo");
            // URLs without the template are accepted only on the expected stream host.
            if (!url_.contains("streams.example")) {
                L.log(PLAYER_LOG_TAG, "getVideoUrl(): Error! : " + suffix +
                                " : url - NO streams.example" +
                                " : url = " + Utils.sanitizeStreamUrlForLog(url_) + " : -> return",
                        "PlayVideo", 4);
                return "stream_url_incorrect";
            }
            // links on the stream host are rewritten into the {domain_stream} template
            try {
                // After forcing https, the five characters right after the 8-character scheme
                // prefix are removed everywhere in the URL before the host is turned into the
                // template.
                url_ = url_.replace("http://", "https://");
                String domain = url_.substring(8, 13);
                url_ = url_.replace(domain, "");
                url_ = url_.replace("streams.example", "{domain_stream}");
            }
            catch (Exception ex) {
                L.log(PLAYER_LOG_TAG, "getVideoUrl(): Error! : " + suffix +
                                " : url - streams.example -> {domain_stream}" +
                                " : url = " + Utils.sanitizeStreamUrlForLog(url_) + " : ex = " + ex.getMessage() + " : -> return",
                        "PlayVideo", 4);
                return "stream_url_incorrect";
            }
        }
        // The template is filled with the current server name and the stream domain, joined by a
        // dot.
        String currentServer = Project.getProject().getDBManager().getSettingsValue("server_updating_current");
        if (Utils.isEmpty(currentServer)) {
            L.log(PLAYER_LOG_TAG, "getVideoUrl(): Error! : " + suffix + " : currentServer = null : -> return",
                    "PlayVideo", 4);
            return "stream_url_incorrect";
        }
        String streamDomain = Project.getProject().getDBManager().getSettingsValue("stream_domain_current");
        String typeDomain = Utils.isEmpty(streamDomain) ?
                "START DOMAIN" : "NEW DOMAIN";
        // A new domain is picked when asked for or when none is stored yet. The API pause applies
        // only when switching away from a stored domain.
        if (needNewDomain || Utils.isEmpty(streamDomain)) {
            if (!Utils.isEmpty(streamDomain)) {
                Utils.sleepForAPI("getVideoUrl()");
            }
            streamDomain = getStreamDomain(suffix, streamDomain, typeDomain);
            if (streamDomain.contentEquals("stream_url_no_domain")) {
                return "stream_url_no_domain";
            }
            url_ = getStreamUrl(url_, currentServer, streamDomain);
            L.log(PLAYER_LOG_TAG, "getVideoUrl(): " + suffix + " : " + typeDomain +
                    " : url = " + Utils.sanitizeStreamUrlForLog(url_), "PlayVideo");
        }
        else {
            url_ = getStreamUrl(url_, currentServer, streamDomain);
            L.log(PLAYER_LOG_TAG, "getVideoUrl(): " + suffix + " : url = " + Utils.sanitizeStreamUrlForLog(url_),
                    "PlayVideo");
        }
        return url_;
    }

    /**
     * Example: server A and domain B turn {domain_stream} into A.B.
     */
    private String getStreamUrl(String urlLive, String currentServer, String streamDomain) {
        String currentStreamDomain = currentServer + "." + streamDomain;
        return urlLive.replace("{domain_stream}", currentStreamDomain);
    }

    /**
     * Picks the next stream domain from the config pool and stores it as current. If every domain
     * was tried, the pool resets, and a finished circle may bring a newer pool. It returns the
     * error marker for an empty pool or no choice.
     */
    private String getStreamDomain(String suffix, String oldDomain, String typeDomain) {
        ConfigManager config = Project.getProject().getConfigManager();
        List<StreamDomainItem> domainsStream = config.getStreamDomains();
    	if(domainsStream.isEmpty()) {
            L.log(PLAYER_LOG_TAG, "getStreamDomain(): Error! : " + suffix +
                    " : domainsStream size = 0 : -> return", "PlayVideo", 4);
            return "stream_url_no_domain";
    	}
        StreamDomainRotation.Choice choice = selectStreamDomain(domainsStream, oldDomain);
        if (choice.poolReset) {
            L.log(PLAYER_LOG_TAG, "getStreamDomain(): " + suffix + " : " + typeDomain +
                            " : все площадки уже пробованы : сброс пула : -> новый круг",
                    "PlayVideo", 4);
            Project.getProject().getDBManager().setSettingsValue("stream_domain_current","");
            // once the circle is finished the config may provide a newer pool
            if (config.onStreamDomainCircleFinished()) {
                List<StreamDomainItem> refreshedDomains = config.getStreamDomains();
                if (!refreshedDomains.isEmpty()) {
                    StreamDomainRotation.Choice refreshedChoice =
                            selectStreamDomain(refreshedDomains, "");
                    if (refreshedChoice.index != -1) {
                        domainsStream = refreshedDomains;
                        choice = refreshedChoice;
                    }
                }
            }
        }
        if(choice.index == -1){
            L.log(PLAYER_LOG_TAG, "getStreamDomain(): Error! : " + suffix + " : " + typeDomain +
                    " : площадок не осталось : -> return", "PlayVideo", 4);
            return "stream_url_no_domain";
        }
        String newDomain = domainsStream.get(choice.index).getName();
        L.log(PLAYER_LOG_TAG, "getStreamDomain(): " + suffix + " : list size = " + domainsStream.size() +
                " : pos = " + choice.index + " : " + typeDomain + " : источник = " + config.getStreamSource() +
                " : domain = " + newDomain, "PlayVideo", 3);
        // Stored so the next getVideoUrl without needNewDomain keeps this domain.
        Project.getProject().getDBManager().setSettingsValue("stream_domain_current", newDomain);
        return newDomain;
    }

    /**
     * Only playlist mode retries. It stops the player, replaces a shown failure with an error
     * banner, requests new settings and schedules a retry after the live reconnect delay.
     */
    private boolean retryWhenNothingToRotate(String info) {
        if (appMode != 1) {
            return false;
        }
        L.log(PLAYER_LOG_TAG, "playVideo(): " + info +
                        " : площадок нет ни в новом файле, ни в сохранённом : -> запрос настроек и повтор",
                "PlayVideo", 1);
        player.stop();
        AppStatusManager.shared().remove("playback_failed");
        AppStatusManager.shared().showErrorProgress("playback_error",
                IPTVApplication.getStringUI(R.string.status_playback_error), "", 0f);
        requestConfigReload();
        scheduleRetryWithoutFailure(PlaybackReconnectPolicy.delayMs(true));
        return true;
    }

    /**
     * While a request is outstanding further calls return at once. Either callback allows the next
     * request.
     */
    private void requestConfigReload() {
        if (configReloadPending) {
            return;
        }
        configReloadPending = true;
        Project.getProject().getConfigManager().getConfig(new ConfigManager.ConfigManagerCallback() {
            @Override
            public void onDone(boolean changed) {
                configReloadPending = false;
                L.log(PLAYER_LOG_TAG, "requestConfigReload(): настройки получены",
                        "PlayVideo");
            }

            @Override
            public void onFail(String error) {
                configReloadPending = false;
                L.log(PLAYER_LOG_TAG, "requestConfigReload(): Error! : " + error,
                        "PlayVideo", 4);
            }
        });
    }

    /**
     * Passes names and used flags to StreamDomainRotation and writes the flags back, so the items
     * record which domains have been tried.
     */
    private StreamDomainRotation.Choice selectStreamDomain(List<StreamDomainItem> domainsStream, String oldDomain) {
        List<String> names = new ArrayList<>(domainsStream.size());
        boolean[] used = new boolean[domainsStream.size()];
        for (int i = 0; i < domainsStream.size(); i++) {
            StreamDomainItem item = domainsStream.get(i);
            names.add(item.getName());
            used[i] = item.getUsed();
        }
        StreamDomainRotation.Choice choice = StreamDomainRotation.select(names, used, oldDomain);
        for (int i = 0; i < domainsStream.size(); i++) {
            domainsStream.get(i).setUsed(used[i]);
        }
        return choice;
    }

    /**
     * Returns true when playback must not continue now. On the first start, a password-protected
     * channel is replaced by another channel when possible, or the player is stopped. Later, a
     * channel password shows the dialog when the activity can host it.
     */
    public boolean showPasswordDlg(ChannelItem currentChannel) {
        if (player == null) {
            return false;
        }
        if(firstStartPlayListMode) {
            String group = currentChannel.getGroup();
            String passwordGroup = Project.getProject().getDBManager().getPasswordGroup(group);
            // No channel or group password, or no password requirement at the moment, lets the
            // first start play normally.
            if(Utils.isEmpty(currentChannel.getPassword()) && Utils.isEmpty(passwordGroup)){
                firstStartPlayListMode = false;
                return false;
            }
            if(!Project.getProject().getDBManager().isNeedPasswordMain()) {
                firstStartPlayListMode = false;
                return false;
            }
            // A group password makes the channel list switch to the all-channels group before
            // another channel is looked for.
            if (!Utils.isEmpty(passwordGroup)) {
                Project.getProject().getDBManager().setSettingsValue("current_group", "Все каналы");
                ChannelsManager.shared().getChannelsByGroup();
            }
            // The replacement channel starts through playVideoLive with true as statisticsAnalyze.
            if (ChannelsManager.shared().findOtherChannel(currentChannel)) {
                if (ChannelsManager.shared().getCurrentChannel() == null) {
                    return false;
                }
                firstStartPlayListMode = false;
                playVideoLive("showPasswordDlg()", true);
                return true;
            }
            firstStartPlayListMode = false;
            player.stop();
            if (!player.useVLC()) {
                player.playerExo.clearMediaItems();
            }
            return true;
        }
        if(Utils.isEmpty(currentChannel.getPassword())){
            firstStartPlayListMode = false;
            return false;
        }
        if(!Project.getProject().getDBManager().isNeedPasswordMain()) {
            firstStartPlayListMode = false;
            return false;
        }
        // The dialog is shown only on a live activity that implements PasswordDialogHost. Its
        // result arrives in onPasswordDlgResult.
        if(activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            if (!(activity instanceof PasswordDialogHost)) {
                return false;
            }
            ((PasswordDialogHost) activity).showChannelPasswordDialog(
                    currentChannel.getId(),
                    currentChannel.getTitle(),
                    APPlayerImpl.this::onPasswordDlgResult
            );
            return true;
        }
        return false;
    }

    /**
     * Channel id 0 or an empty password counts as cancelled: the previous channel becomes current
     * again, or the player stops when there is none. Otherwise the password time is recorded and
     * live play starts.
     */
    private void onPasswordDlgResult(int channelId, String password) {
        if(player == null) {
            return;
        }
        ChannelItem currentChannel = ChannelsManager.shared().getCurrentChannel();
        if(currentChannel == null) {
            return;
        }
        if (channelId == 0 || Utils.isEmpty(password)) {
            if (previousChannel != null) {
                int pos = ChannelsManager.shared().getChannelPosById(previousChannel.getId());
                if(pos == -1) {
                    return;
                }
                ChannelsManager.shared().setCurrentChannelByPos(pos);
                return;
            }
            player.stop();
            if (!player.useVLC()) {
                player.playerExo.clearMediaItems();
            }
            return;
        }
        Project.getProject().getDBManager().setPasswordMainTime();
        firstStartPlayListMode = false;
        playVideoLive("onPasswordDlgResult()", true);
    }

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        if(player == null) {
            return;
        }
    }

    public void setDisplayMode(int displayMode) {
        if (player != null){
            player.setDisplayMode(displayMode);
        }
    }

    // applies the mode to the current channel and remembers it for that channel
    public void setCurrentChannelDisplayMode(int displayMode) {
        ChannelItem current = ChannelsManager.shared().getCurrentChannel();
        if (current != null) {
            ChannelDisplayMode.setChannelMode(current.getId(), displayMode);
        }
        setDisplayMode(displayMode);
    }

    /**
     * Without a player the default is RESIZE_MODE_FIT.
     */
    public int getDisplayMode() {
        if (player != null){
            return player.getDisplayMode();
        }
        else {
            return AspectRatioFrameLayout.RESIZE_MODE_FIT;
        }
    }

    /**
     * Looks up the saved track index and the follow-up flag for the current channel, or for the
     * film URL when no channel is current, and lets selectAudioTrackDo decide. appAudioTrackId is
     * the index of the track in the app's language, -1 for none.
     */
    private void selectAudioTrackByDefault(int appAudioTrackId) {
        ChannelItem currentChannel = ChannelsManager.shared().getCurrentChannel();
        int yourAudioTrackId = -1;
        if (currentChannel != null) {
            int channelId = currentChannel.getId();
            String yourAudioTrackIdStr = Project.getProject().getDBManager().getSettingsValue
                    (Utils.getString("channel_%d_language_id", channelId));
            if (!Utils.isEmpty(yourAudioTrackIdStr)) {
                yourAudioTrackId = Integer.parseInt(yourAudioTrackIdStr);
            }
            String nextTrackId = Project.getProject().getDBManager().getSettingsValue
                    (Utils.getString("channel_%d_language_id_set", channelId));
            selectAudioTrackDo(appAudioTrackId, yourAudioTrackId, nextTrackId, channelId, "");
            return;
        }
        String urlLibrary = getUrlLibrary();
        if(urlLibrary == null) {
            return;
        }
        String yourAudioTrackIdStr = Project.getProject().getDBManager().getSettingsValue
                (Utils.getString("%s_language_id", urlLibrary));
        if (!Utils.isEmpty(yourAudioTrackIdStr)) {
            yourAudioTrackId = Integer.parseInt(yourAudioTrackIdStr);
        }
        String nextTrackId = Project.getProject().getDBManager().getSettingsValue
                (Utils.getString("%s_language_id_set", urlLibrary));
        selectAudioTrackDo(appAudioTrackId, yourAudioTrackId, nextTrackId, 0, urlLibrary);
    }

    /**
     * Example: app index 1, saved 0 and a flag of 1 keep track 0 and store it again. With an empty
     * or 0 flag the app index is saved and used. An app index of -1 uses the saved track if there
     * is one.
     */
    private void selectAudioTrackDo(int appAudioTrackId, int yourAudioTrackId, String nextTrackId, int channelId, String url) {
        if (appAudioTrackId == -1) {
            if(yourAudioTrackId == -1) {
                return;
            }
            setAudioTrack(yourAudioTrackId);
            return;
        }
        if (yourAudioTrackId == appAudioTrackId) {
            setAudioTrack(yourAudioTrackId);
            return;
        }
        if (Utils.isEmpty(nextTrackId) || nextTrackId.contentEquals("0")) {
            Project.getProject().getDBManager().setSettingsValue(
                    Utils.isEmpty(url) ? Utils.getString("channel_%d_language_id", channelId)
                            : Utils.getString("%s_language_id", url), String.valueOf(appAudioTrackId));
            setAudioTrack(appAudioTrackId);
            return;
        }
        if(yourAudioTrackId == -1) {
            return;
        }
        Project.getProject().getDBManager().setSettingsValue(
                Utils.isEmpty(url) ? Utils.getString("channel_%d_language_id", channelId)
                        : Utils.getString("%s_language_id", url), String.valueOf(yourAudioTrackId));
        setAudioTrack(yourAudioTrackId);
    }

    /**
     * Matches codes case-insensitively and returns the language name, or an empty string when
     * nothing matches or the language is null.
     */
    private String getValidLanguageName(String language) {
        if (language == null) {
            return "";
        }
        if(languages == null) {
            languages = Utils.getLanguagesFromJSON();
        }
        for (int i = 0; i < languages.size(); i++) {
            LangItem langItem = languages.get(i);
            if (langItem == null || langItem.getCode() == null || Utils.isEmpty(langItem.getCode()))  {
                continue;
            }
            if (langItem.getCode().toLowerCase().contentEquals(language.toLowerCase())) {
                return langItem.getName();
            }
        }
        return "";
    }

    /**
     * Returns the ordinal of the playing audio format among the audio groups, matched by format
     * id. It returns 0 when nothing matches or data is missing, and -1 for VLC.
     */
    public int getSelectedAudioTrack() {
        if (player == null) {
            return 0;
        }
        if(player.useVLC()) {
            return -1;
        }
        if (player.playerExo == null) {
            return 0;
        }
        Format selectedFormat = player.playerExo.getAudioFormat();
        if (selectedFormat == null) {
            return 0;
        }
        TrackGroupArray trackGroupArray = player.playerExo.getCurrentTrackGroups();
        int sel = 0;
        for (int i = 0; i < trackGroupArray.length; i++) {
            Format format = trackGroupArray.get(i).getFormat(0);
            if (format.sampleMimeType != null && format.sampleMimeType.contains("audio")) {
                if (format.id != null && selectedFormat.id != null && format.id.equals(selectedFormat.id)) {
                    return sel;
                }
                sel++;
            }
        }
        return 0;
    }

    /**
     * Counts audio groups by the MIME type of their first format and overrides the no-th group's
     * first track. An index past the last audio group changes nothing.
     */
    public boolean setAudioTrack(int no) {
        if (player == null) {
            return false;
        }
        if(player.useVLC()) {
            return false;
        }
        int sel = 0;
        TrackGroupArray trackGroupArray = player.playerExo.getCurrentTrackGroups();
        for (int i = 0; i < trackGroupArray.length; i++) {
            Format format = trackGroupArray.get(i).getFormat(0);
            if (format.sampleMimeType != null && format.sampleMimeType.contains("audio")) {
                String language = format.language;
                if (sel == no) {
                    TrackGroup trackGroup = trackGroupArray.get(i);
                    player.playerExo.setTrackSelectionParameters(player.playerExo.getTrackSelectionParameters().
                            buildUpon().setOverrideForType(new TrackSelectionOverride(trackGroup, 0)).build());
                    break;
                }
                sel++;
            }
        }
        return true;
    }

    /**
     * Lists every track of every text group in order. getSelectedTextTrack and setTextTrack use
     * the same flat numbering.
     */
    public List<Format> getTextTrackFormats() {
        List<Format> formats = new ArrayList<>();
        if (player == null || player.playerExo == null) {
            return formats;
        }
        if (player.useVLC()) {
            return formats;
        }
        for (Tracks.Group group : player.playerExo.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                formats.add(group.getTrackFormat(i));
            }
        }
        return formats;
    }

    public int getSelectedTextTrack() {
        if (player == null || player.playerExo == null) {
            return -1;
        }
        if (player.useVLC()) {
            return -1;
        }
        int sel = 0;
        for (Tracks.Group group : player.playerExo.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSelected(i)) {
                    return sel;
                }
                sel++;
            }
        }
        return -1;
    }

    /**
     * -1 turns text off. Any other index is counted across all text groups. Example: groups of two
     * and one tracks make index 2 the first track of the second group. It returns false when the
     * index is out of range.
     */
    public boolean setTextTrack(int no) {
        if (player == null || player.playerExo == null) {
            return false;
        }
        if (player.useVLC()) {
            return false;
        }
        if (no == -1) {
            player.playerExo.setTrackSelectionParameters(player.playerExo.getTrackSelectionParameters()
                    .buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build());
            return true;
        }
        int sel = 0;
        for (Tracks.Group group : player.playerExo.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                if (sel++ == no) {
                    player.playerExo.setTrackSelectionParameters(player.playerExo.getTrackSelectionParameters()
                            .buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), i))
                            .build());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the display mode ChannelDisplayMode resolves for the current channel; without a
     * channel the mode stays as it is.
     */
    void selectDisplayMode() {
        ChannelItem current = ChannelsManager.shared().getCurrentChannel();
        if (current != null) {
            setDisplayMode(ChannelDisplayMode.resolvedMode(current.getId()));
        }
    }

    // applies the display mode resolved for the current channel
    public void applyResolvedDisplayMode() {
        selectDisplayMode();
    }

    /**
     * The indicator is wanted unless the player is actually playing.
     */
    public Boolean isNeedToShowProgress() {
        if (player != null && player.isPlaying()) {
            return false;
        }
        return true;
    }

    private boolean selectAudioTrackByDefault() {
        int appAudioTrackId = getAudioTrackIdByAppLanguage();
        if (appAudioTrackId > 0) {
            return setAudioTrack(appAudioTrackId);
        }
        ChannelItem channelItem = ChannelsManager.shared().getCurrentChannel();
        if (channelItem != null) {
            String yourAudioTrackIdStr = Project.getProject().getDBManager().getSettingsValue
                    (Utils.getString("channel_%d_language_id", channelItem.getId()));
            if (Utils.isEmpty(yourAudioTrackIdStr)) {
                return true;
            }
            int yourAudioTrackId = Integer.parseInt(yourAudioTrackIdStr);
            return setAudioTrack(yourAudioTrackId);
        }
        String urlLibrary = getUrlLibrary();
        if(urlLibrary == null) {
            return true;
        }
        String yourAudioTrackIdStr = Project.getProject().getDBManager().getSettingsValue
                (Utils.getString("%s_language_id", urlLibrary));
        if (Utils.isEmpty(yourAudioTrackIdStr)) {
            return true;
        }
        int yourAudioTrackId = Integer.parseInt(yourAudioTrackIdStr);
        return setAudioTrack(yourAudioTrackId);
    }

    /**
     * Returns the ordinal among audio groups of the first track whose language code equals the app
     * language, or -1. A track without a language is compared as the string null.
     */
    public int getAudioTrackIdByAppLanguage() {
        if (player == null) {
            return -1;
        }
        if(player.useVLC()) {
            return -1;
        }
        int id = 0;
        TrackGroupArray trackGroupArray = player.playerExo.getCurrentTrackGroups();
        String appLng = Utils.getLanguage2();
        for (int i = 0; i < trackGroupArray.length; i++) {
            Format format = trackGroupArray.get(i).getFormat(0);
            if (format.sampleMimeType != null && format.sampleMimeType.contains("audio")) {
                String language = format.language == null ? "null" : format.language;
                getValidLanguageName(format.language);
                if (language.contentEquals(appLng)) {
                    return id;
                }
                id++;
            }
        }
        return -1;
    }

    public void setDisplay(int x_, int y_) {
        mWidth = x_;
        mHeight = y_;
    }

    /**
     * Keeps a freshly built player that ReusePolicy accepts for the current spec, and otherwise
     * rebuilds it. The release still resets counters and cancels pending callbacks in both cases.
     * It returns false when the release reports that playback may not continue.
     */
    public boolean updatePlayer() {
        boolean reuse = player != null && reusePolicy.canReuse(playerSpec());
        if (reuse) {
            L.log(PLAYER_LOG_TAG, "updatePlayer(): плеер только что собран и ещё не играл : не пересобираем",
                    "PlayVideo", false);
        }
        keepFreshPlayer = reuse;
        boolean canContinue = releasePlayer(false);
        keepFreshPlayer = false;
        if (canContinue) {
            if (!reuse) {
                init();
            }
            return true;
        }
        return false;
    }

    /** Lets screens ask for the channel code without knowing how the dialog is built. */
    public interface PasswordResultCallback {
        void onResult(int channelId, String password);
    }

    /**
     * showPasswordDlg asks the current activity to show the channel dialog only when the activity
     * implements this interface.
     */
    public interface PasswordDialogHost {
        void showChannelPasswordDialog(int channelId, String channelTitle,
                                       PasswordResultCallback callback);
    }
}
