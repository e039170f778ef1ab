/*
 * Process-wide singleton that holds long-lived status entries keyed by id and a stack of
 * short-lived toast messages. Toasts are split into visible and queued lists; ToastStackPolicy
 * decides how many show at once. Each change edits the shared collections under the instance lock.
 * dispatchSnapshot then posts a copied list to the weakly held listener on the main looper. One
 * counter stamps every entry with a version, so delayed removal tasks skip entries that were
 * replaced after the task was scheduled.
 */
package com.velmevik.main.managers;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AppStatusManager {
	public static final String ID_CHANNEL_ICONS = "channel_icons";
	public static final String ID_PLAYLIST = "playlist";
	public static final String ID_EPG = "epg";
	public static final String ID_PLAYBACK_ERROR = "playback_error";
	public static final String ID_BUFFERING = "buffering";
	public static final String ID_PLAYBACK_FAILED = "playback_failed";
	public static final String ID_SERVER_UPDATE = "server_update";
	public static final String ID_APP_VERSION = "app_version";

	private static final AppStatusManager INSTANCE = new AppStatusManager();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Insertion order is kept. Putting an existing id again keeps its old position.
	 */
	private final Map<String, StatusItem> statuses = new LinkedHashMap<>();
	/**
	 * Version of the current status for each id. removeIfVersionMatches checks it before removing
	 * an entry.
	 */
	private final Map<String, Long> statusVersions = new LinkedHashMap<>();
	private final List<StatusItem> visibleToasts = new ArrayList<>();
	private final List<StatusItem> queuedToasts = new ArrayList<>();
	/**
	 * Weak, so registering a listener does not keep it alive. It starts empty.
	 */
	private WeakReference<Listener> listenerReference = new WeakReference<>(null);
	/**
	 * Shared by statuses and toasts, so no two entries ever carry the same version.
	 */
	private long nextVersion = 1;

	public static AppStatusManager shared() {
		return INSTANCE;
	}

	private AppStatusManager() {}

	/**
	 * The current state is pushed at once, so a new listener does not wait for the next change.
	 */
	public void setListener(Listener listener) {
		synchronized (this) {
			listenerReference = new WeakReference<>(listener);
		}
		dispatchSnapshot();
	}

	/**
	 * Clears only when the same listener is still registered, so a late call from an old listener
	 * cannot drop a newer one.
	 */
	public synchronized void clearListener(Listener listener) {
		if (listenerReference.get() == listener) listenerReference.clear();
	}
	public void showProgress(String id, String title, String detail, float progress) {
		// Negative values become -1 (indeterminate) and values above 1 become 1. For example, -0.3
		// gives -1, 1.4 gives 1 and 0.5 stays 0.5.
		float safeProgress = progress < 0 ? -1 : Math.min(1f, progress);
		put(id, title, detail, safeProgress, false, 0);
	}
	public void showErrorProgress(String id, String title, String detail, float progress) {
		float safeProgress = progress < 0 ? -1 : Math.min(1f, progress);
		put(id, title, detail, safeProgress, true, 0);
	}
	/**
	 * Does nothing for an unknown id. It replaces the title and keeps the stored detail and error
	 * flag. The inner synchronized block re-enters the lock this method already holds.
	 */
	public synchronized void updateProgress(String id, String title, float progress) {
		final String detail;
		final boolean error;
		synchronized (this) {
			StatusItem existing = statuses.get(id);
			if (existing == null) return;
			detail = existing.detail;
			error = existing.error;
		}
		float safeProgress = progress < 0 ? -1 : Math.min(1f, progress);
		put(id, title, detail, safeProgress, error, 0);
	}
	/**
	 * Keeps title, detail and error from the stored entry and changes only the progress.
	 */
	public synchronized void updateProgress(String id, float progress) {
		final StatusItem existing;
		synchronized (this) {
			existing = statuses.get(id);
			if (existing == null) return;
		}
		float safeProgress = progress < 0 ? -1 : Math.min(1f, progress);
		// The method holds the lock through put, so a remove from another thread cannot land
		// between the check above and the put.
		put(id, existing.title, existing.detail, safeProgress, existing.error, 0);
	}

	/**
	 * Uses progress -2 (no bar) and the error flag. With a duration of 0 it stays until removed.
	 */
	public void showFailure(String id, String title, String detail) {
		put(id, title, detail, -2, true, 0);
	}
	public void showMessage(String id, String title, String detail, boolean error, long visibleDurationMs) {
		enqueueToast(id, title, detail, error, visibleDurationMs);
	}

	/**
	 * True for a status, a visible toast or a queued toast with this id.
	 */
	public synchronized boolean hasStatus(String id) {
		return statuses.containsKey(id) || containsToast(id);
	}

	/**
	 * Errors come first, then other statuses in map order, then visible toasts. Queued toasts are
	 * left out. dispatchSnapshot builds the same order.
	 */
	public synchronized List<StatusItem> snapshot() {
		List<StatusItem> result = new ArrayList<>(statuses.size());
		for (StatusItem item : statuses.values()) if (item.error) result.add(item);
		for (StatusItem item : statuses.values()) if (!item.error) result.add(item);
		result.addAll(visibleToasts);
		return result;
	}

	/**
	 * Removes the status and every toast with this id. Listeners are notified only if something
	 * was actually removed.
	 */
	public void remove(String id) {
		synchronized (this) {
			boolean changed = statuses.remove(id) != null;
			statusVersions.remove(id);
			changed |= removeToast(id);
			if (!changed) return;
		}
		dispatchSnapshot();
	}

	/**
	 * Each call takes a fresh version, even for an id already present. A positive duration
	 * schedules a removal tied to that version. For example, a put at version 5 followed by an
	 * update at version 6 makes the timer see 6 != 5 and leave the entry alone.
	 */
	private void put(
		    String id,
		    String title,
		    String detail,
		    float progress,
		    boolean error,
		    long visibleDurationMs
	) {
			final long version;
			synchronized (this) {
				version = nextVersion++;
				statuses.put(
					id,
					new StatusItem(id, title, detail, progress, error, false, 0, version)
				);
				statusVersions.put(id, version);
			}
			dispatchSnapshot();

			if (visibleDurationMs > 0) {
				mainHandler.postDelayed(
					() -> removeIfVersionMatches(id, version),
					visibleDurationMs
				);
			}
	}

	private void removeIfVersionMatches(String id, long version) {
		synchronized (this) {
			Long currentVersion = statusVersions.get(id);
			// A missing entry or a newer version means the entry was removed or replaced since
			// scheduling.
			if (currentVersion == null || currentVersion != version) return;

			statuses.remove(id);
			statusVersions.remove(id);
		}

		dispatchSnapshot();
	}

	/**
	 * Any status or toast with the same id is removed first, so an id lives in only one place. The
	 * new toast is shown at once if the policy allows; otherwise it waits in the queue.
	 */
	private void enqueueToast(
		    String id,
		    String title,
		    String detail,
		    boolean error,
		    long durationMs
	) {
			synchronized (this) {
				statuses.remove(id);
				statusVersions.remove(id);
				// Removing a visible toast here can promote queued ones before the new item is
				// placed.
				removeToast(id);

				StatusItem item = new StatusItem(
					id,
					title,
					detail,
					-2,
					error,
					true,
					Math.max(1, durationMs),
					nextVersion++
				);
				if (ToastStackPolicy.canShowImmediately(visibleToasts.size())) {
					visibleToasts.add(item);
					scheduleToastExpiry(item);
				} else {
					queuedToasts.add(item);
				}
			}
			dispatchSnapshot();
	}
	private boolean containsToast(String id) {
		for (StatusItem item : visibleToasts) if (item.id.equals(id)) return true;
		for (StatusItem item : queuedToasts) if (item.id.equals(id)) return true;
		return false;
	}

	/**
	 * Walks backwards so removals do not shift the indices still to be visited. All matches are
	 * removed. Queued toasts are promoted only when a visible slot was freed.
	 */
	private boolean removeToast(String id) {
		boolean removed = false;
		boolean visibleRemoved = false;
		for (int i = visibleToasts.size() - 1; i >= 0; i--) {
			if (visibleToasts.get(i).id.equals(id)) {
				visibleToasts.remove(i);
				removed = visibleRemoved = true;
			}
		}
		for (int i = queuedToasts.size() - 1; i >= 0; i--) {
			if (queuedToasts.get(i).id.equals(id)) {
				queuedToasts.remove(i);
				removed = true;
			}
		}
		if (visibleRemoved) promoteQueuedToasts();
		return removed;
	}

	/**
	 * Moves toasts from the queue while the policy allows. Each promoted toast's timer starts at
	 * promotion, not when it was enqueued.
	 */
	private void promoteQueuedToasts() {
		while (
		    ToastStackPolicy.canShowImmediately(visibleToasts.size())
		        && !queuedToasts.isEmpty()
		) {
			StatusItem item = queuedToasts.remove(ToastStackPolicy.nextQueuedIndex());
			visibleToasts.add(item);
			scheduleToastExpiry(item);
		}
	}

	private void scheduleToastExpiry(StatusItem item) {
		mainHandler.postDelayed(
			() -> expireToast(item.id, item.version),
			item.visibleDurationMs
		);
	}

	/**
	 * Matches both id and version, so a timer from an older toast cannot remove a newer toast that
	 * reused the id. Queued toasts have no timer until promoted.
	 */
	private void expireToast(String id, long version) {
		synchronized (this) {
			boolean removed = false;
			for (int i = visibleToasts.size() - 1; i >= 0; i--) {
				StatusItem item = visibleToasts.get(i);
				if (item.id.equals(id) && item.version == version) {
					visibleToasts.remove(i);
					removed = true;
					break;
				}
			}
			if (!removed) return;
			promoteQueuedToasts();
		}
		dispatchSnapshot();
	}

	/**
	 * With no listener, nothing is built or posted. The list is copied under the lock and
	 * delivered on the main thread, so the listener never sees the live collections.
	 */
	private void dispatchSnapshot() {
		final Listener listener;
		final List<StatusItem> snapshot;
		synchronized (this) {
			listener = listenerReference.get();
			if (listener == null) return;
			snapshot = new ArrayList<>(statuses.size());
			for (StatusItem item : statuses.values()) if (item.error) snapshot.add(item);
			for (StatusItem item : statuses.values()) if (!item.error) snapshot.add(item);
			snapshot.addAll(visibleToasts);
		}

		mainHandler.post(() -> listener.onStatusItemsChanged(snapshot));
	}

	public interface Listener {
		void onStatusItemsChanged(List<StatusItem> items);
	}

	/**
	 * Immutable view of one status or toast, handed to the listener in snapshots.
	 */
	public static final class StatusItem {
		public final String id;
		public final String title;
		public final String detail;
		/** -2 means no progress, -1 means indeterminate, 0..1 means the fraction done. */
		public final float progress;
		public final boolean error;
		/**
		 * True for entries made by showMessage. Statuses carry toast false and a visibleDurationMs
		 * of 0.
		 */
		public final boolean toast;
		public final long visibleDurationMs;
		public final long version;

		StatusItem(
			    String id,
			    String title,
			    String detail,
			    float progress,
			    boolean error,
			    boolean toast,
			    long visibleDurationMs,
			    long version
		) {
			this.id = id;
			this.title = title;
			this.detail = detail;
			this.progress = progress;
			this.error = error;
			this.toast = toast;
			this.visibleDurationMs = visibleDurationMs;
			this.version = version;
			}
		}
	}
