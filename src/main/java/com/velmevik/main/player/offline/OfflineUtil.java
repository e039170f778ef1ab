/*
 * Keeps process-wide singletons for offline playback: one SimpleCache with a
 * UniversalCacheEvictor, one DownloadManager with its DownloadTracker, an OkHttp upstream factory,
 * and a read-only cache data source factory for playback. The first getDownloadManager or
 * getDownloadTracker call builds the cache and then the manager, which writes through
 * PausableCacheDataSink into that cache. Later calls only store the new URL and archive mode and
 * point the existing evictor at them. The cache budget comes from free disk space through
 * OfflineCacheBudgetPolicy and can be recomputed with updateMaxBytes. Most other static methods
 * forward playback events such as seeks and loaded ranges to the evictor when it is a
 * BaseCacheEvictor, and releaseCache tears down the manager and cache so the next call rebuilds
 * them.
 */
package com.velmevik.main.player.offline;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import androidx.media3.common.PriorityTaskManager;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.offline.DefaultDownloadIndex;
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;

import com.velmevik.config.IConstants;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.player.offline.evictors.BaseCacheEvictor;
import com.velmevik.main.player.offline.evictors.UniversalCacheEvictor;
import com.velmevik.main.server.components.OKHTTPConnector;
import com.velmevik.main.server.components.UserAgentInterceptor;

import java.io.File;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

/**
 * Util class for accessing a download cache.
 */
public final class OfflineUtil {

    private static final String TAG = "DemoUtil";
    /**
     * Subfolder of the app cache directory that holds the SimpleCache files; deleteCache,
     * getDownloadCache and updateMaxBytes all resolve it the same way.
     */
    private static final String DOWNLOAD_CONTENT_DIRECTORY = OfflineCacheBudgetPolicy.downloadDirectoryName();

    /**
     * Shared with OfflineVideoDownloadService, which hands it to DownloadService; the notification
     * helper below posts on the same channel.
     */
    public static final String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "download_channel";

    /**
     * These stay null until the first getDownloadManager or getDownloadTracker call. After that
     * they are kept until releaseCache.
     */
    public static DownloadManager downloadManager;
    public static DownloadTracker downloadTracker;

    /**
     * Built once by getDataSourceFactory; releaseCache clears it so the next call wraps the new
     * cache instead of the released one.
     */
    private static DataSource.Factory dataSourceFactory;
    /**
     * Built once and never cleared, so every cache, download manager and tracker reuses the same
     * OkHttp client.
     */
    private static DataSource.Factory httpDataSourceFactory = null;
    private static DatabaseProvider databaseProvider;
    private static File downloadDirectory;
    private static Cache downloadCache;

    private static final boolean USE_CRONET_FOR_NETWORKING = true;

    private static DownloadNotificationHelper downloadNotificationHelper;
    /**
     * Same object that was handed to the current SimpleCache; every forwarding method below does
     * nothing while it is null or not a BaseCacheEvictor.
     */
    private static CacheEvictor evictorCache;

    public static RenderersFactory buildRenderersFactory(Context context) {
        return new DefaultRenderersFactory(context.getApplicationContext()).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
    }
    /**
     * The context argument is not used; the client gets a user agent interceptor and the
     * certificate setup from OKHTTPConnector before the factory wraps it.
     */
    public static synchronized DataSource.Factory getHttpDataSourceFactory(Context context) {

        if (httpDataSourceFactory == null) {
            OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
            okBuilder.addInterceptor(new UserAgentInterceptor());
            OkHttpClient okClient = OKHTTPConnector.addCertificate(okBuilder).build();

            httpDataSourceFactory = new OkHttpDataSource.Factory(okClient);
        }

        return httpDataSourceFactory;
    }
    /**
     * The cache passed in is whatever getDownloadCache() holds at this moment, which stays null
     * until getDownloadCache(context, url, multi) has run, so call order matters.
     */
    public static synchronized DataSource.Factory getDataSourceFactory(Context context) {
        if (dataSourceFactory == null) {
            context = context.getApplicationContext();
            DefaultDataSource.Factory upstreamFactory =
                    new DefaultDataSource.Factory(context, getHttpDataSourceFactory(context));
            dataSourceFactory = buildReadOnlyCacheDataSource(upstreamFactory, getDownloadCache());
        }
        return dataSourceFactory;
    }
    public static synchronized DownloadNotificationHelper getDownloadNotificationHelper(Context context) {
        if (downloadNotificationHelper == null) {
            downloadNotificationHelper =
                    new DownloadNotificationHelper(context, DOWNLOAD_NOTIFICATION_CHANNEL_ID);
        }
        return downloadNotificationHelper;
    }

