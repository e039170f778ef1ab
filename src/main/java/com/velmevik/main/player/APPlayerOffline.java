/*
 * Adds offline-cache playback on top of the statistics player. It builds an APlayer, then for each
 * URL either hands the item straight to ExoPlayer or, on a worker thread, starts a cache download
 * through DownloadTracker and plays from the resulting DownloadRequest. Download progress arrives
 * as local broadcasts with the action "downloadedEvent". Those broadcasts save progress to
 * preferences, hold or release the download through CacheCounters.isPause with a 5-second poll,
 * and in archive mode start a 1-second poll that restarts playback once the downloaded buffer
 * stops leading the playhead. createPlayer must run before setPlayURL, which dereferences player.
 * setPlayURL fills bufferKey, seekTo and downloadTracker, which the seek, buffer and cleanup
 * methods read afterwards.
 */
package com.velmevik.main.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import com.velmevik.main.player.offline.CacheCounters;
import androidx.media3.datasource.cronet.CronetDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ts.TsExtractor;

import com.velmevik.IPTVApplication;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.player.offline.DownloadTracker;
import com.velmevik.main.player.offline.OfflineUtil;
import com.velmevik.main.player.offline.OfflineVideoDownloadService;
import com.velmevik.main.player.player.APlayer;
import com.velmevik.main.player.timeshift.TimeshiftDataSourceDispatcher;
import com.velmevik.main.server.base.ServerBase;
import com.velmevik.main.time.AnyPlayer2Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Воспроизведение с загрузкой потока в офлайн-кеш.
 */

public abstract class APPlayerOffline extends APPlayerStatistics {
    public static final String LOG_TAG = "APPlayerOffline";

    /**
     * Lock object for currentTransfers. The add and remove methods hold it while also being
     * synchronized on the instance, so both locks are taken on every list change.
     */
    final Object mutex = new Object();

    /**
     * videoTimePlay is assigned from videoTimeStart in the buffered path's onStart, so it stays
     * unchanged until a cache download has actually started.
     */
    public long getVideoTimePlay() {
        return videoTimePlay;
    }

    /**
     * UI hooks driven by this class. showProgress is always posted through activity.runOnUiThread.
     * onUpdateCurrentPosition is called from the analytics load-completed event with the media
     * start time of the loaded chunk.
     */
    public interface IAPPlayerCallback {
        void showNoInternetDlg(int id);
        void showProgress(Boolean with_deley);
        void showProgressWithDelay(Boolean visible, long deley);
        void updateVideoTimeUI(String time);
        void onVideoEnd();
        void onVideoPause();
        void onUpdateCurrentPosition(long current_start);
        void showWrongDlg(String title, String msg);
    }

    public interface PrepareCallback {
        void onPrepared();
    }

    /**
     * Holds the URL last given to setPlayURL. It is parsed back into a Uri to find the matching
     * Download in bufferPercent, getDownloadPosition and notifySeekTo, and it is saved as the
     * download URL by saveDownloadInfo.
     */
    public String bufferKey;

