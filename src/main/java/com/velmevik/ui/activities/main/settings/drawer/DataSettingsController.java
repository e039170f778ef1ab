/*
 * Backs the data section of a settings drawer. It turns the shared playlist-maintenance snapshot,
 * cache measure and clear requests, and a connection-diagnostics run into display strings and
 * flags, and asks the UI to redraw through a replaceable invalidator. Each asynchronous job
 * captures a generation counter when it starts, and cache jobs also capture a request id. A
 * callback drops itself if a later start, cancel or close has moved those values on. Screen and
 * lifecycle hooks start or stop this work, and invalidate always runs the invalidator on the main
 * looper.
 */
package com.velmevik.ui.activities.main.settings.drawer;

import android.os.Handler;
import android.os.Looper;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.SpeedTestResItem;
import com.velmevik.main.managers.CacheTaskCoordinator;
import com.velmevik.main.managers.PlaylistMaintenanceCoordinator;
import com.velmevik.main.speedtest.ConnectionDiagnostics;
import com.velmevik.main.speedtest.ServerRanking;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.main.settings.AccountResetController;
import com.velmevik.ui.controls.AnyPlayer2ProgressBlock;
import com.velmevik.ui.theme.AnyPlayer2Locale;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DataSettingsController {
    /**
     * Bound to the main looper so invalidate can post redraws when callbacks arrive on other
     * threads.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PlaylistMaintenanceCoordinator playlist = PlaylistMaintenanceCoordinator.shared();
    /**
     * Kept in a field so the same instance reaches both addListener and removeListener.
     */
    private final PlaylistMaintenanceCoordinator.Listener playlistListener = this::onPlaylistChanged;
    private final AccountResetController reset;
    /**
     * No-op default so invalidate works before setInvalidator is called.
     */
    private Runnable invalidator = () -> {
    };
    /**
     * Guards against adding the listener twice or removing it while not attached.
     */
    private boolean playlistAttached;
    /**
     * Generation of the playlist run seen entering the CACHE stage while attached, or 0 for none.
     * Only a DONE or WARNING snapshot with this same generation updates the cache state.
     */
    private long cachePlaylistGeneration;
    /**
     * Id returned by CacheTaskCoordinator.clear for the pending clear, or 0 when none is pending.
     */
    private long cacheRequestId;
    private CacheTaskCoordinator.Callback cacheCallback;
    /**
     * Incremented by clearCache and destroy, so an older clear callback fails its generation
     * check.
     */
    private long cacheClearGeneration;
    /**
     * Incremented by every measure start, measure stop, clear and playlist CACHE stage, so an
     * older measure callback is ignored.
     */
    private long cacheMeasureGeneration;
    private CacheState cacheState = CacheState.IDLE;
    private long cacheSize;
    private boolean cacheMeasured;
    private CacheTaskCoordinator.Callback cacheMeasureCallback;
    private long cacheMeasureRequestId;
    private DiagnosticState diagnosticState = DiagnosticState.IDLE;
    /**
     * Incremented on every start and cancel. A diagnostics callback acts only if its captured
     * value still matches.
     */
    private long diagnosticGeneration;
    private ConnectionDiagnostics diagnostics;
    private ConnectionDiagnostics.Result diagnosticResult;
    private ConnectionDiagnostics.ErrorReason diagnosticError;

    public DataSettingsController(AccountResetController.ExitAction exitAction) {
        // The reset controller gets this::invalidate, so its state changes redraw through the same
        // main-thread path.
        reset = new AccountResetController(exitAction, this::invalidate);
    }

    /**
     * Null becomes a no-op, so invalidate never needs a null check.
     */
    public void setInvalidator(Runnable runnable) {
        invalidator = runnable == null ? () -> {
        } : runnable;
    }

    public void onUpdatesScreenShown() {
        attachPlaylist();
    }

    public void onStorageScreenShown() {
        // Starting a measurement here would overwrite CLEARING with MEASURING and supersede a
        // running measurement, so both are left alone.
        if (cacheState == CacheState.MEASURING || cacheState == CacheState.CLEARING) return;
        cacheMeasured = false;
        calculateCacheSize();
    }

    public void onDrawerClosed() {
        cancelDiagnostics();
        stopCacheMeasurement(false);
        cacheMeasured = false;
        detachPlaylist();
    }

    public void onUpdatesScreenClosed() {
        detachPlaylist();
    }

    public void onStorageScreenClosed() {
        stopCacheMeasurement(false);
    }

    public void onHostPause() {
        cancelDiagnostics();
        stopCacheMeasurement(false);
    }

    /**
     * onDrawerClosed already stops diagnostics and measurement and detaches the listener. The
     * remaining steps abandon a pending clear: the generation bump makes its callback a no-op, and
     * the callback is also unregistered.
     */
    public void destroy() {
        onDrawerClosed();
        cacheClearGeneration++;
        if (cacheCallback != null) {
            CacheTaskCoordinator.shared().remove(cacheRequestId, cacheCallback);
        }
        cacheCallback = null;
        cacheRequestId = 0;
        reset.destroy();
    }

    public void setStatusOverlay(boolean enabled) {
        Utils.setStatusOverlayVisible(enabled);
    }

    public String statusOverlaySummary() {
        return text(Utils.isStatusOverlayVisible() ? R.string.anyplayer2_value_on : R.string.anyplayer2_value_off);
    }

    /**
     * Attaching first lets snapshots from the run started or joined here reach onPlaylistChanged.
     */
    public void startPlaylistMaintenance() {
        attachPlaylist();
        playlist.startOrJoin();
    }

    public boolean playlistAcceptsOk() {
        return playlistRow().getAcceptsOk();
    }

    public String playlistTitle() {
        // RUNNING, DONE and FAILED have their own titles; any other row title falls back to the
        // update-now text.
        return switch (playlistRow().getTitle()) {
            case RUNNING ->
                    text(R.string.anyplayer2_settings_update_row_running);
            case DONE -> text(R.string.anyplayer2_settings_update_row_done);
            case FAILED -> text(R.string.anyplayer2_settings_update_error);
            default ->
                    text(R.string.anyplayer2_settings_update_now);
        };
    }

    public String playlistSummary() {
        // Read separately from playlistRow, which takes its own snapshot. The SUMMARY case
        // dereferences snapshot.result.
        var snapshot = playlist.snapshot();
        var row = playlistRow();
        return switch (row.getValue()) {
            case STAGE_CHANNELS ->
                    text(R.string.anyplayer2_settings_update_running_channels);
            case STAGE_CACHE ->
                    text(R.string.anyplayer2_settings_update_running_cache);
            case STAGE_GUIDE_DOWNLOAD ->
                    text(R.string.anyplayer2_settings_update_card_guide_download);
            case STAGE_GUIDE_PREPARE ->
                    text(R.string.anyplayer2_settings_update_card_guide_prepare);
            case SUMMARY ->
                    formatted(R.string.anyplayer2_settings_update_row_done_value,
                            Utils.getValidChannelsQtyStr(snapshot.result.channels),
                            Utils.getValidGuideDaysQtyStr(snapshot.result.guideDays),
                            shortTime(snapshot.result.finishedAtMs));
            case DONE_PLAIN -> text(R.string.anyplayer2_settings_update_done);
            case WARNING -> text(R.string.anyplayer2_settings_update_warning);
            default ->
                    text(R.string.anyplayer2_settings_update_now_value);
        };
    }

    public AnyPlayer2ProgressBlock.Model playlistProgress() {
        var row = playlistRow();
        // Null tells the caller the row is not drawn as a progress block.
        if (!row.getDrawnByProgressBlock()) return null;
        return new AnyPlayer2ProgressBlock.Model(
                playlistTitle(),
                playlistSummary(),
                row.getPercent(),
                row.getBar(),
                1,
                row.getFailed()
                        ? Integer.valueOf(Utils.getColor(R.color.anyplayer2_playlist_failed))
                        : null
        );
    }

    private PlaylistUpdateRowPolicy.Row playlistRow() {
        var snapshot = playlist.snapshot();
        // The row is chosen from the stage, the progress, and whether a result exists yet.
        return PlaylistUpdateRowPolicy.of(
                snapshot.stage,
                snapshot.progress,
                snapshot.result != null
        );
    }

    /**
     * A new formatter is built on each call. It prints epoch milliseconds as 24-hour hours and
     * minutes in the app locale and zone; for example, 0 ms in a UTC zone gives 00:00.
     */
    private static String shortTime(long atMs) {
        var format = new SimpleDateFormat("HH:mm", AnyPlayer2Locale.current());
        format.setTimeZone(AnyPlayer2Time.zone());
        return format.format(new Date(atMs));
    }

    public String cacheSummary() {
        // MEASURING and CLEARING show the updating text. IDLE and READY show the last known size,
        // which is 0 before any measurement.
        return switch (cacheState) {
            case MEASURING, CLEARING ->
                    text(R.string.updating_);
            case CLEARED -> text(R.string.cache_cleared);
            case ERROR -> text(R.string.clear_cache_error);
            default -> Utils.getFileSizeStr(cacheSize);
        };
    }

    public boolean cacheActionEnabled() {
        // Only a running clear disables the action. A clear during a measurement is allowed and
        // cancels that measurement.
        return cacheState != CacheState.CLEARING;
    }

    public void clearCache() {
        if (cacheState == CacheState.CLEARING) return;
        // Captured for the callback. The measure generation is bumped as well, so a measurement
        // result that still arrives is ignored.
        long generation = ++cacheClearGeneration;
        cacheMeasureGeneration++;
        cacheState = CacheState.CLEARING;
        // Redraws before the request so the UI shows the updating text at once.
        invalidate();
        // A pending measurement is unregistered so it cannot overwrite the cleared size.
        if (cacheMeasureCallback != null) {
            CacheTaskCoordinator.shared().remove(cacheMeasureRequestId, cacheMeasureCallback);
            cacheMeasureCallback = null;
            cacheMeasureRequestId = 0;
        }
        cacheCallback = (requestId, size, error) -> {
            // Ignore results of superseded clear requests
            if (generation != cacheClearGeneration || requestId != cacheRequestId)
                return;
            cacheCallback = null;
            cacheRequestId = 0;
            cacheMeasured = true;
            // The size reported by the clear becomes the displayed size. A non-null error selects
            // ERROR, which shows the clear-error text.
            cacheSize = size;
            cacheState = error == null ? CacheState.CLEARED : CacheState.ERROR;
            invalidate();
        };
        cacheRequestId = CacheTaskCoordinator.shared().clear(cacheCallback);
    }

    public void startDiagnostics() {
        // Any earlier run is stopped without showing CANCELLED, since the state is replaced with
        // RUNNING right after.
        cancelDiagnosticsInternal(false);
        long generation = ++diagnosticGeneration;
        diagnosticState = DiagnosticState.RUNNING;
        diagnosticResult = null;
        diagnosticError = null;
        diagnostics = new ConnectionDiagnostics();
        // Local copy lets each callback confirm it belongs to the current instance. Cancel nulls
        // the diagnostics field, which makes the callbacks bail out.
        var run = diagnostics;
        invalidate();
        run.start(new ConnectionDiagnostics.Callback() {
            @Override
            public void onDone(ConnectionDiagnostics.Result result) {
                if (generation != diagnosticGeneration || diagnostics != run)
                    return;
                diagnostics = null;
                diagnosticResult = result;
                // A result that is not available is kept but reported as a FAILED error, so the
                // summary shows error text while the values show dashes.
                diagnosticError = result.isAvailable()
                        ? null
                        : ConnectionDiagnostics.ErrorReason.FAILED;
                diagnosticState = diagnosticError == null
                        ? DiagnosticState.DONE
                        : DiagnosticState.ERROR;
                invalidate();
            }

            @Override
            public void onError(ConnectionDiagnostics.ErrorReason reason) {
                if (generation != diagnosticGeneration || diagnostics != run) return;
                diagnostics = null;
                diagnosticResult = null;
                diagnosticError = reason;
                diagnosticState = DiagnosticState.ERROR;
                invalidate();
            }
        });
    }

    public void toggleDiagnostics() {
        if (diagnosticState == DiagnosticState.RUNNING) {
            cancelDiagnostics();
        } else {
            startDiagnostics();
        }
    }

    public void cancelDiagnostics() {
        cancelDiagnosticsInternal(true);
    }

    public boolean diagnosticsRunning() {
        return diagnosticState == DiagnosticState.RUNNING;
    }

    /**
     * RUNNING shows cancel, IDLE shows run, and DONE, ERROR or CANCELLED show repeat.
     */
    public String diagnosticsActionLabel() {
        if (diagnosticState == DiagnosticState.RUNNING)
            return text(R.string.cancel);
        return text(diagnosticState == DiagnosticState.IDLE
                ? R.string.anyplayer2_data_diag_run
                : R.string.anyplayer2_data_diag_repeat);
    }

    public String diagnosticsSummary() {
        if (diagnosticState == DiagnosticState.RUNNING)
            return formatted(R.string.anyplayer2_data_diag_hint_running, serverLabel());
        if (diagnosticState == DiagnosticState.ERROR)
            return formatted(R.string.anyplayer2_data_diag_hint_error, diagnosticErrorText());
        if (diagnosticState == DiagnosticState.CANCELLED)
            return text(R.string.cancel);
        // Reached in DONE or IDLE. With no result yet, the plain hint is shown.
        if (diagnosticResult == null)
            return text(R.string.anyplayer2_data_diag_hint);
        return formatted(R.string.anyplayer2_data_diag_hint_done, serverLabel(),
                Utils.getTimeStr(diagnosticResult.measuredAt), tierLabel());
    }

    /**
     * Returns the text for one metric cell. Index 0 is download Mbps, 1 is ping, 2 is jitter, and
     * any other index is loss percent.
     */
    public String diagnosticValue(int index) {
        if (diagnosticState == DiagnosticState.RUNNING)
            return text(R.string.anyplayer2_data_diag_wait);
        if (diagnosticResult == null || !diagnosticResult.isAvailable())
            return text(R.string.anyplayer2_data_diag_dash);
        return switch (index) {
            case 0 -> formatted(R.string.anyplayer2_data_diag_mbps,
                    String.format(Locale.ENGLISH, "%.1f", diagnosticResult.downloadMbps));
            case 1 -> formatted(R.string.anyplayer2_data_diag_ms,
                    Math.round(diagnosticResult.pingMs));
            case 2 -> formatted(R.string.anyplayer2_data_diag_ms,
                    Math.round(diagnosticResult.jitterMs));
            default -> formatted(R.string.anyplayer2_data_diag_percent,
                    String.format(Locale.ENGLISH, "%.1f", diagnosticResult.lossPercent));
        };
    }

    public AccountResetController reset() {
        return reset;
    }

    /**
     * Captures a new generation; the callback below applies its result only while that generation,
     * the request id and the MEASURING state all still hold.
     */
    private void calculateCacheSize() {
        long generation = ++cacheMeasureGeneration;
        cacheState = CacheState.MEASURING;
        cacheMeasureCallback = (requestId, size, error) -> {
            // The state check drops a result if a clear or playlist event has moved the state off
            // MEASURING.
            if (generation != cacheMeasureGeneration || requestId != cacheMeasureRequestId || cacheState != CacheState.MEASURING)
                return;
            cacheMeasureCallback = null;
            cacheMeasureRequestId = 0;
            cacheSize = size;
            cacheMeasured = true;
            cacheState = error == null ? CacheState.READY : CacheState.ERROR;
            invalidate();
        };
        cacheMeasureRequestId = CacheTaskCoordinator.shared().measure(cacheMeasureCallback);
    }

    /**
     * Only MEASURING falls back to IDLE. READY, CLEARING, CLEARED and ERROR keep their state and
     * the last size.
     */
    private void stopCacheMeasurement(boolean preserveCompletedValue) {
        cacheMeasureGeneration++;
        if (cacheMeasureCallback != null) {
            CacheTaskCoordinator.shared().remove(cacheMeasureRequestId, cacheMeasureCallback);
        }
        cacheMeasureCallback = null;
        cacheMeasureRequestId = 0;
        if (cacheState == CacheState.MEASURING) {
            cacheState = CacheState.IDLE;
        }
        if (!preserveCompletedValue) {
            cacheMeasured = false;
        }
    }

    private void cancelDiagnosticsInternal(boolean showCancelled) {
        // Bumped before stop, so any callback that stop triggers fails its generation check.
        diagnosticGeneration++;
        ConnectionDiagnostics current = diagnostics;
        diagnostics = null;
        if (current != null) current.stop();
        // State and redraw change only if a run was active, so cancelling when idle leaves DONE or
        // ERROR visible.
        if (diagnosticState == DiagnosticState.RUNNING) {
            diagnosticResult = null;
            diagnosticError = null;
            diagnosticState = showCancelled
                    ? DiagnosticState.CANCELLED
                    : DiagnosticState.IDLE;
            invalidate();
        }
    }

    private String serverLabel() {
        String server = diagnosticResult == null
                ? null
                : diagnosticResult.server;
        // With no server in the result, falls back to the stored server_updating_current setting,
        // and to an empty string if that is missing.
        if (Utils.isEmpty(server))
            server = Utils.orEmpty(Project.getProject().getDBManager()
                    .getSettingsValue("server_updating_current"));
        return Utils.getServerLabel(server);
    }

    private String diagnosticErrorText() {
        // NO_SERVER and NOT_IN_CONFIG share the no-server text, and TIMEOUT shows
        // server-unavailable. FAILED, null and any other reason show the generic error.
        return diagnosticError == ConnectionDiagnostics.ErrorReason.NO_SERVER
                || diagnosticError == ConnectionDiagnostics.ErrorReason.NOT_IN_CONFIG
                ? text(R.string.anyplayer2_data_diag_no_server)
                : diagnosticError == ConnectionDiagnostics.ErrorReason.TIMEOUT
                ? text(R.string.anyplayer2_server_unavailable)
                : text(R.string.something_went_wrong);
    }

    private String tierLabel() {
        if (diagnosticResult == null) return text(R.string.anyplayer2_server_dash);
        // Only the server, download, jitter and ping fields are filled; the rest are blanks, so
        // ranking uses just these measurements.
        var item = new SpeedTestResItem(
                "",
                diagnosticResult.server,
                "",
                false,
                diagnosticResult.downloadMbps,
                diagnosticResult.jitterMs,
                diagnosticResult.pingMs,
                ""
        );
        // Tiers 5 to 1 map to 4K, 1080, 720, SD and not-recommended; for example, tier 3 shows the
        // 720 label, and any other value shows unavailable.
        return switch (ServerRanking.tier(item, isMpeg())) {
            case 5 -> text(R.string.anyplayer2_server_tier_4k);
            case 4 -> text(R.string.anyplayer2_server_tier_1080);
            case 3 -> text(R.string.anyplayer2_server_tier_720);
            case 2 -> text(R.string.anyplayer2_server_tier_sd);
            case 1 -> text(R.string.anyplayer2_server_not_recommended);
            default -> text(R.string.anyplayer2_server_unavailable);
        };
    }

    private boolean isMpeg() {
        String value = Utils.orEmpty(Project.getProject().getDBManager()
                .getSettingsValue("player_live_video"));
        // Compares the stored setting against the player_mpeg string in the current UI language.
        return value.contentEquals(text(R.string.player_mpeg));
    }

    private void attachPlaylist() {
        if (playlistAttached) return;
        playlistAttached = true;
        playlist.addListener(playlistListener);
    }

    private void detachPlaylist() {
        if (!playlistAttached) return;
        playlistAttached = false;
        // Resetting this means a DONE for a run seen before detaching can no longer update the
        // cache state.
        cachePlaylistGeneration = 0;
        playlist.removeListener(playlistListener);
    }

    private void onPlaylistChanged(PlaylistMaintenanceCoordinator.Snapshot snapshot) {
        if (!playlistAttached) return;
        // The CACHE stage abandons any measurement in flight, marks the size unmeasured, and
        // remembers this run's generation.
        if (snapshot.stage == PlaylistMaintenanceCoordinator.Stage.CACHE) {
            cachePlaylistGeneration = snapshot.generation;
            cacheMeasureGeneration++;
            if (cacheMeasureCallback != null)
                CacheTaskCoordinator.shared().remove(cacheMeasureRequestId, cacheMeasureCallback);
            cacheMeasureCallback = null;
            cacheMeasureRequestId = 0;
            cacheMeasured = false;
            if (cacheState == CacheState.MEASURING) cacheState = CacheState.IDLE;
        } else if (snapshot.stage == PlaylistMaintenanceCoordinator.Stage.DONE
                || snapshot.stage == PlaylistMaintenanceCoordinator.Stage.WARNING) {
            // A finish without a matching CACHE stage returns without a redraw; for example, CACHE
            // then DONE with generation 7 applies, but a DONE with generation 8 alone does not.
            if (snapshot.generation != cachePlaylistGeneration) return;
            cachePlaylistGeneration = 0;
            // Reads the stored size instead of starting a new measurement.
            cacheSize = Project.getProject().getCacheManager().getStoredCacheSize();
            cacheMeasured = true;
            // A running clear keeps its CLEARING state. Otherwise DONE maps to CLEARED and WARNING
            // to ERROR.
            if (cacheState != CacheState.CLEARING) {
                cacheState = snapshot.stage == PlaylistMaintenanceCoordinator.Stage.DONE
                        ? CacheState.CLEARED
                        : CacheState.ERROR;
            }
        }
        // Every other stage that reaches this point also triggers a redraw, so progress rows stay
        // current.
        invalidate();
    }

    private void invalidate() {
        // Runs the invalidator at once on the main thread; from any other thread it is posted to
        // the main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidator.run();
        } else {
            main.post(invalidator);
        }
    }

    private static String text(int resId) {
        return IPTVApplication.getStringUI(resId);
    }

    /**
     * Unlike text, this resolves through the language resources with format arguments.
     */
    private static String formatted(int resId, Object... args) {
        return IPTVApplication.getLanguageResources().getString(resId, args);
    }

    private enum DiagnosticState {IDLE, RUNNING, DONE, ERROR, CANCELLED}

    /**
     * READY means a measured size, CLEARED means a finished clear, and ERROR covers a failed
     * measure or clear or a playlist WARNING.
     */
    private enum CacheState {IDLE, MEASURING, READY, CLEARING, CLEARED, ERROR}
}
