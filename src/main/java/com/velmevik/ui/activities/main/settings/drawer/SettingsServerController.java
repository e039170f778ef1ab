/*
 * Drives the server picker in a settings drawer: it loads the server list, runs a speed test,
 * submits a chosen server and pushes an immutable Snapshot to one Listener after each change.
 * reloadServers, startTest and selectServer start asynchronous SpeedTestManager calls, and their
 * callbacks are marshalled to the main looper through post before they touch any state. The
 * callbacks first check a captured generation or token against the current counter, so a result
 * from a superseded or cancelled request is dropped. The current, sent and CDN servers are re-read
 * from stored settings by refreshStoredState rather than kept only in memory. After destroy, most
 * entry points return early and no further snapshots are sent.
 */
package com.velmevik.ui.activities.main.settings.drawer;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.ServerUpdatingItem;
import com.velmevik.main.dto.SpeedTestItem;
import com.velmevik.main.dto.SpeedTestResItem;
import com.velmevik.main.managers.ServerUpdatingManager;
import com.velmevik.main.speedtest.ServerRanking;
import com.velmevik.main.speedtest.SpeedTestManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SettingsServerController {
    /**
     * The LIST_ modes cover fetching the server list, MANUAL is the hand-picked list, and the
     * TEST_ modes cover the speed test; leaving a test or manual view goes to MENU_READY, or to
     * LIST_ERROR when servers is empty.
     */
    public enum Mode {
        LIST_LOADING, MENU_READY, LIST_ERROR, MANUAL, TEST_RUNNING, TEST_RESULTS, TEST_ERROR
    }

    /**
     * SUBMITTING lasts while setServer is in flight; ACCEPTED_PENDING lasts from a successful
     * submit until the stored current server matches the target; ERROR follows a failed submit.
     */
    public enum SelectionState {IDLE, SUBMITTING, ACCEPTED_PENDING, ERROR}

    public interface Listener {
        void onServerStateChanged(@NonNull Snapshot snapshot);
    }

    /**
     * Each list is rebuilt through immutableCopy with per-item copies, so a listener can neither
     * mutate the controller's lists nor see later changes to them.
     */
    public static final class Snapshot {
        public final Mode mode;
        public final SelectionState selectionState;
        public final List<SpeedTestResItem> servers;
        public final List<SpeedTestResItem> testItems;
        public final float progress;
        public final String currentServer;
        public final String pendingServer;
        public final String cdnServer;
        public final String selectionTarget;
        /**
         * Read from the player_live_video setting each time a snapshot is built, so it reflects
         * switchToHls at once.
         */
        public final boolean mpeg;

        private Snapshot(Mode mode, SelectionState selectionState, List<SpeedTestResItem> servers,
                         List<SpeedTestResItem> testItems, float progress, String currentServer,
                         String pendingServer, String cdnServer, String selectionTarget,
                         boolean mpeg) {
            this.mode = mode;
            this.selectionState = selectionState;
            this.servers = immutableCopy(servers);
            this.testItems = immutableCopy(testItems);
            this.progress = progress;
            this.currentServer = currentServer;
            this.pendingServer = pendingServer;
            this.cdnServer = cdnServer;
            this.selectionTarget = selectionTarget;
            this.mpeg = mpeg;
        }
    }

    @NonNull
    private final Handler main = new Handler(Looper.getMainLooper());
    @NonNull
    private final SpeedTestManager manager;
    @Nullable
    private Listener listener;

    /**
     * Once set it is never cleared; notifyListener and the accept checks all test it.
     */
    private boolean destroyed;
    /**
     * Bumped on each reload and on close or destroy; a list callback is applied only if its
     * captured value still equals this.
     */
    private long listGeneration;
    /**
     * Bumped on each start and each cancel, so queued progress or result callbacks from an earlier
     * run fail acceptTest.
     */
    private long testGeneration;
    /**
     * Each submission takes a new value; finishSelection and the follow-up poll ignore any token
     * that is no longer the latest.
     */
    private long selectionToken;
    /**
     * True from startTest until that run ends or is cancelled; it blocks reloadServers and a
     * second startTest, and manager.stop is called only while it is set.
     */
    private boolean ownedTest;

    @NonNull
    private Mode mode = Mode.LIST_LOADING;
    @NonNull
    private SelectionState selectionState = SelectionState.IDLE;
    @NonNull
    private final LinkedHashMap<String, SpeedTestResItem> liveById = new LinkedHashMap<>();
    @NonNull
    private List<SpeedTestResItem> servers = new ArrayList<>();
    @NonNull
    private List<SpeedTestResItem> results = new ArrayList<>();
    private float progress;
    @NonNull
    private String currentServer = "";
    @NonNull
    private String pendingServer = "";
    @NonNull
    private String cdnServer = "";
    @NonNull
    private String selectionTarget = "";

    public SettingsServerController() {
        manager = Project.getProject().getSpeedTestManager();
    }

    /**
     * Re-reads the stored servers and sends a snapshot at once, so a new listener starts from the
     * current state.
     */
    public void attach(@Nullable Listener listener) {
        if (destroyed) return;
        this.listener = listener;
        refreshStoredState();
        notifyListener();
    }

    /**
     * Clears only when the same listener is passed, so a late detach from an old listener does not
     * drop a newer one.
     */
    public void detach(@Nullable Listener listener) {
        if (this.listener == listener) this.listener = null;
    }

    @NonNull
    public Snapshot snapshot() {
        // While a test runs, the test list is every configured server with any live result swapped
        // in, so untested rows show too; otherwise it is the final ranked results.
        return new Snapshot(mode, selectionState, servers,
                mode == Mode.TEST_RUNNING ? runningItems() : results, progress,
                currentServer, pendingServer, cdnServer, selectionTarget, isMpeg());
    }

    /**
     * With pending "eu1" the result is the current server's label, then " · EU1"; pending is empty
     * whenever it equals current, leaving the label alone.
     */
    @NonNull
    public String summary() {
        refreshStoredState();
        String core = Utils.getServerLabel(currentServer);
        if (!Utils.isEmpty(pendingServer)) {
            return core + " · " + pendingServer.toUpperCase(java.util.Locale.ROOT);
        }
        return core;
    }

    public void onScreenShown() {
        if (destroyed) return;
        reloadServers();
    }

    public void onHostResume() {
        if (destroyed) return;
        refreshStoredState();
        reloadServers();
    }

    /**
     * Stops an owned test without notifying; the mode change reaches the listener with the next
     * snapshot.
     */
    public void onHostPause() {
        if (destroyed) return;
        cancelOwnedTest(false);
    }

    public void onScreenClosed() {
        if (destroyed) return;
        // Bumping the generation makes any in-flight list response fail acceptList.
        listGeneration++;
        cancelOwnedTest(false);
        listener = null;
    }

    public void onDrawerClosed() {
        if (destroyed) return;
        listGeneration++;
        cancelOwnedTest(false);
        listener = null;
    }

    public void destroy() {
        if (destroyed) return;
        listGeneration++;
        cancelOwnedTest(false);
        listener = null;
        destroyed = true;
    }

    /**
     * Returns true when back was handled inside the picker, false when the caller should handle
     * it.
     */
    public boolean consumeBack() {
        if (mode == Mode.TEST_RUNNING) {
            cancelOwnedTest(true);
            return true;
        }
        if (mode == Mode.MANUAL || mode == Mode.TEST_RESULTS || mode == Mode.TEST_ERROR) {
            mode = servers.isEmpty() ? Mode.LIST_ERROR : Mode.MENU_READY;
            progress = 0f;
            // An in-flight submission stays SUBMITTING so its result still shows; ACCEPTED_PENDING
            // and ERROR are reset to IDLE.
            selectionState = selectionState == SelectionState.SUBMITTING ? selectionState : SelectionState.IDLE;
            notifyListener();
            return true;
        }
        return false;
    }

    public void showManual() {
        if (destroyed || servers.isEmpty() || selectionState == SelectionState.SUBMITTING) return;
        // Moving to the manual list stops the running test first so its callbacks are discarded.
        if (ownedTest) cancelOwnedTest(false);
        mode = Mode.MANUAL;
        selectionState = SelectionState.IDLE;
        notifyListener();
    }

    public void retryList() {
        reloadServers();
    }

    public void startTest() {
        if (destroyed || servers.isEmpty() || ownedTest || selectionState == SelectionState.SUBMITTING) return;
        // Captured by every callback below; cancelOwnedTest or a new start changes testGeneration
        // and so voids them.
        long generation = ++testGeneration;
        liveById.clear();
        results.clear();
        progress = 0f;
        mode = Mode.TEST_RUNNING;
        selectionState = SelectionState.IDLE;
        ownedTest = true;
        notifyListener();
        manager.start(new SpeedTestManager.SpeedTestManagerCallback() {
            @Override
            public void onNext(float p) {
                post(() -> {
                    if (!acceptTest(generation)) return;
                    // Clamps out-of-range progress, e.g. 1.2 becomes 1 and -0.1 becomes 0.
                    progress = Math.max(0f, Math.min(1f, p));
                    notifyListener();
                });
            }

            @Override
            public void onServerDone(@NonNull SpeedTestResItem item) {
                // Copied on the callback thread before posting, so later changes to the manager's
                // item do not leak into liveById.
                SpeedTestResItem copy = copy(item);
                post(() -> {
                    // Hidden items and servers absent from the loaded list are dropped, so the
                    // live view never adds rows.
                    if (!acceptTest(generation) || !isVisibleServer(copy)) return;
                    liveById.put(key(copy.getServer()), copy);
                    notifyListener();
                });
            }

            @Override
            public void onDone(@NonNull List<SpeedTestResItem> speedList) {
                // Filtering and ranking run on the callback thread; only the finished list is
                // handed to the main thread.
                List<SpeedTestResItem> filtered = visibleUnique(speedList);
                ServerRanking.sort(filtered);
                post(() -> {
                    if (!acceptTest(generation)) return;
                    ownedTest = false;
                    progress = 1f;
                    results = filtered;
                    mode = Mode.TEST_RESULTS;
                    notifyListener();
                });
            }

            @Override
            public void onError(@NonNull Exception e) {
                post(() -> {
                    if (!acceptTest(generation)) return;
                    ownedTest = false;
                    mode = Mode.TEST_ERROR;
                    notifyListener();
                });
            }
        });
    }

    public void cancelTest() {
        cancelOwnedTest(true);
    }

    public void selectCdn() {
        // Does nothing when the config has no CDN server.
        if (!Utils.isEmpty(cdnServer)) selectServer(cdnServer, true);
    }

    public void selectVisibleServer(@Nullable String server) {
        selectServer(server, false);
    }

    public void switchToHls() {
        if (!shouldSuggestHls()) return;
        Project.getProject().getDBManager().setSettingsValue("player_live_video", IPTVApplication.getStringUI(R.string.player_hls));
        notifyListener();
    }

    /**
     * Only after results exist with MPEG playback active: it suggests HLS when the best server's
     * tier computed with the flag false is higher than with the flag true.
     */
    public boolean shouldSuggestHls() {
        if (mode != Mode.TEST_RESULTS || !isMpeg()) return false;
        SpeedTestResItem best = ServerRanking.best(results);
        return best != null
                && ServerRanking.tier(best, false) > ServerRanking.tier(best, true);
    }

    private void reloadServers() {
        // Not reloaded during an owned test, so the list behind a running test stays fixed.
        if (destroyed || ownedTest) return;
        long generation = ++listGeneration;
        // acceptList also requires LIST_LOADING, so a response that arrives after the mode has
        // moved on, for example to MANUAL, is dropped.
        mode = Mode.LIST_LOADING;
        refreshStoredState();
        notifyListener();
        manager.getServersList(new SpeedTestManager.SpeedTestManagerCallback() {
            @Override
            public void onNext(float p) {
            }

            @Override
            public void onDone(@NonNull List<SpeedTestResItem> speedList) {
                List<SpeedTestResItem> discovered = visibleUnique(speedList);
                post(() -> {
                    if (!acceptList(generation)) return;
                    servers = discovered;
                    mode = servers.isEmpty() ? Mode.LIST_ERROR : Mode.MENU_READY;
                    notifyListener();
                });
            }

            @Override
            public void onError(@NonNull Exception e) {
                post(() -> {
                    if (!acceptList(generation)) return;
                    servers = new ArrayList<>();
                    mode = Mode.LIST_ERROR;
                    notifyListener();
                });
            }
        });
    }

    private void selectServer(@Nullable String serverValue, boolean cdn) {
        String server = clean(serverValue);
        if (destroyed || server.length() == 0 || selectionState == SelectionState.SUBMITTING) return;
        // Choosing the server already pending, or the one just accepted, does not send it again;
        // comparison ignores case and surrounding spaces.
        if (key(server).equals(key(pendingServer))
                || selectionState == SelectionState.ACCEPTED_PENDING && key(server).equals(key(selectionTarget))) return;
        // A CDN pick must equal the configured CDN exactly; any other pick must be in the loaded
        // list or an available test result.
        if (cdn ? !server.equals(cdnServer) : !containsVisibleServer(server)) return;

        long token = ++selectionToken;
        // Only the first terminal callback (done or error) is handled.
        AtomicBoolean terminal = new AtomicBoolean();
        // Set before the call so the snapshot shows which server is being submitted.
        selectionTarget = server;
        selectionState = SelectionState.SUBMITTING;
        notifyListener();
        manager.setServer(Utils.getStringPref("ott_id"), server, new SpeedTestManager.SpeedTestManagerCallback() {
            @Override
            public void onNext(float p) {
            }

            @Override
            public void onDone(@NonNull List<SpeedTestResItem> speedList) {
                if (!terminal.compareAndSet(false, true)) return;
                post(() -> finishSelection(token, server, true));
            }

            @Override
            public void onError(@NonNull Exception e) {
                if (!terminal.compareAndSet(false, true)) return;
                post(() -> finishSelection(token, server, false));
            }
        });
    }

    private void finishSelection(long token, @NonNull String server, boolean success) {
        // A result from a superseded submission is ignored, leaving the newer selection state
        // intact.
        if (token != selectionToken) return;
        if (success) {
            // Stores the accepted server as sent together with a TRUE flag; refreshStoredState
            // then reads it back as pendingServer.
            Project.getProject().getDBManager().setSettingsValue("server_updating_sent", server);
            Project.getProject().getDBManager().setSettingsValue("server_updating_sent_flag", "TRUE");
            pendingServer = server;
            selectionState = SelectionState.ACCEPTED_PENDING;
            // ServerUpdatingManager asks the provider until it reports the sent server as current
            // (the stream then restarts on it); each of its reports re-reads the stored servers.
            ServerUpdatingManager.shared().getServerUpdatingItem(false, new ServerUpdatingManager.ServerUpdatingManagerCallback() {
                @Override
                public void done(ServerUpdatingItem item) {
                    post(() -> {
                        if (destroyed || token != selectionToken) return;
                        refreshStoredState();
                        // Once the stored current server matches the submitted one the pending
                        // state ends; until then it stays ACCEPTED_PENDING.
                        if (key(currentServer).equals(key(server))) selectionState = SelectionState.IDLE;
                        notifyListener();
                    });
                }

                @Override
                public void showWrongDlg(String title, String message) {
                }
            });
        } else {
            selectionState = SelectionState.ERROR;
        }
        notifyListener();
    }

    private void cancelOwnedTest(boolean notify) {
        // Bumped even when no test is owned, so any queued callback from an earlier run is voided.
        testGeneration++;
        if (ownedTest) manager.stop();
        ownedTest = false;
        liveById.clear();
        results.clear();
        progress = 0f;
        // Only test modes fall back; MANUAL and the list modes are kept.
        if (mode == Mode.TEST_RUNNING || mode == Mode.TEST_ERROR || mode == Mode.TEST_RESULTS) {
            mode = servers.isEmpty() ? Mode.LIST_ERROR : Mode.MENU_READY;
        }
        if (notify) notifyListener();
    }

    // Callbacks from a superseded request are ignored by comparing generations.
    private boolean acceptList(long generation) {
        return !destroyed && generation == listGeneration && mode == Mode.LIST_LOADING;
    }

    private boolean acceptTest(long generation) {
        // The run must still be owned and shown, so callbacks after cancel or after an error or
        // done are discarded.
        return !destroyed && generation == testGeneration && ownedTest && mode == Mode.TEST_RUNNING;
    }

    private void refreshStoredState() {
        currentServer = clean(Project.getProject().getDBManager().getSettingsValue("server_updating_current"));
        pendingServer = clean(Project.getProject().getDBManager().getSettingsValue("server_updating_sent"));
        // Exact match after trimming: a sent server that is already current is not treated as
        // pending.
        if (pendingServer.equals(currentServer)) pendingServer = "";
        SpeedTestItem config = Project.getProject().getConfigManager().getSpeedTestItem();
        cdnServer = config == null ? "" : clean(config.getCdn());
    }

    private boolean containsVisibleServer(@NonNull String server) {
        // Loaded servers count whatever their test result; test results count only when ranked as
        // available. Matching here is exact after trimming.
        for (SpeedTestResItem item : servers) if (server.equals(clean(item.getServer()))) return true;
        for (SpeedTestResItem item : results) {
            if (server.equals(clean(item.getServer())) && ServerRanking.isAvailable(item)) return true;
        }
        return false;
    }

    private boolean isVisibleServer(@Nullable SpeedTestResItem item) {
        // Hidden items and items whose server is not in the loaded list, compared exactly after
        // trimming, are rejected.
        return item != null && !item.getHidden() && containsConfiguredVisibleServer(clean(item.getServer()));
    }

    private boolean containsConfiguredVisibleServer(@NonNull String server) {
        if (server.length() == 0) return false;
        for (SpeedTestResItem item : servers) if (server.equals(clean(item.getServer()))) return true;
        return false;
    }

    @NonNull
    private List<SpeedTestResItem> runningItems() {
        List<SpeedTestResItem> display = new ArrayList<>();
        for (SpeedTestResItem item : servers) display.add(copy(item));
        for (int i = 0; i < display.size(); i++) {
            SpeedTestResItem live = liveById.get(key(display.get(i).getServer()));
            if (live != null) display.set(i, copy(live));
        }
        return display;
    }

    @NonNull
    private static List<SpeedTestResItem> visibleUnique(@Nullable List<SpeedTestResItem> source) {
        LinkedHashMap<String, SpeedTestResItem> map = new LinkedHashMap<>();
        if (source != null) {
            for (SpeedTestResItem item : source) {
                if (item == null || item.getHidden()) continue;
                String key = key(item.getServer());
                if (key.length() == 0 || map.containsKey(key)) continue;
                map.put(key, copy(item));
            }
        }
        return new ArrayList<>(map.values());
    }

    @NonNull
    private static List<SpeedTestResItem> immutableCopy(@Nullable List<SpeedTestResItem> source) {
        List<SpeedTestResItem> copy = new ArrayList<>();
        if (source != null) for (SpeedTestResItem item : source) if (item != null) copy.add(copy(item));
        return Collections.unmodifiableList(copy);
    }

    @Nullable
    private static SpeedTestResItem copy(@Nullable SpeedTestResItem item) {
        if (item == null) return null;
        return new SpeedTestResItem(clean(item.getTitle()), clean(item.getServer()),
                clean(item.getUrl()), item.getHidden(), item.getDownload(), item.getJitter(),
                item.getPing(), clean(item.getRes()));
    }

    @NonNull
    private static String clean(@Nullable String value) {
        return value == null ? "" : value.trim();
    }

    @NonNull
    private static String key(@Nullable String value) {
        // Locale.ROOT keeps keys stable whatever the device locale, so case folding cannot change
        // with language settings.
        return clean(value).toLowerCase(java.util.Locale.ROOT);
    }

    private boolean isMpeg() {
        return clean(Project.getProject().getDBManager().getSettingsValue("player_live_video"))
                .equals(IPTVApplication.getStringUI(R.string.player_mpeg));
    }

    private void post(@NonNull Runnable runnable) {
        // On the main thread the work runs at once, so state changes and notifications happen
        // before the caller returns; otherwise it is queued to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else main.post(runnable);
    }

    private void notifyListener() {
        // Builds a fresh snapshot on every call, so each notification carries its own copies.
        if (!destroyed && listener != null) listener.onServerStateChanged(snapshot());
    }
}
