/*
 * Resolves image URLs to bitmaps for view targets through three tiers: an in-memory LRU list,
 * width-specific files on disk, and downloads through the server manager. putImage first looks in
 * the memory cache by disk path. On a miss it decodes an existing file on a three-thread pool, or
 * it downloads to a temp file that saveBitmap decodes, re-encodes to the final path and caches.
 * updateUI hands each result to the pending targets that still want that url and width, posting to
 * the main thread. The mutex guards the cache and the target queues, while the instance monitor
 * guards the download keys, the failed URLs and the warmup waiters. Pausing defers network work
 * into a waiting queue that is drained a few targets at a time after unpausing.
 */
package com.velmevik.main.managers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.config.IConstants;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.server.base.ServerBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageManager {
	/**
	 * Memory budget in bytes: a sixth of the heap limit, but at least 16 MiB. A 256 MiB heap gives
	 * about 42.7 MiB, and a 64 MiB heap falls back to 16 MiB.
	 */
	private static final long MAX_MEMORY_CACHE_BYTES = Math.max(16L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 6);
	/**
	 * Each run of the drain binds at most this many attached targets, then reposts itself after
	 * WAITING_IMAGE_FRAME_DELAY_MS. A backlog of 30 targets is therefore spread over about 30 runs
	 * instead of one main-thread burst.
	 */
	private static final int WAITING_IMAGES_PER_FRAME = 1;
	private static final long WAITING_IMAGE_FRAME_DELAY_MS = 16L;
	/**
	 * downloadImage starts a view download only while downloadingList holds fewer keys than this.
	 * Above that, the request returns without queuing the target, which keeps its stub until
	 * putImage runs again.
	 */
	private static final int MAX_SIMULTANEOUS_VIEW_DOWNLOADS = 4;
	/**
	 * Quality used when a downloaded image is re-encoded to its width-specific path. Bitmaps with
	 * alpha are written as PNG instead, where the quality argument has no effect.
	 */
	private static final int JPEG_QUALITY_DOWNLOAD = 60;
	private static final int PNG_QUALITY_IGNORED = 100;

	public static final String LOG_TAG = "ImageManager";
	/**
	 * Base URL prepended to bare logo file names, resolved lazily from the config manager and kept
	 * until updateImagesUrl replaces it.
	 */
	private static String imagesUrl;

	/**
	 * The target remembers the url and size it was last bound to. updateUI compares those before
	 * delivering, so a view rebound to another url does not receive a late bitmap for its old url.
	 * The def-drawable flag lets setImageDefaultDrawable skip targets that already show a stub.
	 */
	public interface ImageTarget {
		boolean isAttachedToWindow();

		String getUrl();

		int getRequestWidth();

		int getRequestHeight();

		void setUrl(String url, int width, int height);

		void setCachedImageBitmap(Bitmap bitmap, String url);

		void setImageBitmap(Bitmap bitmap, String url);

		void setImageDrawable(Drawable drawable);

		void setImageResource(int resId);

		boolean isHasDefDrawable();

		void setHasDefDrawable(boolean value);
	}

	/**
	 * Returns the cached base, looking it up only on the first call, when the field is still null.
	 */
	public static String getImagesUrl() {
		if (imagesUrl != null) {
			return imagesUrl;
		}
		imagesUrl = Project.getProject().getConfigManager().getUrlByDefaultDomain("http://logos.example/1230x660/",  "Channels Logo");
		return imagesUrl;
	}
	
	/**
	 * Replaces the base unconditionally. URLs built from file names afterwards use the new value,
	 * while existing cache entries keep their old url strings.
	 */
	public static void updateImagesUrl() {
		imagesUrl =  Project.getProject().getConfigManager().getUrlByDefaultDomain("http://logos.example/1230x660/",  "Channels Logo");
	}
	
	/**
	 * Cache entry keyed by both source url and disk path. findBitmapByPath matches on the path,
	 * and findBitmap matches on the url plus the bitmap's pixel width.
	 */
	class ImageCacheItem {
		String path;
		String url;
		Bitmap bitmap;

		ImageCacheItem(String url, String path, Bitmap bitmap) {
			this.path = path;
			this.url = url;
			this.bitmap = bitmap;
		}
	}

	/**
	 * Read from several threads. While set, network paths queue targets instead of downloading,
	 * isFail and isDownloading answer false, reserveDownload refuses, and updateUI defers delivery
	 * unless displayWhilePaused is true.
	 */
	volatile boolean mIsPause = false;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Disk decodes run on these three workers. decodingPaths keeps two tasks from decoding the
	 * same path at the same time.
	 */
	private final ExecutorService diskDecodeExecutor = Executors.newFixedThreadPool(3);
	/**
	 * Paths claimed by a pending or running decode, guarded by mutex. Each claim is added before
	 * the task is submitted and removed after decoding, whether or not a bitmap came out.
	 */
	private final Set<String> decodingPaths = new HashSet<>();
	/**
	 * Sum of getBitmapByteCount over m_cache, kept under mutex by addToCache,
	 * trimMemoryCacheLocked and clearMemoryCache.
	 */
	private long cacheBytes = 0;
	/**
	 * Stops run() from starting a second drain cycle while one is already reposting itself.
	 */
	private boolean waitingImageDrainScheduled = false;
	/**
	 * Drains waitingImagesList in insertion order on the main looper. It rebinds live, attached
	 * targets through putImage and keeps reposting until the queue is empty or the manager is
	 * paused.
	 */
	private final Runnable waitingImageDrainRunnable = new Runnable() {
		@Override
		public void run() {
			// Clearing the flag on pause lets the next run() after unpausing start a fresh cycle.
			if (mIsPause) {
				waitingImageDrainScheduled = false;
				return;
			}
			int processed = 0;
			// Detached targets are polled and dropped without counting toward the quota. One run
			// may therefore discard many detached entries but binds at most
			// WAITING_IMAGES_PER_FRAME attached ones.
			while (processed < WAITING_IMAGES_PER_FRAME) {
				ImageLaterItem item = pollWaitingImage();
				if (item == null) {
					waitingImageDrainScheduled = false;
					return;
				}
				ImageTarget imageView = item.imageView.get();
				if (imageView != null && imageView.isAttachedToWindow()) {
					// Going through putImage repeats the whole lookup, so a bitmap that reached
					// the cache meanwhile is shown directly instead of downloaded.
					putImage(imageView, item.width, item.height);
					processed++;
				}
			}
			// Reached only after a full quota. An empty queue ends the cycle at the poll above,
			// which also clears the scheduled flag.
			mainHandler.postDelayed(this, WAITING_IMAGE_FRAME_DELAY_MS);
		}
	};

	/**
	 * Set and cleared by downloadImages(List, int, int) around its bounded wait, without
	 * synchronization.
	 */
	boolean m_downloadingImages;
	/**
	 * In-progress keys of the form "width|url", guarded by the instance monitor. reserveDownload
	 * and reserveWarmup add a key only if it is absent, startDownloading adds unconditionally, and
	 * stopDownloading removes every matching copy.
	 */
	ArrayList<String> downloadingList = new ArrayList<String>();
	/**
	 * URLs whose download threw an exception, matched case-insensitively. Nothing in this class
	 * removes entries, so later requests for them go straight to the stub.
	 */
	ArrayList<String> failList = new ArrayList<String>();
	// Ожидающие завершения прогрева, если этот же логотип уже скачивается.
	private final Map<String, List<WarmupDone>> warmupWaiters = new HashMap<>();
	/**
	 * Incremented by each prefetchLogoFiles call. A running prefetch task compares its own number
	 * before every file and stops once a newer prefetch has begun.
	 */
	private final AtomicInteger prefetchGeneration = new AtomicInteger();
	/**
	 * A view waiting for a specific url and width. It is held weakly so a discarded view can be
	 * collected while its request is pending.
	 */
	class PendingImageTarget {
		String url;
		int width;
		WeakReference<ImageTarget> imageView;

		PendingImageTarget(String url, int width, ImageTarget imageView) {
			this.url = url;
			this.width = width;
			this.imageView = new WeakReference<>(imageView);
		}
	}

	/**
	 * Guards m_cache, cacheBytes, decodingPaths, imagesList and waitingImagesList. addToCache and
	 * saveBitmap take the instance monitor first and this mutex second.
	 */
	final Object mutex = new Object();
	/**
	 * Targets waiting for a decode or download. updateUI removes every entry matching the finished
	 * url and width, and cancel removes every entry for a view.
	 */
	private final List<PendingImageTarget> imagesList = new ArrayList<>();
	/**
	 * Targets deferred until unpause or until a later rebind, with at most one entry per view,
	 * drained front to back.
	 */
	private final List<ImageLaterItem> waitingImagesList = new ArrayList<>();

	Drawable icNoPhoto;
	int icChannel;
	int icChannelTable;
	int icSpisode;
	int icPoster;
	int icPosterBig;
	
	{
		// Stubs chosen by width in setImageDefaultDrawable. icNoPhoto is an already loaded
		// drawable, while the others are resource ids.
		icNoPhoto = Utils.getDrawable(R.drawable.ic_channel_stub);
		icChannel = R.drawable.ic_stub_channel;
		icChannelTable = R.drawable.ic_stub_channel_table;
		icSpisode = R.drawable.ic_stub_episode;
		icPoster = R.drawable.ic_stub_poster;
		icPosterBig = R.drawable.ic_stub_poster_big;
	}

	// --------------------------------------------------------------------------------------------------
	// Кеш изображений
	private final List<ImageCacheItem> m_cache = new ArrayList<ImageCacheItem>();

	public boolean isDownloadingImages() {
		return m_downloadingImages;
	}

	/**
	 * Unpausing calls run() to restart draining the targets queued meanwhile. Pausing removes a
	 * drain already posted and clears the flag so the cycle can be started again.
	 */
	public void setIsPause(Boolean isPause) {
		mIsPause = isPause;
		if (!mIsPause) {
			run();
		} else {
			mainHandler.removeCallbacks(waitingImageDrainRunnable);
			waitingImageDrainScheduled = false;
		}
	}

	public Boolean getIsPause() {
		return this.mIsPause;
	}

	/**
	 * An entry with the same url and path gets the new bitmap and moves to the tail, the most
	 * recently used end; otherwise a new entry is appended. The byte total is corrected before
	 * trimming, so replacing a 1 MiB bitmap with a 2 MiB one raises cacheBytes by 1 MiB.
	 */
	public synchronized void addToCache(String url, String path, Bitmap bitmap) {
		synchronized (mutex) {
			for (int i = 0; i < m_cache.size(); i++) {
				ImageCacheItem item = m_cache.get(i);
				if (Objects.equals(item.url, url) && Objects.equals(item.path, path)) {
					cacheBytes -= getBitmapByteCount(item.bitmap);
					item.bitmap = bitmap;
					cacheBytes += getBitmapByteCount(bitmap);
					m_cache.remove(i);
					m_cache.add(item); // Move to back for LRU ordering
					trimMemoryCacheLocked();
					return;
				}
			}

			m_cache.add(new ImageCacheItem(url, path, bitmap));
			cacheBytes += getBitmapByteCount(bitmap);
			trimMemoryCacheLocked();
		}
	}

	/**
	 * Caller must hold mutex. Evicts from the head, the least recently used end, until the total
	 * fits, but always keeps the last remaining entry, so one bitmap larger than the budget stays
	 * cached. Evicted bitmaps are unlinked, not recycled.
	 */
	private void trimMemoryCacheLocked() {
		while (cacheBytes > MAX_MEMORY_CACHE_BYTES && m_cache.size() > 1) {
			ImageCacheItem removed = m_cache.remove(0);
			cacheBytes -= getBitmapByteCount(removed.bitmap);
		}
	}

	/**
	 * A null bitmap counts as zero. saveBitmap can store a null bitmap when writing the file
	 * fails.
	 */
	private long getBitmapByteCount(Bitmap bitmap) {
		if (bitmap == null) {
			return 0;
		}
		try {
			// getAllocationByteCount() возвращает число байт, выделенных под bitmap.
			return bitmap.getAllocationByteCount();
		} catch (Exception ignored) {
			// Запасной вариант через getByteCount()
			return bitmap.getByteCount();
		}
	}

	/**
	 * Synchronous lookup: memory cache by url and exact bitmap width, then a decode on the calling
	 * thread if the file exists and no download for the key is running. It returns null on an
	 * empty url, a miss or a decode failure, and a disk hit is not added to the cache.
	 */
	public Bitmap getImage(String url, int width, int height) {
		Bitmap bitmap;
		String fileName = getFilenameFromURL(url);

		if (Utils.isEmpty(url))
			return null;
		// Path scheme shared across the class: images directory, width, underscore, file name.
		// Width 210 and "logo.png" give "<dir>210_logo.png", so every requested width has its own
		// file.
		String path = Utils.getString("%s%d_%s", Utils.getAppImagesPath(), width, fileName);

		if ((bitmap = findBitmap(url, width)) != null) {
			return bitmap;
		}

		if (!isDownloading(url, width)) {
			File fl = new File(path);
			if (fl.exists()) {
				try {
					Bitmap bit = decodeFile(fl, width, height);
					if (bit != null) {
						return bit;
					}
				} catch (Exception ex) {
				}
			}
		}
		return null;
	}

	/**
	 * Binds a target to its current url, then serves it from memory, from disk or from the
	 * network. Every path that misses the memory cache sets a stub through
	 * setImageDefaultDrawable, and the real bitmap arrives later through updateUI.
	 */
	public void putImage(ImageTarget imageRView, int width, int height) {
		if (imageRView == null) {
			return;
		}
		String url = imageRView.getUrl();
		String fileName = getFilenameFromURL(url);

		// Dropping the view's pending entries keeps a late result for an earlier url from
		// replacing the stub.
		if (Utils.isEmpty(url) || isFail(url)) {
			cancel(imageRView);
			setImageDefaultDrawable(imageRView, width);
			return;
		}

		String path = Utils.getString("%s%d_%s", Utils.getAppImagesPath(), width, fileName);

		// Recorded before any asynchronous work so updateUI can later confirm that the view still
		// wants this url and width.
		imageRView.setUrl(url, width, height);

		Bitmap bitmap = findBitmapByPath(path);
		if (bitmap != null) {
			cancel(imageRView);
			imageRView.setCachedImageBitmap(bitmap, url);
			return;
		}

		File localFile = new File(path);
		// While paused, existing files are still decoded and shown (displayWhilePaused is true)
		// because that needs no network. Missing files wait in waitingImagesList until unpause.
		if (mIsPause) {
			if (localFile.exists()) {
				decodeImageFileAsync(url, path, width, height, imageRView, true);
			} else {
				addToWaitingImagesList(imageRView, width, height);
			}
			setImageDefaultDrawable(imageRView, width);
			return;
		}

		// If a download for this width and url is already running, the view only joins imagesList
		// and receives that download's result.
		if (!isDownloading(url, width)) {
			if (localFile.exists()) {
				decodeImageFileAsync(url, path, width, height, imageRView, true);
				setImageDefaultDrawable(imageRView, width);
			} else {
				downloadImage(url, path, width, height, imageRView);
				setImageDefaultDrawable(imageRView, width);
			}
		} else {
			addToImagesList(imageRView, url, width);
			setImageDefaultDrawable(imageRView, width);
		}
	}

	/**
	 * Variant for a bare file name: the url is built from getImagesUrl and nothing is downloaded,
	 * so a missing file leaves the stub. Disk decodes here trim uniform borders. A memory hit goes
	 * through setImageBitmap, and the view's pending entries are not cancelled.
	 */
	public void putImage(String fileName, ImageTarget imageRView, int width, int height) {
		if (imageRView == null) {
			return;
		}
		if (Utils.isEmpty(fileName)) {
			// Clearing the target's url makes any late updateUI for its earlier url fail the url
			// check.
			imageRView.setUrl(null, width, height);
			setImageDefaultDrawable(imageRView, width);
			return;
		}
		String path = Utils.getString("%s%d_%s", Utils.getAppImagesPath(), width, fileName);
		if (Utils.isEmpty(path)) {
			imageRView.setUrl(null, width, height);
			setImageDefaultDrawable(imageRView, width);
			return;
		}

		String url = Utils.getString("%s%s", getImagesUrl(), fileName);
		if (Utils.isEmpty(url)) {
			imageRView.setUrl(null, width, height);
			setImageDefaultDrawable(imageRView, width);
			return;
		}

		imageRView.setUrl(url, width, height);
		Bitmap bitmap = findBitmapByPath(path);
		if (bitmap != null) {
			imageRView.setImageBitmap(bitmap, url);
		} else {
			File f = new File(path);
			if (f.exists()) {
				decodeImageFileAsync(url, path, width, height, imageRView, true, true);
			}
			setImageDefaultDrawable(imageRView, width);
		}
	}

	/**
	 * Collects up to limit logo file names from channels whose group equals the given one, in list
	 * order, and warms them at 210x210. Channels without a file name do not count toward the
	 * limit, and a limit of zero or less stops before the first channel.
	 */
	public void prefetchChannelLogos(String group, int limit) {
		List<ChannelItem> all = ChannelsManager.shared().getChannels();
		if (all == null || all.isEmpty() || Utils.isEmpty(group)) {
			return;
		}
		List<String> fileNames = new ArrayList<>();
		for (ChannelItem channel : all) {
			if (fileNames.size() >= limit) {
				break;
			}
			if (channel == null || !group.contentEquals(channel.getGroup())) {
				continue;
			}
			if (!Utils.isEmpty(channel.getImageFileName())) {
				fileNames.add(channel.getImageFileName());
			}
		}
		prefetchLogoFiles(fileNames);
	}

	/**
	 * Same as above for a caller-supplied list at the given size. Null channels and empty names
	 * are skipped without using up the limit.
	 */
	public void prefetchChannelLogos(List<ChannelItem> channels, int limit, int width, int height) {
		if (channels == null || channels.isEmpty()) {
			return;
		}
		List<String> fileNames = new ArrayList<>();
		for (ChannelItem channel : channels) {
			if (fileNames.size() >= limit) {
				break;
			}
			if (channel == null || Utils.isEmpty(channel.getImageFileName())) {
				continue;
			}
			fileNames.add(channel.getImageFileName());
		}
		prefetchLogoFiles(fileNames, width, height);
	}

	private void prefetchLogoFiles(List<String> fileNames) {
		prefetchLogoFiles(fileNames, 210, 210);
	}

	/**
	 * Decodes already-downloaded files on one executor task, skipping files that are cached or
	 * missing. Nothing is downloaded here. Decoded bitmaps are cached with borders trimmed and
	 * then delivered to matching pending targets, even while paused.
	 */
	private void prefetchLogoFiles(List<String> fileNames, int width, int height) {
		if (fileNames.isEmpty()) {
			return;
		}
		int generation = prefetchGeneration.incrementAndGet();
		diskDecodeExecutor.execute(() -> {
			for (String fileName : fileNames) {
				if (generation != prefetchGeneration.get()) {
					return;
				}
				String path = Utils.getString("%s%d_%s", Utils.getAppImagesPath(), width, fileName);
				if (findBitmapByPath(path) != null) {
					continue;
				}
				File file = new File(path);
				if (!file.exists()) {
					continue;
				}
				synchronized (mutex) {
					// A path that another decode has claimed is skipped, not waited for.
					if (!decodingPaths.add(path)) {
						continue;
					}
				}
				String url = Utils.getString("%s%s", getImagesUrl(), fileName);
				Bitmap bitmap = decodeFile(file, width, height, true);
				if (bitmap != null) {
					addToCache(url, path, bitmap);
				}
				synchronized (mutex) {
					decodingPaths.remove(path);
				}
				if (bitmap != null) {
					updateUI(url, bitmap, width, true);
				}
			}
		});
	}

	private void decodeImageFileAsync(String url, String path, int width, int height, ImageTarget imageRView, boolean displayWhilePaused) {
		decodeImageFileAsync(url, path, width, height, imageRView, displayWhilePaused, false);
	}

	/**
	 * The target is registered before the path is claimed, so when a decode of this path is
	 * already running, that decode's updateUI still reaches the view by url and width. A file that
	 * fails to decode is deleted so a later request can download it again.
	 */
	private void decodeImageFileAsync(String url, String path, int width, int height, ImageTarget imageRView, boolean displayWhilePaused,
			boolean trimBorder) {
		addToImagesList(imageRView, url, width);
		synchronized (mutex) {
			if (!decodingPaths.add(path)) {
				return;
			}
		}
		diskDecodeExecutor.execute(() -> {
			Bitmap bitmap = decodeFile(new File(path), width, height, trimBorder);
			if (bitmap != null) {
				addToCache(url, path, bitmap);
			} else {
				File invalidFile = new File(path);
				if (invalidFile.exists()) {
					invalidFile.delete();
				}
			}
			synchronized (mutex) {
				decodingPaths.remove(path);
			}
			// A null result still removes the matching pending targets, which keep their stub.
			updateUI(url, bitmap, width, displayWhilePaused);
		});
	}

	/**
	 * Compares the requested width with the bitmap's pixel width. Unlike findBitmapByPath, a hit
	 * does not refresh the LRU order.
	 */
	Bitmap findBitmap(String url, int width) {
		synchronized (mutex) {
			if (m_cache != null) {
				for (int i = 0; i < m_cache.size(); i++) {
					ImageCacheItem item = m_cache.get(i);

					if (item != null && item.url != null && item.bitmap != null) {
						if ((Objects.equals(item.url, url) && item.bitmap.getWidth() == width))
							return item.bitmap;
					}
				}
			}
		}
		return null;
	}

	/**
	 * A hit moves the entry to the tail. An entry holding a null bitmap still matches and yields
	 * null, which callers treat as a miss.
	 */
	Bitmap findBitmapByPath(String path) {
		synchronized (mutex) {
			for (int i = 0; i < m_cache.size(); i++) {
				ImageCacheItem item = m_cache.get(i);
				if (Objects.equals(item.path,path)) {
					// Move to back for LRU ordering
					m_cache.remove(i);
					m_cache.add(item);
					return item.bitmap;
				}
			}
			return null;
		}
	}

	/**
	 * Prunes collected targets while scanning. The same view, url and width is not added twice,
	 * but one view can hold entries for several urls until cancel removes them.
	 */
	private void addToImagesList(ImageTarget imageRView, String url, int width) {
		synchronized (mutex) {
			for (Iterator<PendingImageTarget> iterator = imagesList.iterator(); iterator.hasNext();) {
				PendingImageTarget item = iterator.next();
				ImageTarget target = item.imageView.get();
				if (target == null) {
					iterator.remove();
					continue;
				}
				if (target == imageRView
						&& Objects.equals(item.url, url)
						&& item.width == width)
					return;
			}
			imagesList.add(new PendingImageTarget(url, width, imageRView));
		}
	}

	/**
	 * Keeps one entry per view: a repeat request updates the size in place and keeps its queue
	 * position.
	 */
	private void addToWaitingImagesList(ImageTarget imageRView, int width, int height) {
		synchronized (mutex) {
			for (Iterator<ImageLaterItem> iterator = waitingImagesList.iterator(); iterator.hasNext();) {
				ImageLaterItem item = iterator.next();
				ImageTarget target = item.imageView.get();
				if (target == null) {
					iterator.remove();
					continue;
				}
				if (target == imageRView) {
					item.width = width;
					item.height = height;
					return;
				}
			}
			waitingImagesList.add(new ImageLaterItem(imageRView, width, height));
		}
	}

	/**
	 * Removes from the front and discards collected targets. Attachment is checked later by the
	 * drain.
	 */
	private ImageLaterItem pollWaitingImage() {
		synchronized (mutex) {
			while (!waitingImagesList.isEmpty()) {
				ImageLaterItem item = waitingImagesList.remove(0);
				if (item.imageView.get() != null) {
					return item;
				}
			}
			return null;
		}
	}

	/**
	 * Size to pass back into putImage when a deferred target is rebound.
	 */
	class ImageLaterItem{
		WeakReference<ImageTarget> imageView;
		int width;
		int height;
		ImageLaterItem(ImageTarget imageTarget, int width, int height){
			this.imageView = new WeakReference<>(imageTarget);
			this.width = width;
			this.height = height;
		}
	}
	/**
	 * Removes every pending and waiting entry for this view, plus any collected ones. Downloads
	 * already running continue and still cache their result.
	 */
	public void cancel(ImageTarget imageRView) {
		if (imageRView == null) {
			return;
		}
		synchronized (mutex) {
			Iterator<PendingImageTarget> imagesIterator = imagesList.iterator();
			while (imagesIterator.hasNext()) {
				ImageTarget target = imagesIterator.next().imageView.get();
				if (target == null || target == imageRView) {
					imagesIterator.remove();
				}
			}
			Iterator<ImageLaterItem> waitingIterator = waitingImagesList.iterator();
			while (waitingIterator.hasNext()) {
				ImageTarget target = waitingIterator.next().imageView.get();
				if (target == null || target == imageRView) {
					waitingIterator.remove();
				}
			}
		}
	}

	/**
	 * Always reports no failure while paused; otherwise matches failList case-insensitively.
	 */
	synchronized Boolean isFail(String url) {
		if (mIsPause)
			return false;

		for (int i = 0; i < failList.size(); i++) {
			if (failList.get(i).equalsIgnoreCase(url))
				return true;
		}
		return false;
	}

	synchronized void setFailURL(String url) {
		failList.add(url);
	}

	/**
	 * Width 210 and url "u" give "210|u". Comparisons elsewhere ignore case.
	 */
	private String downloadKey(String url, int width) {
		return width + "|" + url;
	}

	synchronized Boolean isDownloading(String url, int width) {
		if (mIsPause)
			return false;

		String key = downloadKey(url, width);
		for (int i = 0; i < downloadingList.size(); i++) {
			if (downloadingList.get(i).equalsIgnoreCase(key))
				return true;
		}
		return false;
	}

	/**
	 * Removes every copy of the key, then notifies the warmup waiters outside the lock. Their
	 * success is whether the file now exists at the path, not the outcome of this particular
	 * download.
	 */
	void stopDownloading(String url, int width) {
		String key = downloadKey(url, width);
		List<WarmupDone> waiters;
		synchronized (this) {
			for (int i = 0; i < downloadingList.size(); i++) {
				if (downloadingList.get(i).equalsIgnoreCase(key)) {
					downloadingList.remove(i);
					i--;
				}
			}
			waiters = warmupWaiters.remove(key);
		}
		// Были ждущие — фактически счёт успеха определяем по наличию файла
		// на диске, без повторной попытки сетевой загрузки.
		if (waiters != null && !waiters.isEmpty()) {
			boolean stored = new File(cachedImagePath(url, width)).exists();
			for (WarmupDone waiter : waiters) {
				if (waiter != null) {
					waiter.done(stored);
				}
			}
		}
	}

	/**
	 * Adds without checking, so a key can appear twice; stopDownloading removes all copies at
	 * once.
	 */
	synchronized void startDownloading(String url, int width) {
		downloadingList.add(downloadKey(url, width));
	}

	/**
	 * Check and add happen under one monitor, so of two concurrent requests for the same key only
	 * one gets true and downloads.
	 */
	private synchronized boolean reserveDownload(String url, int width) {
		if (mIsPause) {
			return false;
		}
		String key = downloadKey(url, width);
		for (int i = 0; i < downloadingList.size(); i++) {
			if (downloadingList.get(i).equalsIgnoreCase(key)) {
				return false;
			}
		}
		downloadingList.add(key);
		return true;
	}

	/**
	 * Decodes the temp file at the requested size, writes it to path (unless a file is already
	 * there), caches the result and deletes the temp file, which is also deleted when decoding
	 * fails. The instance monitor serializes all saves. If writing throws, the decoded bitmap is
	 * still returned, but the cache entry gets null.
	 */
	synchronized Bitmap saveBitmap(String tmp, String url, String path, int width, int height) {
		Bitmap bk = null;
		Bitmap bit = decodeFile(new File(tmp), width, height);
		if (bit == null) {
			new File(tmp).delete();
			return null;
		}
		bk = saveBitmapFile(bit, path);
		addToCache(url, path, bk);
		File f = new File(tmp);
		if (f.exists()) {
			f.delete();
		}
		return bit;
	}

	/**
	 * An existing file is left as is and the bitmap is returned. Null comes back only when opening
	 * or writing the stream throws IOException.
	 */
	static Bitmap saveBitmapFile(Bitmap bitmap, String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			try (FileOutputStream out = new FileOutputStream(filePath)) {
				compressBitmap(bitmap, out, JPEG_QUALITY_DOWNLOAD);
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return bitmap;
	}

	/**
	 * PNG keeps transparency for bitmaps with alpha; opaque ones are written as JPEG at the given
	 * quality.
	 */
	private static boolean compressBitmap(Bitmap bitmap, FileOutputStream out, int jpegQuality) throws IOException {
		if (bitmap.hasAlpha()) {
			return bitmap.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY_IGNORED, out);
		}
		return bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
	}

	/**
	 * Passes the non-empty logo file names, in channel order, to ChannelLogoPack.sync with
	 * refreshExisting. Nothing is decoded or cached here.
	 */
	public void syncChannelIcons(List<ChannelItem> channels, boolean refreshExisting) {
		if (channels == null || channels.isEmpty()) {
			return;
		}
		List<String> fileNames = new ArrayList<>();
		for (ChannelItem channel : channels) {
			if (channel != null && !Utils.isEmpty(channel.getImageFileName())) {
				fileNames.add(channel.getImageFileName());
			}
		}
		ChannelLogoPack.sync(fileNames, refreshExisting);
	}

	/**
	 * Unlinks every entry without recycling, so views that display those bitmaps keep them.
	 */
	public void clearMemoryCache() {
		synchronized (mutex) {
			m_cache.clear();
			cacheBytes = 0;
		}
	}

		/**
		 * Three naming modes chosen by constants. The database mode maps each url to a stored
		 * random name ending in ".jpg", creating the mapping on first use. The long mode flattens
		 * the whole url. The default takes the last segment if it has a dot after its first
		 * character; otherwise it takes the segment before it, so ".../logos/ch1/get" gives "ch1".
		 */
		String getFilenameFromURL(String url) {
			if (url == null)
				return null;
			if (IConstants.USE_DATABASE_IMAGE_FILENAMES){
				String filename = Project.getProject().getDBManager().getFilenameForURL(url);
				if (filename == null) {
					filename = Utils.generateUniqueName() + ".jpg";
					Project.getProject().getDBManager().saveFilenameForUrl(url, filename);
				}
				return filename;
			}
			if(IConstants.USE_LONG_IMAGE_FILENAMES){
				return url.replace("http://", "").replace("https://", "").replace("&","").replace("/","_").replace("?","_");
			}
			String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
			if (fileName.lastIndexOf('.') > 0)
				return fileName;

			url = url.replace("/" + fileName, "");
			fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
			return fileName;
		}

		/**
		 * Picks a stub by requested width, only while the target's flag is unset. Widths 160 and
		 * 82 clear the image, and unlisted widths get icNoPhoto. Exceptions are swallowed, and the
		 * flag is set even when one occurs.
		 */
		public void setImageDefaultDrawable(ImageTarget imageRView, int width) {
			if (!imageRView.isHasDefDrawable()) {
				try {
					if (width == 110) {
						imageRView.setImageResource(icChannel);
					} else if (width == 205 || width == 210) { // Channel Table
						imageRView.setImageResource(icChannelTable);
					} else if (width == 213 || width == 197 || width == 206 || width == 192) {
						imageRView.setImageResource(icSpisode);
					} else if (width == 140 || width == 119 || width == 118 || width == 139) {
						imageRView.setImageResource(icPoster);
					} else if (width == 220) {
						imageRView.setImageResource(icPosterBig);
					} else if (width == 160 || width == 82) {
						imageRView.setImageDrawable(null);
					} else {
						imageRView.setImageDrawable(icNoPhoto);
					}
				} catch (Exception ex) {
				}
				imageRView.setHasDefDrawable(true);
			}
		}

		// Инициация загрузки очередного изображения
		private void downloadImage(String url, String path, int width, int height, ImageTarget imageRView) {
			// A paused request waits in waitingImagesList and is rebound through putImage after
			// unpause.
			if (mIsPause) {
				addToWaitingImagesList(imageRView, width, height);
				return;
			}
			// With four keys already in downloadingList, a fifth view request falls through here
			// without registering its target.
			if (downloadingList.size() < MAX_SIMULTANEOUS_VIEW_DOWNLOADS) {
				addToImagesList(imageRView, url, width);
				// The target is registered before the reservation. If another caller already holds
				// the key, this view still receives that download's result.
				if (!reserveDownload(url, width)) {
					return;
				}
				// The unique suffix keeps concurrent downloads apart and keeps a partial file away
				// from the final path that putImage tests for.
				String temp = path + "." + Utils.generateUniqueName();
				Project.getProject().getServerManager().downloadImage(url, temp, true, (ServerBase.ResultJSONDone) (context, code, object, ex) -> {
					// On an exception the key is released, the url is marked failed, and the
					// pending targets are cleared; a null bitmap delivers nothing.
					if (ex != null) {
						stopDownloading(url, width);
						setFailURL(url);
						updateUI(url, null, width);
						return;
					}
					Bitmap bit = null;
					// Only code 1 counts as success. Other codes discard the temp file without
					// marking the url failed, so a later putImage can try again.
					if (code == 1) {
						bit = saveBitmap(temp, url, path, width, height);
					} else {
						new File(temp).delete();
					}
					stopDownloading(url, width);
					updateUI(url, bit, width);
				});
			}
		}

		/**
		 * Finds the bitmap for url and width in memory, else decodes the disk file with no height
		 * limit, then delivers it. The bulk download paths use this because saveBitmap's result is
		 * not passed to them.
		 */
		void updateUI(String url, int width) {
			try {
				Bitmap bit = findBitmap(url, width);
				if (bit == null) {
					String fileName = getFilenameFromURL(url);
					if (Utils.isEmpty(url))
						return;
					String path = Utils.getString("%s%d_%s", Utils.getAppImagesPath(), width, fileName);
					File f = new File(path);
					if (f.exists()) {
						bit = decodeFile(f, width, 0);
					}
				}
				updateUI(url, bit, width);
			} catch (Exception ex) {
				Log.i("TAG", ex.getLocalizedMessage());
			}
		}

		boolean updateUI(String url, Bitmap bitmap, int width) {
			return updateUI(url, bitmap, width, false, false);
		}

		boolean updateUI(String url, Bitmap bitmap, int width, boolean displayWhilePaused) {
			return updateUI(url, bitmap, width, displayWhilePaused, false);
		}

		/**
		 * Under mutex, takes every pending target matching url and width out of imagesList. It
		 * then posts, to the main thread, delivery to those still bound to the same url and width.
		 * It returns true whenever a post was made, even if in the end no target takes the bitmap.
		 */
		private boolean updateUI(String url, Bitmap bitmap, int width, boolean displayWhilePaused, boolean recycleIfUndelivered) {
			List<WeakReference<ImageTarget>> targets = new ArrayList<>();
			synchronized (mutex) {
				for (Iterator<PendingImageTarget> iterator = imagesList.iterator(); iterator.hasNext();) {
					PendingImageTarget item = iterator.next();
					ImageTarget target = item.imageView.get();
					if (target == null) {
						iterator.remove();
						continue;
					}
					// Забираем из очереди все target'ы с тем же url и шириной.
					if (Objects.equals(item.url, url) && item.width == width) {
						targets.add(item.imageView);
						iterator.remove();
					}
				}
			}
			if (bitmap != null && !targets.isEmpty()) {
				mainHandler.post(() -> {
					boolean delivered = false;
					for (WeakReference<ImageTarget> targetReference : targets) {
						ImageTarget target = targetReference.get();
						if (target != null && Objects.equals(url, target.getUrl())
								&& target.getRequestWidth() == width) {
							// While paused without displayWhilePaused, the target goes back to
							// waitingImagesList and is rebound after unpause instead of being
							// shown.
							if (mIsPause && !displayWhilePaused) {
								addToWaitingImagesList(target, target.getRequestWidth(), target.getRequestHeight());
							} else {
								target.setImageBitmap(bitmap, url);
								delivered = true;
							}
						}
					}
					// Only with recycleIfUndelivered: a bitmap that no target took is recycled
					// here, on the main thread after the checks.
					if (recycleIfUndelivered && !delivered && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				});
				return true;
			}
			return false;
		}

	/**
	 * The scheduling check runs on the main looper, next to the drain runnable. A drain starts
	 * only when not paused, no cycle is running and the queue has entries.
	 */
	synchronized void run() {
		mainHandler.post(() -> {
			if (mIsPause || waitingImageDrainScheduled) {
				return;
			}
			synchronized (mutex) {
				if (waitingImagesList.isEmpty()) {
					return;
				}
			}
			waitingImageDrainScheduled = true;
			mainHandler.post(waitingImageDrainRunnable);
		});
	}
	
	/**
	 * Downloads and saves without reserving a key or checking pause, then refreshes matching
	 * targets through updateUI(url, width). An exception skips the save but does not mark the url
	 * failed.
	 */
	void downloadImage(String url, int width, int height){
		String fileName = getFilenameFromURL(url);
		String path = Utils.getString("%s%d_%s", Utils.getAppImagesPath(), width, fileName);
		String temp	= path + "." + Utils.generateUniqueName();
	
		Project.getProject().getServerManager().downloadImage(url, temp,false, (ServerBase.ResultJSONDone) (context, code, object, ex) -> {
            if (ex == null) {
                saveBitmap(temp, url, path, width, height);
            }
            updateUI(url, width);
        });
	}

		/**
		 * Makes sure the file exists on disk without adding it to the memory cache. An empty url
		 * answers false and an existing file answers true, both at once on the calling thread. If
		 * the key is already being downloaded, onDone is queued and answered by stopDownloading.
		 */
		public void warmupImage(String url, int width, int height, WarmupDone onDone) {
			if (Utils.isEmpty(url)) {
				if (onDone != null) {
					onDone.done(false);
				}
				return;
			}
			String path = cachedImagePath(url, width);
			if (new File(path).exists()) {
				if (onDone != null) {
					onDone.done(true);
				}
				return;
			}
			if (!reserveWarmup(url, width, onDone)) {
				return;
			}
			// Unique temp name, as in downloadImage, so a partial file never sits at the final
			// path.
			String temp = path + "." + Utils.generateUniqueName();
			Project.getProject().getServerManager().downloadImage(url, temp, false,
					(ServerBase.ResultJSONDone) (context, code, object, ex) -> {
						boolean stored = false;
						try {
							if (ex == null && code == 1) {
								// stored = true только если файл реально лёг на диск.
								stored = storeWithoutCaching(temp, url, path, width, height);
							}
						} catch (Throwable e) {
							stored = false;
						}
						// The key is released before onDone runs, and the temp file is deleted
						// here because storeWithoutCaching leaves it in place.
						stopDownloading(url, width);
						new File(temp).delete();
						if (onDone != null) {
							onDone.done(stored);
						}
					});
		}

		// Атомарная версия reserveDownload с обработкой "уже скачивается":
		// текущий caller кладётся в список ждущих и будет уведомлён из stopDownloading.
		private synchronized boolean reserveWarmup(String url, int width, WarmupDone onDone) {
			// Unlike reserveDownload, this ignores the pause flag. A null onDone is simply not
			// queued, and the caller still gets false.
			String key = downloadKey(url, width);
			for (int i = 0; i < downloadingList.size(); i++) {
				if (downloadingList.get(i).equalsIgnoreCase(key)) {
					if (onDone != null) {
						warmupWaiters.computeIfAbsent(key, k -> new ArrayList<>()).add(onDone);
					}
					return false;
				}
			}
			downloadingList.add(key);
			return true;
		}

		// То же, что saveBitmap, но без addToCache(url, …).
		private boolean storeWithoutCaching(String temp, String url, String path, int width, int height) {
			// Decodes, writes to path, and gives the bitmap to pending targets with
			// recycleIfUndelivered, recycling it here if none were pending. It returns true also
			// when the file already existed, because saveBitmapFile then returns the bitmap.
			Bitmap bit = decodeFile(new File(temp), width, height);
			if (bit == null) {
				return false;
			}
			boolean saved = saveBitmapFile(bit, path) != null;
			// Отдаём bitmap ожидающим target'ам; если доставить некому — освобождаем его.
			boolean delivered = updateUI(url, bit, width, true, true);
			if (!delivered && !bit.isRecycled()) {
				bit.recycle();
			}
			return saved;
		}

	// Прогрев-плюс-сохранение. Если логотип уже на диске — вызывает onDone(true)
	// без сетевых обращений. Иначе скачивает, сохраняет на диск в путь тех же
	// размеров, что и для отображения, и вызывает onDone с результатом.
	// onDone опционален; результат успеха = наличие файла на диске.

		public interface WarmupDone {
			/**
			 * Called on the caller's thread for immediate answers, otherwise on the thread that
			 * runs the download callback or stopDownloading.
			 */
			void done(boolean success);
		}

		/**
		 * Same path scheme as putImage. In database naming mode, calling this can create the url
		 * mapping.
		 */
		public String cachedImagePath(String url, int width) {
			return Utils.getString("%s%d_%s", Utils.getAppImagesPath(), width, getFilenameFromURL(url));
		}

		/**
		 * Disk-only check. It answers false for failed urls except while paused, when isFail
		 * reports nothing.
		 */
		public boolean hasCachedImage(String url, int width) {
			if (Utils.isEmpty(url) || isFail(url))
				return false;
			String path = Utils.getString("%s%d_%s", Utils.getAppImagesPath(), width, getFilenameFromURL(url));
			return new File(path).exists();
		}

		public void downloadImages(List<String> urls, int width, Boolean wait) {
			// A height of -1 makes decodeFile ignore height when choosing the sample size and the
			// scale.
			downloadImages(urls, width, -1, wait);
		}

		/**
		 * With wait true, runs the bounded bulk download on the calling thread and then starts a
		 * second background pass. That pass skips urls whose files now exist or whose downloads
		 * are still running. With wait false, only the background pass runs.
		 */
		public void downloadImages(List<String> urls, int width, int height, Boolean wait) {
			if (wait) {
				downloadImages(urls, width, height);
				downloadImages(urls, width, height,false);
			} else {
				Thread bT = new Thread(new ServerBase.RunnableHelper(IPTVApplication.getAppContext(), null) {
					@Override
					public void run() {
						downloadImages(urls, width, height);
					}
				});
				bT.start();
			}
		}

	/**
	 * Runs the bulk download on a new thread and calls onDone on that thread afterwards. While
	 * paused, neither happens.
	 */
	public void downloadImagesThen(List<String> urls, int width, int height, Runnable onDone) {
		if (mIsPause) {
			return;
		}
		Thread bT = new Thread(new ServerBase.RunnableHelper(IPTVApplication.getAppContext(), null) {
			@Override
			public void run() {
				downloadImages(urls, width, height);
				if (onDone != null) {
					onDone.run();
				}
			}
		});
		bT.start();
	}

		/**
		 * Warms the cache for a url list, removing duplicates but keeping the first-seen order. It
		 * skips failed and cached urls, decodes existing files on the pool, and downloads the rest
		 * under a reservation. Exceptions mark a url failed, while non-1 codes do not.
		 */
		public void prefetchImages(List<String> urls, int width, int height) {
			if (mIsPause || urls == null || urls.isEmpty()) {
				return;
			}
			Set<String> uniqueUrls = new LinkedHashSet<>(urls);
			for (String url : uniqueUrls) {
				if (Utils.isEmpty(url) || isFail(url)) {
					continue;
				}
				String fileName = getFilenameFromURL(url);
				String path = Utils.getString("%s%d_%s", Utils.getAppImagesPath(), width, fileName);
				if (findBitmapByPath(path) != null) {
					continue;
				}
				File file = new File(path);
				if (file.exists()) {
					predecodeImage(url, path, width, height);
					continue;
				}
				if (!reserveDownload(url, width)) {
					continue;
				}
				String temp = path + "." + Utils.generateUniqueName();
				Project.getProject().getServerManager().downloadImage(url, temp, true, (ServerBase.ResultJSONDone) (context, code, object, ex) -> {
					Bitmap bitmap = null;
					if (ex == null && code == 1) {
						bitmap = saveBitmap(temp, url, path, width, height);
					} else if (ex != null) {
						setFailURL(url);
					}
					stopDownloading(url, width);
					updateUI(url, bitmap, width);
				});
			}
		}

		/**
		 * Claims the path, then on the worker checks pause and the cache again, since either can
		 * change before the task runs. The finally block releases the claim on early return or
		 * exception as well.
		 */
		private void predecodeImage(String url, String path, int width, int height) {
			synchronized (mutex) {
				if (!decodingPaths.add(path)) {
					return;
				}
			}
			diskDecodeExecutor.execute(() -> {
				Bitmap bitmap = null;
				try {
					if (mIsPause || findBitmapByPath(path) != null) {
						return;
					}
					bitmap = decodeFile(new File(path), width, height);
					if (bitmap != null) {
						addToCache(url, path, bitmap);
					}
				} finally {
					synchronized (mutex) {
						decodingPaths.remove(path);
					}
				}
				// Delivered without displayWhilePaused, so if a pause began meanwhile, the targets
				// move to the waiting queue.
				if (bitmap != null) {
					updateUI(url, bitmap, width);
				}
			});
		}

		/**
		 * Blocking bulk download with a bounded wait. From five urls where two files exist and one
		 * key is downloading, two downloads start. The wait ends at the first semaphore release:
		 * the last callback or the two-second timer. Any downloads still running then finish in
		 * the background.
		 */
		void downloadImages(List<String> urls, int width, int height) {
			if (mIsPause)
				return;
			final List<String> download_urls;
			final AtomicInteger need_to_download = new AtomicInteger();

			if (urls.isEmpty())
				return;

			need_to_download.set(0);
			int k = 0;
			download_urls = new ArrayList<String>();
			for (int i = 0; i < urls.size(); i++) {
				String url = urls.get(i);
				if (url != null) {
					String fileName = getFilenameFromURL(url);
					String path = Utils.getString("%s%d_%s", Utils.getAppImagesPath(), width, fileName);

					if (!isDownloading(url, width)) {
						File file = new File(path);
						if (!file.exists()) {
							download_urls.add(url);
						}
						k++;
					}
				}
			}

			need_to_download.set(download_urls.size());

			if (need_to_download.get() <= 0)
				return;

			m_downloadingImages = true;

			// Starts at zero permits, so acquire blocks until one of the two release points fires.
			final Semaphore semaphore = new Semaphore(0);
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						throw (new RuntimeException(e));
					}
					semaphore.release();
				};
			});
			t.start();

			for (int i = 0; i < download_urls.size(); i++) {
				String url = download_urls.get(i);
				final String fileName = getFilenameFromURL(url);
				final String path = Utils.getString("%s%d_%s", Utils.getAppImagesPath(), width, fileName);
				// Key added without a check; the isDownloading filter above ran earlier, outside
				// the lock.
				startDownloading(url, width);
				String temp	= path + "." + Utils.generateUniqueName();

				Project.getProject().getServerManager().downloadImage(url, temp,false, (ServerBase.ResultJSONDone) (context, code, object, ex) -> {
                    if (ex == null) {
                        saveBitmap(temp, url, path, width, height);
                    }

                    need_to_download.set(need_to_download.get() - 1);
                    stopDownloading(url, width);
                    updateUI(url, width);
                    if (need_to_download.get() <= 0) {
                        semaphore.release();
                    }
                });
			}

			try {
				semaphore.acquire();
			} catch (InterruptedException e1) {
			}

			m_downloadingImages = false;
		}

	public Bitmap decodeFile(File f, int width, int height) {
		return decodeFile(f, width, height, false);
	}

	/**
	 * Reads the bounds, picks a power-of-two sample size, decodes, optionally trims borders, then
	 * downscales. Width 210 at density 2.0 needs 420 px; a 1920x1080 file gives scale 4 and
	 * decodes to 480x270, which is then scaled to 420x236. Any exception, including a missing
	 * file, yields null.
	 */
	public Bitmap decodeFile(File f, int width, int height, boolean trimBorder) {
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			try (FileInputStream fis = new FileInputStream(f)) {
				BitmapFactory.decodeStream(fis, null, o);
			}

			DisplayMetrics metrics = IPTVApplication.getAppContext().getResources().getDisplayMetrics();

			// Requested sizes are in density-independent units; zero or negative means that axis
			// is unconstrained.
			int requiredWidth = width > 0 ? (int) (width * metrics.density) : 0;
			int requiredHeight = height > 0 ? (int) (height * metrics.density) : 0;

			// Подбираем inSampleSize как степень двойки.
			int scale = 1;
			// Doubles while one more halving still leaves at least the required width, and the
			// required height when one is given. For 1920 wide and 420 required: 960 gives 2, 480
			// gives 4, and 240 is too small, so the loop stops.
			while (requiredWidth > 0 && o.outWidth / scale / 2 >= requiredWidth) {
				if (requiredHeight > 0 && o.outHeight / scale / 2 < requiredHeight) {
					break;
				}
				scale *= 2;
			}

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			Bitmap bitmap;
			try (FileInputStream fis = new FileInputStream(f)) {
				bitmap = BitmapFactory.decodeStream(fis, null, o2);
			}
			// Trimming happens before scaling, so the cropped image is what gets fitted to the
			// target size.
			if (trimBorder) {
				bitmap = trimUniformBorder(bitmap);
			}
			return scaleToTarget(bitmap, requiredWidth, requiredHeight);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Циклически обрезает однотонную белую/прозрачную рамку вокруг постера.
	 * Рамка снимается слоями: снаружи к центру, пока у текущего края столбца/строки
	 * не встретится пиксель, входящий в основное изображение. Работает, только
	 * если самый верхний левый пиксель находится внутри рамки (это определяет
	 * опорный цвет границы: транспарентный (alpha &lt; 16) или почти белый).
	 *
	 * Если опорный пиксель не в рамке, изображение возвращается как есть.
	 */
	private static Bitmap trimUniformBorder(Bitmap bitmap) {
		if (bitmap == null) return null;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Images smaller than 8 pixels on either side are returned untouched.
		if (w < 8 || h < 8) return bitmap;

		int reference = bitmap.getPixel(0, 0);
		// Transparent means alpha below 16; near-white means all three color channels above 236.
		boolean reference_is_transparent = Color.alpha(reference) < 16;
		boolean reference_is_white = isNearWhite(reference);
		if (!reference_is_transparent && !reference_is_white) {
			return bitmap;
		}

		int left = 0;
		int right = w - 1;
		int top = 0;
		int bottom = h - 1;
		// Не режем больше 45% по каждой оси.
		int max_cut_x = (int) (w * 0.45f);
		int max_cut_y = (int) (h * 0.45f);

		// Циклически убираем слои. После обрезки left/right/top/bottom уменьшаются,
		// и проверка для следующей итерации идёт уже на новых границах.
		while (left < max_cut_x && isUniformColumn(bitmap, left, top, bottom, reference_is_transparent)) {
			left++;
		}
		// Columns are checked over the full current height, and each side is stripped in one pass
		// from the outside inward.
		while (right > (w - 1 - max_cut_x) && isUniformColumn(bitmap, right, top, bottom, reference_is_transparent)) {
			right--;
		}
		// Rows are checked only across the columns kept above, so pixels already cut from the
		// sides do not stop row trimming.
		while (top < max_cut_y && isUniformRow(bitmap, top, left, right, reference_is_transparent)) {
			top++;
		}
		while (bottom > (h - 1 - max_cut_y) && isUniformRow(bitmap, bottom, left, right, reference_is_transparent)) {
			bottom--;
		}

		int trimmed_w = right - left + 1;
		int trimmed_h = bottom - top + 1;
		// A result under 8 pixels on either axis, or no change at all, returns the original
		// object.
		if (trimmed_w < 8 || trimmed_h < 8) return bitmap;
		if (trimmed_w == w && trimmed_h == h) return bitmap;

		Bitmap trimmed = Bitmap.createBitmap(bitmap, left, top, trimmed_w, trimmed_h);
		// createBitmap may return the source itself, so the source is recycled only when a new
		// bitmap was made.
		if (trimmed != bitmap) {
			bitmap.recycle();
		}
		return trimmed;
	}

	private static boolean isNearWhite(int color) {
		return Color.red(color) > 236 && Color.green(color) > 236 && Color.blue(color) > 236;
	}

	/**
	 * With a transparent reference only transparent pixels count as border; with a white reference
	 * both transparent and near-white pixels count.
	 */
	private static boolean isBorderPixel(int color, boolean reference_is_transparent) {
		int a = Color.alpha(color);
		if (reference_is_transparent) {
			return a < 16;
		}
		return a < 16 || isNearWhite(color);
	}

	private static boolean isUniformColumn(Bitmap bitmap, int x, int top, int bottom, boolean reference_is_transparent) {
		for (int y = top; y <= bottom; y++) {
			if (!isBorderPixel(bitmap.getPixel(x, y), reference_is_transparent)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isUniformRow(Bitmap bitmap, int y, int left, int right, boolean reference_is_transparent) {
		for (int x = left; x <= right; x++) {
			if (!isBorderPixel(bitmap.getPixel(x, y), reference_is_transparent)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only downscales, keeping proportions. The larger of the two axis ratios is used, so neither
	 * axis ends up smaller than requested. A 480x270 bitmap with 420 required width gives 0.875
	 * and becomes 420x236, while 420x300 required gives a y ratio of 1.11 and leaves it unchanged.
	 */
	private Bitmap scaleToTarget(Bitmap bitmap, int requiredWidth, int requiredHeight) {
		if (bitmap == null || (requiredWidth <= 0 && requiredHeight <= 0)) {
			return bitmap;
		}
		int sourceWidth = bitmap.getWidth();
		int sourceHeight = bitmap.getHeight();
		if (sourceWidth <= 0 || sourceHeight <= 0) {
			return bitmap;
		}
		float spec_scale_x = requiredWidth > 0 ? (float) requiredWidth / (float) sourceWidth : 0.0f;
		float spec_scale_y = requiredHeight > 0 ? (float) requiredHeight / (float) sourceHeight : 0.0f;
		// Сохраняем пропорции, но только downscale. Используем max, чтобы итог был не
		// мельче, чем ни по одной целевой оси.
		float scale = Math.max(spec_scale_x, spec_scale_y);
		if (scale >= 1.0f) {
			return bitmap;
		}

		// The minimum of 1 keeps rounding from asking createScaledBitmap for a zero size.
		int target_width = Math.max(1, Math.round(sourceWidth * scale));
		int target_height = Math.max(1, Math.round(sourceHeight * scale));
		if (target_width == sourceWidth && target_height == sourceHeight) {
			return bitmap;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, target_width, target_height, true);
		// The source is recycled only when createScaledBitmap returned a different bitmap.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}
}
