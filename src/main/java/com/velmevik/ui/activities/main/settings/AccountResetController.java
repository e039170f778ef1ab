/*
 * Runs a full account reset as the ordered steps that AccountResetPlan yields and tracks a State
 * plus a plan Progress value. start() enters advance(), which loops over the steps: storage steps
 * run at once through the AccountStore, the cache step hands off to an asynchronous CacheQueue and
 * resumes from its callback, and the exit step marks COMPLETE and calls the ExitAction. A
 * generation counter and the cache request id let callbacks from an earlier run or after destroy
 * be ignored. The invalidator runs when a reset starts, fails or completes, though after destroy
 * only the start call remains.
 */
package com.velmevik.ui.activities.main.settings;

import com.velmevik.main.Project;
import com.velmevik.main.managers.CacheTaskCoordinator;
import com.velmevik.main.reset.AccountResetPlan;

public final class AccountResetController {
    public enum State { IDLE, CLEARING, ERROR, COMPLETE }

    /**
     * Adds nothing to StorageSteps; it is the object applyStorageStep hands to the plan.
     */
    interface AccountStore extends AccountResetPlan.StorageSteps {
    }

    /**
     * clear returns a request id that the callback later echoes back; remove cancels a pending
     * request.
     */
    interface CacheQueue {
        interface Callback {
            void onCacheCleared(long requestId, Exception error);
        }

        long clear(Callback callback);

        void remove(long requestId, Callback callback);
    }

    public interface ExitAction {
        void exitAfterReset();
    }

    private final ExitAction exitAction;
    private final Runnable invalidator;
    private final CacheQueue cacheQueue;
    private final AccountStore store;

    private State state = State.IDLE;
    /**
     * Starts with a FULL progress so progress() is never null before start.
     */
    private AccountResetPlan.Progress progress = AccountResetPlan.started(AccountResetPlan.Request.FULL);
    /**
     * Bumped by start and by destroy (when idle); a callback compares the value it captured and
     * ignores itself on mismatch.
     */
    private long generation;
    private long cacheRequestId;
    private CacheQueue.Callback cacheCallback;
    private boolean destroyed;

    AccountResetController(ExitAction exitAction, Runnable invalidator, CacheQueue cacheQueue,
                           AccountStore store) {
        this.exitAction = exitAction;
        this.invalidator = invalidator;
        this.cacheQueue = cacheQueue;
        this.store = store;
    }

    public AccountResetController(ExitAction exitAction, Runnable invalidator) {
        this(exitAction, invalidator, new SharedCacheQueue(), new ProjectAccountStore());
    }

    public State state() {
        return state;
    }

    public AccountResetPlan.Progress progress() {
        return progress;
    }

    public boolean isRunning() {
        return state == State.CLEARING;
    }

    public void start() {
        // Only IDLE or ERROR can start, so a retry after ERROR begins from fresh progress, while
        // COMPLETE is final.
        if (isRunning() || state == State.COMPLETE) return;
        final long sequence = ++generation;
        progress = AccountResetPlan.started(AccountResetPlan.Request.FULL);
        state = State.CLEARING;
        invalidator.run();
        // Created once per start; for example a retry after ERROR raises generation from 1 to 2,
        // so a late callback captured with 1 is dropped, and clearing the id before advance lets a
        // fresh request id be set.
        cacheCallback = (requestId, cause) -> {
            if (sequence != generation || requestId != cacheRequestId) return;
            cacheCallback = null;
            cacheRequestId = 0;
            if (cause != null) {
                halt();
                return;
            }
            progress = AccountResetPlan.finishedStep(progress);
            advance();
        };
        advance();
    }

    /**
     * Each pass marks the next step started; a null step means the plan is exhausted.
     */
    private void advance() {
        while (true) {
            AccountResetPlan.Step step = AccountResetPlan.nextStep(progress);
            if (step == null) return;
            progress = AccountResetPlan.startedStep(progress);
            if (step == AccountResetPlan.Step.CLEAR_CACHE) {
                // The id is stored only when clear returns, so the callback must arrive after that
                // to match.
                cacheRequestId = cacheQueue.clear(cacheCallback);
                return;
            }
            if (step == AccountResetPlan.Step.EXIT_PROCESS) {
                progress = AccountResetPlan.finishedStep(progress);
                state = State.COMPLETE;
                // After destroy the redraw is skipped, but the exit action still runs.
                if (!destroyed) invalidator.run();
                exitAction.exitAfterReset();
                return;
            }
            try {
                applyStorageStep(step);
            } catch (RuntimeException error) {
                halt();
                return;
            }
            progress = AccountResetPlan.finishedStep(progress);
        }
    }

    private void applyStorageStep(AccountResetPlan.Step step) {
        AccountResetPlan.applyStorageStep(step, store);
    }

    private void halt() {
        progress = AccountResetPlan.failedStep(progress);
        state = State.ERROR;
        if (!destroyed) invalidator.run();
    }

    /** Marks the controller destroyed and, unless a reset is running, drops any pending cache callback. */
    public void destroy() {
        destroyed = true;
        // A running reset is left in place with its callback so it can still finish and exit.
        if (state == State.CLEARING) return;
        generation++;
        if (cacheCallback != null) cacheQueue.remove(cacheRequestId, cacheCallback);
        cacheCallback = null;
        cacheRequestId = 0;
    }

    /**
     * Keeps the latest delegate because remove must pass the coordinator the same instance that
     * clear gave it; the adapter drops the size argument.
     */
    private static final class SharedCacheQueue implements CacheQueue {
        private CacheTaskCoordinator.Callback delegate;

        @Override
        public long clear(Callback callback) {
            delegate = (requestId, size, cause) -> callback.onCacheCleared(requestId, cause);
            return CacheTaskCoordinator.shared().clear(delegate);
        }

        @Override
        public void remove(long requestId, Callback callback) {
            // A null delegate means no clear is pending.
            if (delegate == null) return;
            CacheTaskCoordinator.shared().remove(requestId, delegate);
            delegate = null;
        }
    }

    private static final class ProjectAccountStore implements AccountStore {
        @Override
        public void forgetFirstLaunch() {
            Project.getProject().getDBManager().setSettingsValue("first_launch_app", "");
        }

        @Override
        public void clearAppParameters() {
            Project.getProject().getDBManager().clearAppParameters();
        }

        @Override
        public void clearCredentials() {
            Project.getProject().getConfigManager().clearOttId();
        }
    }
}
