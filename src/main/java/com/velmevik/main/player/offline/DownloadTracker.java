/*
 * Keeps an in-memory map from media URI to Download and sends start, pause and remove commands to
 * OfflineVideoDownloadService. The map is filled from the DownloadManager's persisted index at
 * construction and then kept current by a DownloadManager listener, with every map access done
 * under one lock object. Registered Listeners are notified after each change or removal.
 * startDownload pauses all downloads, prepares a DownloadHelper for the item and reports the
 * resulting request through a Callback. A separate DRM path has a dialog helper prepare the
 * content, fetch a Widevine offline license in a background task when a format carries DRM init
 * data, and add a request carrying the key set ID when the helper reports no periods.
 */
package com.velmevik.main.player.offline;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;
import androidx.media3.common.C;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.L;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tracks media that has been downloaded.
 */
public class DownloadTracker {

  /** Listens for changes in the tracked downloads. */
  public interface Listener {

    /** Called when the tracked downloads changed. */
    void onDownloadsChanged();
  }

  private static final String TAG = "DownloadTracker";
  public static final ImmutableList<Integer> SUPPORTED_TRACK_TYPES =
      ImmutableList.of(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT);

  byte[] keySetId;

  /**
   * Lock shared by every read and write of downloads, so a read-then-act sequence such as the loop
   * in removeDownloads runs without another locked method changing the map in between.
   */
  private final Object mutable = new Object();
  private final Context context;
  private final DataSource.Factory dataSourceFactory;
  /**
   * Copy-on-write, so listeners can be added or removed while DownloadManagerListener iterates
   * over them to notify.
   */
  private final CopyOnWriteArraySet<Listener> listeners;
  /**
   * Keyed by each Download's request URI and holding every state, failed included; the query
   * methods filter failed entries out themselves.
   */
  private final ConcurrentHashMap<Uri, Download> downloads;
  private final DownloadIndex downloadIndex;

  @Nullable
  private StartDownloadDialogHelper startDownloadDialogHelper;

  public DownloadTracker(
      Context context, DataSource.Factory dataSourceFactory, DownloadManager downloadManager) {
    // Only the application context is stored, so the tracker does not keep the caller's context.
    this.context = context.getApplicationContext();
    this.dataSourceFactory = dataSourceFactory;
    listeners = new CopyOnWriteArraySet<>();
    downloads = new ConcurrentHashMap<>();
    downloadIndex = downloadManager.getDownloadIndex();
    // Registration comes before the index load, and both write into downloads under the same lock,
    // so for a given URI whichever runs last wins.
    downloadManager.addListener(new DownloadManagerListener());
    loadDownloads();
  }