    public static synchronized DownloadManager getDownloadManager(Context context, String url, boolean multi) {
        ensureDownloadManagerInitialized(context, url, multi);
        return downloadManager;
    }

    /**
     * Used when no URL is at hand: it restores the URL and archive mode last stored by
     * getDownloadCache or ensureDownloadManagerInitialized, so a rebuilt evictor gets the same
     * target.
     */
    public static synchronized DownloadManager getDownloadManager(Context context) {
        String last_url_downloaded;
        Boolean last_archive_mode_downloaded;

        last_url_downloaded = Project.getProject().getPreferences().getString("last_url_downloaded");
        last_archive_mode_downloaded = Project.getProject().getPreferences().getBoolean("last_archive_mode_downloaded");

        ensureDownloadManagerInitialized(context, last_url_downloaded, last_archive_mode_downloaded);
        return downloadManager;
    }

    public static synchronized DownloadTracker getDownloadTracker(Context context, String url, boolean multi) {
        ensureDownloadManagerInitialized(context, url, multi);
        return downloadTracker;
    }

    public static synchronized CacheEvictor getEvictorCachee() {
        return evictorCache;
    }
    public static long getAvialableCache(){

        synchronized (com.velmevik.main.player.offline.OfflineUtil.class) {

        }

        return 0;
    }
    /**
     * Works by folder path, so it removes the cache files and index rows without touching the
     * downloadCache instance held in memory.
     */
    public static synchronized void deleteCache(Context context)
    {
        File downloadContentDirectory = new File(getDownloadDirectory(context), DOWNLOAD_CONTENT_DIRECTORY);
        SimpleCache.delete(downloadContentDirectory, getDatabaseProvider(context));

    }

    /**
     * The manager is released before the cache it writes to. The database provider, directory,
     * HTTP factory and notification helper survive, so the next getDownloadManager call builds a
     * fresh cache and manager on top of them.
     */
    public static synchronized void releaseCache(Context context){

        if (downloadManager != null) {
            downloadManager.release();
            downloadManager = null;
            downloadTracker = null;
        }
        dataSourceFactory = null;
        if (downloadCache != null) {
            // Removing each key drops all its spans, so this empties the cache on disk rather than
            // only closing it.
            for (String key : downloadCache.getKeys()) downloadCache.removeResource(key);
            downloadCache.release();
            downloadCache = null;
        }
        if (evictorCache != null) {
            evictorCache = null;
        }


    }


    /**
     * Returns the current cache or null; unlike the three-argument overload it never creates one.
     */
    public static synchronized Cache getDownloadCache() {
        return downloadCache;
    }


