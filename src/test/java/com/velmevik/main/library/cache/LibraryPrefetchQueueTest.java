/*
 * Drives a LibraryPrefetchQueue through a fake downloader that records each started task as its
 * URL plus "#" plus its attempt number and keeps the task's completion callback without calling
 * it. Nothing completes until the test calls finish, so after any submit the started list shows
 * exactly which download the queue chose to begin next. The tests then check duplicate submits,
 * the single retry, cancel, and what resetForNewCatalogVersion forgets.
 */
package com.velmevik.main.library.cache;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Test;

/** Poster prefetch (job 10): one download at a time, no poster twice, one retry, cancel drops the rest. */
public class LibraryPrefetchQueueTest {
    private final List<String> started = new ArrayList<>();
    private final List<Function1<? super Boolean, Unit>> running = new ArrayList<>();
    /**
     * The downloader only records; it never calls done itself, so the queue cannot move on until
     * finish is called.
     */
    private final LibraryPrefetchQueue queue = new LibraryPrefetchQueue((task, done) -> {
        started.add(task.getUrl() + "#" + task.getAttempt());
        running.add(done);
    });

    private void finish(boolean success) {
        // Callbacks are completed in the order their downloads started; with no download running,
        // remove(0) throws IndexOutOfBoundsException.
        running.remove(0).invoke(success);
    }

    @Test
    public void postersAreFetchedOneByOneOnceEach() {
        queue.submit(new LibraryPrefetchPlan(Arrays.asList("https://a/1.png", "https://a/2.png")));
        // The same two URLs again start nothing new, and 2.png waits until 1.png's callback fires.
        queue.submit(new LibraryPrefetchPlan(Arrays.asList("https://a/1.png", "https://a/2.png")));
        assertEquals(Arrays.asList("https://a/1.png#0"), started);
        finish(true);
        finish(true);
        // Both posters have succeeded, so asking for 1.png again starts nothing and started keeps
        // two entries.
        queue.submit(new LibraryPrefetchPlan(Arrays.asList("https://a/1.png")));
        assertEquals(Arrays.asList("https://a/1.png#0", "https://a/2.png#0"), started);
        // After the reset the queue no longer counts 1.png as fetched, so the next submit starts
        // it again as a third entry.
        queue.resetForNewCatalogVersion();
        queue.submit(new LibraryPrefetchPlan(Arrays.asList("https://a/1.png")));
        assertEquals(3, started.size());
    }

    @Test
    public void aFailureIsRetriedOnceAndCancelDropsTheWaiting() {
        queue.submit(new LibraryPrefetchPlan(Arrays.asList("https://a/1.png", "https://a/2.png")));
        // Trace: 1.png fails at attempt 0, 2.png then succeeds, and only then does 1.png start
        // again at attempt 1.
        finish(false);
        finish(true);
        // The retry also fails, and no third attempt follows: started keeps exactly three entries.
        finish(false);
        assertEquals(Arrays.asList("https://a/1.png#0", "https://a/2.png#0", "https://a/1.png#1"), started);
        queue.submit(new LibraryPrefetchPlan(Arrays.asList("https://a/3.png", "https://a/4.png")));
        // The submit has started 3.png; cancel leaves it running but drops the waiting 4.png, so
        // completing 3.png starts nothing more.
        queue.cancel();
        finish(true);
        assertEquals(4, started.size());
    }

    @Test
    public void aPosterStillLoadingWhenTheCatalogChangesIsFetchedForTheNewOne() {
        queue.submit(new LibraryPrefetchPlan(Arrays.asList("https://a/1.png")));
        queue.resetForNewCatalogVersion();
        // 1.png is still loading when this submit arrives, so it waits its turn and is started a
        // second time, again at attempt 0, once the first finishes.
        queue.submit(new LibraryPrefetchPlan(Arrays.asList("https://a/1.png")));
        finish(true);
        assertEquals(Arrays.asList("https://a/1.png#0", "https://a/1.png#0"), started);
    }
}