  public void addListener(Listener listener) {
    // A null listener throws NullPointerException rather than being stored.
    listeners.add(Preconditions.checkNotNull(listener));
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  @SuppressWarnings({"unchecked","ConstantConditions"})
  public boolean isDownloaded(MediaItem mediaItem) {
    synchronized (mutable) {
      Download download =
              downloads.get(
                      Preconditions.checkNotNull(mediaItem.localConfiguration).uri);
      return download != null
              && DownloadStatePolicy.isAvailable(download.state, Download.STATE_FAILED);
    }
  }

  @SuppressWarnings({"unchecked","ConstantConditions"})
  public DownloadRequest getDownloadRequest(Uri uri) {
    synchronized (mutable) {
      Download download = downloads.get(uri);
      return download != null
              && DownloadStatePolicy.isAvailable(download.state, Download.STATE_FAILED)
              ? download.request
              : null;
    }
  }

  @SuppressWarnings({"unchecked","ConstantConditions"})
  public Download getDownload(Uri uri) {
    synchronized (mutable) {
      return downloads.get(uri);
    }
  }

  /**
   * Drops each entry from the map and asks the service to remove it. Removing keys while iterating
   * keySet is allowed because ConcurrentHashMap iterators are weakly consistent. When the manager
   * later reports the removal, onDownloadRemoved removes a key that is already gone.
   */
  public void removeDownloads() {
    Log.i("TEST_removeDownloads", "remove thread " + Thread.currentThread().getId());
    synchronized (mutable) {
      for (Uri url : downloads.keySet()) {
        Download dn = downloads.get(url);
        // Removing by request URI matches the key, because entries are always stored under
        // download.request.uri.
        downloads.remove(dn.request.uri);
        DownloadService.sendRemoveDownload(context, OfflineVideoDownloadService.class, url.toString(),true);
      }
    }
    Log.w("TEST_removeDownloads", "remove thread " + Thread.currentThread().getId() + ", done!");
  }

  /**
   * Looks up any existing Download for the item's URI, pauses all downloads and discards a
   * completed download so it is fetched again. It then prepares a DownloadHelper: an existing
   * download that has not failed and is not being removed is only resumed, otherwise a new request
   * is added. The result arrives asynchronously through callback.onStart or callback.onError.
   */
  @SuppressWarnings("unchecked")
  public void startDownload(MediaItem mediaItem, Callback callback) {
    Uri uri = Preconditions.checkNotNull(mediaItem.localConfiguration).uri;
    Download download;

    // Only the lookup is locked; later decisions use this snapshot, so a change arriving meanwhile
    // is not seen.
    synchronized (mutable) {
      download = downloads.get(uri);
    }

    DownloadHelper downloadHelper =
                DownloadHelper.forMediaItem(
                        /* context= */ context,
                        mediaItem,
                        /* renderersFactory= */ null,
                        dataSourceFactory);
    try {
      // The pause applies to every download, not just this one. Both onPrepared and onPrepareError
      // paths resume.
      DownloadService.sendPauseDownloads(context, OfflineVideoDownloadService.class, true);
      // An already completed download is removed so that it is downloaded again
      if (download != null
              && DownloadStatePolicy.shouldReplaceBeforeStart(
                      download.state, Download.STATE_COMPLETED)
      ) {
        // Only asks the service to remove the download; the map entry stays until
        // onDownloadRemoved runs.
        DownloadService.sendRemoveDownload(IPTVApplication.getAppContext(), OfflineVideoDownloadService.class, uri.toString(), true);
        // Clearing the local reference makes needResumeDownload false, so the add branch below
        // queues a fresh request.
        download = null;
      }
    } catch (Exception ex) {
      // A failure sending pause or remove is only logged, and preparation still goes ahead.
      L.log("downloadTracker", "startDownload(): Error! : ex = " + ex.getMessage(), "media", 4);
    }

    // Example: a queued or stopped download gives true and is only resumed; a failed one, one
    // being removed, or no entry gives false and a new request is added.
    boolean needResumeDownload =
            (download != null)
                    && DownloadStatePolicy.shouldResumeExisting(
                            download.state,
                            Download.STATE_FAILED,
                            Download.STATE_REMOVING);

    if (needResumeDownload) {
      // Resume branch: the manager already holds this download, so no add is sent and resuming
      // lets it continue.
      downloadHelper.prepare(new DownloadHelper.Callback() {
        @Override
        public void onPrepared(DownloadHelper helper, boolean tracksInfoAvailable) {
          DownloadService.sendResumeDownloads(DownloadTracker.this.context, OfflineVideoDownloadService.class, true);
          // The item's title as UTF-8 bytes becomes the request's custom data; with no title that
          // data is null.
          DownloadRequest downloadRequest = downloadHelper.getDownloadRequest(
                  mediaItem.mediaMetadata.title == null ? null : Util.getUtf8Bytes(mediaItem.mediaMetadata.title.toString()));
          // The request is read before release, since the helper is not used after release.
          downloadHelper.release();
          callback.onStart(downloadRequest);
        }
        @Override
        public void onPrepareError(DownloadHelper helper, IOException e) {
          // Resume is sent on failure too, otherwise the pause above would leave every download
          // paused.
          downloadHelper.release();
          DownloadService.sendResumeDownloads(DownloadTracker.this.context, OfflineVideoDownloadService.class, true);
          callback.onError(e);
          L.log("downloadTracker","onPrepareError " + e.getLocalizedMessage(),true, true,"media");
        }
      });
    } else {
      if (download != null) {
        L.log("downloadTracker","startDownload: download.state2 = " + download.state,true, true,"media");
      } else {
        L.log("downloadTracker","startDownload: download is null",true, true,"media");
      }

      downloadHelper.prepare(new DownloadHelper.Callback() {

        @Override
        public void onPrepared(DownloadHelper helper, boolean tracksInfoAvailable) {
          DownloadRequest downloadRequest = downloadHelper.getDownloadRequest(
                  mediaItem.mediaMetadata.title == null ? null : Util.getUtf8Bytes(mediaItem.mediaMetadata.title.toString()));
          downloadHelper.release();
          try {
            // Add is sent before resume because the pause above stops new requests from running
            // too. A send failure is logged and reported through onError.
            DownloadService.sendAddDownload(DownloadTracker.this.context, OfflineVideoDownloadService.class, downloadRequest, true);
            DownloadService.sendResumeDownloads(DownloadTracker.this.context, OfflineVideoDownloadService.class, true);
          } catch (Exception ex) {
            L.log("downloadTracker", "startDownload(): onPrepared(): Error! : ex = " + ex.getMessage(), "media", 4);
            // Wrapping the exception fits the Callback signature, and the return skips onStart, so
            // the caller sees only the error.
            callback.onError(new IOException(ex));
            return;
          }
          L.log("downloadTracker", "onPrepared2", true, true, "media");
          callback.onStart(downloadRequest);
        }

        @Override
        public void onPrepareError(DownloadHelper helper, IOException e) {
          downloadHelper.release();
          // Resume is sent on failure here too, otherwise the pause above would leave every
          // download paused.
          DownloadService.sendResumeDownloads(DownloadTracker.this.context, OfflineVideoDownloadService.class, true);
          callback.onError(e);
          L.log("downloadTracker","onPrepareError " + e.getLocalizedMessage(),true, true,"media");
        }
      });
    }

  }

  public void pauseDownload() {
    // Pauses every download in the service, not a single item; a later startDownload sends the
    // matching resume.
    DownloadService.sendPauseDownloads(context, OfflineVideoDownloadService.class, true);
  }

  @SuppressWarnings("unchecked")
  private void loadDownloads() {
    synchronized (mutable) {
      try (DownloadCursor loadedDownloads = downloadIndex.getDownloads()) {
        while (loadedDownloads.moveToNext()) {
          Download download = loadedDownloads.getDownload();
          downloads.put(download.request.uri, download);
        }
      } catch (IOException e) {
        Log.w(TAG, "Failed to query downloads", e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  public void removeDownload(Download download) {
    synchronized (mutable) {
      downloads.remove(download.request.uri);
    }
  }

  /** Retrieves the Widevine offline license asynchronously. */
  private static final class WidevineOfflineLicenseFetchTask extends AsyncTask<Void, Void, Void> {

    private final DownloadHelper downloadHelper;
    private final Format format;
    private final MediaItem.DrmConfiguration drmConfiguration;
    private final DataSource.Factory dataSourceFactory;
    private final StartDownloadDialogHelper dialogHelper;

    /**
     * doInBackground sets either keySetId or drmSessionException, and onPostExecute reads them on
     * the main thread after the background work finishes.
     */
    private @MonotonicNonNull byte[] keySetId;
    private DrmSession.@MonotonicNonNull DrmSessionException drmSessionException;

    public WidevineOfflineLicenseFetchTask(
        Format format,
        MediaItem.DrmConfiguration drmConfiguration,
        DataSource.Factory dataSourceFactory,
        StartDownloadDialogHelper dialogHelper,
        DownloadHelper downloadHelper) {
      this.format = format;
      this.drmConfiguration = drmConfiguration;
      this.dataSourceFactory = dataSourceFactory;
      this.dialogHelper = dialogHelper;
      this.downloadHelper = downloadHelper;
    }

    /**
     * Builds a Widevine license helper from the item's DRM configuration (license URI,
     * force-default flag, request headers) and downloads a license for the format. The helper is
     * released in finally whether the download succeeds or throws.
     */
    @Override
    protected Void doInBackground(Void... voids) {
      OfflineLicenseHelper offlineLicenseHelper =
          OfflineLicenseHelper.newWidevineInstance(
              drmConfiguration.licenseUri.toString(),
              drmConfiguration.forceDefaultLicenseUri,
              dataSourceFactory,
              drmConfiguration.licenseRequestHeaders,
              new DrmSessionEventListener.EventDispatcher());
      try {
        keySetId = offlineLicenseHelper.downloadLicense(format);
      } catch (DrmSession.DrmSessionException e) {
        drmSessionException = e;
      } finally {
        offlineLicenseHelper.release();
      }
      return null;
    }

    /**
     * A DRM failure goes to the dialog helper's error path; otherwise keySetId must be set, and it
     * is handed on with the download helper.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
      if (drmSessionException != null) {
        dialogHelper.onOfflineLicenseFetchedError(drmSessionException);
      } else {
        dialogHelper.onOfflineLicenseFetched(downloadHelper, Preconditions.checkNotNull(keySetId));
      }
    }
  }

  /**
   * Starts preparing the helper in its constructor and acts as its callback. onPrepared either
   * goes straight to onDownloadPrepared or first fetches a Widevine offline license, which comes
   * back through onOfflineLicenseFetched or onOfflineLicenseFetchedError.
   */
  private final class StartDownloadDialogHelper
      implements DownloadHelper.Callback, DialogInterface.OnDismissListener {

    private final DownloadHelper downloadHelper;
    private final FragmentManager fragmentManager;
    private final MediaItem mediaItem;

    private @MonotonicNonNull WidevineOfflineLicenseFetchTask widevineOfflineLicenseFetchTask;
    private @MonotonicNonNull byte[] keySetId;

    public StartDownloadDialogHelper(
        FragmentManager fragmentManager, DownloadHelper downloadHelper, MediaItem mediaItem) {
      this.fragmentManager = fragmentManager;
      this.downloadHelper = downloadHelper;
      this.mediaItem = mediaItem;
      // prepare runs after all fields are set, because the callbacks read them.
      downloadHelper.prepare(this);
    }

    /**
     * Releases the helper and cancels a pending license task without interrupting it; a cancelled
     * AsyncTask skips onPostExecute.
     */
    public void release() {
      downloadHelper.release();
      if (widevineOfflineLicenseFetchTask != null) {
        widevineOfflineLicenseFetchTask.cancel(false);
      }
    }

    // DownloadHelper.Callback implementation.

    @Override
    public void onPrepared(DownloadHelper helper, boolean tracksInfoAvailable) {
      // Any format with DRM init data marks the content as protected; without one the download is
      // prepared directly.
      Format format = getFirstFormatWithDrmInitData(helper);
      if (format == null) {
        onDownloadPrepared(helper);
        return;
      }

      // The content is DRM protected. We need to acquire an offline license.
      if (Util.SDK_INT < 18) {
        // Below API 18 nothing is downloaded, and only a log entry is written, with no toast.
        Log.e(TAG, "Downloading DRM protected content is not supported on API versions below 18");
        return;
      }
      // The license request needs scheme data in the manifest; if no scheme entry carries data,
      // the user sees a toast and nothing is downloaded.
      if (!hasSchemaData(format.drmInitData)) {
        Toast.makeText(context, R.string.download_start_error_offline_license, Toast.LENGTH_LONG)
            .show();
        Log.e(
            TAG,
            "Downloading content where DRM scheme data is not located in the manifest is not"
                + " supported");
        return;
      }
      // Fetch the offline license in background to avoid blocking the UI.
      widevineOfflineLicenseFetchTask =
          new WidevineOfflineLicenseFetchTask(
              format,
              mediaItem.localConfiguration.drmConfiguration,
              dataSourceFactory,
              /* dialogHelper= */ this,
              helper);
      // The task is kept in the field so release can cancel it.
      widevineOfflineLicenseFetchTask.execute();
    }

    @Override
    public void onPrepareError(DownloadHelper helper, IOException e) {
      // LiveContentUnsupportedException picks the live-specific message and toast; any other
      // IOException gets the generic start error.
      boolean isLiveContent = e instanceof DownloadHelper.LiveContentUnsupportedException;
      @StringRes int strId =
          isLiveContent ? R.string.download_live_unsupported : R.string.download_start_error;
      String errorMessage = isLiveContent ? "Downloading live content unsupported" : "Failed to start download" ;
      Toast.makeText(context, strId, Toast.LENGTH_LONG).show();
      Log.e(TAG, errorMessage, e);
    }

    // DialogInterface.OnDismissListener implementation.

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
      // Dismissing only releases the helper; unlike release(), it leaves a running license task
      // alone.
      downloadHelper.release();
    }

    // Internal methods.

    @Nullable
    private Format getFirstFormatWithDrmInitData(DownloadHelper helper) {
      // Walks periods, then renderers, then track groups, then formats, and returns the first
      // format in that order whose drmInitData is non-null, or null if none has any.
      for (int periodIndex = 0; periodIndex < helper.getPeriodCount(); periodIndex++) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = helper.getMappedTrackInfo(periodIndex);
        for (int rendererIndex = 0;
            rendererIndex < mappedTrackInfo.getRendererCount();
            rendererIndex++) {
          TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
          for (int trackGroupIndex = 0; trackGroupIndex < trackGroups.length; trackGroupIndex++) {
            TrackGroup trackGroup = trackGroups.get(trackGroupIndex);
            for (int formatIndex = 0; formatIndex < trackGroup.length; formatIndex++) {
              Format format = trackGroup.getFormat(formatIndex);
              if (format.drmInitData != null) {
                return format;
              }
            }
          }
        }
      }
      return null;
    }

    private void onOfflineLicenseFetched(DownloadHelper helper, byte[] keySetId) {
      // Stored so that buildDownloadRequest attaches it to the request.
      this.keySetId = keySetId;
      onDownloadPrepared(helper);
    }

    private void onOfflineLicenseFetchedError(DrmSession.DrmSessionException e) {
      // A failure only shows a toast and logs; the helper is not released here.
      Toast.makeText(context, R.string.download_start_error_offline_license, Toast.LENGTH_LONG)
          .show();
      Log.e(TAG, "Failed to fetch offline DRM license", e);
    }

    private void onDownloadPrepared(DownloadHelper helper) {
      // Only the zero-period case starts a download here: the whole stream is requested, then the
      // helper is released.
      if (helper.getPeriodCount() == 0) {
        Log.d(TAG, "No periods found. Downloading entire stream.");
        // Runs before the release below, because building the request reads from downloadHelper.
        startDownload();
        downloadHelper.release();
        return;
      }
    }

    private boolean hasSchemaData(DrmInitData drmInitData) {
      // Returns true as soon as any scheme entry carries data; with zero entries the result is
      // false.
      for (int i = 0; i < drmInitData.schemeDataCount; i++) {
        if (drmInitData.get(i).hasData()) {
          return true;
        }
      }
      return false;
    }

    public void startDownload() {
      startDownload(buildDownloadRequest());
    }

    public void startDownload(DownloadRequest downloadRequest) {
      DownloadService.sendAddDownload(
          context, OfflineVideoDownloadService.class, downloadRequest, true);
    }

    private DownloadRequest buildDownloadRequest() {
      // A null title makes this throw NullPointerException. For unprotected content keySetId is
      // still null, so the copied request carries no key set ID.
      return downloadHelper
          .getDownloadRequest(Util.getUtf8Bytes(Preconditions.checkNotNull(mediaItem.mediaMetadata.title.toString())))
          .copyWithKeySetId(keySetId);
    }
  }

  /**
   * Mirrors each manager event into downloads and then notifies listeners outside the lock, so a
   * listener calling back into the tracker reads the updated map.
   */
  private class DownloadManagerListener implements DownloadManager.Listener {

    @Override
    public void onDownloadChanged(
        DownloadManager downloadManager, Download download, @Nullable Exception finalException) {
      synchronized (mutable) {
        // Each state change overwrites the entry for its URI, so the map holds the latest Download
        // per URI.
        downloads.put(download.request.uri, download);
      }
      for (Listener listener : listeners) {
        listener.onDownloadsChanged();
      }
    }

    @Override
    public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
      synchronized (mutable) {
        downloads.remove(download.request.uri);
      }
      for (Listener listener : listeners) {
        listener.onDownloadsChanged();
      }
    }
  }

  /**
   * Receives the outcome of startDownload: onStart with the prepared request, or onError with the
   * preparation or send failure.
   */
  public interface Callback {

    void onStart(DownloadRequest request);

    void onError(IOException e);

  }
}
