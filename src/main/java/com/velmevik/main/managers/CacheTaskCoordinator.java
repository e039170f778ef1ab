/*
 * Serializes cache measurement and destructive cache cleaning so that at most one underlying
 * action is active at a time. A request can do one of three things: join the active run of the
 * same kind, wait in one of two pending slots (one per kind, each with its own id and callback
 * list), or start at once. AccountResetPlan decides from the queued work whether a new request
 * must wait and which slot runs next. When an action reports back, complete moves the chosen slot
 * to active under the lock and reads the stored cache size. It then posts a runnable that notifies
 * the finished run's callbacks before starting the moved work.
 */
package com.velmevik.main.managers;

import android.os.Handler;
import android.os.Looper;

import com.velmevik.main.Project;
import com.velmevik.main.reset.AccountResetPlan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single lifecycle for cache measurement and destructive cache clean.
 *
 * A running operation is never interrupted; other requests are queued behind
 * it and started once it completes.
 */
public final class CacheTaskCoordinator {
    /**
     * Receives the id returned when it registered, the stored cache size read after the run, and
     * the run's error or null; the size is read even when the run failed, and is 0 if that read
     * fails.
     */
    public interface Callback {
        void onComplete(long requestId, long cacheBytes, Exception error);
    }

    /**
     * Returning false means the runnable was not accepted, and complete then runs it inline on the
     * calling thread.
     */
    interface Delivery {
        boolean post(Runnable runnable);
    }

    /**
     * Each action reports through its Completion. Until it does, the run stays active and queued
     * work never starts. A report that no longer matches the active kind and id is ignored.
     */
    interface CacheActions {
        interface Completion { void complete(Exception error); }
        void measure(Completion completion);
        void clear(Completion completion);
        long storedSize();
    }

    /**
     * The holder class builds the instance on the first call to shared(), and the JVM's class
     * initialization makes that creation happen once.
     */
    public static CacheTaskCoordinator shared() { return SharedHolder.INSTANCE; }

    private static final class SharedHolder {
        private static final CacheTaskCoordinator INSTANCE =
                new CacheTaskCoordinator(new MainThreadDelivery(), new ProjectCacheActions());
    }

    private static final class MainThreadDelivery implements Delivery {
        private final Handler main = new Handler(Looper.getMainLooper());
        @Override public boolean post(Runnable runnable) { return main.post(runnable); }
    }

    private static final class ProjectCacheActions implements CacheActions {
        @Override public void measure(Completion completion) {
            Project.getProject().getCacheManager().calculateCacheSizeWithResult(completion::complete);
        }
        @Override public void clear(Completion completion) {
            Project.getProject().getCacheManager().clearCache(completion::complete);
        }
        @Override public long storedSize() {
            return Project.getProject().getCacheManager().getStoredCacheSize();
        }
    }

    private enum Kind { NONE, MEASURE, CLEAR }

    private final Object lock = new Object();
    private final Delivery delivery;
    private final CacheActions cacheActions;

    /**
     * A request id of 0 means "none" for the active id and both pending ids; ids come from
     * ++nextRequestId, so the first one issued is 1.
     */
    private Kind activeKind = Kind.NONE;
    private long activeRequestId;
    private long nextRequestId;
    private long pendingMeasureId;
    private long pendingClearId;

    private final List<Callback> activeCallbacks = new ArrayList<>();
    private final List<Callback> pendingMeasureCallbacks = new ArrayList<>();
    private final List<Callback> pendingClearCallbacks = new ArrayList<>();

    CacheTaskCoordinator(Delivery delivery, CacheActions cacheActions) {
        this.delivery = delivery;
        this.cacheActions = cacheActions;
    }

    public long measure(Callback callback) { return request(Kind.MEASURE, callback); }
    public long clear(Callback callback) { return request(Kind.CLEAR, callback); }