    public APPlayerOffline(Context context, int video_playback_type) {
        super(context);

        this.context = context;
        videoPlaybackType = video_playback_type;

        // Registered on the application-wide LocalBroadcastManager for "downloadedEvent". Intents
        // without extras are dropped here, so downloadEvent only ever sees a Bundle to read
        // "state" and "percent" from.
        downloadEvent = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent != null && intent.getExtras() != null){
                    downloadEvent(intent);
                }
            }
        };
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(IPTVApplication.getAppContext());
        localBroadcastManager.registerReceiver(downloadEvent, new IntentFilter("downloadedEvent"));
    }

    /**
     * Does nothing when videoFrameLayout is null, so player keeps whatever value it had before.
     * The transfer callbacks passed to APlayer keep currentTransfers in step with the data sources
     * that are currently open.
     */
    public void createPlayer() {
        if ( videoFrameLayout == null ) {
            return;
        }

        Context context = IPTVApplication.getAppContext().getApplicationContext();
        // Built with the application context rather than the constructor's context.
        player = new APlayer(context, videoPlaybackType, new APlayer.CallbackHTTPConnect() {
            @Override
            public void onReceiveHTTPMessage(String message) {
                message.contains("<-- 200 OK");
            }

            @Override
            public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                addToCurrentTransferList(source, dataSpec, isNetwork);
            }

            @Override
            public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
                removeFromCurrentTransferList(source, dataSpec, isNetwork);
            }
        });

        // One-shot flag: it is read and then cleared before create, so only the next player build
        // prefers software video decoding.
        boolean preferSoftwareVideo = preferSoftwareVideoOnce;
        preferSoftwareVideoOnce = false;
        player.create(context, videoFrameLayout, mWidth, mHeight, backBufferSeekStepMs,inputBitrateKbps,
                extendedSeekBufferBudget, libraryBufferProfile, preferSoftwareVideo);
        // Statistics and the reuse policy are told about the build only after create returns,
        // using the same spec that playerSpec reports later.
        activateStatisticsPlayer();
        reusePolicy.onBuilt(playerSpec());
        L.log(LOG_TAG, "createPlayer(): \u0441\u043e\u0431\u0438\u0440\u0430\u0435\u043c \u043f\u043b\u0435\u0435\u0440 : "
                + playerSpec(), "PlayVideo", false);
    }

    /** Снимок текущих параметров плеера. */
    protected PlayerReusePolicy.Spec playerSpec() {
        // Uses the same six tuning values that createPlayer passes to create, leaving out the
        // one-shot software flag, so that flag never makes two specs differ.
        return new PlayerReusePolicy.Spec(mWidth, mHeight, backBufferSeekStepMs,
                inputBitrateKbps, extendedSeekBufferBudget, libraryBufferProfile);
    }

    /**
     * Selects one of three paths: VLC plays the URI directly, a direct ExoPlayer item is used when
     * the buffer is off, and otherwise a cache download is started on a new thread. removeBuffer
     * true clears playAfterError and starts monitoring once playback is prepared.
     */
    void setPlayURL(String url, boolean useBuffer, long seekTo, boolean archiveMode, boolean removeBuffer) {
        Uri uri = Uri.parse(url);
        if ( uri == null ) {
            L.log(LOG_TAG, "setPlayURL(): Error! : uri = null : -> return", "PlayVideo", 4);
            return;
        }

        reusePolicy.onStreamAttached();

        if ( removeBuffer == true ) {
            playAfterError = false;
        }
        // These fields are reset before any path is chosen. Even when a path later returns early,
        // bufferKey, seekTo and archiveMode already describe the new stream.
        bufferKey = url;
        this.seekTo = seekTo;
        // canDownload keeps the caller's useBuffer value, even if the archive check below turns
        // useBuffer off locally.
        canDownload = useBuffer;
        this.archiveMode = archiveMode;
        archiveBufferPosition = 0;
        archiveBufferBitrate = 0;
        if ( useBuffer == true && archiveMode == true ) {
            long videoStart = AnyPlayer2Time.nowMs();

            long delta = videoStart - videoTimeStart;

            // The cache is skipped when the archive programme started less than 20 minutes ago.
            // Example: videoTimeStart 10 minutes before now gives delta 600000, which is below
            // 1200000, so the item plays directly without a download.
            if ( delta < 20*60*1000 ) {
                L.log(LOG_TAG, "setPlayURL(): ignore buffer: " + delta,"PlayVideo", 4);
                useBuffer = false;
            }
        }

        // With VLC no MediaItem or cache is involved; the URI and seek position go straight to the
        // player.
        if ( player.useVLC() ) {
            player.play(uri, seekTo);
            return;
        }

        // The URL doubles as the media title, which keeps the download request tied to the same
        // string as bufferKey.
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(url).build()).build();

        if ( useBuffer == false ) {
            if (player == null || player.playerExo == null) {
                return;
            }
            player.beforePlay();

            // Timeshift URIs are forced through a progressive source that tries only TsExtractor.
            // A missing data source factory aborts after beforePlay has already run.
            if ( TimeshiftDataSourceDispatcher.isTimeshiftUri(uri) ) {
                // Timeshift plays as a progressive TS source over the player's data source.
                DataSource.Factory factory = player.getMediaDataSourceFactory();
                if ( factory == null ) {
                    return;
                }
                MediaSource mediaSource = new ProgressiveMediaSource.Factory(factory,
                        () -> new Extractor[] { new TsExtractor() }).createMediaSource(mediaItem);
                player.playerExo.setMediaSource(mediaSource);
            }
            else {
                player.playerExo.setMediaItem(mediaItem);
            }
            // The seek is applied before prepare, so the first load starts at seekTo rather than
            // at zero.
            player.playerExo.seekTo(seekTo);
            player.playerExo.setPlayWhenReady(true);
            player.playerExo.prepare();
            player.url = url;
            if ( removeBuffer == true ) {
                startMonitoring();
            }
            player.playerExo.play();
        }
        else {
            // The cache path runs on a freshly created thread. UI updates inside it are posted
            // back to the activity.
            Context appContext = IPTVApplication.getAppContext();
            Runnable runnable = new ServerBase.RunnableHelper(appContext, null) {
                @Override
                public void run() {

                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            if ( callback != null ) {
                                callback.showProgress(true);
                            }
                        });
                    }

                    // ignoreRemovingBuffer skips the cleanup for exactly one call, because onStart
                    // sets the flag back to false.
                    downloadTracker = OfflineUtil.getDownloadTracker(context, url, true);
                    if ( ignoreRemovingBuffer == false ) {
                        removeBuffer(url);
                    }

                    // если пауза то надо поставить Resume чтоб стартануло
                    final boolean isPause = CacheCounters.isPause;
                    CacheCounters.isPause = false;

                    // The URL is stored under "download_url_ver2" so that removeBuffers can later
                    // stop this download even from a new process.
                    OfflineUtil.updateMaxBytes(context);
                    Project.getProject().getPreferences().putString("download_url_ver2", url);
                    L.log(LOG_TAG, "Start download: " + url, true, true, "media");
                    Log.i("LOG_URL", "start download " + url );
                    // onStart receives the DownloadRequest; playback begins only from here,
                    // reading through the offline data source factory and therefore through the
                    // cache.
                    downloadTracker.startDownload(mediaItem, new DownloadTracker.Callback() {
                        @Override
                        public void onStart(DownloadRequest downloadRequest) {
                            // If the player is gone, nothing is posted, so the progress indicator
                            // shown earlier stays visible.
                            if ( player == null ) {
                                return;
                            }

                            if (activity != null) {
                                activity.runOnUiThread(() -> {
                                    if ( callback != null ) {
                                        callback.showProgress(false);
                                    }
                                });
                            }

                            positionListener = new Handler();

                            // OfflineUtil gets the seek target and URL before the media source is
                            // built from the request.
                            OfflineUtil.notifySeekTo(seekTo);
                            OfflineUtil.setURL(url);

                            loadAnalytics();

                            MediaSource exoMediaSource =
                                    DownloadHelper.createMediaSource(downloadRequest, OfflineUtil.getDataSourceFactory(context));

                            // playerExo is checked only after the source is created, so a released
                            // player drops the source unused.
                            if (player.playerExo == null) {
                                return;
                            }

                            player.playerExo.setMediaSource(exoMediaSource);

                            // Uses APlayer.seekTo rather than playerExo.seekTo, unlike the direct
                            // path.
                            player.seekTo(seekTo);
                            player.playerExo.setPlayWhenReady(true);
                            player.playerExo.prepare();

                            L.log("APLayer", "startSeekTo: " + seekTo, true, true, "OFFLINE");

                            ignoreRemovingBuffer = false;

                            // beforeStartNewDownload runs after prepare, once the new source is
                            // attached.
                            OfflineUtil.beforeStartNewDownload();

                            if ( removeBuffer == true ) {
                                startMonitoring();
                            }

                            // network monitoring
                            DataSource.Factory httpFactory = OfflineUtil.getHttpDataSourceFactory(context);
                            if ( httpFactory instanceof OkHttpDataSource.Factory ) {
                                OkHttpDataSource.Factory okHttpDataSourceFactory = (OkHttpDataSource.Factory)httpFactory;
                                player.networkMonitoring(okHttpDataSourceFactory);
                            }
                            else if ( httpFactory instanceof CronetDataSource.Factory ) {
                                CronetDataSource.Factory cronetDataSourceFactory = (CronetDataSource.Factory)httpFactory;
                                player.networkMonitoringCronet(cronetDataSourceFactory);
                            }
                            videoTimePlay = videoTimeStart;

                            player.playerExo.play();
                        }

                        @Override
                        public void onError(IOException e) {
                            // Download start failures go to the shared play-exception handling,
                            // and playback is not started.
                            handlePlayException(e);
                        }
                    });
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Clearing positionListener together with pausing means a later buffered start creates a new
     * Handler.
     */
    public void pauseDownload() {
        if ( downloadTracker != null ) {
            downloadTracker.pauseDownload();
        }
        positionListener = null;
    }

    /**
     * First removes all downloads through the tracker, then looks up this URI. For a completed
     * download the tracker is fetched again with no URL, and the evictor is prepared when one
     * exists. A missing download also prepares the evictor. A download that exists but is
     * incomplete gets no further step.
     */
    void removeBuffer(String url) {
        Uri uri = Uri.parse(url);
        if ( uri != null ) {
            downloadTracker.removeDownloads();
        }
        Download download = downloadTracker.getDownload(uri);
        if (download != null) {
            if (download.state == Download.STATE_COMPLETED) {
                downloadTracker = OfflineUtil.getDownloadTracker(context, null, false);

                if ( OfflineUtil.getEvictorCachee() != null ) {
                    OfflineUtil.beforeStartNewDownload();
                }
            }
        }
        else {
            if ( OfflineUtil.getEvictorCachee() != null ) {
                OfflineUtil.beforeStartNewDownload();
            }
        }
    }

    /**
     * After a seek, the tracker is fetched again without a URL. If bufferKey's download had
     * completed, it is removed and restarted so the cache refills from the new position, and
     * onStart resumes the download service in the foreground. OfflineUtil is notified only when a
     * tracker exists.
     */
    void notifySeekTo(long seekTo) {
        this.seekTo = seekTo;

        L.log(LOG_TAG, "notifySeekTo: " + seekTo, true, true, "media");
        L.log("APLayer", "notifySeekTo: " + seekTo, true, true, "OFFLINE");

        downloadTracker = OfflineUtil.getDownloadTracker(context, null, false);

        if ( downloadTracker != null ) {
            Uri uri = Uri.parse(bufferKey);
            if ( uri != null ) {
                Download download = downloadTracker.getDownload(uri);
                if (download != null) {
                    if (download.state == Download.STATE_COMPLETED) {
                        downloadTracker.removeDownload(download);

                        String url = bufferKey;

                        if ( url != null ) {
                            Uri uri1 = Uri.parse(url);

                            if ( uri1 != null ) {
                                MediaItem mediaItem = new MediaItem.Builder().setUri(uri1)
                                        .setMediaMetadata(new MediaMetadata.Builder().setTitle(url).build()).build();

                                L.log(LOG_TAG, "startDownload: " + url, true, true, "media");
                                downloadTracker.startDownload(mediaItem, new DownloadTracker.Callback() {
                                    @Override
                                    public void onStart(DownloadRequest downloadRequest) {
                                        OfflineUtil.notifySeekTo(seekTo);
                                        Log.w("teST_Cache_Log", "sendResumeDownloads");
                                        final boolean isPause = CacheCounters.isPause;
                                        CacheCounters.isPause = false;

                                        DownloadService.sendResumeDownloads(context, OfflineVideoDownloadService.class, true);
                                    }

                                    @Override
                                    public void onError(IOException e) {
                                        handlePlayException(e);
                                    }
                                });

                                OfflineUtil.beforeStartNewDownload();
                            }
                        }
                    }
                }
            }

            // While a download is being processed, the percent and position at the moment of the
            // seek are saved. The service is then paused and resumed so the running download picks
            // up the new position.
            boolean isProcessing = CacheCounters.isProcessing;
            if ( isProcessing == true ) {
                if (uri != null) {
                    Download download = downloadTracker.getDownload(uri);
                    if (download != null) {
                        double downloadedOnSeekTo = download.getPercentDownloaded();
                        Project.getProject().getPreferences().putFloat("downloaded_when_seek_to", (float)downloadedOnSeekTo);
                        Project.getProject().getPreferences().putLong("downloaded_when_seek_to_position", seekTo);
                        final boolean isPause = CacheCounters.isPause;
                        CacheCounters.isPause = false;
                        DownloadService.sendPauseDownloads(context, OfflineVideoDownloadService.class, true);
                        DownloadService.sendResumeDownloads(context, OfflineVideoDownloadService.class, true);
                    }
                }
            }
            OfflineUtil.notifySeekTo(seekTo);
        }
    }

    /**
     * Nothing is written until the duration is known. For example, durationMs 0 early in playback
     * saves nothing, while 3600000 saves all five values together.
     */
    void saveDownloadInfo(String url, double percentDownloaded, long durationMs, long currentPosition, long seekTo) {
        if ( durationMs > 0 ) {
            Project.getProject().getPreferences().putString("download_url_ver2", url);
            Project.getProject().getPreferences().putFloat("downloaded_percent", (float)percentDownloaded);
            Project.getProject().getPreferences().putLong("downloaded_duration", durationMs);
            Project.getProject().getPreferences().putLong("downloaded_position", currentPosition);
            Project.getProject().getPreferences().putLong("downloaded_seek_to", seekTo);
        }
    }

    /**
     * Removes the keys written by saveDownloadInfo, notifySeekTo and bufferPercent, together with
     * the download URL and the removed-bytes counter.
     */
    public static void clearDownloadInfo() {
        Project.getProject().getPreferences().removePreference("download_url_ver2");
        Project.getProject().getPreferences().removePreference("downloaded_percent");
        Project.getProject().getPreferences().removePreference("downloaded_duration");
        Project.getProject().getPreferences().removePreference("downloaded_position");
        Project.getProject().getPreferences().removePreference("downloaded_seek_to");
        Project.getProject().getPreferences().removePreference("downloaded_when_seek_to");
        Project.getProject().getPreferences().removePreference("downloaded_when_seek_to_position");
        Project.getProject().getPreferences().removePreference("downloaded_bytes_removed");
        Project.getProject().getPreferences().removePreference("last_position");
    }

    long getDownloadedBytesRemoved() {
        return Project.getProject().getPreferences().getLong("downloaded_bytes_removed");
    }

    double getDownloadedWhenSeekTo() {
        // The value is stored as a float, so the percent returned here carries only float
        // precision.
        return Project.getProject().getPreferences().getFloat("downloaded_when_seek_to").floatValue();
    }

    long getDownloadedWhenSeekToPosition() {
        return (long)Project.getProject().getPreferences().getLong("downloaded_when_seek_to_position");
    }

    /**
     * Returns a fraction from 0.0 to 1.0, not a percent. It is the download position over the
     * duration, clamped. Example: position 150000 and duration 600000 give 0.25. A negative live
     * position falls back to the last saved "last_position", and a non-negative one replaces it. A
     * completed download or 100.0 percent gives 1.0, and an unknown duration gives 0.
     */
    double bufferPercent() {
        if ( player == null || player.useVLC() == true || downloadTracker == null || bufferKey == null ) {
            return 0;
        }

        Uri uri = Uri.parse(bufferKey);
        if ( uri == null ) {
            return 0;
        }
        Download download = downloadTracker.getDownload(uri);

        if ( download == null || player == null ) {
            return 0;
        }

        if (download.state == Download.STATE_COMPLETED) {
            return 1.0;
        }
        long durationMs = player.getDuration();
        long curentDownloadPosition = OfflineUtil.getDownloadPosition();
        if ( curentDownloadPosition < 0 ) {
            long lastPosition = Project.getProject().getPreferences().getLong("last_position");
            curentDownloadPosition = lastPosition;
        }
        else {
            Project.getProject().getPreferences().putLong("last_position", curentDownloadPosition);
        }
        double alpha = durationMs > 0 ? Math.min(1.0, Math.max(0.0, (double)curentDownloadPosition / (double)durationMs)) : 0;

        double downloadPercent = download.getPercentDownloaded();
        if ( downloadPercent == 100.0 ) {
            // если загрузка полностью завершена, то считаем alpha = 1
            return 1.0;
        }

        return  alpha;
    }

    /**
     * Returns -1 in every case where bufferPercent would return 0 for missing state. Otherwise it
     * returns OfflineUtil's position, which may itself be negative.
     */
    public long getDownloadPosition() {
        if ( player == null ) {
            return -1;
        }
        if ( player.useVLC() == true || downloadTracker == null || bufferKey == null ) {
            return -1;
        }

        Uri uri = Uri.parse(bufferKey);
        if ( uri == null ) {
            return -1;
        }
        Download download = downloadTracker.getDownload(uri);

        if ( download == null || player == null ) {
            return -1;
        }
        return OfflineUtil.getDownloadPosition();
    }

    /**
     * The stop reason for the last URL is sent before the cache is deleted and all downloads are
     * removed, and the saved progress keys are cleared last. It works without a player instance.
     */
    public static void removeBuffers(Context context) {
        String lastUrl = Project.getProject().getPreferences().getString("download_url_ver2");

        if ( lastUrl != null ) {
            DownloadService.sendSetStopReason(context, OfflineVideoDownloadService.class, lastUrl, 1, true);
        }

        OfflineUtil.deleteCache(context);

        DownloadService.sendRemoveAllDownloads(context, OfflineVideoDownloadService.class, true);

        APPlayerOffline.clearDownloadInfo();
    }

    /**
     * Adds a new listener each time it is called, and only for ExoPlayer playback.
     */
    void loadAnalytics() {
        if ( player == null ) {
            return;
        }
        if ( player.useVLC() == true ) {
            return;
        }
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onLoadingChanged(EventTime eventTime, boolean isLoading) {
                AnalyticsListener.super.onLoadingChanged(eventTime, isLoading);
            }

            @Override
            public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                AnalyticsListener.super.onLoadStarted(eventTime, loadEventInfo, mediaLoadData);
                // Measures how much of this chunk's URI is already cached across its whole key
                // range. The value is only logged.
                long spanTime = OfflineUtil.getDownloadCache().getCachedLength(loadEventInfo.uri.toString(), 0, Long.MAX_VALUE);
                L.log("Player","onLoadStarted: " + mediaLoadData.mediaStartTimeMs + ", " + loadEventInfo.uri.toString() + ", downloaded: " + spanTime, true, true, "TEST_MPEG_CACHE_EVICTOR");
                Project.getProject().getPreferences().putLong("recent_position", mediaLoadData.mediaStartTimeMs);
            }

            @Override
            public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                AnalyticsListener.super.onLoadCompleted(eventTime, loadEventInfo, mediaLoadData);
                // Completed chunks are reported to OfflineUtil with their media time range, and
                // their start time is passed to the UI as the current position.
                OfflineUtil.loaded(loadEventInfo.dataSpec.uri.toString(), mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs);

                L.log("Player","onLoadCompleted: " + mediaLoadData.mediaStartTimeMs + ", " + loadEventInfo.uri.toString(), true, true, "TEST_MPEG_CACHE_EVICTOR");

                if ( callback != null ) {
                    callback.onUpdateCurrentPosition(mediaLoadData.mediaStartTimeMs);
                }
            }

            @Override
            public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                AnalyticsListener.super.onLoadCanceled(eventTime, loadEventInfo, mediaLoadData);
                Log.d("TEST_SEGMENT","onLoadCanceled: "+ mediaLoadData.mediaStartTimeMs + ", " + loadEventInfo.uri.toString() );
            }

            @Override
            public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                AnalyticsListener.super.onLoadError(eventTime, loadEventInfo, mediaLoadData, error, wasCanceled);
                Log.d("TEST_SEGMENT","onLoadError: "+ mediaLoadData.mediaStartTimeMs + ", " + loadEventInfo.uri.toString() );

                L.log("Player","onLoadError: " + mediaLoadData.mediaStartTimeMs + ", " + loadEventInfo.uri.toString(), false, true, "TEST_MPEG_CACHE_EVICTOR");
            }
        });
    }

    /**
     * Failed downloads return early, leaving playAfterError and the pause state untouched. Every
     * other state clears playAfterError, re-evaluates the cache pause, and in archive mode a
     * completed download starts the 1-second restart poll.
     */
    void downloadEvent(Intent intent) {

        Bundle intentData = intent.getExtras();
        if(intentData == null){
            return;
        }

        int state = intentData.getInt("state");

        if ( state == Download.STATE_FAILED ) {
            L.log(LOG_TAG, "startNewDownload()! - STATE_FAILED ", "Video Errors", 4);
            L.log("APLayer", "downloadEvent - STATE_FAILED", true, true, "OFFLINE");
            return;
        }

        playAfterError = false;

        if ( player != null && player.getDuration() > 0 ) {
            float percentDownloaded = intentData.getFloat("percent");
            if ((player != null) && (activity != null)) {
                // Saving is posted to the UI thread, and the duration and position are read there
                // at save time rather than when the event arrived.
                activity.runOnUiThread(() -> saveDownloadInfo(bufferKey, percentDownloaded, player.getDuration(), player.getCurrentPosition(), seekTo));
            }

            long limitBuffer = player.getDownloadedBufferMs();
            // Splits the buffer length for the log. Example: 125000 ms is 125 s, giving minut 2
            // and sec 5.
            int minut = (int)((limitBuffer / 1000)) / 60;
            int sec = (int)((limitBuffer / 1000) - minut * 60);


            L.log("APLayer", "downloadedBufferMs - " + limitBuffer + "(" + minut + ":" + sec + "), state: " + state, true, true, "OFFLINE");

            // Both branches apply the same rule. When the cache needs a pause,
            // CacheCounters.isPause is set and a 5-second poll starts. Otherwise the poll is
            // stopped and the flag is cleared.
            if ( OfflineUtil.needPause(OfflineUtil.getDownloadCache()) == true ) {
                Log.w("teST_Cache_Log", "sendPauseDownloads");
                final boolean isPause = CacheCounters.isPause;
                CacheCounters.isPause = true;
                startWaitingContinueDownload();
            }
            else {
                stopWaitingContinueDownload();
                CacheCounters.isPause = false;
            }
        }
        else {
            // Without a known duration the pause rule is applied the same way, but no progress is
            // saved.
            if ( OfflineUtil.needPause(OfflineUtil.getDownloadCache()) == true ) {
                Log.w("teST_Cache_Log", "sendPauseDownloads");
                CacheCounters.isPause = true;
                startWaitingContinueDownload();
            }
            else {
                stopWaitingContinueDownload();
                CacheCounters.isPause = false;
            }
        }

        if ( state == Download.STATE_COMPLETED ) {
            L.log("APLayer", "downloadEvent - STATE_COMPLETED", true, true, "OFFLINE");
            if ( archiveMode ) {
                startWaitingForNewDownload();
            }
        }
    }

    /**
     * Stops the pause poll. Safe to call repeatedly, since it only cancels a timer that exists and
     * then clears the field.
     */
    synchronized void stopWaitingContinueDownload() {
        if ( timerResumeDownload != null ) {
            timerResumeDownload.cancel();
        }
        timerResumeDownload = null;
    }

    /**
     * Starts the pause poll only once; while the timer field is set, further calls return. The
     * first tick runs immediately and then every 5000 ms. Each tick checks needPause on the UI
     * thread, and when the cache no longer needs pausing it stops the poll and clears isPause.
     * Exceptions in a tick are swallowed, and a missing activity stops the poll.
     */
    synchronized void startWaitingContinueDownload() {
        if ( timerResumeDownload != null ) {
            return;
        }
        timerResumeDownload = new Timer();
        timerResumeDownload.schedule(new TimerTask() {
            @Override
            public void run() {
                if ( activity == null ) {
                    stopWaitingContinueDownload();
                    return;
                }
                activity.runOnUiThread(() -> {
                    try {
                        if ( OfflineUtil.needPause(OfflineUtil.getDownloadCache()) == false ) {
                            stopWaitingContinueDownload();

                            boolean isPause = CacheCounters.isPause;
                            CacheCounters.isPause = false;
                        }
                    } catch (Exception ignore) {
                    }
                });
            }
        }, 0, 5000);
    }

    synchronized void stopWaitingForNewDownload() {
        if ( timerArchiveDownload != null ) {
            timerArchiveDownload.cancel();
            timerArchiveDownload = null;
        }
    }

    /**
     * Polls every second after a one-second delay. A missing activity skips the tick but keeps the
     * timer running.
     */
    synchronized  void startWaitingForNewDownload() {
        if ( timerArchiveDownload != null ) {
            return;
        }
        timerArchiveDownload = new Timer();
        timerArchiveDownload.schedule(new TimerTask() {
            @Override
            public void run() {
                if ( activity == null ) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    if ( player != null ) {
                        startNewDownload();
                    }
                });

            }
        }, 1000, 1000);
    }

    /**
     * currentTime is in seconds from Date. Playback restarts only when the downloaded buffer, in
     * ms, no longer exceeds the current position. The poll is then stopped, and
     * startNewDownloadTime remembers when this happened.
     */
    void startNewDownload() {
        long currentTime = new Date().getTime() / 1000;
        if ( startNewDownloadTime == 0 || currentTime < startNewDownloadTime + 20*60*1000 ) {
            long limitBuffer = player.getDownloadedBufferMs();
            long currentPosition = player.getCurrentPosition();

            if ( limitBuffer <= currentPosition ) {
                startNewDownloadTime = currentTime;

                stopWaitingForNewDownload();

                playStoppedVideo(false, true, false);
            }
        }
    }

    /**
     * Cleared by setPlayURL when removeBuffer is true and by every non-failed download event.
     */
    boolean playAfterError = false;
    /**
     * When true, the next buffered setPlayURL keeps existing downloads; onStart resets it.
     */
    boolean ignoreRemovingBuffer = false;
    long videoTime,  videoTimeStart, videoTimeEnd, videoTimePlay;
    long tvProgramTimeStart;

    DownloadTracker downloadTracker;

    /**
     * Buffer tuning values passed to APlayer.create and captured in playerSpec.
     */
    protected int backBufferSeekStepMs = 0;
    protected int inputBitrateKbps = 0;
    protected boolean extendedSeekBufferBudget = false;
    protected boolean libraryBufferProfile = false;
    protected boolean preferSoftwareVideoOnce = false;

    protected final PlayerReusePolicy reusePolicy = new PlayerReusePolicy();

    BroadcastReceiver downloadEvent;

    /**
     * A null timer means its poll is not running; the start methods rely on this to avoid
     * scheduling twice.
     */
    Timer timerArchiveDownload;
    Timer timerResumeDownload;

    /**
     * Replaced in each buffered onStart and cleared by pauseDownload.
     */
    Handler positionListener = null;

    boolean archiveMode = false;
    long seekTo;

    long startNewDownloadTime;
    /**
     * Both are reset to zero on every setPlayURL.
     */
    long archiveBufferPosition, archiveBufferBitrate;

    int videoPlaybackType;

    /**
     * One entry per open transfer, added and removed by the APlayer transfer callbacks under
     * mutex.
     */
    ArrayList<TransferInfo> currentTransfers = new ArrayList<>();

    class TransferInfo {
        DataSource dataSource;
        DataSpec dataSpec;

        public TransferInfo(DataSource source, DataSpec dataSpec) {
            dataSource = source;
            this.dataSpec = dataSpec;
        }
    }

    synchronized void addToCurrentTransferList(DataSource source, DataSpec dataSpec, boolean networkUrl) {
        synchronized(mutex) {
            currentTransfers.add( new TransferInfo(source, dataSpec) );
        }
    }

    /**
     * Matches by DataSource identity only and removes the first matching entry. The dataSpec is
     * not compared, and a source with no entry leaves the list unchanged.
     */
    public synchronized  void removeFromCurrentTransferList(DataSource source, DataSpec dataSpec, boolean networkUrl) {
        synchronized(mutex) {
            for (int i = 0; i < currentTransfers.size(); i++) {
                TransferInfo transferInfo = currentTransfers.get(i);
                if (transferInfo.dataSource == source) {
                    currentTransfers.remove(i);
                    return;
                }
            }
        }
    }

    boolean canContinue() {
        return true;
    }
}