    /**
     * Children are deleted first because File.delete fails on a directory that is not empty.
     */
    static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * The URL and archive mode are stored on every call, but the cache is built only on the first;
     * later calls return the existing cache and drop the budget computed here.
     */
    public static synchronized Cache getDownloadCache(Context context, String url, boolean multi) {
        File downloadContentDirectory = new File(getDownloadDirectory(context), DOWNLOAD_CONTENT_DIRECTORY);
        if (!downloadContentDirectory.exists()) {
            downloadContentDirectory.mkdir();
        }
        // Free bytes on the volume that holds the cache folder feed the budget policy, together
        // with the factor 60, the dynamic-cache switch and the fixed fallback.
        StatFs stat = new StatFs(downloadContentDirectory.getPath());
        long availableBytes = stat.getAvailableBytes();
        final long fallbackBudget = 314572800L;
        long availabale = OfflineCacheBudgetPolicy.initialBudget(
                availableBytes,
                60,
                IConstants.USE_DYNAMIC_CACHE,
                fallbackBudget);

        Project.getProject().getPreferences().putString("last_url_downloaded", url);
        Project.getProject().getPreferences().putBoolean("last_archive_mode_downloaded", multi);

        if (downloadCache == null) {
            BaseCacheEvictor evictor;

            // The evictor starts with the initial budget because SimpleCache needs an evictor at
            // construction, before content already on disk can be measured.
            evictor = new UniversalCacheEvictor(availabale);
            evictor.setURL(url);
            evictor.setArchiveMode(multi);
            downloadCache = new SimpleCache(downloadContentDirectory, evictor, getDatabaseProvider(context));
            evictorCache = evictor;
            // SimpleCache loads its index while it is constructed, so this size already counts
            // bytes left from earlier sessions, and the refreshed budget takes them into account.
            long cache_space = downloadCache.getCacheSpace();


            availabale = OfflineCacheBudgetPolicy.refreshedBudget(
                    availableBytes,
                    cache_space,
                    60,
                    IConstants.USE_DYNAMIC_CACHE,
                    fallbackBudget);

            // Both values are logged in GiB, e.g. 1073741824 bytes prints as 1.0.
            Log.i("TEST_AVAILABLE", "availableBytes: " + availabale / (1024.0 * 1024.0 * 1024.0) + ", cache_space: " + cache_space / (1024.0 * 1024.0 * 1024.0));

            evictor.setMaxBytes(availabale);
        }
        return downloadCache;
    }

    /**
     * The cast relies on getDownloadCache, the only place that sets evictorCache, always creating
     * a UniversalCacheEvictor.
     */
    static void checkDownloadCache(Context context, String url, boolean multi) {
        if (evictorCache != null) {
            ((UniversalCacheEvictor) evictorCache).setURL(url);
            ((UniversalCacheEvictor) evictorCache).setArchiveMode(multi);
        }     
    }

    /**
     * Recomputes the evictor budget from current free space and current cache size; it does
     * nothing before the cache exists.
     */
    public static void updateMaxBytes(Context context)
    {
        if (downloadCache != null ) {
            File downloadContentDirectory = new File(getDownloadDirectory(context), DOWNLOAD_CONTENT_DIRECTORY);
            long availabale;
            try {
                StatFs stat = new StatFs(downloadContentDirectory.getPath());
                long availableBytes = stat.getAvailableBytes();
                final long fallbackBudget = 314572800L;
                BaseCacheEvictor evictor = (BaseCacheEvictor) evictorCache;
                long cache_space = downloadCache.getCacheSpace();

                availabale = OfflineCacheBudgetPolicy.refreshedBudget(
                        availableBytes,
                        cache_space,
                        60,
                        IConstants.USE_DYNAMIC_CACHE,
                        fallbackBudget);

                Log.i("TEST_AVAILABLE", "update availableBytes: " + availabale / (1024.0 * 1024.0 * 1024.0) + ", cache_space: " + cache_space / (1024.0 * 1024.0 * 1024.0));
                evictor.setMaxBytes(availabale);
            }
            catch (Exception e)
            {
                // Any failure in the block, such as StatFs rejecting the path, falls back to the
                // same fixed budget the policy uses as its fallback.
                L.log("OfflineUtil", "updateMaxBytes crash: " + e.getLocalizedMessage(), true, true, "crash");
                availabale = 314572800L;
                BaseCacheEvictor evictor = (BaseCacheEvictor) evictorCache;
                evictor.setMaxBytes(availabale);
            }
        }
    }

    /**
     * On the first call the downloader's segment work runs on a single-thread executor, and the
     * tracker shares the same HTTP factory. On later calls the manager keeps the cache it was
     * built with; only the stored URL and mode and the evictor target change.
     */
    private static synchronized void ensureDownloadManagerInitialized(Context context, String url, boolean multi) {
        if (downloadManager == null) {
            Cache cache = getDownloadCache(context, url, multi);
            downloadManager =
                    new DownloadManager(
                            context,
                            new DefaultDownloadIndex(getDatabaseProvider(context)),
                            new DefaultDownloaderFactory(new CacheDataSource.Factory().setCache(cache)
                                    .setUpstreamDataSourceFactory(getHttpDataSourceFactory(context))
                                    .setCacheWriteDataSinkFactory(() -> new PausableCacheDataSink(cache)),
                            Executors.newFixedThreadPool(/* nThreads= */ 1)));
            downloadTracker = new DownloadTracker(context, getHttpDataSourceFactory(context), downloadManager);
        }
        else
        {
            Project.getProject().getPreferences().putString("last_url_downloaded", url);
            Project.getProject().getPreferences().putBoolean("last_archive_mode_downloaded", multi);

            checkDownloadCache(context, url, multi);
        }
    }