    /**
     * Unregisters one callback by id. An id of 0 is ignored, and so is an id that no longer
     * matches anything. Once complete has copied a run's callbacks, removing one no longer stops
     * its delivery.
     */
    public void remove(long requestId, Callback callback) {
        if (callback == null || requestId == 0L) return;
        synchronized (lock) {
            if (requestId == activeRequestId) activeCallbacks.remove(callback);
            else if (requestId == pendingMeasureId) pendingMeasureCallbacks.remove(callback);
            else if (requestId == pendingClearId) pendingClearCallbacks.remove(callback);
        }
    }

    public boolean isRunning() {
        synchronized (lock) { return activeKind != Kind.NONE; }
    }

    /**
     * The queue check comes before the join check, so work already pending can make a request wait
     * even while a run of the same kind is active.
     */
    private long request(Kind kind, Callback callback) {
        long requestId;
        synchronized (lock) {
            // Work already queued may require this request to wait behind it.
            if (com.velmevik.main.reset.AccountResetPlan.mustQueueBehind(
                    work(kind), queuedWork())) {
                return enqueue(work(kind), callback);
            }
            // A duplicate of the active kind shares its id and result instead of starting a second
            // run.
            if (activeKind == kind) {
                if (callback != null) activeCallbacks.add(callback);
                return activeRequestId;
            }
            if (activeKind != Kind.NONE) {
                return enqueue(work(kind), callback);
            }
            // The underlying action is started after the lock is released, so the action and any
            // synchronous completion run outside the lock.
            activeKind = kind;
            activeRequestId = ++nextRequestId;
            if (callback != null) activeCallbacks.add(callback);
            requestId = activeRequestId;
        }
        startUnderlying(kind, requestId);
        return requestId;
    }

    private static com.velmevik.main.reset.AccountResetPlan.CacheWork work(Kind kind) {
        return kind == Kind.CLEAR
                ? com.velmevik.main.reset.AccountResetPlan.CacheWork.DESTRUCTIVE_CLEAN
                : com.velmevik.main.reset.AccountResetPlan.CacheWork.MEASUREMENT;
    }

    private Collection<com.velmevik.main.reset.AccountResetPlan.CacheWork> queuedWork() {
        return com.velmevik.main.reset.AccountResetPlan.queuedWork(
                pendingClearId != 0L, pendingMeasureId != 0L);
    }

    /**
     * All requests of one kind share a single pending id. For example, with nextRequestId at 3 and
     * no clean pending, the first clean gets id 4, and a second clean also returns 4 and adds its
     * callback.
     */
    private long enqueue(com.velmevik.main.reset.AccountResetPlan.CacheWork work, Callback callback) {
        if (work == com.velmevik.main.reset.AccountResetPlan.CacheWork.DESTRUCTIVE_CLEAN) {
            // All clean callers share one pending request.
            if (pendingClearId == 0L) pendingClearId = ++nextRequestId;
            if (callback != null) pendingClearCallbacks.add(callback);
            return pendingClearId;
        }
        if (pendingMeasureId == 0L) pendingMeasureId = ++nextRequestId;
        if (callback != null) pendingMeasureCallbacks.add(callback);
        return pendingMeasureId;
    }

    /**
     * If an action throws instead of reporting, complete still runs with that failure so callbacks
     * are told and the queue moves on; an Error is then rethrown.
     */
    private void startUnderlying(Kind kind, long requestId) {
        try {
            if (kind == Kind.CLEAR) cacheActions.clear(error -> complete(kind, requestId, error));
            else cacheActions.measure(error -> complete(kind, requestId, error));
        } catch (Throwable failure) {
            complete(kind, requestId, asException(failure));
            rethrowIfFatal(failure);
        }
    }

