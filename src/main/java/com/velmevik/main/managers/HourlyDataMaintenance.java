package com.velmevik.main.managers;

import android.os.SystemClock;

import com.velmevik.main.L;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Shared maintenance tick for every background-downloaded data type. Each
 * participant declares its own check cadence (one hour by default); a periodic
 * tick every quarter of an hour checks the participants whose cadence has elapsed.
 *
 * The first register of a participant after start runs that participant's
 * check immediately.
 */
public final class HourlyDataMaintenance {
    /** The default participant cadence. */
    static final long PERIOD_MS = TimeUnit.HOURS.toMillis(1);

    /**
     * One low-priority worker thread runs every check in turn, so a slow check delays all later
     * ones.
     */
    private static final HourlyDataMaintenance INSTANCE = new HourlyDataMaintenance(
            new Scheduler() {
                private final ScheduledExecutorService executor = Executors
                        .newSingleThreadScheduledExecutor(new ThreadFactory() {
                            @Override
                            public Thread newThread(Runnable runnable) {
                                Thread thread = new Thread(runnable, "HourlyDataMaintenance");
                                thread.setPriority(Thread.MIN_PRIORITY);
                                return thread;
                            }
                        });

                @Override
                public void execute(Runnable command) {
                    executor.execute(command);
                }

                @Override
                public void scheduleAtFixedRate(Runnable command, long initialDelayMs, long periodMs) {
                    executor.scheduleAtFixedRate(command, initialDelayMs, periodMs, TimeUnit.MILLISECONDS);
                }
            },
            () -> android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND),
            SystemClock::elapsedRealtime);

    private final Scheduler scheduler;
    private final BackgroundPriority backgroundPriority;
    private final Clock clock;
    /**
     * The participants monitor guards both maps and started. Insertion order makes each tick check
     * participants in registration order.
     */
    private final Map<String, Participant> participants = new LinkedHashMap<>();
    private final Map<String, Long> lastCheckMs = new LinkedHashMap<>();
    private boolean started;

    private HourlyDataMaintenance(Scheduler scheduler, BackgroundPriority backgroundPriority, Clock clock) {
        this.scheduler = scheduler;
        this.backgroundPriority = backgroundPriority;
        this.clock = clock;
    }

    /** A periodically checked, background-downloaded data type. */
    public interface Participant {
        /** Stable id used as key and in logs. */
        String id();

        /** Wished check cadence. */
        default long periodMs() {
            return PERIOD_MS;
        }

        /**
         * Whether {@link #onForeground()} (the lifecycle resume call) also checks
         * this participant, subject to {@linkplain DataRefreshPolicy#dueOnForeground
         * the interval since the last check}.
         */
        default boolean checksOnForeground() {
            return false;
        }

        void checkForUpdate();
    }

    public static void register(Participant participant) {
        INSTANCE.registerParticipant(participant);
    }

    /**
     * Lifecycle resume of the main activity. Runs a check on a
     * {@linkplain Participant#checksOnForeground() foreground-enabled} participant
     * only if {@linkplain DataRefreshPolicy#dueOnForeground the required interval}
     * has elapsed since that participant's last check.
     */
    public static void onForeground() {
        INSTANCE.runForeground();
    }

    private void registerParticipant(Participant participant) {
        if (participant == null || participant.id() == null || participant.id().isEmpty()) return;
        boolean runNow;
        synchronized (participants) {
            boolean hadParticipant = participants.containsKey(participant.id());
            // Re-registering an id replaces the participant but keeps its last-check time and does
            // not run it again.
            participants.put(participant.id(), participant);
            runNow = shouldRunImmediately(started, hadParticipant);
        }
        if (runNow) {
            // The first registration after start checks right away.
            scheduler.execute(() -> run(participant));
        }
    }

    /**
     * Before start nothing runs here, because the first runAll after start covers every
     * participant registered by then.
     */
    static boolean shouldRunImmediately(boolean started, boolean alreadyRegistered) {
        return started && !alreadyRegistered;
    }

    /** Launch the periodic tick. */
    public static void start() {
        INSTANCE.startSchedule();
    }

    private void startSchedule() {
        synchronized (participants) {
            if (started) return;
            started = true;
        }
        scheduler.execute(this::runAll);
        // A tick every 15 minutes (PERIOD_MS / 4 = 900000 ms) means checks happen only at tick
        // times. A one-hour cadence can therefore start up to 15 minutes late. The single thread
        // runs runAll before the first tick.
        scheduler.scheduleAtFixedRate(this::runDue, PERIOD_MS / 4, PERIOD_MS / 4);
    }

    /** First tick after a start: every participant is checked regardless of its cadence. */
    private void runAll() {
        // Applied on each run because it acts on the worker thread that executes it.
        backgroundPriority.apply();
        for (Participant participant : snapshot()) run(participant);
    }

    /** Periodic tick: only the participants whose cadence has elapsed since their last check. */
    private void runDue() {
        backgroundPriority.apply();
        long now = clock.nowMs();
        for (Participant participant : snapshot()) {
            if (DataRefreshPolicy.dueOnTick(lastCheck(participant), now, participant.periodMs())) run(participant);
        }
    }

    private void runForeground() {
        List<Participant> snapshot;
        synchronized (participants) {
            // Foreground calls before start do nothing.
            if (!started) return;
            snapshot = new ArrayList<>(participants.values());
        }
        // Which participants are due is decided on the caller's thread, but their checks run on
        // the worker thread.
        long now = clock.nowMs();
        List<Participant> due = new ArrayList<>();
        for (Participant participant : snapshot) {
            if (participant.checksOnForeground()
                    && DataRefreshPolicy.dueOnForeground(lastCheck(participant), now)) {
                due.add(participant);
            }
        }
        if (due.isEmpty()) return;
        scheduler.execute(() -> {
            backgroundPriority.apply();
            for (Participant participant : due) run(participant);
        });
    }

    private List<Participant> snapshot() {
        synchronized (participants) {
            return new ArrayList<>(participants.values());
        }
    }

    private long lastCheck(Participant participant) {
        synchronized (participants) {
            Long last = lastCheckMs.get(participant.id());
            // A participant that has never been checked reads as 0.
            return last == null ? 0 : last;
        }
    }

    private void run(Participant participant) {
        synchronized (participants) {
            // The time is stamped before the check starts, so a slow check's cadence counts from
            // its start.
            lastCheckMs.put(participant.id(), clock.nowMs()); // throttle failed checks too
        }
        // Only RuntimeException is caught, so one failing participant does not stop the loop over
        // the rest.
        try {
            participant.checkForUpdate();
        } catch (RuntimeException e) {
            L.log("HourlyDataMaintenance", "check " + participant.id() + " failed: " + e.getMessage(), "DATAUPDATE");
        }
    }

    interface BackgroundPriority {
        void apply();
    }

    interface Clock {
        long nowMs();
    }

    interface Scheduler {
        void execute(Runnable command);

        void scheduleAtFixedRate(Runnable command, long initialDelayMs, long periodMs);
    }

    static HourlyDataMaintenance forTests(Scheduler scheduler) {
        long[] tick = {0};
        // This test clock advances by one on every read.
        return forTests(scheduler, () -> tick[0]++);
    }

    static HourlyDataMaintenance forTests(Scheduler scheduler, Clock clock) {
        // Tests skip the thread-priority change.
        return new HourlyDataMaintenance(scheduler, () -> {}, clock);
    }

    void onForegroundForTests() {
        runForeground();
    }

    void registerForTests(Participant participant) {
        registerParticipant(participant);
    }

    void startForTests() {
        startSchedule();
    }

    List<String> registeredIdsForTests() {
        synchronized (participants) {
            return new ArrayList<>(participants.keySet());
        }
    }
}
