package com.velmevik.main.speedtest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velmevik.IPTVApplication;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.SpeedTestItem;
import com.velmevik.main.dto.SpeedTestUrlItem;
import com.velmevik.main.speedtest.core.ping.PingStream;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures current-server reachability on demand and reports observed ping/download/jitter/loss.
 *
 * The active run is generation-guarded: ping samples, speed callbacks, completion, and timeout are
 * ignored once stopped, replaced, or delivered, so an old sampler cannot publish stale values.
 */
public final class ConnectionDiagnostics {

    public static final String N = "ConnectionDiagnostics";

    /**
     * NO_SERVER means there is no current server setting, and NOT_IN_CONFIG means the name is not
     * in the config list. TIMEOUT means the deadline fired first. FAILED covers a lookup
     * exception, an empty host or schema, a failure to create the stream, and a stream error.
     */
    public enum ErrorReason { NO_SERVER, NOT_IN_CONFIG, TIMEOUT, FAILED }

    public interface Callback {
        void onDone(Result result);
        void onError(ErrorReason reason);
    }

    /**
     * Snapshot of one finished run; measuredAt is wall-clock time when finishDone builds it.
     */
    public static final class Result {
        public final String server;
        public final float downloadMbps;
        public final float pingMs;
        public final float jitterMs;
        public final float lossPercent;
        public final long measuredAt;

        Result(String server, float downloadMbps, float pingMs, float jitterMs,
               float lossPercent) {
            this.server = server;
            this.downloadMbps = downloadMbps;
            this.pingMs = pingMs;
            this.jitterMs = jitterMs;
            this.lossPercent = lossPercent;
            this.measuredAt = System.currentTimeMillis();
        }

        /**
         * Delegates to ConnectionVerdictPolicy, so a positive ping alone or a positive download
         * alone is enough.
         */
        public boolean isAvailable() {
            return ConnectionVerdictPolicy.isAvailable(pingMs, downloadMbps);
        }
    }

    /**
     * TIMEOUT_MS is passed twice to PingStream, which covers single samples; DEADLINE_MS bounds
     * the whole run before TIMEOUT is reported.
     */
    private static final int PINGS = 10;
    private static final int TIMEOUT_MS = 3000;
    private static final long DEADLINE_MS = 30000;

    private final Object stateLock = new Object();
    private final Handler main = new Handler(Looper.getMainLooper());
    private RunState activeRun;
    private long generation;

    public void start(Callback callback) {
        if (callback == null) return;
        final RunState state;
        synchronized (stateLock) {
            // While a run is in progress start is a no-op, and the new callback is never invoked.
            if (activeRun != null) return;
            // Bumping generation makes any pending post from an earlier run see a token mismatch.
            generation++;
            state = new RunState(generation, callback);
            activeRun = state;
        }

        String server;
        SpeedTestItem config;
        SpeedTestUrlItem selected;
        String host;
        String schema;
        // These lookups run outside the lock, and a throw from any of them ends the run as FAILED.
        try {
            server = Utils.orEmpty(Project.getProject().getDBManager()
                    .getSettingsValue("server_updating_current"));
            config = Project.getProject().getConfigManager().getSpeedTestItem();
            selected = findExactServer(config, server);
            host = selected == null ? "" : Utils.orEmpty(selected.getUrl());
            schema = config == null ? "" : Utils.orEmpty(config.getSchema());
        } catch (Throwable e) {
            finishError(state, ErrorReason.FAILED);
            return;
        }
        if (Utils.isEmpty(server)) {
            finishError(state, ErrorReason.NO_SERVER);
            return;
        }
        if (selected == null) {
            finishError(state, ErrorReason.NOT_IN_CONFIG);
            return;
        }
        if (Utils.isEmpty(host) || Utils.isEmpty(schema)) {
            finishError(state, ErrorReason.FAILED);
            return;
        }

        Runnable timeout = () -> finishError(state, ErrorReason.TIMEOUT);
        synchronized (stateLock) {
            // stop may have run between the two locked blocks; if it did, nothing is armed.
            if (!isActiveLocked(state)) return;
            state.serverCode = selected.getServer();
            state.deadline = timeout;
        }
        // The deadline is posted outside the lock, so a stop in between could not cancel it yet;
        // the recheck below removes it in that case.
        main.postDelayed(timeout, DEADLINE_MS);

        synchronized (stateLock) {
            if (!isActiveLocked(state)) {
                main.removeCallbacks(timeout);
                return;
            }
        }

        final RunState activeState = state;
        final PingStream stream;
        try {
            String serverUrl = schema + "://" + host;
            stream = new PingStream(IPTVApplication.getAppContext(), host, serverUrl,
                    config.getDownloadPath(), PINGS, "fail", TIMEOUT_MS, TIMEOUT_MS,
                    -1, -1, null) {
                // Every pong is stored, including non-positive ones, which finishDone later counts
                // as lost.
                @Override public boolean onPong(String pingServer, long pong) {
                    synchronized (stateLock) {
                        if (!isActiveLocked(activeState)) return false;
                        activeState.pings.add(pong);
                        return true;
                    }
                }
                // Each report overwrites the last, so the result carries the final speed seen
                // before completion.
                @Override public void onDownloadSpeed(String server, float speedMbps) {
                    synchronized (stateLock) {
                        if (isActiveLocked(activeState)) activeState.downloadMbps = speedMbps;
                    }
                }
                @Override public void onDownloadPercent(String server, float percent) {}
                @Override public void onError(String server, String error) {
                    L.log(N, "onError(): measurement failed", "SpeedTest", 4);
                    finishError(activeState, ErrorReason.FAILED);
                }
                @Override public void onDone(String server) {
                    finishDone(activeState);
                }
            };
        } catch (Throwable e) {
            L.log(N, "start(): unable to create measurement", "SpeedTest", 4);
            finishError(activeState, ErrorReason.FAILED);
            return;
        }

        // A run that finished while the stream was being built leaves the new stream unattached,
        // so it is stopped here instead of being left running.
        boolean publish;
        synchronized (stateLock) {
            publish = isActiveLocked(activeState);
            if (publish) activeState.stream = stream;
        }
        if (!publish) stream.stop();
    }

