/*
 * Wraps one ExoPlayer and its PlayerView, shown inside a supplied LinearLayout, and collects
 * playback statistics around them. create() builds the view and the player once. It wires in an
 * OkHttp client whose transfer listener feeds shared byte counters and two sampled bitrates.
 * release() tears both down, so the next create() starts fresh. Callers must route seeks through
 * seekTo() and state changes through onPlaybackStateChanged() so that stalls can be told apart
 * from seek buffering. Decoder counters are merged with saved baselines to report dropped and
 * rendered buffers, and load progress goes out as a local broadcast.
 */
package com.velmevik.main.player.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import com.velmevik.main.player.offline.CacheCounters;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cronet.CronetDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.player.SoftwareVideoFallbackPolicy;
import com.velmevik.main.player.offline.OfflineUtil;
import com.velmevik.main.player.offline.evictors.BaseCacheEvictor;
import com.velmevik.main.player.timeshift.TimeshiftDataSourceDispatcher;
import com.velmevik.main.player.timeshift.TimeshiftNetworkSource;
import com.velmevik.main.player.timeshift.TimeshiftRingDataSource;
import com.velmevik.main.player.timeshift.TimeshiftRuntime;
import com.velmevik.main.server.components.OKHTTPConnector;
import com.velmevik.main.server.components.UserAgentInterceptor;
import com.velmevik.ui.activities.main.settings.PlaybackSettings;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class APlayer {

    public final static String LOG_TAG = "APlayer";

    /**
     * Read timeout for the separate timeshift OkHttp client. It is much shorter than the 60000 ms
     * used by the main playback client.
     */
    private static final int TIMESHIFT_READ_TIMEOUT_MS = 15000;

    /**
     * Cached result of the last getPlayerType() call. It is refreshed on each call, not in the
     * constructor.
     */
    int playerType = 0;

    public String url;

    // EXO PLAYER
    public ExoPlayer playerExo = null;
    public PlayerView playerViewExo = null;

    // VLC PLAYER
    public SurfaceView playerViewVLC = null;

    public LinearLayout parentLayout = null;

    Context context;


    /**
     * A value of 1 selects the "player_tv" setting in getPlayerType(). Any other value selects
     * "player_library".
     */
    int videoPlaybackType;

    /**
     * Receives transfer start and end events from both transfer listeners and every OkHttp log
     * line. Each use checks it for null first, so it may be absent.
     */
    CallbackHTTPConnect callback = null;
    DefaultLoadControl loadControl = null;
    /**
     * The client of the current player. release() hands it to OkHttpRelease.releaseAsync and
     * clears it, so it is non-null only between create() and release().
     */
    OkHttpClient okHttpClient = null;

    /**
     * OkHttp network factory wrapped by {@link TimeshiftDataSourceDispatcher}.
     */
    private DataSource.Factory mediaDataSourceFactory = null;
    /**
     * Built in create() and passed to the ExoPlayer builder. getBitrateEstimate() returns 0 while
     * it is still null.
     */
    private DefaultBandwidthMeter bandwidthMeter = null;

    boolean isAttachedViews = false;

    boolean isStopping = false;

    /**
     * Byte total carried over from earlier connections. beforeResumeDownload() adds the live
     * counter to it. seekTo() and release() reset it to 0.
     */
    long mPreviousBytesTransferred = 0;
    /**
     * Written under the APlayer monitor by the transfer listener on loader threads. getReadBytes()
     * reads it without the lock, so volatile keeps that read current.
     */
    volatile long mBytesTransferred = 0;

    /**
     * Last input bitrate reported by getInputBitrate(). It keeps its value while playback is
     * paused, through retainInputBitrate().
     */
    long mBitrateInputStream = 0;

    /**
     * Incremented only through addBuffering(). It is independent of the state-based
     * streamInterruptionCount.
     */
    long legacyRebufferingAmount = 0;
    long streamInterruptionCount = 0;
    long automaticReconnectCount = 0;
    long audioUnderrunCount = 0;
    long audioSinkErrorCount = 0;
    /**
     * The previous state seen by onPlaybackStateChanged(). A stall is counted only when BUFFERING
     * follows READY.
     */
    int previousPlaybackStateForStats = Player.STATE_IDLE;
    /**
     * Elapsed-realtime deadline set by seekTo(). A BUFFERING state reported before it counts as
     * seek buffering. 0 means no seek window is open.
     */
    long expectedSeekBufferingUntilMs = 0;
    /**
     * The last requested seek position. getDownloadedBufferMs() measures download speed from this
     * point.
     */
    long seekTo = 0;

    /**
     * Start of the one-second sampling window for mBitrate. 0 means the window has not started
     * yet.
     */
    long lastCheckedBitrateTime = 0;
    /**
     * Start of the longer sampling window for mBitrate2. It is reset when a window closes and on
     * transfer end.
     */
    long lastCheckedBitrateTime2 = 0;

    /**
     * Bytes counted since lastCheckedBitrateTime. They are cleared each time mBitrate is
     * recomputed.
     */
    long mBytesTransferredSec = 0;
    long mBytesTransferredSec2 = 0;
    /**
     * Kilobits per second (1024-byte units times 8) from the latest window of more than one
     * second. Loader threads write it and getDemuxBitrate() reads it.
     */
    volatile long mBitrate = 0;
    /**
     * Kilobits per second over the longer window in the OkHttp listener. It is also recomputed for
     * the partial window whenever a transfer ends.
     */
    volatile long mBitrate2 = 0;

    /**
     * The one analytics listener registered through addAnalyticsListener(). It is replaced when
     * another is added and cleared by release().
     */
    AnalyticsListener mListener;

    int mWidth;
    int mHeight;

    /**
     * Dropped-buffer baseline saved by saveStatictics(). It is added to the live decoder counts in
     * getDroppedVideoFrames(). clearStatistics() zeroes it.
     */
    long mPreviosDroppedVideoBufferCount = 0;
    long mPreviosDroppedAudioBufferCount = 0;

    /**
     * Resize mode selector used by updateDisplayMode(): 0 fit, 1 zoom, 2 fill.
     */
    int displayMode = 0;

    /**
     * Only stores settings. No view or player exists until create() runs, and the display mode is
     * read from the saved preferences here.
     */
    public APlayer(Context context, int videoPlaybackType, CallbackHTTPConnect callbback) {
        this.context = context;
        this.videoPlaybackType = videoPlaybackType;
        this.displayMode = Project.getProject().getPreferences().getInt("displayMode");
        callback = callbback;
    }

    public int getVideoPlaybackType() {
        return videoPlaybackType;
    }

    /**
     * Re-reads the player-type setting on every call. A change to the setting therefore takes
     * effect the next time this is called.
     */
    public int getPlayerType() {
        playerType = Utils.getPlayerType(videoPlaybackType == 1 ? "player_tv" : "player_library");
        L.log(LOG_TAG, "^^ : getPlayerType(): playerType = " + Utils.getPTStr(playerType),"PlayVideo");
        return playerType;
    }

    // Записывает количество байтов после первого коннекта
    public void beforeResumeDownload() {
        // Adds up rather than replaces, so the carried-over total covers every earlier connection.
        // mBytesTransferred itself is not cleared here.
        mPreviousBytesTransferred += mBytesTransferred;
        Log.w("DOWBLOAD_LOG", "beforeResumeDownload(): "+mPreviousBytesTransferred);
    }

    public boolean useVLC() {
        return false;
    }

    public void setLayout(SurfaceView layout) {
        if(useVLC()) {
            playerViewVLC = layout;
        }
    }

    /**
     * Forwards the host lifecycle pause to the PlayerView. It does nothing before create() has
     * inflated the view.
     */
    public void onPause() {
        if(!useVLC()) {
            if(playerViewExo != null) {
                playerViewExo.onPause();
            }
        }
    }

    public void onResume() {
        if(!useVLC()) {
            if(playerViewExo != null) {
                playerViewExo.onResume();
            }
        }
    }

    public boolean isInitialized() {
        return playerExo != null;
    }

    /**
     * Safe to call again. The view is inflated only while playerViewExo is null and the player is
     * built only while playerExo is null, so a second call keeps both and only updates size fields
     * and parentLayout. width and height are applied to the view only when it is first created.
     */
    public void create(Context context, LinearLayout parentLayout, int width, int height,
            int seekStepMs, int inputBitrateKbps, boolean extendedSeekBudget, boolean libraryMode,
            boolean preferSoftwareVideoOnce) {
        mWidth = width;
        mHeight = height;
        this.parentLayout = parentLayout;
        if (useVLC()) {
            return;
        }
        // Sends a full progress broadcast so that any earlier buffering indicator is cleared
        // before a new player starts.
        hideLoadProgress();
        if(playerViewExo == null) {
            playerViewExo = (PlayerView) LayoutInflater.from(context).inflate(R.layout.arli_player_view, this.parentLayout, false);
            parentLayout.addView(playerViewExo);
            ViewGroup.LayoutParams params = playerViewExo.getLayoutParams();
            params.height = height;
            params.width = width;
            playerViewExo.setLayoutParams(params);
            // Must run after playerViewExo is assigned, because updateDisplayMode() calls it
            // without a null check.
            updateDisplayMode();
        }

        // The view is kept across calls, but the whole network and player stack below is built
        // only once per player instance.
        if (playerExo != null) {
            return;
        }
        // Every OkHttp log line is written to the app log under the OKHTTP tag and is also passed
        // to the callback. The BASIC level limits these lines to request and response summaries.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                L.log(LOG_TAG, message, false,false, "OKHTTP");

                if (callback != null) {
                    callback.onReceiveHTTPMessage(message);
                }
            }
        });

