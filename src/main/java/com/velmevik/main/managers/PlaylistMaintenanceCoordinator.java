/*
 * Runs one playlist maintenance pass as a chain of stages: fetch the channel list, clear the
 * cache, then download and prepare the programme guide, ending in DONE, WARNING or ERROR. Each
 * pass gets a generation number from PlaylistMaintenancePolicy, and each asynchronous callback
 * carries the generation it was started for, so results from an older pass are dropped. The state
 * lives in an immutable Snapshot that is replaced under the lock and posted to listeners on the
 * main thread. Guide progress arrives as local broadcasts, and a finished pass is followed by a
 * background summary that attaches a Result to the snapshot.
 */
package com.velmevik.main.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velmevik.IPTVApplication;
import com.velmevik.main.Project;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.time.AnyPlayer2Time;

import java.util.ArrayList;
import java.util.List;

public final class PlaylistMaintenanceCoordinator {
    private static final PlaylistMaintenanceCoordinator INSTANCE = new PlaylistMaintenanceCoordinator();

    /**
     * PLAYLIST through GUIDE_PREPARE count as running; the other stages let a new pass start.
     */
    public enum Stage { IDLE, PLAYLIST, CACHE, GUIDE_DOWNLOAD, GUIDE_PREPARE, DONE, WARNING, ERROR }
    public interface Listener { void onChanged(Snapshot snapshot); }

    public static final class Result {
        public final int channels;
        public final int guideDays;
        public final long finishedAtMs;
        Result(int channels, int guideDays, long finishedAtMs) {
            this.channels = channels; this.guideDays = guideDays; this.finishedAtMs = finishedAtMs;
        }
    }

    public static final class Snapshot {
        public final long generation;
        public final Stage stage;
        public final String error;
        public final int progress;
        /**
         * Stays null until the background summary for a DONE or WARNING pass has been applied.
         */
        public final Result result;
        Snapshot(long generation, Stage stage, String error, int progress) {
            this(generation, stage, error, progress, null);
        }
        Snapshot(long generation, Stage stage, String error, int progress, Result result) {
            this.generation = generation; this.stage = stage; this.error = error;
            this.progress = progress; this.result = result;
        }
        public boolean isRunning() { return stage == Stage.PLAYLIST || stage == Stage.CACHE
                || stage == Stage.GUIDE_DOWNLOAD || stage == Stage.GUIDE_PREPARE; }
    }

    /**
     * Guards snapshot replacement, the listener list and the guide-start bookkeeping; snapshot is
     * volatile so reads outside the lock see the latest instance.
     */
    private final Object lock = new Object();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private volatile Snapshot snapshot = new Snapshot(0L, Stage.IDLE, null, 0);
    /**
     * The generation whose guide update was started, so each pass starts it at most once.
     */
    private long epgStartedGeneration;
    /**
     * The cache-clearing error message of the current pass; when set, a completed guide ends in
     * WARNING with this text instead of DONE.
     */
    private String epgWarning;

    public static PlaylistMaintenanceCoordinator shared() { return INSTANCE; }