    /**
     * Ignores completions whose kind or id no longer matches the active run, such as a second
     * report from the same action.
     */
    private void complete(Kind kind, long requestId, Exception error) {
        final List<Callback> delivered;
        final Kind nextKind;
        final long nextId;
        synchronized (lock) {
            if (kind != activeKind || requestId != activeRequestId) return;
            // The copy lets delivery run outside the lock, and callbacks added from now on belong
            // to the next run.
            delivered = new ArrayList<>(activeCallbacks);
            activeCallbacks.clear();
            activeKind = Kind.NONE;
            activeRequestId = 0L;
            // The chosen pending slot becomes active before the lock is released, so requests
            // arriving in the meantime join it rather than starting another run; its action is
            // only started later by the posted runnable.
            com.velmevik.main.reset.AccountResetPlan.CacheWork next =
                    com.velmevik.main.reset.AccountResetPlan.nextInQueue(queuedWork());
            if (next == com.velmevik.main.reset.AccountResetPlan.CacheWork.DESTRUCTIVE_CLEAN) {
                nextKind = Kind.CLEAR;
                nextId = pendingClearId;
                pendingClearId = 0L;
                activeCallbacks.addAll(pendingClearCallbacks);
                pendingClearCallbacks.clear();
            } else if (next == com.velmevik.main.reset.AccountResetPlan.CacheWork.MEASUREMENT) {
                nextKind = Kind.MEASURE;
                nextId = pendingMeasureId;
                pendingMeasureId = 0L;
                activeCallbacks.addAll(pendingMeasureCallbacks);
                pendingMeasureCallbacks.clear();
            } else {
                nextKind = Kind.NONE;
                nextId = 0L;
            }
            if (nextKind != Kind.NONE) {
                activeKind = nextKind;
                activeRequestId = nextId;
            }
        }

        // A readback failure replaces the result error only when the run itself succeeded; an
        // Error from the readback is held and rethrown after delivery.
        long resolvedSize = 0L;
        Exception resolvedError = error;
        Throwable readbackFatal = null;
        try {
            resolvedSize = cacheActions.storedSize();
        } catch (Throwable sizeFailure) {
            if (resolvedError == null) resolvedError = asException(sizeFailure);
            if (sizeFailure instanceof Error) readbackFatal = sizeFailure;
        }
        final long size = resolvedSize;
        final Exception resultError = resolvedError;
        final Throwable capturedReadbackFatal = readbackFatal;

        // If post throws after having accepted the runnable, the catch below also runs it inline;
        // the flag makes only the first of the two runs deliver.
        final AtomicBoolean dispatched = new AtomicBoolean();
        final Kind queuedKind = nextKind;
        final long queuedId = nextId;
        final Runnable delivery = () -> {
            if (!dispatched.compareAndSet(false, true)) return;
            Throwable callbackFatal = null;
            // Each callback is isolated: its exceptions are swallowed, except that the first Error
            // is kept and rethrown once all callbacks have run.
            for (Callback callback : delivered) {
                try { callback.onComplete(requestId, size, resultError); }
                catch (Throwable throwable) {
                    if (throwable instanceof Error && callbackFatal == null) callbackFatal = throwable;
                }
            }
            Throwable nextFatal = null;
            try {
                // Queued work starts only after every callback of the finished run has been
                // called, on whatever thread runs this delivery.
                if (queuedKind != Kind.NONE) startUnderlying(queuedKind, queuedId);
            } catch (Throwable throwable) { nextFatal = throwable; }
            // An Error from a callback takes precedence, with any failure from starting the next
            // run attached to it as suppressed.
            if (callbackFatal instanceof Error) {
                if (nextFatal != null) callbackFatal.addSuppressed(nextFatal);
                throw (Error) callbackFatal;
            }
            rethrowIfFatal(nextFatal);
        };
        try {
            if (!this.delivery.post(delivery)) delivery.run();
        } catch (Throwable throwable) {
            delivery.run();
            rethrowIfFatal(throwable);
        }
        rethrowIfFatal(capturedReadbackFatal);
    }

    /**
     * Wraps a non-Exception throwable so it fits the Exception parameter of Callback.
     */
    private static Exception asException(Throwable throwable) {
        return throwable instanceof Exception ? (Exception) throwable
                : new RuntimeException("Cache operation failed", throwable);
    }

    private static void rethrowIfFatal(Throwable throwable) {
        if (throwable instanceof Error) throw (Error) throwable;
    }
}