// set your desired log level
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client =
                OKHTTPConnector.addCertificate(
                                new OkHttpClient.Builder()
                        .connectTimeout(30000, TimeUnit.MILLISECONDS)
                        .writeTimeout(10000, TimeUnit.MILLISECONDS)
                        .readTimeout(60000, TimeUnit.MILLISECONDS)
                        .addInterceptor(logging)
                        .addInterceptor(new UserAgentInterceptor())
                                )
                        .build();

        okHttpClient = client;

        String decoderMode = PlaybackSettings.decoderModeForLog();
        // The decoder-mode setting and the one-time software-video request together decide whether
        // extension decoders are used. The result is logged before the renderer factory is built.
        int extensionRendererMode =
                SoftwareVideoFallbackPolicy.extensionRendererMode(decoderMode, preferSoftwareVideoOnce);
        Log.i(
                "PlayVideo",
                "Decoder mode="
                        + decoderMode
                        + ", preferSoftwareVideoOnce="
                        + preferSoftwareVideoOnce
                        + ", extensionRendererMode="
                        + extensionRendererMode);
        RenderersFactory renderersFactory =
                new DefaultRenderersFactory(IPTVApplication.getAppContext().getApplicationContext())
                        .setExtensionRendererMode(extensionRendererMode);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        OkHttpDataSource.Factory baseNetworkFactory =
                new OkHttpDataSource.Factory(client);
        // The transfer listener is attached to the raw OkHttp factory before it is wrapped. Every
        // network read made through the timeshift dispatcher therefore still updates the byte and
        // bitrate counters.
        networkMonitoring(baseNetworkFactory);
        mediaDataSourceFactory =
                new TimeshiftDataSourceDispatcher.Factory(
                        baseNetworkFactory,
                        new TimeshiftRingDataSource.Factory());
        DefaultMediaSourceFactory defaultMediaSourceFactory =
                new DefaultMediaSourceFactory(mediaDataSourceFactory);
        // An empty value or "auto" selects adaptive buffering of 2500 and 5000 with the flag set
        // to true. Any other value must parse as an integer, otherwise Integer.parseInt throws
        // NumberFormatException. A parsed value is used for both buffer arguments with the flag
        // set to false.
        String bufferSize = Project.getProject().getDBManager().getSettingsValue("buffer_size");

        // Shadows the callback field inside this method. The load control reports buffering
        // progress through this object, which forwards it to changeLoadProgress().
        AnyPlayer2LoadControl.DefaultLoadControlCallback callback = new AnyPlayer2LoadControl.DefaultLoadControlCallback() {
            @Override
            public void didChangeLoadProgress(float progress) {
                changeLoadProgress(progress);
            }
        };

        if( Utils.isEmpty(bufferSize) || bufferSize.contentEquals("auto") ) {
            loadControl = AnyPlayer2Buffer.newLoadControl(
                    context,
                    2500,
                    5000,
                    true,
                    seekStepMs,
                    inputBitrateKbps,
                    extendedSeekBudget,
                    libraryMode,
                    callback);
        } else {
            int buffer = Integer.parseInt(bufferSize);
            loadControl = AnyPlayer2Buffer.newLoadControl(
                    context,
                    buffer,
                    buffer,
                    false,
                    seekStepMs,
                    inputBitrateKbps,
                    extendedSeekBudget,
                    libraryMode,
                    callback);
        }
        bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();


        playerExo = new ExoPlayer.Builder(context)
                .setRenderersFactory(renderersFactory)
                .setMediaSourceFactory(defaultMediaSourceFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter)
                .build();
        // Installs a process-wide Media3 logger. Each create() replaces the previous one.
        startPlayerLogs();
    }

    /**
     * Starts nothing for ExoPlayer. Media items are expected to be set on playerExo directly.
     */
    public void play(Uri mUri, long seekPos) {
        if(useVLC())
            return;
    }

    public void play() {
        if(!useVLC()) {
            if(playerExo == null) {
                return;
            }
            playerExo.play();
        }
    }

    public boolean isStopping() {
        return isStopping;
    }

    public boolean isPlayWhenReady() {
        if(useVLC()) {
            return true;
        }
        return playerExo != null && playerExo.getPlayWhenReady();
    }

    /**
     * Returns true in the IDLE, READY and BUFFERING states. ExoPlayer reports isPlaying() only
     * while READY, so the result is false only for ENDED or when no player exists.
     */
    public boolean isPlaying() {
        if(useVLC()) {
            return false;
        }

        if(playerExo == null) {
            return false;
        }
        int state = playerExo.getPlaybackState();
        boolean isPlaying = (state == Player.STATE_IDLE || state == Player.STATE_READY ||
                state == Player.STATE_BUFFERING || playerExo.isPlaying());

        return isPlaying;
    }

    /**
     * Stops playback but keeps the player and view, so play() can resume once new media is
     * prepared.
     */
    public void stop() {
        if(!useVLC()) {
            if (playerViewExo != null) {
                playerViewExo.onPause();
            }
            if (playerExo != null) {
                playerExo.stop();
            }
        }
        hideLoadProgress();
    }

    public void pause() {
        if(!useVLC()) {
            if(playerExo == null) return;

            playerExo.pause();
        }
    }

    /**
     * Requires create() to have run first, because parentLayout is used without a null check.
     * Afterwards both the view and the player are null, so the next create() inflates and builds
     * everything again. The load control is reported to AnyPlayer2Buffer before it is dropped.
     */
    public void release() {
        if(!useVLC()) {
            parentLayout.removeAllViews();
            if (playerExo != null) {
                playerExo.stop();
                playerExo.release();
                playerExo = null;
            }
            AnyPlayer2Buffer.onPlayerReleased(loadControl);
            loadControl = null;
            if (okHttpClient != null) {
                // Releases the client off the calling thread. The field is cleared at once so it
                // cannot be released twice.
                OkHttpRelease.releaseAsync(okHttpClient);
                okHttpClient = null;
            }
            mListener = null;
            playerViewExo = null;
            mPreviousBytesTransferred =0;
        }
        hideLoadProgress();
    }

    public long getCurrentPosition() {
        if (useVLC()) {
            return 0;
        }
        if (playerExo == null) return 0;

        Log.i("TEST_PLAYER_POSITION", "current position: "+playerExo.getCurrentPosition());
        return playerExo.getCurrentPosition();
    }

    public long getDuration() {
        if (useVLC()) {
            return 0;
        }
        if (playerExo == null) return 0;
        return playerExo.getDuration();
    }

    /**
     * The target is stored before the null check, so getDownloadedBufferMs() sees it even without
     * a player. For example, a call at elapsed time 100000 opens a seek window until 103000.
     */
    public void seekTo(long seekTo) {
        this.seekTo = seekTo;
        if(!useVLC()) {
            if(playerExo == null) return;
            expectedSeekBufferingUntilMs = SystemClock.elapsedRealtime() + 3000;
            playerExo.seekTo(seekTo);

            // Byte counting restarts after a seek, so the carried-over total from earlier
            // connections is dropped.
            mPreviousBytesTransferred = 0;
        }
    }

    /**
     * Adds the live decoder drop and skip counts to the baseline from saveStatictics(). For
     * example, 3 dropped, 1 skipped output and 0 skipped input with a baseline of 10 gives 14.
     */
    public long getDroppedVideoFrames() {
        if(useVLC()) {
            return 0;
        }
        if(playerExo == null) return 0;

        DecoderCounters videoDecoderCounters = playerExo.getVideoDecoderCounters();

        if (videoDecoderCounters != null) {
            videoDecoderCounters.ensureUpdated();
            return videoDecoderCounters.droppedBufferCount
                    + videoDecoderCounters.skippedOutputBufferCount
                    + videoDecoderCounters.skippedInputBufferCount + mPreviosDroppedVideoBufferCount;
        }

        return 0;
    }

    /**
     * Counts only explicit addBuffering() calls. State-based stalls are tracked separately by
     * onPlaybackStateChanged().
     */
    public long getRebufferingAmount() {
        return legacyRebufferingAmount;
    }

    public void addBuffering() {
        legacyRebufferingAmount +=1;
    }

    /**
     * Interruptions are stalls after the first frame. The first transition to BUFFERING is startup,
     * not an interruption. Seek buffering is grouped into one bounded interval instead of counting
     * every BUFFERING state reported while the seek request is being processed.
     */
    public boolean onPlaybackStateChanged(int playbackState) {
        // Returns true when this BUFFERING falls inside the seek window. For example, after
        // seekTo() at 100000, BUFFERING at 101500 returns true and adds nothing. BUFFERING at
        // 104000 after READY adds one interruption. The first BUFFERING after IDLE adds nothing
        // because the previous state is not READY.
        boolean startupOrSeekBuffering = false;

        if (playbackState == Player.STATE_BUFFERING) {
            startupOrSeekBuffering = SystemClock.elapsedRealtime() <= expectedSeekBufferingUntilMs;
            // The window is closed by the first BUFFERING. A later stall after the seek has
            // settled is therefore counted normally.
            expectedSeekBufferingUntilMs = 0;

            if (previousPlaybackStateForStats == Player.STATE_READY && !startupOrSeekBuffering) {
                streamInterruptionCount +=1;
            }
        } else if (playbackState == Player.STATE_READY
                || playbackState == Player.STATE_IDLE
                || playbackState == Player.STATE_ENDED) {
            expectedSeekBufferingUntilMs = 0;
        }

        previousPlaybackStateForStats = playbackState;
        return startupOrSeekBuffering;
    }

    /**
     * Makes the next BUFFERING count as startup, not as a stall. This is useful before a reconnect
     * or when new media starts.
     */
    public void resetStreamInterruptionPhase() {
        previousPlaybackStateForStats = Player.STATE_IDLE;
        expectedSeekBufferingUntilMs = 0;
    }

    public void recordAutomaticReconnect() {
        automaticReconnectCount += 1;
    }

    public long getStreamInterruptionCount() {
        return streamInterruptionCount;
    }

    public long getAutomaticReconnectCount() {
        return automaticReconnectCount;
    }

    public void recordAudioUnderrun() {
        audioUnderrunCount += 1;
    }

    public long getAudioUnderrunCount() {
        return audioUnderrunCount;
    }

    public void recordAudioSinkError() {
        audioSinkErrorCount += 1;
    }

    /**
     * Sums decoder-dropped audio buffers, recorded underruns and recorded sink errors into one
     * lost-buffer figure.
     */
    public long getLostAudioBufferCount() {
        return getDroppedAudioFrames() + getAudioUnderrunCount() + audioSinkErrorCount;
    }

    public long getDroppedAudioFrames() {
        if(useVLC()) {
            return 0;
        }
        if(playerExo == null) return 0;

        DecoderCounters audioDecoderCounters = playerExo.getAudioDecoderCounters();

        if (audioDecoderCounters != null) {
            audioDecoderCounters.ensureUpdated();
            return audioDecoderCounters.droppedBufferCount
                    + audioDecoderCounters.skippedOutputBufferCount
                    + audioDecoderCounters.skippedInputBufferCount + mPreviosDroppedAudioBufferCount;
        }

        return 0;
    }

    /**
     * Counts buffers the video renderer actually output. isRendered() compares this count against
     * its threshold of 10.
     */
    public int renderedVideoOutputBufferCount() {
        if(useVLC()) {
            return 0;
        }
        if(playerExo == null) return 0;

        DecoderCounters videoDecoderCounters = playerExo.getVideoDecoderCounters();

        if (videoDecoderCounters != null) {
            videoDecoderCounters.ensureUpdated();
            return videoDecoderCounters.renderedOutputBufferCount;
        }

        return 0;
    }

    public int renderedAudioOutputBufferCount() {
        if(useVLC()) {
            return 0;
        }
        if(playerExo == null) return 0;

        DecoderCounters audioDecoderCounters = playerExo.getAudioDecoderCounters();

        if (audioDecoderCounters != null) {
            audioDecoderCounters.ensureUpdated();
            return audioDecoderCounters.renderedOutputBufferCount;
        }

        return 0;
    }

    /**
     * Despite the name, this returns queuedInputBufferCount, which is the number of buffers fed
     * into the decoder.
     */
    public int decodedVideoOutputBufferCount() {
        if (useVLC()) {
            return 0;
        }
        if (playerExo == null) return 0;

        DecoderCounters videoDecoderCounters = playerExo.getVideoDecoderCounters();

        if (videoDecoderCounters != null) {
            videoDecoderCounters.ensureUpdated();
            return videoDecoderCounters.queuedInputBufferCount;
        }

        return 0;
    }

    public int decodedAudioOutputBufferCount() {
        if (useVLC()) {
            return 0;
        }
        if (playerExo == null) return 0;

        DecoderCounters audioDecoderCounters = playerExo.getAudioDecoderCounters();

        if (audioDecoderCounters != null) {
            audioDecoderCounters.ensureUpdated();
            return audioDecoderCounters.queuedInputBufferCount;
        }

        return 0;
    }

    /**
     * Returns the one-second sample from the transfer listener.
     */
    public float getDemuxBitrate() {
        if(useVLC())
            return 0;

        return mBitrate;
    }

    public float getDemuxBitrate2() {
        if(useVLC())
            return 0;

        return mBitrate2;
    }

    public int getDemultiplexed() {
        if (useVLC()) {
            return 0;
        }
        return 0;
    }

    /**
     * Keeps the last non-zero sample while playback is not active. For example, a previous 1500
     * while paused with a current sample of 800 keeps 1500.
     */
    public float getInputBitrate() {
        if (useVLC()) {
            return 0;
        }
        mBitrateInputStream = retainInputBitrate(
                mBitrateInputStream,
                playerExo != null && playerExo.isPlaying(),
                mBitrate);
        return mBitrateInputStream;
    }

    /**
     * Uses the declared average bitrate if there is one, and the peak bitrate otherwise. Media3
     * marks unknown values as -1, which the > 0 checks reject. For example, 4096000 bps becomes
     * 4000.
     */
    public float getDeclaredVideoBitrateKbps() {
        if (playerExo == null) return 0f;

        Format videoFormat = playerExo.getVideoFormat();
        if (videoFormat == null) return 0f;

        int bitrateBps;

        if (videoFormat.averageBitrate > 0) {
            bitrateBps = videoFormat.averageBitrate;
        } else if (videoFormat.peakBitrate > 0) {
            bitrateBps = videoFormat.peakBitrate;
        } else {
            return 0f;
        }

        if (bitrateBps > 0) return bitrateBps / 1024f;

        return 0;
    }

    /**
     * Static and pure, so the retention rule can be tested without a player. A zero sample while
     * playing also keeps the previous value.
     */
    static long retainInputBitrate(
            long previousBitrateKbps, boolean playbackIsActive, long currentSampledBitrateKbps) {
        return playbackIsActive && currentSampledBitrateKbps > 0
                ? currentSampledBitrateKbps
                : previousBitrateKbps;
    }

    /**
     * Estimates how far the cached download reaches. Speed is cache bytes loaded divided by
     * milliseconds played since the last seek. For example, 2000000 bytes over 10000 ms is 200
     * bytes per ms. With a total of 10000000, the remaining 8000000 bytes take 40000 ms, so the
     * result is position plus 40000. Returns 0 when no cache evictor is set.
     */
    public long getDownloadedBufferMs() {
        long currentPlayerPositionMS = playerExo.getCurrentPosition();
        BaseCacheEvictor evictorCachee = (BaseCacheEvictor) OfflineUtil.getEvictorCachee();
        if (evictorCachee != null) {
            double download_speed = CacheCounters.currentBytesLoadedFromCacheDataSource/(double) (currentPlayerPositionMS-seekTo);

            long calc = (long) ((evictorCachee.totalSize - CacheCounters.currentBytesLoadedFromCacheDataSource) / download_speed);
            L.log("APLayer", "evictor.totalSize: "+evictorCachee.totalSize
                    +", "+CacheCounters.currentBytesLoadedFromCacheDataSource
                    +", currentPlayerPositionMS: "+currentPlayerPositionMS,
                    true,true, "OFFLINE");

            return currentPlayerPositionMS + calc;
        }
        return 0;
    }

    public float getSentBitrate() {
        if(useVLC())
            return 0;
        return 0;
    }

    public int getSentBytes() {
        if (useVLC()) {
            return 0;
        }
        return 0;
    }

    public long getReadBytes() {
        if (useVLC()) {
            return 0;
        }
        return mBytesTransferred;
    }

    /**
     * Media milliseconds already downloaded in the player buffer ahead of the current position
     * ({@link ExoPlayer#getBufferedPosition()} minus {@link ExoPlayer#getCurrentPosition()}).
     */
    public long getBufferedAheadMs() {
        // Negative gaps, such as just after a seek, are clamped to 0. For example, buffered 12000
        // minus current 9000 gives 3000.
        if (useVLC() || playerExo == null) {
            return 0;
        }
        long ahead = playerExo.getBufferedPosition() - playerExo.getCurrentPosition();
        return ahead > 0 ? ahead : 0;
    }

    /**
     * Last ExoPlayer bandwidth meter estimate in bits per second (see {@link DefaultBandwidthMeter}).
     */
    public long getBitrateEstimate() {
        if (bandwidthMeter == null) {
            return 0;
        }
        return bandwidthMeter.getBitrateEstimate();
    }

    public DataSource.Factory getMediaDataSourceFactory() {
        return mediaDataSourceFactory;
    }

    /**
     * Standalone OkHttp stack for timeshift network transport; its client is released
     * asynchronously when the returned owner is released.
     */
    public TimeshiftRuntime.NetworkTransportOwner createTimeshiftNetworkTransportOwner() {
        HttpLoggingInterceptor logging =
                new HttpLoggingInterceptor(
                        message -> {
                            L.log(LOG_TAG, message, false, false, "OKHTTP");
                            if (callback != null) {
                                callback.onReceiveHTTPMessage(message);
                            }
                        });
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient client =
                OKHTTPConnector.addCertificate(
                                new OkHttpClient.Builder()
                        .connectTimeout(30000, TimeUnit.MILLISECONDS)
                        .writeTimeout(10000, TimeUnit.MILLISECONDS)
                        .readTimeout(TIMESHIFT_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                        .addInterceptor(logging)
                        .addInterceptor(new UserAgentInterceptor())
                                )
                        .build();
        OkHttpDataSource.Factory okHttpFactory =
                new OkHttpDataSource.Factory(client);
        networkMonitoring(okHttpFactory);
        return TimeshiftRuntime.networkTransportOwner(
                TimeshiftNetworkSource.transports(okHttpFactory),
                () -> OkHttpRelease.releaseAsync(client));
    }

    /**
     * Only mBytesTransferred and the one-second mBitrate window are fed the same way as in
     * networkMonitoring(). This listener logs under the STAT tag.
     */
    public void networkMonitoringCronet(CronetDataSource.Factory baseNetworkFactory) {
        baseNetworkFactory.setTransferListener(new TransferListener() {
            @Override
            public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {}

            @Override
            public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                L.log("STAT", "onTransferStart: "+dataSpec.toString(), false, false, "TRANSFER_LOG", 4);

                if (callback != null) callback.onTransferStart(source, dataSpec, isNetwork);
            }

            @Override
            public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
                // Locks the APlayer monitor, so the sampling fields stay consistent when several
                // loaders report at once.
                synchronized (APlayer.this) {
                mBytesTransferred += bytesTransferred;
                mBytesTransferredSec += bytesTransferred;
                // The first byte ever received starts the window, so the first sample covers more
                // than one second of real traffic.
                if (lastCheckedBitrateTime == 0) lastCheckedBitrateTime = new Date().getTime();
                long diff = new Date().getTime() - lastCheckedBitrateTime;

                if (diff > 1000) {
                    double t = diff/1000.0;
                    double s = mBytesTransferredSec/1024.0;
                    double v = s/t;
                    mBitrate = (long)(v*8);
                    mBytesTransferredSec = 0;
                    lastCheckedBitrateTime = new Date().getTime();
                }

                long diff2 = new Date().getTime() - lastCheckedBitrateTime2;

                if( diff2 > 2000 ) {
                    double t2 = diff2/1000.0;
                    double s2 = mBytesTransferredSec2/1024.0;
                    double v2 = s2/t2;
                    mBitrate2 = (long)(v2*8);
                    lastCheckedBitrateTime2 = new Date().getTime();
                    mBytesTransferredSec2 = 0;
                }
                }
            }

            @Override
            public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                L.log("STAT", "onTransferEnd: "+dataSpec.toString(), false, false, "TRANSFER_LOG", 4);
                if (callback != null) callback.onTransferEnd(source, dataSpec, isNetwork);
            }
        });
    }

    /**
     * Runs on loader threads. Each chunk adds to the total and to both window counters. The
     * one-second window sets mBitrate and the five-second window sets mBitrate2.
     */
    public void networkMonitoring(OkHttpDataSource.Factory baseNetworkFactory) {
        baseNetworkFactory.setTransferListener(new TransferListener() {
            @Override
            public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                L.log("APLayer", "onTransferInitializing: "+dataSpec.toString(), false, false, "TRANSFER_LOG", 4);
            }

            @Override
            public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                L.log("APLayer", "onTransferStart: "+dataSpec.toString(), false, false, "TRANSFER_LOG", 4);

                if (callback != null) callback.onTransferStart(source, dataSpec, isNetwork);
            }

            @Override
            public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
                synchronized (APlayer.this) {
                mBytesTransferred += bytesTransferred;
                mBytesTransferredSec += bytesTransferred;
                mBytesTransferredSec2 += bytesTransferred;

                if (lastCheckedBitrateTime == 0) lastCheckedBitrateTime = new Date().getTime();
                if (lastCheckedBitrateTime2 == 0) lastCheckedBitrateTime2 = new Date().getTime();

                long diff = new Date().getTime() - lastCheckedBitrateTime;

                // A window closes only once more than 1000 ms have passed. For example, 250000
                // bytes over 1250 ms is 244.14 KiB divided by 1.25 s, which is 195.31 KiB/s, times
                // 8, giving mBitrate 1562.
                if (diff > 1000) {
                    double t = (double) diff/1000.0;
                    double s = (double) mBytesTransferredSec / 1024.0;
                    double v = s/t;
                    mBitrate = (long)(v*8);
                    mBytesTransferredSec = 0;
                    lastCheckedBitrateTime = new Date().getTime();
                }

                long diff2 = new Date().getTime() - lastCheckedBitrateTime2;

                // The longer window smooths short bursts. Its value is also refreshed when a
                // transfer ends.
                if( diff2 > 5000 ) {
                    double t2 = (double) diff2/1000.0;
                    double s2 = (double) mBytesTransferredSec2 / (double) 1024;
                    double v2 = s2/t2;
                    mBitrate2 = (long)(v2*8);
                    lastCheckedBitrateTime2 = new Date().getTime();
                    mBytesTransferredSec2 = 0;
                }
                }
            }

            @Override
            public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                L.log("APLayer", "onTransferEnd: "+dataSpec.toString(), false, false, "TRANSFER_LOG", 4);

                // Flushes the partial long window at the end of each transfer, so short requests
                // still produce an mBitrate2 value. The counter then restarts for the next
                // transfer.
                synchronized (APlayer.this) {
                long diff2 = new Date().getTime() - lastCheckedBitrateTime2;

                if( diff2 > 0 ) {
                    double t2 = diff2/1000.0;
                    double s2 = mBytesTransferredSec2/1024.0;
                    double v2 = s2/t2;
                    mBitrate2 = (long)(v2*8);
                    lastCheckedBitrateTime2 = new Date().getTime();
                    mBytesTransferredSec2 = 0;
                }
                }

                if (callback != null) callback.onTransferEnd(source, dataSpec, isNetwork);
            }
        });
    }

    /**
     * Applies the mode at once, so the view must already exist.
     */
    public void setDisplayMode(int mode) {
        displayMode = mode;
        updateDisplayMode();
    }

    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * Values other than 0, 1 and 2 leave the current resize mode as it is.
     */
    void updateDisplayMode() {
        if (displayMode == 0) {
            playerViewExo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        } else if (displayMode == 1) {
            playerViewExo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        } else if (displayMode == 2) {
            playerViewExo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        }
    }

    /**
     * Keeps at most one listener registered. The previous one is removed before the new one is
     * added. If no player exists, the new listener is neither added nor stored.
     */
    public void addAnalyticsListener(AnalyticsListener listener) {
        if(mListener != null) {
            playerExo.removeAnalyticsListener(mListener);
        }
        if(playerExo != null) {
            playerExo.addAnalyticsListener(listener);
            mListener = listener;
        }
    }

    /**
     * Requires a created player with active decoders, because neither the player nor the counters
     * are null-checked.
     */
    public void printStatictics() {
        DecoderCounters audioDecoderCounters = playerExo.getAudioDecoderCounters();
        DecoderCounters videoDecoderCounters = playerExo.getVideoDecoderCounters();

        Log.i("TEST_RECONNECT", "audio: "+audioDecoderCounters.toString());
        Log.i("TEST_RECONNECT", "video: "+videoDecoderCounters.toString());
    }

    /**
     * Resets every session counter, the dropped-buffer baselines and the stall state machine. The
     * bitrate samples and mPreviousBytesTransferred keep their values.
     */
    public void clearStatistics() {
        mBytesTransferred = 0;
        mBitrateInputStream = 0;
        mBytesTransferredSec = 0;
        legacyRebufferingAmount = 0;
        streamInterruptionCount = 0;
        automaticReconnectCount = 0;
        audioUnderrunCount = 0;
        audioSinkErrorCount = 0;
        resetStreamInterruptionPhase();
        mPreviosDroppedVideoBufferCount = 0;
        mPreviosDroppedAudioBufferCount = 0;
    }

    /**
     * Call before the decoder counters are reset, for example before reloading media, so the
     * totals carry over. The baseline becomes the current dropped total plus the
     * queued-minus-rendered gap. For example, 5 dropped, 1000 queued and 990 rendered gives 15.
     */
    public void saveStatictics() {
        mPreviosDroppedVideoBufferCount = getDroppedVideoFrames();
        mPreviosDroppedAudioBufferCount = getDroppedAudioFrames();

        DecoderCounters audioDecoderCounters = playerExo.getAudioDecoderCounters();
        DecoderCounters videoDecoderCounters = playerExo.getVideoDecoderCounters();

        if (videoDecoderCounters != null) mPreviosDroppedVideoBufferCount += (videoDecoderCounters.queuedInputBufferCount) -
                (videoDecoderCounters.renderedOutputBufferCount);
        if (audioDecoderCounters != null) mPreviosDroppedAudioBufferCount += (audioDecoderCounters.queuedInputBufferCount ) -
                (audioDecoderCounters.renderedOutputBufferCount);
    }

    /**
     * Only positive progress is broadcast. Zero and negative values are dropped, so receivers
     * never get an empty-progress update from here.
     */
    void changeLoadProgress(float progress) {
        if (progress > 0) {
            Intent intent = new Intent("bufferingBroadcast");
            intent.putExtra("progress", progress);
            intent.putExtra("error", "");
            LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).sendBroadcast(intent);
        }
    }

    /**
     * Sends progress 1.0 with an empty error on the same action as changeLoadProgress().
     */
    void hideLoadProgress() {
        Intent intent = new Intent("bufferingBroadcast");
        intent.putExtra("progress", 1.0f);
        intent.putExtra("error", "");
        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).sendBroadcast(intent);
    }

    // Routes Media3 log output into the app logger
    void startPlayerLogs() {
        // LOG_LEVEL_ALL passes every Media3 message to the app logger. Each level is mapped to its
        // own numeric priority in L.log.
        androidx.media3.common.util.Log.setLogLevel(androidx.media3.common.util.Log.LOG_LEVEL_ALL);
        androidx.media3.common.util.Log.setLogger(new androidx.media3.common.util.Log.Logger() {
            @Override
            public void d(String tag, String message, Throwable cause) {
                L.log(tag, message, true,"EXOLogger", 3);
            }

            @Override
            public void i(String tag, String message, Throwable cause) {
                L.log(tag, message, true, "EXOLogger", 0);
            }

            @Override
            public void w(String tag, String message, Throwable cause) {
                L.log(tag, message, true, "EXOLogger", 1);
            }

            @Override
            public void e(String tag, String message, Throwable cause) {
                L.log(tag, message, true, "EXOLogger", 4);
            }
        });
    }

    /**
     * The audio track type stays disabled in the track selection parameters until something
     * enables it again. This holds even across new media items on the same player.
     */
    public void turnOffAudio() {
        if(playerExo == null) {
            return;
        }

        playerExo.setTrackSelectionParameters(
                playerExo.getTrackSelectionParameters()
                        .buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                        .build());
    }

    /**
     * Reads only the first format of each track group, and logs groups that no renderer supports.
     */
    public void printError() {
        if (playerExo == null) {
            return;
        }
        Tracks currentTracks = playerExo.getCurrentTracks();
        String str = currentTracks.toString();
        int groupSize = currentTracks.getGroups().size();
        for (int i = 0; i < groupSize; i++) {
            Tracks.Group group = currentTracks.getGroups().get(i);
            Format format = group.getMediaTrackGroup().getFormat(0);
            boolean supported = group.isSupported();
            if (!supported) {
                L.log(LOG_TAG, "NO SUPPORTED FORMAT: "+format.toString(), false, "CHANNELS_TEST", 4);
            }
        }
    }


    /**
     * Stops the player and pauses the view, but keeps both objects so the next media can be
     * prepared on them.
     */
    public void beforePlay() {
        if (playerExo != null) {
            playerExo.stop();
        }
        if (playerViewExo != null) {
            playerViewExo.onPause();
        }
    }

    /**
     * Needs more than 10 rendered buffers. When a video group is present, both video and audio
     * must pass that count. For example, 12 video and 8 audio buffers returns false. Audio-only
     * media needs more than 10 audio buffers.
     */
    public boolean isRendered() {
        if (playerExo != null) {
            boolean video = false;
            boolean audio = false;
            Tracks currentTracks = playerExo.getCurrentTracks();
            int groupSize = currentTracks.getGroups().size();
            for (int i = 0; i < groupSize; i++) {
                Tracks.Group group = currentTracks.getGroups().get(i);
                Format format = group.getMediaTrackGroup().getFormat(0);
                if (group.getType() == C.TRACK_TYPE_VIDEO) {
                    video = true;
                } else if (group.getType() == C.TRACK_TYPE_AUDIO) {
                    audio = true;
                }
            }

            if (video) {
                if (renderedVideoOutputBufferCount() > 10 && renderedAudioOutputBufferCount() > 10) {
                    return true;
                }
            } else if (audio ) {
                if (renderedAudioOutputBufferCount() > 10 && !video) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Implemented by the caller passed to the constructor. Transfer events arrive on loader
     * threads, and the main client delivers each OkHttp log line through onReceiveHTTPMessage.
     */
    public interface CallbackHTTPConnect {
        void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);

        void onReceiveHTTPMessage(String message);

        void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);
    }
}