    public void stop() {
        final PingStream stream;
        final Runnable pendingTimeout;
        synchronized (stateLock) {
            // Bumping generation even when idle discards any onDone or onError that was already
            // posted, so no callback arrives after stop.
            generation++;
            RunState state = activeRun;
            activeRun = null;
            if (state == null) return;
            state.finished = true;
            stream = state.stream;
            state.stream = null;
            pendingTimeout = state.deadline;
            state.deadline = null;
        }
        if (pendingTimeout != null) main.removeCallbacks(pendingTimeout);
        if (stream != null) stream.stop();
    }

    private SpeedTestUrlItem findExactServer(SpeedTestItem config, String activeName) {
        if (config == null || config.getServerUrls() == null) return null;
        for (SpeedTestUrlItem item : config.getServerUrls()) {
            if (item != null && activeName.equals(item.getServer())) return item;
        }
        return null;
    }

    private void finishDone(RunState state) {
        final List<Long> pings;
        final float download;
        final String server;
        final PingStream stream;
        final Runnable timeout;
        synchronized (stateLock) {
            // Only the first finisher gets past this check: finished and the cleared activeRun
            // make a later finish or timeout return here.
            if (!isActiveLocked(state)) return;
            state.finished = true;
            activeRun = null;
            pings = new ArrayList<>(state.pings);
            download = state.downloadMbps;
            server = state.serverCode;
            stream = state.stream;
            state.stream = null;
            timeout = state.deadline;
            state.deadline = null;
        }
        if (timeout != null) main.removeCallbacks(timeout);
        if (stream != null) stream.stop();

        // Example: pings [20, 0, 30, 40] give ok=3, ping=(20+30+40)/3=30 ms and loss=1×100/4=25%;
        // null or non-positive samples count as lost.
        float ping = 0, jitter = 0, loss = 0;
        int okPings = 0;
        for (Long p : pings) {
            if (p != null && p > 0) { ping += p; okPings++; }
        }
        if (okPings > 0) ping = ping / okPings;
        if (!pings.isEmpty()) loss = (pings.size() - okPings) * 100f / pings.size();
        jitter = jitter(pings);
        Result result = new Result(server, download, ping, jitter, loss);
        // The callback runs on the main thread, and only if no start or stop has changed
        // generation since this point.
        postIfCurrent(state, () -> state.callback.onDone(result));
    }

    private void finishError(RunState state, ErrorReason reason) {
        final PingStream stream;
        final Runnable timeout;
        synchronized (stateLock) {
            if (!isActiveLocked(state)) return;
            state.finished = true;
            activeRun = null;
            stream = state.stream;
            state.stream = null;
            timeout = state.deadline;
            state.deadline = null;
        }
        if (timeout != null) main.removeCallbacks(timeout);
        if (stream != null) stream.stop();
        postIfCurrent(state, () -> state.callback.onError(reason));
    }

    private boolean isActiveLocked(RunState state) {
        // A run is active only while it is the current run, its token equals generation and no
        // finisher has marked it finished.
        return activeRun == state && generation == state.token && !state.finished;
    }

    private void postIfCurrent(RunState state, Runnable action) {
        main.post(() -> {
            synchronized (stateLock) {
                // The check is repeated when the task runs, so a stop or new start between posting
                // and execution suppresses the callback.
                if (generation != state.token) return;
            }
            action.run();
        });
    }

    /**
     * Mean absolute difference between consecutive good samples, skipping lost ones. For [20, 0,
     * 30, 40] the pairs are 20→30 and 30→40, so the result is (10+10)/2 = 10 ms; fewer than two
     * good samples give 0.
     */
    private static float jitter(List<Long> pings) {
        long prev = -1;
        float sum = 0;
        int count = 0;
        for (Long p : pings) {
            if (p == null || p <= 0) continue;
            if (prev > 0) {
                sum += Math.abs(p - prev);
                count++;
            }
            prev = p;
        }
        return count == 0 ? 0 : sum / count;
    }

    /**
     * Per-run state. token holds the generation at creation. Whichever finisher runs first clears
     * stream and deadline, so each is stopped or cancelled once.
     */
    private static final class RunState {
        final long token;
        final Callback callback;
        final List<Long> pings = new ArrayList<>();
        PingStream stream;
        Runnable deadline;
        String serverCode;
        float downloadMbps;
        boolean finished;

        RunState(long token, Callback callback) {
            this.token = token;
            this.callback = callback;
        }
    }
}
