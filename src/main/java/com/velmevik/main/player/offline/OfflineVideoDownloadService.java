/*
 * Runs the media3 download service for offline playback, taking its DownloadManager, notification
 * helper and channel from OfflineUtil. Each foreground notification refresh also broadcasts a
 * "downloadedEvent" through LocalBroadcastManager with the first download's progress and the
 * evictor's position. A listener on the manager sets CacheCounters.isProcessing, broadcasts
 * completion and failure, and posts a separate notification for each download that completes or
 * fails.
 */
package com.velmevik.main.player.offline;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.util.NotificationUtil;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;
import androidx.media3.exoplayer.scheduler.Scheduler;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.L;

import java.util.List;

/**
 * A service for downloading media.
 */
public class OfflineVideoDownloadService extends DownloadService {

    private static final int JOB_ID = 1;
    private static final int FOREGROUND_NOTIFICATION_ID = 1;

    /**
     * A channel description resource of 0 means the channel gets no description.
     */
    public OfflineVideoDownloadService() {
        super(
                FOREGROUND_NOTIFICATION_ID,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                OfflineUtil.DOWNLOAD_NOTIFICATION_CHANNEL_ID,
                R.string.app_name,
                /* channelDescriptionResourceId= */ 0);
    }

    /**
     * The service supplies no URL, so OfflineUtil restores the last stored URL and archive mode to
     * build the manager; the terminal-state listener starts numbering at the foreground ID plus
     * one so it never replaces the progress notification.
     */
    @Override
    protected DownloadManager getDownloadManager() {
        DownloadManager downloadManager = OfflineUtil.getDownloadManager(/* context= */ this);
        DownloadNotificationHelper downloadNotificationHelper =
                OfflineUtil.getDownloadNotificationHelper(/* context= */ this);
        downloadManager.addListener(
                new TerminalStateNotificationHelper(
                        /* context= */ this, downloadNotificationHelper, FOREGROUND_NOTIFICATION_ID + 1));
        return downloadManager;
    }

    @Override
    protected Scheduler getScheduler() {
        // Below API 21 no scheduler is returned, so the system has nothing to restart downloads
        // when their requirements are met again.
        return Util.SDK_INT >= 21 ? new PlatformScheduler(this, JOB_ID) : null;
    }

    @Override
    protected Notification getForegroundNotification(
            List<Download> downloads, int notMetRequirements) {
        // Only the first download is reported; with an empty list nothing is broadcast, but the
        // progress notification is still built.
        if (!downloads.isEmpty()) {


            Download download = downloads.get(0);

            Intent intent = new Intent("downloadedEvent");
            intent.putExtra("percent", download.getPercentDownloaded());
            intent.putExtra("bytes", download.getBytesDownloaded());
            // -1 when the evictor is not a BaseCacheEvictor.
            intent.putExtra("position", OfflineUtil.getDownloadPosition());
            intent.putExtra("state", download.state);

            LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).sendBroadcast(intent);
        }

        return OfflineUtil.getDownloadNotificationHelper(/* context= */ this)
                .buildProgressNotification(
                        /* context= */ this,
                        R.mipmap.ic_launcher,
                        /* contentIntent= */ null,
                        /* message= */ null,
                        downloads,
                        notMetRequirements);
    }

    /**
     * Posts one extra notification per download that ends COMPLETED or FAILED, each with a new ID
     * so earlier ones are not replaced.
     */
    private static final class TerminalStateNotificationHelper implements DownloadManager.Listener {

        private final Context context;
        private final DownloadNotificationHelper notificationHelper;

        private int nextNotificationId;

        public TerminalStateNotificationHelper(
                Context context, DownloadNotificationHelper notificationHelper, int firstNotificationId) {
            this.context = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            nextNotificationId = firstNotificationId;
        }

        @Override
        public void onDownloadChanged(
                DownloadManager downloadManager, Download download, Exception finalException) {

            L.log("APLayer", "onDownloadChanged: " + download.state  + ", percent: " + download.getPercentDownloaded() + ", bytes: " + download.getBytesDownloaded() + ", position: " + OfflineUtil.getDownloadPosition(), true, true, "OFFLINE");


            // DOWNLOADING marks the cache as busy; COMPLETED and FAILED clear the flag and
            // broadcast only the state so receivers can tell the download ended.
            if (download.state == Download.STATE_DOWNLOADING) {
                Cache cache = OfflineUtil.getDownloadCache();
                CacheCounters.isProcessing = true;
            } else if (download.state == Download.STATE_COMPLETED) {

                Cache cache = OfflineUtil.getDownloadCache();
                CacheCounters.isProcessing = false;

                Intent ici = new Intent("downloadedEvent");
                ici.putExtra("state", Download.STATE_COMPLETED);

                LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).sendBroadcast(ici);
            } else if (download.state == Download.STATE_FAILED) {
                CacheCounters.isProcessing = false;

                Intent ici = new Intent("downloadedEvent");
                ici.putExtra("state", Download.STATE_FAILED);

                LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).sendBroadcast(ici);

                if (finalException != null)
                    L.log("OfflineVideoDownloadService", "STATE_FAILED " + finalException.getLocalizedMessage(), "Video Errors", Log.INFO);
                else
                    L.log("OfflineVideoDownloadService", "STATE_FAILED", "Video Errors", Log.INFO);
            }

            DownloadManager.Listener.super.onDownloadChanged(
                    downloadManager, download, finalException);
            @Nullable Notification notification;
            // The policy maps the state to COMPLETED, FAILED or some other value; any other value
            // returns below without posting a notification.
            int terminalState = DownloadStatePolicy.terminalNotificationState(
                    download.state,
                    Download.STATE_COMPLETED,
                    Download.STATE_FAILED);
            if (terminalState == Download.STATE_COMPLETED) {
                // The notification text is the request's custom data decoded as UTF-8.
                notification =
                        notificationHelper.buildDownloadCompletedNotification(
                                context,
                                R.mipmap.ic_launcher,
                                /* contentIntent= */ null,
                                Util.fromUtf8Bytes(download.request.data));
            } else if (terminalState == Download.STATE_FAILED) {
                notification =
                        notificationHelper.buildDownloadFailedNotification(
                                context,
                                R.mipmap.ic_launcher,
                                /* contentIntent= */ null,
                                Util.fromUtf8Bytes(download.request.data));
            } else {
                return;
            }
            // Post-increment gives each terminal notification its own ID, starting at
            // FOREGROUND_NOTIFICATION_ID + 1, i.e. 2, then 3, and so on.
            NotificationUtil.setNotification(context, nextNotificationId++, notification);
        }
    }
}
