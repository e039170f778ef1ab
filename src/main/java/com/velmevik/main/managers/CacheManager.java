/*
 * Measures and clears the app's on-disk caches on background threads, and stores the last measured
 * size in a preference. getCacheSize walks the logs, image, database and cache directories, either
 * summing file lengths or deleting files. clearCache deletes through it and then removes update
 * files, library cache files and the offline cache. The timeshift directory is skipped both when
 * measuring and when deleting.
 */
package com.velmevik.main.managers;

import com.velmevik.IPTVApplication;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.library.content.CatalogSweepRule;
import com.velmevik.main.managers.library.LibraryCache;
import com.velmevik.main.player.APPlayerOffline;
import com.velmevik.main.player.offline.OfflineUtil;
import com.velmevik.main.player.timeshift.TimeshiftRuntime;
import com.velmevik.main.server.base.ServerBase;

import java.io.File;

public class CacheManager {
	private static final String LEGACY_STREAM_CACHE_PURGED = "anyplayer2_stream_cache_purged";
	private static final int PURGE_DONE = 1;
	public static final String TAG = "CacheManager";

	long cacheSize = 0;

	/**
	 * One-time removal of the old stream cache; a preference marks it as done.
	 */
	public static void purgeLegacyStreamCache() {
		// Checked on the caller's thread. The done marker is written only after deleteCache
		// returns, so a failed purge is retried on a later call.
		if (Utils.getIntPref(LEGACY_STREAM_CACHE_PURGED) == PURGE_DONE) return;
		new Thread(new ServerBase.RunnableHelper(IPTVApplication.getAppContext(), null) {
			@Override
			public void run() {
				try {
					OfflineUtil.deleteCache(IPTVApplication.getAppContext());
					Utils.putIntPref(LEGACY_STREAM_CACHE_PURGED, PURGE_DONE);
					L.log(TAG, "purgeLegacyStreamCache(): старый кэш потока удалён", "Settings", 1);
				} catch (Throwable t) {
					L.log(TAG, "purgeLegacyStreamCache(): Error! : " + t, "Settings", 4);
				}
			}
		}).start();
	}

	/**
	 * Runs on a new thread. The callback is called on that thread with null on success, or with
	 * the error, converted by asException.
	 */
	public void clearCache(final Callback callback) {
		new Thread(new ServerBase.RunnableHelper(IPTVApplication.getAppContext(), null) {
			@Override
			public void run() {
				Exception error = null;
				try {
					CacheManager.this.clearCache();
				} catch (Throwable t) {
					error = asException(t);
				}
				if (callback != null) callback.done(error);
			}
		}).start();
	}

	/**
	 * Deletion runs in this order: the size walk with deletion on, then app update files, then
	 * library caches, then the offline cache.
	 */
	private void clearCache() {
		String fileSizeStr = Utils.getFileSizeStr(Project.getProject().getCacheManager().getStoredCacheSize());
		L.log(TAG, "clearCache(): size = " + fileSizeStr, "Settings", 1);
		getCacheSize(true);
		Utils.clearAppUpdateFiles();
		clearMediaLibraryCaches();
		OfflineUtil.deleteCache(IPTVApplication.getAppContext());
	}

	/**
	 * A value of 0 means not yet loaded, so while the stored size is 0 the preference is read on
	 * every call.
	 */
	public long getStoredCacheSize() {
		if (cacheSize == 0) cacheSize = Utils.getLongPref("storedCacheSize");
		return cacheSize;
	}

	public void calculateCacheSize() {
		calculateCacheSize(null);
	}

	public void calculateCacheSize(Runnable onDone) {
		calculateCacheSizeWithResult(error -> {
			if (onDone != null) onDone.run();
		});
	}

/**
 * Measures without deleting, then stores the result in both the field and the preference before
 * calling back.
 */
public void calculateCacheSizeWithResult(final Callback callback) {
		new Thread(new ServerBase.RunnableHelper(IPTVApplication.getAppContext(), null) {
			@Override
			public void run() {
				Exception error = null;
				try {
					CacheManager.this.cacheSize = CacheManager.this.getCacheSize(false);
					Utils.putLongPref("storedCacheSize", CacheManager.this.cacheSize);
				} catch (Throwable t) {
					error = asException(t);
				}
				if (callback != null) callback.done(error);
			}
		}).start();
	}

