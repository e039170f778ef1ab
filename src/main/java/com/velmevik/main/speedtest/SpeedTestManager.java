/*
 * Runs a network speed test over the configured servers one at a time, reports progress and
 * results through a callback, and finally posts the results and builds a ranked list. A single
 * active RunState is guarded by stateLock, and the id counters nextRunId and latestStartId let a
 * newer start or stop make every older run and attempt inert. The flow is start, reserveStart and
 * activate, then startNext and launchAttempt, which opens a PingStream with a watchdog. Pong and
 * download callbacks update progress until completeAttempt chains back into startNext. Once the
 * plan stops, submitResults goes through an optional IP fetch to sendSpeedTestResult and
 * sendResultsList, ending in finishDone. Locks are always taken in the order run.externalGate,
 * then stateLock, and callbacks run while only the gate is held.
 */
package com.velmevik.main.speedtest;

import android.os.Handler;
import android.os.Looper;

import com.velmevik.IPTVApplication;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.SpeedTestItem;
import com.velmevik.main.dto.SpeedTestResItem;
import com.velmevik.main.dto.SpeedTestUrlItem;
import com.velmevik.main.speedtest.core.ping.PingStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestManager {
    public static final String TAG = "SpeedTestManager";
    public static final String RES_NOT_TESTED = "anyplayer2_not_tested";
    /**
     * Passed to PingStream as the ping count and to SpeedSamplePolicy.aggregate when a server's
     * samples are summarised.
     */
    private static final int PINGS = 15;

    /**
     * onNext receives the overall progress of the run as a fraction, and onServerDone fires once
     * per finished server. Exactly one of onDone or onError ends a run, unless the run is stopped
     * or superseded first, in which case neither fires.
     */
    public interface SpeedTestManagerCallback {
        void onNext(float pos);
        void onDone(List<SpeedTestResItem> list);
        default void onServerDone(SpeedTestResItem item) {
        }
        void onError(Exception ex);
    }

    /**
     * Passed to PingStream for both of its timeout arguments.
     */
    private static final int TIMEOUT = 3000;

    /**
     * Per-server watchdog delay: if an attempt has not completed 25 s after launch,
     * onAttemptTimeout ends it with the error "timeout".
     */
    private static final long SERVER_TIMEOUT_MS = 25000;
    /**
     * Total budget for a run, measured from RunState.startedAt and handed to
     * MeasurementPlanPolicy.next on every step.
     */
    private static final long TOTAL_TIMEOUT_MS = 120000;

    /**
     * recordPong returns false to the PingStream for any ping of 500 ms or more.
     */
    private static final int SLOW_THRESHOLD = 500; // ms

    /**
     * Guards activeRun, both id counters and every mutable field of RunState and AttemptState; it
     * is never held while a user callback runs.
     */
    private final Object stateLock = new Object();
    /**
     * The only run allowed to deliver callbacks. It is cleared by stop, by a newer start, by the
     * legacy stop flag, or after the terminal callback has run.
     */
    private RunState activeRun;
    private long nextRunId;
    /**
     * Id of the newest start or stop; a run whose id differs is stale. Example: start takes id 1,
     * then stop sets this to 2, so run 1 fails isWorkingLocked even before its own flags are read.
     */
    private long latestStartId;

    /**
     * Per-run state; the final fields are fixed at start, and the rest change only under
     * stateLock.
     */
    private static final class RunState {
        final long id;
        /**
         * Held while a callback for this run is delivered or a request for it is started, so a
         * stop or new start waits until that delivery finishes.
         */
        final Object externalGate = new Object();
        final SpeedTestManagerCallback callback;
        final String schema;
        final String downloadPath;
        final List<SpeedTestUrlItem> serverUrlsList;
        final ArrayList<SpeedTestURL> serverUrls;
        final long startedAt;
        /**
         * active and terminal both turn false or true when the run ends; superseded marks an end
         * caused by stop, a newer start or the legacy flag, which suppresses the terminal
         * callback.
         */
        boolean active = true;
        boolean terminal;
        boolean superseded;
        /**
         * Set once the plan says to stop, so results are submitted only once; the IP and result
         * responses also require it before acting.
         */
        boolean resultRequestStarted;
        /**
         * Number of attempts started so far; it also sets the base of the progress slice.
         */
        int counter;
        /**
         * curProgress grows inside the current server's slice, and endCurProgress is the slice's
         * upper bound used to clamp it.
         */
        float curProgress;
        float endCurProgress;
        /**
         * The in-flight attempt, or null between attempts; startNext refuses to begin another
         * while it is set.
         */
        AttemptState attempt;

        RunState(long id, SpeedTestManagerCallback callback, String schema, String downloadPath,
                 List<SpeedTestUrlItem> serverUrlsList, ArrayList<SpeedTestURL> serverUrls) {
            this.id = id;
            this.callback = callback;
            this.schema = schema;
            this.downloadPath = downloadPath;
            // serverUrlsList keeps hidden servers for lookup by server name, while serverUrls
            // holds only the visible ones that are measured.
            this.serverUrlsList = Collections.unmodifiableList(serverUrlsList);
            this.serverUrls = serverUrls;
            this.startedAt = System.currentTimeMillis();
        }
    }

    /**
     * One measurement of one server. Once terminal is set, late PingStream or watchdog callbacks
     * for it are ignored, because each check compares this object with run.attempt.
     */
    private static final class AttemptState {
        final SpeedTestURL measured;
        final String server;
        final float downloadDelta;
        final float pingDelta;
        PingStream stream;
        Handler watchdog;
        Runnable watchdogTask;
        boolean terminal;

        AttemptState(SpeedTestURL measured, String server, float downloadDelta, float pingDelta) {
            this.measured = measured;
            this.server = server;
            this.downloadDelta = downloadDelta;
            this.pingDelta = pingDelta;
        }
    }

    /**
     * Resources taken out of an attempt under stateLock and released by closeDetached after the
     * lock is dropped.
     */
    private static final class DetachedResources {
        final Handler watchdog;
        final Runnable watchdogTask;
        final PingStream stream;

        DetachedResources(Handler watchdog, Runnable watchdogTask, PingStream stream) {
            this.watchdog = watchdog;
            this.watchdogTask = watchdogTask;
            this.stream = stream;
        }
    }

    /**
     * The id claimed for a new run, plus the resources of the run it replaced, which the caller
     * must close.
     */
    private static final class StartReservation {
        final long id;
        final DetachedResources detached;

        StartReservation(long id, DetachedResources detached) {
            this.id = id;
            this.detached = detached;
        }
    }

    /**
     * When a run is active, its externalGate must be taken before stateLock, so stateLock is
     * dropped and the slot is checked again afterwards. If another thread changed activeRun in
     * between, the loop retries. The replaced run is marked superseded and gets no onDone or
     * onError.
     */
    private StartReservation reserveStart() {
        while (true) {
            RunState previous;
            synchronized (stateLock) {
                previous = activeRun;
                if (previous == null) {
                    long id = ++nextRunId;
                    latestStartId = id;
                    return new StartReservation(id, null);
                }
            }
            // Waits for any callback of the previous run that is in progress, so it can deliver
            // nothing after this returns.
            synchronized (previous.externalGate) {
                synchronized (stateLock) {
                    if (activeRun != previous) continue;
                    long id = ++nextRunId;
                    latestStartId = id;
                    previous.active = false;
                    previous.superseded = true;
                    activeRun = null;
                    return new StartReservation(id, detachAttemptLocked(previous));
                }
            }
        }
    }

    /**
     * Succeeds only if no later start or stop bumped latestStartId since the reservation and the
     * slot is still empty. Otherwise the new run is marked superseded, and start returns without
     * calling any callback.
     */
    private boolean activate(StartReservation reservation, RunState run) {
        synchronized (stateLock) {
            if (latestStartId == reservation.id && activeRun == null) {
                activeRun = run;
                return true;
            }
            run.active = false;
            run.superseded = true;
            return false;
        }
    }

    /**
     * Ends the active run without calling onDone or onError, using the same gate-then-lock retry
     * as reserveStart, then closes its watchdog and stream outside the locks.
     */
    public void stop() {
        DetachedResources detached = null;
        while (true) {
            RunState run;
            synchronized (stateLock) {
                run = activeRun;
                if (run == null) {
                    // Bumping the id even when idle makes a start that has reserved but not yet
                    // activated fail in activate.
                    latestStartId = ++nextRunId;
                    break;
                }
            }
            synchronized (run.externalGate) {
                synchronized (stateLock) {
                    if (activeRun != run) continue;
                    latestStartId = ++nextRunId;
                    run.active = false;
                    run.superseded = true;
                    activeRun = null;
                    detached = detachAttemptLocked(run);
                }
            }
            break;
        }
        closeDetached(detached);
        // Clears the legacy stop setting so a value left over from an earlier stop request does
        // not affect later runs.
        Project.getProject().getDBManager().setSettingsValue("server_ping_stop", "");
    }

    /**
     * With sendResult it asks for the IP on behalf of the active run, and that request proceeds
     * only once the run has started submitting results. Without it, it only fills the cached
     * "user_ip" preference when that is empty, and ignores errors and malformed responses.
     */
    public void fetchIP(boolean sendResult) {
        if (sendResult) {
            RunState run = null;
            synchronized (stateLock) {
                if (isWorkingLocked(activeRun)) run = activeRun;
            }
            if (run!= null) fetchIPForRun(run);
        } else {
            String ip = Project.getProject().getPreferences().getString("user_ip");
            if (!Utils.isEmpty(ip)) return;
            Project.getProject().getServerManager().fetchIP((context, id, res, ex) -> {
                if (ex != null || res == null) return;
                try {
                    Project.getProject().getPreferences().putString("user_ip", res.getString("ip"));
                } catch (JSONException ignored) {
                }
            });
        }
    }

    /**
     * Reserves the slot first and closes the replaced run's resources, then snapshots the config.
     * Config problems are stored as startupError rather than returned, so the run still activates
     * and reports them through onError. A null callback is only logged.
     */
    public void start(SpeedTestManagerCallback callback) {
        if (callback == null) {
            L.log(TAG, "start(): Error! : callback = null", "SpeedTest", 4);
            return;
        }
        StartReservation reservation = reserveStart();
        closeDetached(reservation.detached);

        String schema = "";
        String downloadPath = "";
        ArrayList<SpeedTestURL> serverUrls = new ArrayList<>();
        List<SpeedTestUrlItem> serverUrlsList = new ArrayList<>();
        Exception startupError = null;
        try {
            if (Utils.isEmpty(Utils.getStringPref("ott_id"))) {
                L.log(TAG, "start(): Error! : ottId = null", "SpeedTest", 4);
                startupError = new Exception("Error! : ottId = null");
            } else {
                SpeedTestItem speedTestItem = Project.getProject().getConfigManager().getSpeedTestItem();
                if (speedTestItem == null) {
                    L.log(TAG, "start(): Error! : speedTestItem = null", "SpeedTest", 4);
                    startupError = new Exception("Error! : speedTestItem = null");
                } else {
                    schema = speedTestItem.getSchema();
                    downloadPath = speedTestItem.getDownloadPath();
                    List<SpeedTestUrlItem> configUrls = speedTestItem.getServerUrls();
                    if (configUrls != null) {
                        for (SpeedTestUrlItem item : configUrls) {
                            if (item == null) continue;
                            // A new item is built from each config entry, so this run keeps its
                            // own list of entries; null entries are skipped.
                            SpeedTestUrlItem url = new SpeedTestUrlItem(item.getTitle(),
                                    item.getServer(), item.getUrl(), item.getHidden());
                            serverUrlsList.add(url);
                            if (!url.getHidden()) serverUrls.add(new SpeedTestURL(url.getServer(), url.getUrl()));
                        }
                    }
                    // Example: a config whose two servers are both hidden gives serverUrlsList
                    // size 2 and serverUrls size 0, so the run ends with the "serverUrls size = 0"
                    // error.
                    if (serverUrlsList.isEmpty()) {
                        L.log(TAG, "start(): Error! : serverUrlsList size = 0", "SpeedTest", 4);
                        startupError = new Exception("Error! : serverUrlsList size = 0");
                    } else if (serverUrls.isEmpty()) {
                        L.log(TAG, "start(): Error! : all servers are hidden", "SpeedTest", 4);
                        startupError = new Exception("Error! : serverUrls size = 0");
                    }
                }
            }
        } catch (Exception ex) {
            L.log(TAG, "start(): Error! : cannot snapshot config : ex = " + ex.getMessage(), "SpeedTest", 4);
            startupError = ex;
        }

        RunState run = new RunState(reservation.id, callback, schema, downloadPath, serverUrlsList, serverUrls);
        if (!activate(reservation, run)) return;
        // Cleared before the first startNext, which would otherwise stop the new run at once if
        // the setting still held a value.
        Project.getProject().getDBManager().setSettingsValue("server_ping_stop", "");
        if (startupError != null) {
            finishError(run, startupError);
            return;
        }
        L.log(TAG, "start(): run = " + run.id + " : serverUrls size = " + run.serverUrls.size(), "SpeedTest");
        startNext(run);
    }

    /**
     * Answers synchronously on the caller's thread without touching run state. It includes hidden
     * servers, with zero measurements and an empty verdict, and skips null entries.
     */
    public void getServersList(SpeedTestManagerCallback callback) {
        if (callback == null) {
            L.log(TAG, "getServersList(): Error! : callback = null", "SpeedTest", 4);
            return;
        }
        if (Utils.isEmpty(Utils.getStringPref("ott_id"))) {
            L.log(TAG, "getServersList(): Error! : ottId = null", "SpeedTest", 4);
            callback.onError(new Exception("Error! : ottId = null"));
            return;
        }
        SpeedTestItem speedTestItem = Project.getProject().getConfigManager().getSpeedTestItem();
        if (speedTestItem == null) {
            L.log(TAG, "getServersList(): Error! : speedTestItem = null", "SpeedTest", 4);
            callback.onError(new Exception("Error! : speedTestItem = null"));
            return;
        }
        List<SpeedTestUrlItem> serverUrlsList = speedTestItem.getServerUrls();
        if (serverUrlsList == null || serverUrlsList.isEmpty()) {
            L.log(TAG, "getServersList(): Error! : serverUrlsList size = 0", "SpeedTest", 4);
            callback.onError(new Exception("Error! : serverUrlsList size = 0"));
            return;
        }

        List<SpeedTestResItem> list = new ArrayList<>();
        ArrayList<SpeedTestUrlItem> snapshot = new ArrayList<>(serverUrlsList);
        for (SpeedTestUrlItem item : snapshot) {
            if (item == null) continue;
            list.add(new SpeedTestResItem(item.getTitle(), item.getServer(), item.getUrl(),
                    item.getHidden(), 0, 0, 0, ""));
        }
        L.log(TAG, "getServersList(): list size = " + list.size(), "SpeedTest");
        callback.onDone(list);
    }

    /**
     * True only for the current run, whose id is still the newest and which has neither finished
     * nor been superseded.
     */
    private boolean isWorkingLocked(RunState run) {
        return run != null && activeRun == run && latestStartId == run.id &&
                run.active && !run.terminal && !run.superseded;
    }

    private boolean isAttemptWorkingLocked(RunState run, AttemptState attempt) {
        return isWorkingLocked(run) && attempt != null && run.attempt == attempt && !attempt.terminal;
    }

    private boolean isAttemptWorking(RunState run, AttemptState attempt) {
        synchronized (stateLock) {
            return isAttemptWorkingLocked(run, attempt);
        }
    }

    /**
     * Checks liveness under stateLock, then runs the action holding only the gate, so the callback
     * cannot deadlock on stateLock. A stop or start from another thread blocks until it returns.
     */
    private void dispatchLive(RunState run, Runnable action) {
        synchronized (run.externalGate) {
            synchronized (stateLock) {
                if (!isWorkingLocked(run)) return;
            }
            action.run();
        }
    }

    private void dispatchAttemptLive(RunState run, AttemptState attempt, Runnable action) {
        synchronized (run.externalGate) {
            synchronized (stateLock) {
                if (!isAttemptWorkingLocked(run, attempt)) return;
            }
            action.run();
        }
    }

    /**
     * Runs only for a run that finished normally and was not superseded. The finally block frees
     * the slot even if the callback throws, so the next start need not supersede it.
     */
    private void dispatchTerminal(RunState run, Runnable action) {
        synchronized (run.externalGate) {
            synchronized (stateLock) {
                if (activeRun != run || latestStartId != run.id || !run.terminal || run.superseded) return;
            }
            try {
                action.run();
            } finally {
                synchronized (stateLock) {
                    if (activeRun == run) activeRun = null;
                }
            }
        }
    }

    /**
     * Marks the attempt terminal and unlinks its watchdog and stream, so only the caller will
     * release them. With no attempt it returns an empty holder, and closeDetached then does
     * nothing.
     */
    private DetachedResources detachAttemptLocked(RunState run) {
        AttemptState attempt = run.attempt;
        if (attempt == null) return new DetachedResources(null, null, null);
        attempt.terminal = true;
        run.attempt = null;
        Handler watchdog = attempt.watchdog;
        Runnable watchdogTask = attempt.watchdogTask;
        PingStream stream = attempt.stream;
        attempt.watchdog = null;
        attempt.watchdogTask = null;
        attempt.stream = null;
        return new DetachedResources(watchdog, watchdogTask, stream);
    }

    private void closeDetached(DetachedResources detached) {
        if (detached == null) return;
        if (detached.watchdog != null && detached.watchdogTask != null) {
            detached.watchdog.removeCallbacks(detached.watchdogTask);
        }
        if (detached.stream != null) detached.stream.stop();
    }

    /**
     * Only the first finish takes effect, because setting terminal makes isWorkingLocked false for
     * any later finishError or finishDone.
     */
    private void finishError(RunState run, Exception ex) {
        DetachedResources detached;
        synchronized (stateLock) {
            if (!isWorkingLocked(run)) return;
            run.active = false;
            run.terminal = true;
            detached = detachAttemptLocked(run);
        }
        closeDetached(detached);
        dispatchTerminal(run, () -> run.callback.onError(ex));
    }

    private void finishDone(RunState run, List<SpeedTestResItem> result) {
        DetachedResources detached;
        synchronized (stateLock) {
            if (!isWorkingLocked(run)) return;
            run.active = false;
            run.terminal = true;
            detached = detachAttemptLocked(run);
        }
        closeDetached(detached);
        dispatchTerminal(run, () -> run.callback.onDone(result));
    }

    /**
     * Polls the "server_ping_stop" setting. When it is non-empty, it stops the run as stop() does,
     * without a terminal callback, and clears the setting. It also returns true when the run is
     * already no longer working, so callers bail out.
     */
    private boolean stopFromLegacyFlag(RunState run) {
        if (Utils.isEmpty(Project.getProject().getDBManager().getSettingsValue("server_ping_stop"))) return false;
        DetachedResources detached;
        synchronized (run.externalGate) {
            synchronized (stateLock) {
                if (!isWorkingLocked(run)) return true;
                latestStartId = ++nextRunId;
                run.active = false;
                run.superseded = true;
                activeRun = null;
                detached = detachAttemptLocked(run);
            }
        }
        L.log(TAG, "checkIsStop(): SERVER PING STOP : run = " + run.id, "SpeedTest");
        Project.getProject().getDBManager().setSettingsValue("server_ping_stop", "");
        closeDetached(detached);
        return true;
    }

    /**
     * Moves to the next server or, once the plan says stop, to result submission. It returns early
     * while an attempt is in flight or results are already requested, which guards against a
     * second call from overlapping completions.
     */
    private void startNext(RunState run) {
        if (stopFromLegacyFlag(run)) return;
        AttemptState attempt = null;
        boolean sendResult = false;
        boolean returnedToCallback = false;
        float progress = 0;
        synchronized (stateLock) {
            if (!isWorkingLocked(run) || run.attempt != null || run.resultRequestStarted) return;
            long elapsedMs = System.currentTimeMillis() - run.startedAt;
            MeasurementPlanPolicy.Decision decision = MeasurementPlanPolicy.next(
                    run.serverUrls.size(), run.counter, elapsedMs, TOTAL_TIMEOUT_MS);
            // Only drives the log line below; whether to stop is decided by decision.shouldStop.
            if (elapsedMs > TOTAL_TIMEOUT_MS) returnedToCallback = true;
            if (decision.shouldStop) {
                run.resultRequestStarted = true;
                sendResult = true;
            } else {
                // Example with 4 servers: perServer is 0.25, downloadDelta 0.2 and pingDelta 0.05
                // / 14 ≈ 0.0036. With counter 1, progress is 0.25 and endCurProgress 0.5.
                float perServer = 1.0f / run.serverUrls.size();
                float downloadDelta = perServer * 0.80f;
                float pingDelta = (perServer - downloadDelta) / 14.0f;
                progress = run.counter / (float) run.serverUrls.size();
                run.curProgress = progress;
                run.endCurProgress = progress + perServer;
                SpeedTestURL server = run.serverUrls.get(decision.nextIndex);
                run.counter++;
                attempt = new AttemptState(server, server.getUrl(run.schema), downloadDelta, pingDelta);
                // The watchdog posts to the main looper, so a timeout is handled on the main
                // thread.
                attempt.watchdog = new Handler(Looper.getMainLooper());
                AttemptState watchdogAttempt = attempt;
                // The watchdog captures this exact attempt, so if it fires after the attempt is
                // replaced, completeAttempt finds it stale and ignores it.
                attempt.watchdogTask = () -> onAttemptTimeout(run, watchdogAttempt);
                run.attempt = attempt;
            }
        }
        if (returnedToCallback) {
            L.log(TAG, "pingServer(): TOTAL TIMEOUT : checked = " + run.counter +
                    " of " + run.serverUrls.size(), "SpeedTest", 4);
        }
        if (sendResult) {
            submitResults(run);
            return;
        }
        AttemptState finalAttempt = attempt;
        float finalProgress = progress;
        // Reports the start of this server's slice before the stream is opened.
        dispatchAttemptLive(run, finalAttempt, () -> run.callback.onNext(finalProgress));
        launchAttempt(run, finalAttempt);
    }

    /**
     * Posts the watchdog before building the stream, then checks again and removes it if the
     * attempt ended in between. The stream is kept only if the attempt is still current and has no
     * stream yet; otherwise it is stopped at once. Every stream callback routes into a method that
     * ignores stale attempts.
     */
    private void launchAttempt(RunState run, AttemptState attempt) {
        synchronized (run.externalGate) {
            synchronized (stateLock) {
                if (!isAttemptWorkingLocked(run, attempt)) return;
            }
            attempt.watchdog.postDelayed(attempt.watchdogTask, SERVER_TIMEOUT_MS);
            synchronized (stateLock) {
                if (!isAttemptWorkingLocked(run, attempt)) {
                    attempt.watchdog.removeCallbacks(attempt.watchdogTask);
                    return;
                }
            }
            L.log(TAG, "pingServer(): PingStream(): START : run = " + run.id + " : " + run.counter + " : url = " + attempt.server, "SpeedTest");

            // Receives the server's raw url field, the schema-prefixed address kept in
            // attempt.server, and the run's download path.
            PingStream stream = new PingStream(IPTVApplication.getAppContext(), attempt.measured.url, attempt.server, run.downloadPath,
                    PINGS, "fail", TIMEOUT, TIMEOUT, -1, -1, null) {
                @Override
                public void onError(String server, String errMsg) {
                    completeAttempt(run, attempt, errMsg);
                }

                @Override
                public boolean onPong(String server, long ping) {
                    return recordPong(run, attempt, server, ping);
                }

                @Override
                public void onDone(String server) {
                    completeAttempt(run, attempt, null);
                }

                @Override
                public void onDownloadSpeed(String server, float speed) {
                    recordDownloadSpeed(run, attempt, server, speed);
                }

                @Override
                public void onDownloadPercent(String server, float percent) {
                    recordDownloadPercent(run, attempt, server, percent);
                }
            };
            boolean keepStream;
            synchronized (stateLock) {
                keepStream = isAttemptWorkingLocked(run, attempt) && attempt.stream == null;
                if (keepStream) attempt.stream = stream;
            }
            if (!keepStream) stream.stop();
        }
    }

    /**
     * The "timeout" string is both stored as the server's error and used by completeAttempt to
     * choose its log line.
     */
    private void onAttemptTimeout(RunState run, AttemptState attempt) {
        completeAttempt(run, attempt, "timeout");
    }

    /**
     * Whichever of onDone, onError or the watchdog arrives first wins; the others find the attempt
     * terminal and return. The server is marked done, or failed with the error, and its live
     * result is sent through onServerDone. The watchdog and stream are released, and startNext
     * continues on the same thread.
     */
    private void completeAttempt(RunState run, AttemptState attempt, String error) {
        SpeedTestResItem liveItem = null;
        DetachedResources detached;
        synchronized (stateLock) {
            if (!isAttemptWorkingLocked(run, attempt)) return;
            if (error == null) attempt.measured.setDone(true);
            else attempt.measured.setError(error);
            liveItem = resultForMeasuredLocked(run, attempt.measured);
            detached = detachAttemptLocked(run);
        }
        if (error == null) {
            L.log(TAG, "pingServer(): PingStream(): onDone(): PING : " + attempt.server + " : DONE", "SpeedTest", 3);
        } else if ("timeout".equals(error)) {
            L.log(TAG, "watchdog(): TIMEOUT : run = " + run.id + " : server = " + attempt.server + " : -> next", "SpeedTest", 4);
        } else {
            L.log(TAG, "pingServer(): PingStream(): onError(): PING : " + attempt.server + " : Error! : err = " + error, "SpeedTest", 4);
        }
        closeDetached(detached);
        SpeedTestResItem finalLiveItem = liveItem;
        if (finalLiveItem != null) {
            dispatchLive(run, () -> run.callback.onServerDone(finalLiveItem));
        }
        startNext(run);
    }

    /**
     * Adds the ping and advances progress by pingDelta, clamped to endCurProgress. It returns
     * false to the PingStream when the attempt is stale, when the legacy flag stopped the run, or
     * when the ping is 500 ms or more.
     */
    private boolean recordPong(RunState run, AttemptState attempt, String server, long ping) {
        float progress;
        synchronized (stateLock) {
            if (!isAttemptWorkingLocked(run, attempt)) return false;
            L.log(TAG, "pingServer(): PingStream(): onPong(): PING : " + server + " : ping ms = " + ping, "SpeedTest");
            attempt.measured.addPing(ping);
            run.curProgress = Math.min(run.curProgress + attempt.pingDelta, run.endCurProgress);
            progress = run.curProgress;
        }
        dispatchAttemptLive(run, attempt, () -> run.callback.onNext(progress));
        if (stopFromLegacyFlag(run)) return false;
        return ping < SLOW_THRESHOLD && isAttemptWorking(run, attempt);
    }

    private void recordDownloadSpeed(RunState run, AttemptState attempt, String server, float speed) {
        float progress;
        synchronized (stateLock) {
            if (!isAttemptWorkingLocked(run, attempt)) return;
            L.log(TAG, "pingServer(): PingStream(): onDownloadSpeed(): PING : " + server + " : mps = " + speed, "SpeedTest");
            attempt.measured.setDownloadSpeed(speed);
            // Example with 4 servers: 0.25 + 0.2 gives 0.45, under the bound of 0.5. Each call
            // appends a sample and advances again until the bound is reached.
            run.curProgress = Math.min(run.curProgress + attempt.downloadDelta, run.endCurProgress);
            progress = run.curProgress;
        }
        dispatchAttemptLive(run, attempt, () -> run.callback.onNext(progress));
    }

    private void recordDownloadPercent(RunState run, AttemptState attempt, String server, float percent) {
        float progress;
        synchronized (stateLock) {
            if (!isAttemptWorkingLocked(run, attempt)) return;
            L.log(TAG, "pingServer(): PingStream(): onDownloadPercent(): PING : " + server + " : percent = " + percent, "SpeedTest");
            // This value is reported only, without updating curProgress or clamping it. Example
            // with percent 0.5: 0.25 + 0.2 × 0.5 = 0.35.
            progress = run.curProgress + (attempt.downloadDelta * percent);
        }
        dispatchAttemptLive(run, attempt, () -> run.callback.onNext(progress));
    }

    /**
     * Matches on the configured server name, not the schema-prefixed address, and uses the first
     * match. A failed measurement yields zeros, and no match yields null, which skips
     * onServerDone.
     */
    private SpeedTestResItem resultForMeasuredLocked(RunState run, SpeedTestURL measured) {
        for (SpeedTestUrlItem item : run.serverUrlsList) {
            if (!item.getServer().contentEquals(measured.getServer())) continue;
            boolean ok = measured.isSuccessfully();
            return new SpeedTestResItem(item.getTitle(), item.getServer(), item.getUrl(),
                    item.getHidden(),
                    ok ? measured.getDownloadSpeed() : 0,
                    ok ? measured.getJitterSpeed() : 0,
                    ok ? measured.getPingSpeed() : 0,
                    "");
        }
        return null;
    }

    /**
     * Uses the cached IP when present; otherwise fetches it first, and sendSpeedTestResult runs
     * from that response.
     */
    private void submitResults(RunState run) {
        String ip = Project.getProject().getPreferences().getString("user_ip");
        if (Utils.isEmpty(ip)) {
            L.log(TAG, "pingServer(): ip = null : -> fetchIP()", "SpeedTest");
            fetchIPForRun(run);
        } else {
            L.log(TAG, "pingServer(): -> sendResult()", "SpeedTest");
            sendSpeedTestResult(run, ip);
        }
    }

    /**
     * The response can arrive after stop or a newer start, so liveness is checked again on arrival
     * and before the IP is stored. A request error, a null response, a missing "ip" field or a
     * failure to start the request ends the run through onError.
     */
    private void fetchIPForRun(RunState run) {
        try {
            synchronized (run.externalGate) {
                synchronized (stateLock) {
                    if (!isWorkingLocked(run) || !run.resultRequestStarted) return;
                }
                Project.getProject().getServerManager().fetchIP((context, id, res, ex) -> {
                    synchronized (stateLock) {
                        if (!isWorkingLocked(run) || !run.resultRequestStarted) return;
                    }
                    if (ex != null) {
                        L.log(TAG, "fetchIP(): ip = null : Error! : ex = " + ex.getMessage(), "SpeedTest", 4);
                        finishError(run, ex);
                        return;
                    }
                    if (res == null) {
                        finishError(run, new Exception("Error! : ip response = null"));
                        return;
                    }
                    String ip;
                    try {
                        ip = res.getString("ip");
                    } catch (JSONException jEx) {
                        L.log(TAG, "fetchIP(): ip = null : Error! : jEx = " + jEx.getMessage(), "SpeedTest", 4);
                        finishError(run, jEx);
                        return;
                    }
                    synchronized (stateLock) {
                        if (!isWorkingLocked(run) || !run.resultRequestStarted) return;
                        Project.getProject().getPreferences().putString("user_ip", ip);
                    }
                    L.log(TAG, "fetchIP(): response = " + res + " : -> sendResult()", "SpeedTest");
                    sendSpeedTestResult(run, ip);
                });
            }
        } catch (Exception ex) {
            L.log(TAG, "fetchIP(): Error! : cannot start IP request : ex = " + ex.getMessage(), "SpeedTest", 4);
            finishError(run, ex);
        }
    }

    /**
     * Posts only successful measurements of visible servers. If the run stops while the body is
     * built, it returns silently. A request failure does not fail the run: the results are still
     * delivered without server verdicts.
     */
    private void sendSpeedTestResult(RunState run, String ip) {
        JSONObject js;
        try {
            js = new JSONObject();
            js.put("Text", "AnyPlayer 2");
            js.put("IpAddress", ip);
            js.put("Username", Utils.getStringPref("ott_id"));
            JSONArray jsA = new JSONArray();
            synchronized (stateLock) {
                if (!isWorkingLocked(run) || !run.resultRequestStarted) return;
                int i = 0;
                for (SpeedTestURL item : run.serverUrls) {
                    if (!item.isSuccessfully()) continue;
                    JSONObject jO = new JSONObject();
                    jO.put("Download", item.getDownloadSpeed());
                    jO.put("Jitter", item.getJitterSpeed());
                    jO.put("Ping", item.getPingSpeed());
                    jO.put("ServerUrl", item.getServer());
                    // Skipped servers do not advance i, so the array indexes stay consecutive from
                    // 0.
                    jsA.put(i++, jO);
                }
            }
            js.put("Tests", jsA);
        } catch (Exception ex) {
            L.log(TAG, "sendSpeedTestResult(): Error! : Cannot build result : ex = " + ex.getMessage(), "SpeedTest", 4);
            finishError(run, ex);
            return;
        }

        String url = Project.getProject().getConfigManager().getUrlByDefaultDomain("https://speedtest.example/api/speedtest_results", "speed_test_results");
        if (Utils.isEmpty(url)) {
            L.log(TAG, "sendSpeedTestResult(): Error! : url = null : object = " + js, "SpeedTest", 4);
            finishError(run, new Exception("url = null"));
            return;
        }

        L.log(TAG, "sendSpeedTestResult(): Start : run = " + run.id + " : " + js, "SpeedTest");
        try {
            synchronized (run.externalGate) {
                synchronized (stateLock) {
                    if (!isWorkingLocked(run) || !run.resultRequestStarted) return;
                }
                // The request timeout is 2 × 60000 = 120000 ms.
                Project.getProject().getServerManager().runRequest(url, js, 2 * 60000, (context, id, res, ex) -> {
                    synchronized (stateLock) {
                        if (!isWorkingLocked(run) || !run.resultRequestStarted) return;
                    }
                    if (ex != null) {
                        L.log(TAG, "sendSpeedTestResult(): Error! : Cannot send SpeedTest result : ex = " + ex.getMessage(), "SpeedTest", 4);
                        sendResultsList(run, null);
                    } else {
                        if (res == null) {
                            L.log(TAG, "sendSpeedTestResult(): Error! : response = null", "SpeedTest", 4);
                        } else {
                            L.log(TAG, "sendSpeedTestResult(): SpeedTest result sent : response = " + res, "SpeedTest");
                        }
                        sendResultsList(run, res);
                    }
                });
            }
        } catch (Exception ex) {
            L.log(TAG, "sendSpeedTestResult(): Error! : Cannot start result request : ex = " + ex.getMessage(), "SpeedTest", 4);
            finishError(run, ex);
        }
    }

    /**
     * Reads the per-server verdict map from "Response2User"; "Best" is only logged. A JSON error
     * is logged and whatever was parsed before it is kept.
     */
    private void sendResultsList(RunState run, JSONObject response) {
        JSONObject js = null;
        String best = "";
        try {
            if (response != null && response.has("Response2User") && !response.isNull("Response2User")) {
                js = response.getJSONObject("Response2User");
            }
            if (response != null && response.has("Best") && !response.isNull("Best")) {
                best = response.getString("Best");
            }
        } catch (JSONException jEx) {
            L.log(TAG, "sendResultsList(): Error! : jEx = " + jEx.getMessage(), "SpeedTest", 4);
        }

        List<SpeedTestResItem> list = new ArrayList<>();
        synchronized (stateLock) {
            if (!isWorkingLocked(run) || !run.resultRequestStarted) return;
            // Hidden servers are left out. The verdict is the server's entry for a successful
            // measurement, empty for one that finished without success, and RES_NOT_TESTED for a
            // server never reached, for example one skipped by the total timeout.
            for (SpeedTestUrlItem urlI : run.serverUrlsList) {
                if (urlI.getHidden()) continue;
                SpeedTestURL tmpSpeedTestURL = getMeasured(run, urlI.getServer());
                boolean ok = tmpSpeedTestURL != null && tmpSpeedTestURL.isSuccessfully();
                boolean done = tmpSpeedTestURL != null && tmpSpeedTestURL.isDone();
                list.add(new SpeedTestResItem(urlI.getTitle(), urlI.getServer(), urlI.getUrl(),
                        urlI.getHidden(),
                        ok ? tmpSpeedTestURL.getDownloadSpeed() : 0,
                        ok ? tmpSpeedTestURL.getJitterSpeed() : 0,
                        ok ? tmpSpeedTestURL.getPingSpeed() : 0,
                        ok ? getVerdict(js, urlI.getServer()) : (done ? "" : RES_NOT_TESTED)));
            }
        }
        // The list is ranked before onDone, so callers receive it in ServerRanking order.
        SpeedTestResItem bestItem = rankResults(list);
        L.log(TAG, "sendResultsList(): run = " + run.id + " : list size = " + list.size() + " : best = " + (bestItem == null ? "null" : ServerRanking.describe(bestItem)) + " : service best = " + (Utils.isEmpty(best)? "—" : best), "SpeedTest");
        finishDone(run, list);
    }

    /**
     * Sorts the result list with {@link ServerRanking} and returns the best item.
     */
    static SpeedTestResItem rankResults(List<SpeedTestResItem> results) {
        ServerRanking.sort(results);
        return ServerRanking.best(results);
    }

    /**
     * Yields "" when there is no verdict map, the server name is empty or the map has no entry for
     * it.
     */
    private String getVerdict(JSONObject js, String serverURL) {
        return (js != null && !Utils.isEmpty(serverURL) && js.has(serverURL)) ? js.optString(serverURL, "") : "";
    }

    /**
     * Looks only in the measured list, so hidden servers, or an empty name, give null.
     */
    private SpeedTestURL getMeasured(RunState run, String server) {
        if (Utils.isEmpty(server)) {
            return null;
        }
        for (SpeedTestURL item : run.serverUrls) {
            if (server.contentEquals(item.getServer())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Independent of any run: it sends a PUT with the ott id and server. Success requires the body
     * to be exactly ["Ok"], after which "server_updating_sent_flag" is set to TRUE and onDone gets
     * null. Any other answer or exception goes to onError, and a null callback is allowed.
     */
    public void setServer(String ottId, String server, SpeedTestManagerCallback callback) {
        try {
            JSONObject js = new JSONObject();

            js.put("ottid", ottId);
            js.put("server", server);

            String url = Project.getProject().getConfigManager().getUrlByDefaultDomain("https://speedtest.example/api/android/set_server", "speed_test_set_server");
            if (Utils.isEmpty(url)) {
                L.log(TAG, "setServer(): Error! : url = null : object = " + js + " : -> return", "SpeedTest", 4);
                if (callback != null) {
                    callback.onError(new Exception("url = null"));
                }
                return;
            }

            L.log(TAG, "setServer(): Start : " + js + " : url = " + url, "SpeedTest");
            Project.getProject().getServerManager().runPUTRequest(url, js, (context, response, ex) -> {
                if (ex != null) {
                    L.log(TAG, "setServer(): Error! : Cannot send server : ex = " + ex.getMessage(), "SpeedTest", 4);
                    if (callback != null) {
                        callback.onError(ex);
                    }
                } else {
                    // Example: a body of ["ok"] or ["Ok", 1] counts as an incorrect answer.
                    if (Utils.isEmpty(response) || !response.contentEquals("[\"Ok\"]")) {
                        L.log(TAG, "setServer(): Error! : Cannot send server - incorrect server answer : res = " + response, "SpeedTest", 4);
                        if (callback != null) {
                            callback.onError(new Exception("Error! : Cannot send server - incorrect server answer"));
                        }
                    } else {
                        L.log(TAG, "setServer(): Server sent : str = " + response, "SpeedTest");
                        Project.getProject().getDBManager().setSettingsValue("server_updating_sent_flag", "TRUE");
                        if (callback != null) {
                            callback.onDone(null);
                        }
                    }
                }
            });
        } catch (Exception ex2) {
            L.log(TAG, "setServer(): Error! : Cannot send server : ex2 = " + ex2.getMessage(), "SpeedTest", 4);
            if (callback != null) {
                callback.onError(ex2);
            }
        }
    }

    /**
     * Collects the raw samples for one server; every getter recomputes the summary through
     * SpeedSamplePolicy.aggregate, passing the current done flag.
     */
    private static final class SpeedTestURL {
        final String server;
        final String url;
        Boolean done = false;
        final ArrayList<Long> pings;
        final ArrayList<Float> downloadSamples;

        SpeedTestURL(String server, String url) {
            this.server = server;
            this.url = url;
            pings = new ArrayList<>();
            downloadSamples = new ArrayList<>();
        }

        /**
         * A non-null error means the attempt failed; isSuccessfully is then false whatever samples
         * were gathered.
         */
        String error;

        public String getUrl(String schema) {
            return schema + "://" + url;
        }

        public void addPing(long ping) {
            pings.add(ping);
        }

        public void setError(String error) {
            this.error = error;
            // A failed server also counts as done, so sendResultsList gives it an empty verdict
            // rather than RES_NOT_TESTED.
            setDone(true);
        }

        public void setDone(boolean done) {
            this.done = done;
        }

        public Boolean isDone() {
            return done;
        }

        public Boolean isSuccessfully() {
            return error == null && aggregate().successful;
        }

        public Float getDownloadSpeed() {
            return aggregate().downloadMbps;
        }

        public Float getJitterSpeed() {
            return aggregate().jitterMs;
        }

        public Float getPingSpeed() {
            return aggregate().pingMs;
        }

        public String getServer() {
            return server;
        }

        public void setDownloadSpeed(Float downloadSpeed) {
            // A null speed is ignored; each other call appends a sample rather than replacing the
            // last.
            if (downloadSpeed != null) downloadSamples.add(downloadSpeed);
        }

        public boolean isEnough() {
            // The && order means the download speed is read only for a successful measurement.
            return isSuccessfully() && getDownloadSpeed() >= 50;
        }

        private SpeedSamplePolicy.Result aggregate() {
            return SpeedSamplePolicy.aggregate(pings, downloadSamples, isDone(), PINGS);
        }
    }
}