    /**
     * One provider backs both the SimpleCache index and the DefaultDownloadIndex.
     */
    private static synchronized DatabaseProvider getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            databaseProvider = new StandaloneDatabaseProvider(context);
        }
        return databaseProvider;
    }

    /**
     * Cached for the life of the process; releaseCache does not reset it.
     */
    private static synchronized File getDownloadDirectory(Context context) {
        if (downloadDirectory == null) {
            downloadDirectory = Utils.getCacheDir(context);

        }
        return downloadDirectory;
    }

    private static CacheDataSource.Factory buildReadOnlyCacheDataSource(
            DataSource.Factory upstreamFactory, Cache cache) {
        Log.i("TEST_CACHE_DATASOURCE", "create");
        // PriorityTaskManager holds back work whose priority is below the highest one registered,
        // which here is 0.
        PriorityTaskManager priorityTaskManager = new PriorityTaskManager();
        priorityTaskManager.add(-4000);
        priorityTaskManager.add(-1000);
        priorityTaskManager.add(0);


        // A null write sink factory makes this source read-only: data fetched from upstream is
        // played but not stored in the cache.
        CacheDataSource.Factory factory = new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheWriteDataSinkFactory(null)
                .setUpstreamPriorityTaskManager(priorityTaskManager)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                .setEventListener(new CacheDataSource.EventListener() {
                    @Override
                    public void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead) {
                        // Adds the bytes served from cache by every playback source into one
                        // shared counter.
                        CacheCounters.currentBytesLoadedFromCacheDataSource += cachedBytesRead;
                    }

                    @Override
                    public void onCacheIgnored(int reason) {
                    }
                });

        return factory;

    }

    private OfflineUtil() {
    }

    /**
     * Stores the player's seek position in the evictor; getDownloadPosition reads it back, or
     * returns -1 when there is no BaseCacheEvictor.
     */
    public static void notifySeekTo(long seekTo) {
        if (evictorCache instanceof BaseCacheEvictor) {
            ((BaseCacheEvictor) evictorCache).notifySeekTo(seekTo);
        }
    }

    public static long getDownloadPosition()
    {
        long res = -1;

        if (evictorCache instanceof BaseCacheEvictor) {
            res = ((BaseCacheEvictor) evictorCache).getSeekTo();
        }
        return res;
    }
    public static void beforeStartNewDownload() {

        if (evictorCache instanceof BaseCacheEvictor) {
            ((BaseCacheEvictor) evictorCache).beforeStartNewDownload();
        }
    }

    public static boolean isPause() {

        if (evictorCache instanceof BaseCacheEvictor) {
            return ((BaseCacheEvictor) evictorCache).isPause();
        }
        else
            return false;
    }

    /**
     * Without a BaseCacheEvictor it logs a warning and never asks for a pause.
     */
    public static boolean needPause(Cache cache)  {
        if (evictorCache instanceof BaseCacheEvictor) {
            return ((BaseCacheEvictor) evictorCache).needPause(cache);
        }
        else {
            L.log("APLayer", "WATNING!!!", true, true, "OFFLINE");
            return false;
        }
    }

    /**
     * Reports a loaded range, as key, start position and size, to the evictor.
     */
    public static void loaded(String key, long spos, long size) {

        if (evictorCache instanceof BaseCacheEvictor) {
            ((BaseCacheEvictor) evictorCache).loaded(key, spos, size);
        }
    }
    public static void setListener(BaseCacheEvictor.CacheEvictorListener listen) {
        if (evictorCache instanceof BaseCacheEvictor) {
            ((BaseCacheEvictor) evictorCache).setListener(listen);
        }
    }
    public static void setURL(String url)
    {
        if (evictorCache instanceof BaseCacheEvictor) {
            ((BaseCacheEvictor) evictorCache).setURL(url);
        }
    }
}