    private PlaylistMaintenanceCoordinator() {
        // Registered once, when the singleton is created; each guide progress broadcast is handed
        // to onEpgProgress.
        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).registerReceiver(
                new BroadcastReceiver() {
                    @Override public void onReceive(Context context, Intent intent) {
                        PlaylistMaintenanceCoordinator.this.onEpgProgress(intent);
                    }
                },
                new IntentFilter("downloadEPGBroadcast"));
    }

    public Snapshot snapshot() { return snapshot; }

    public void addListener(Listener listener) {
        if (listener == null) return;
        synchronized (lock) { if (!listeners.contains(listener)) listeners.add(listener); }
        // The listener is sent the current snapshot on the main thread right away, even if it was
        // already registered; anything it throws is swallowed.
        main.post(() -> { try { listener.onChanged(snapshot); } catch (RuntimeException ignored) {} });
    }
    public void removeListener(Listener listener) { synchronized (lock) { listeners.remove(listener); } }

    public long startOrJoin() {
        long generation;
        synchronized (lock) {
            // While a pass is running the policy returns its generation and nothing new starts, so
            // concurrent callers share one pass; otherwise the generation goes up by one and the
            // stage becomes PLAYLIST.
            PlaylistMaintenancePolicy.Transition transition = PlaylistMaintenancePolicy.transition(
                    snapshot.stage, snapshot.generation, snapshot.generation,
                    PlaylistMaintenancePolicy.Event.START_OR_JOIN);
            if (!transition.startsNewTransaction) return snapshot.generation;
            generation = transition.generation;
            snapshot = new Snapshot(generation, transition.stage, null, 0);
            epgWarning = null;
        }
        // Listeners hear of the new pass before the fetch is launched, and outside the lock, since
        // the fetch callback takes the lock itself.
        notifyListeners();
        try {
            ChannelsManager.shared().fetchChannels(result -> onPlaylistComplete(generation, result));
        } catch (RuntimeException error) {
            // A failure to launch the fetch ends the pass in ERROR with the exception message.
            update(generation, Stage.ERROR, error.getMessage());
        }
        return generation;
    }

    private void onPlaylistComplete(long generation, ChannelsManager.FetchResult result) {
        PlaylistMaintenancePolicy.Transition transition = transition(generation,
                result.success ? PlaylistMaintenancePolicy.Event.PLAYLIST_SUCCEEDED
                        : PlaylistMaintenancePolicy.Event.PLAYLIST_FAILED);
        // The policy rejects a result for another generation or one that arrives after the stage
        // has left PLAYLIST.
        if (transition.ignored) return;
        if (!result.success) {
            update(generation, transition.stage, result.text);
            return;
        }
        update(generation, transition.stage, null);
        // Only a successful fetch clears the cache; an error from clearing is passed on instead of
        // failing the pass.
        CacheTaskCoordinator.shared().clear((requestId, size, error) ->
                onCacheCleared(generation, error));
    }

    private void onCacheCleared(long generation, Exception cacheError) {
        if (transition(generation, PlaylistMaintenancePolicy.Event.CACHE_CLEARED).ignored) return;
        relayChannelLogos();
        update(generation, Stage.GUIDE_DOWNLOAD, null);
        // A cache error only becomes a warning; an exception from starting the guide update is
        // what moves the pass to ERROR.
        RuntimeException epgError = startEpgOnce(generation, cacheError);
        if (epgError != null) update(generation, Stage.ERROR, epgError.getMessage());
    }

    private void relayChannelLogos() {
        List<ChannelItem> channels = ChannelsManager.shared().getChannels();
        if (channels == null || channels.isEmpty()) return;
        Project.getProject().getImageManager().syncChannelIcons(channels, true);
    }

    private RuntimeException startEpgOnce(long generation, Exception cacheError) {
        synchronized (lock) {
            // Returns null without starting anything when a newer pass exists or this generation
            // has already started its guide update.
            if (generation != snapshot.generation || epgStartedGeneration == generation) return null;
            epgStartedGeneration = generation;
            epgWarning = cacheError == null ? null : cacheError.getMessage();
        }
        try {
            // The callback's hooks do nothing, so this class learns of guide errors only through
            // the error extra of the progress broadcast.
            EPGDatabaseManager database = EPGDatabaseManager.shared(
                    new EPGDatabaseManager.IEPGDatabaseManagerCallback() {
                @Override public void onEPGError(String errorText) { }
                @Override public void onEPGNoInternet() { }
            });
            // The old guide is cleared before the update is requested; a RuntimeException from
            // either call is returned for the caller to report.
            database.clearEPG();
            database.updateEPG();
            return null;
        } catch (RuntimeException error) {
            return error;
        }
    }

    private PlaylistMaintenancePolicy.Transition transition(long generation,
            PlaylistMaintenancePolicy.Event event) {
        synchronized (lock) {
            return PlaylistMaintenancePolicy.transition(snapshot.stage, snapshot.generation,
                    generation, event);
        }
    }

    private void update(long generation, Stage stage, String error) {
        update(generation, stage, error, 0);
    }

    private void update(long generation, Stage stage, String error, int progress) {
        synchronized (lock) {
            // Updates tagged with another generation are dropped, so a late callback cannot
            // overwrite a newer pass; the new snapshot carries no Result, and progress is 0 unless
            // given.
            if (snapshot.generation != generation) return;
            snapshot = new Snapshot(generation, stage, error, progress);
        }
        notifyListeners();
        // Reaching DONE or WARNING schedules the summary, so listeners first see the final stage
        // without a Result.
        if (stage == Stage.DONE || stage == Stage.WARNING) measureResult(generation);
    }

    // The guide query runs off the main thread; if a newer generation has started by then,
    // the result is dropped.
    private void measureResult(long generation) {
        long finishedAtMs = AnyPlayer2Time.nowMs();
        // The channel count and finish time are taken on the calling thread; only the guide query
        // and the day count run on the new thread.
        int channels = ChannelsManager.shared().getChannels().size();
        new Thread(() -> {
            Result result = new Result(channels,
                    PlaylistUpdateSummary.days(finishedAtMs, lastGuideStopMs()), finishedAtMs);
            applyResult(generation, result);
        }, "playlist-summary").start();
    }

    private void applyResult(long generation, Result result) {
        synchronized (lock) {
            if (snapshot.generation != generation) return;
            // The result is kept only while the pass is still in DONE or WARNING; stage, error and
            // progress are carried over unchanged.
            if (snapshot.stage != Stage.DONE && snapshot.stage != Stage.WARNING) return;
            snapshot = new Snapshot(generation, snapshot.stage, snapshot.error, snapshot.progress,
                    result);
        }
        notifyListeners();
    }

    // Where the guide coverage ends; 0 when the guide is empty or cannot be read.
    private static long lastGuideStopMs() {
        try {
            EPGDatabaseManager database = EPGDatabaseManager.shared(null);
            Cursor cursor = database.getCursor("SELECT MAX(tv.stop) FROM TVPrograms tv");
            if (cursor == null) return 0L;
            try {
                if (!cursor.moveToFirst() || cursor.isNull(0)) return 0L;
                // The stored stop value is converted to milliseconds by EpgReadPlan so it can be
                // compared with the finish time.
                return EpgReadPlan.toMillis(cursor.getLong(0));
            } finally {
                cursor.close();
            }
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    private void onEpgProgress(Intent intent) {
        if (intent == null || intent.getExtras() == null) return;
        Bundle extras = intent.getExtras();
        String error = extras.getString("error");
        // The snapshot is read once without the lock; update rechecks only the generation, not the
        // stage.
        Snapshot current = snapshot;
        // Broadcasts outside the guide stages are ignored, including those arriving after the pass
        // has ended.
        if (current.stage != Stage.GUIDE_DOWNLOAD && current.stage != Stage.GUIDE_PREPARE) return;
        if (error != null && !error.isEmpty()) {
            update(current.generation, Stage.ERROR, error);
            return;
        }
        int status = extras.getInt("status"); long length = extras.getLong("length");
        // Status 1 with a negative length ends the guide work, as DONE or as WARNING when the
        // cache step left a warning. Status 1 otherwise reports preparation progress, any other
        // status with a non-negative length reports download progress, and remaining broadcasts
        // change nothing.
        if (status == 1 && length < 0L) {
            String warning;
            synchronized (lock) { warning = epgWarning; }
            update(current.generation, warning == null ? Stage.DONE : Stage.WARNING, warning);
        } else if (status == 1) {
            update(current.generation, Stage.GUIDE_PREPARE, null, progress(extras));
        } else if (length >= 0L) {
            update(current.generation, Stage.GUIDE_DOWNLOAD, null, progress(extras));
        }
    }

    private static int progress(Bundle extras) {
        // Turns a 0 to 1 fraction into a whole percent clamped to 0..100, for example 0.456 gives
        // 46 and 1.2 gives 100.
        return Math.max(0, Math.min(100, Math.round(extras.getFloat("progress") * 100f)));
    }

    private void notifyListeners() {
        Snapshot deliveredSnapshot = snapshot;
        List<Listener> delivered;
        // The listener list is copied under the lock, so later adds or removals don't affect this
        // delivery, and one listener throwing does not stop the rest.
        synchronized (lock) { delivered = new ArrayList<>(listeners); }
        main.post(() -> {
            // Delivers the snapshot captured when this notification was scheduled.
            for (Listener listener : delivered) {
                try { listener.onChanged(deliveredSnapshot); } catch (RuntimeException ignored) { }
            }
        });
    }
}