	/**
	 * Errors that are not Exceptions are wrapped, so the Callback can report every Throwable
	 * caught in the workers.
	 */
	private static Exception asException(Throwable t) {
		return t instanceof Exception
				? (Exception) t
				: new RuntimeException("Cache operation failed", t);
	}

	public interface Callback {
		void done(Exception error);
	}

	/**
	 * With pDelete the stored size is reset to 0 first. Logs are only ever measured, so with
	 * pDelete true the result is just the logs size. Every other folder is deleted instead of
	 * summed.
	 */
	public long getCacheSize(boolean pDelete) {
		if (pDelete) {
			cacheSize = 0;
			Utils.putLongPref("storedCacheSize", cacheSize);
		}
		long result = 0;
		String folderPath = Utils.getLogsPath();
		if (folderPath != null && !Utils.isEmpty(folderPath)) {
			result += getSizeOrDelete(new File(folderPath), false, false);
		}
		folderPath = Utils.getAppFilesImagesPath();
		if (folderPath != null && !Utils.isEmpty(folderPath)) {
			// The images folder is not walked recursively. A subdirectory there adds its own
			// length, or is passed to delete.
			result += getSizeOrDelete(new File(folderPath), pDelete, false);
		}
		// The database folder is included only when the epg_loading setting is empty.
		if (Utils.isEmpty(Project.getProject().getDBManager().getSettingsValue("epg_loading"))) {
			folderPath = Utils.getAppFilesPath() + File.separator + "db";
			result += getSizeOrDelete(new File(folderPath), pDelete, false);
		}

		if (pDelete) {
			APPlayerOffline.removeBuffers(IPTVApplication.getAppContext());
		}
		File appCache = IPTVApplication.getAppContext().getCacheDir();
		// Only the cache directory is walked recursively.
		if (appCache != null) result += getSizeOrDelete(appCache, pDelete, true);
		return result;
	}

	private static boolean isTimeshiftDirectory(File file) {
		return file.isDirectory() && TimeshiftRuntime.directory(IPTVApplication.getAppContext()).equals(file);
	}

	/**
	 * Returns 0 for a null or unlistable folder. When all is false, subdirectories are treated
	 * like files. Results of delete are ignored.
	 */
	private long getSizeOrDelete(File folder, Boolean pDelete, Boolean all) {
		if (folder == null) return 0;
		long result = 0;
		File[] findFiles = folder.listFiles();
		if (findFiles == null) return 0;
		for (File f : findFiles) {
			// The timeshift directory is skipped at every level, whether measuring or deleting.
			if (isTimeshiftDirectory(f)) continue;
			if (all && f.isDirectory()) {
				result += getSizeOrDelete(f, pDelete, true);
			} else {
				if (pDelete) {
					f.delete();
				} else {
					result += f.length();
				}
			}
		}
		return result;
	}

	/**
	 * Invalidates the library cache and deletes the cache-dir files that
	 * {@link CatalogSweepRule} marks for deletion.
	 */
	public void clearMediaLibraryCaches() {
		clearMediaLibraryCachesExcept(null);
	}

	/**
	 * Same as {@link #clearMediaLibraryCaches()}, but passes the path to keep to
	 * {@link CatalogSweepRule}.
	 */
	public void clearMediaLibraryCachesExcept(String preservedAbsolutePath) {
		// The library cache is invalidated before any files go, even when the cache directory
		// cannot be listed.
		LibraryCache.invalidate();
		File folder = IPTVApplication.getAppContext().getCacheDir();
		if (folder == null) return;
		File[] findFiles = folder.listFiles();
		if (findFiles == null) return;
		// Only top-level entries of the cache directory are checked.
		for (File file : findFiles) {
			if (CatalogSweepRule.shouldDelete(file.getAbsolutePath(), preservedAbsolutePath)) {
				file.delete();
			}
		}
	}
}
