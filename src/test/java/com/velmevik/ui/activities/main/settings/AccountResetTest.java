/*
 * Tests that AccountResetController runs the reset in a fixed order and stops when a step fails.
 * Fake cache and store objects log each step into done. The fake cache keeps the completion
 * callback in pending and returns request id 7, so each test finishes the cache step itself by
 * calling that callback.
 */
package com.velmevik.ui.activities.main.settings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The account reset plan: the cache first, then the stored account, then the exit, and a halt on a failed step. */
public class AccountResetTest {

    /**
     * Log of steps, in the order the fakes and the exit action record them; the tests compare it
     * with exact lists.
     */
    private final List<String> done = new ArrayList<>();
    private AccountResetController.CacheQueue.Callback pending;

    /**
     * clear logs "cache", keeps the callback for the test to complete and returns request id 7,
     * which the completions below must echo.
     */
    private final AccountResetController.CacheQueue cache = new AccountResetController.CacheQueue() {
        @Override
        public long clear(Callback callback) {
            done.add("cache");
            pending = callback;
            return 7;
        }

        @Override
        public void remove(long requestId, Callback callback) {
            pending = null;
        }
    };

    /**
     * Each clear logs its own entry, so the assertions can check the order of the account steps.
     */
    private final AccountResetController.AccountStore store = new AccountResetController.AccountStore() {
        @Override
        public void forgetFirstLaunch() {
            done.add("first launch");
        }

        @Override
        public void clearAppParameters() {
            done.add("parameters");
        }

        @Override
        public void clearCredentials() {
            done.add("credentials");
        }
    };

    @Test
    public void resetClearsCacheThenAccountThenExitsOnce() {
        AccountResetController reset = new AccountResetController(() -> done.add("exit"), () -> { }, cache, store);
        reset.start();
        assertEquals(AccountResetController.State.CLEARING, reset.state());
        assertEquals(List.of("cache"), done);
        // A matching id 7 with no error lets the account steps and the exit run.
        pending.onCacheCleared(7, null);
        assertEquals(List.of("cache", "first launch", "parameters", "credentials", "exit"), done);
        assertEquals(AccountResetController.State.COMPLETE, reset.state());
        // A second start after COMPLETE adds nothing, so the log stays at five entries.
        reset.start();
        assertEquals(5, done.size());
    }

    @Test
    public void failedCacheStepHaltsBeforeTheAccountIsCleared() {
        AccountResetController reset = new AccountResetController(() -> done.add("exit"), () -> { }, cache, store);
        reset.start();
        // Id 99 does not match the request id 7, so the completion is ignored and the state stays
        // CLEARING.
        pending.onCacheCleared(99, null);
        assertEquals(AccountResetController.State.CLEARING, reset.state());
        // The matching id with an exception ends in ERROR before any account step is logged.
        pending.onCacheCleared(7, new IllegalStateException("disk"));
        assertEquals(AccountResetController.State.ERROR, reset.state());
        assertEquals(List.of("cache"), done);
    }
}
