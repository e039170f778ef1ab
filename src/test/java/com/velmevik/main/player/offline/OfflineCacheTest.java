package com.velmevik.main.player.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.scheduler.Requirements;

import com.velmevik.ui.activities.main.Program;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The offline cache behind APPlayerOffline (APPlayerImpl of the live and the library VOD player):
 * the download's cache writes held by the pause flag. The evictor is in OfflineEvictorTest: the
 * cache's statics outlive a test, so each class has a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The cache is used after the application's start has purged the old one, as on a device. */
    @Before
    public void started() {
        assertTrue(Program.streamCachePurged());
    }

    @After
    public void release() {
        CacheCounters.isPause = false;
        OfflineUtil.releaseCache(context);
    }

    @Test
    public void pauseHoldsTheDownloadsCacheWritesAndResumeLetsThemOn() throws Exception {
        String url = "https://vod1.streams.example/vod/7/seg-2.ts";
        DownloadManager manager = OfflineUtil.getDownloadManager(context, url, false);
        // The test host's network is never "validated", which the default requirement waits for.
        manager.setRequirements(new Requirements(0));
        Cache cache = OfflineUtil.getDownloadCache();
        // APPlayerOffline sets the flag when the cache is full (downloadEvent → needPause).
        CacheCounters.isPause = true;
        manager.addDownload(new DownloadRequest.Builder(url, Uri.parse(url)).build());
        manager.resumeDownloads();
        waitFor(() -> stateOf(manager, url) == Download.STATE_DOWNLOADING);
        for (int i = 0; i < 20; i++) {
            idle(100);
        }
        assertEquals(Download.STATE_DOWNLOADING, stateOf(manager, url));
        assertEquals(0, cache.getCachedBytes(url, 0, C.LENGTH_UNSET));

        // The poll (startWaitingContinueDownload) clears it once there is room again.
        CacheCounters.isPause = false;
        waitFor(() -> stateOf(manager, url) == Download.STATE_COMPLETED);
        long bytes = manager.getDownloadIndex().getDownload(url).getBytesDownloaded();
        assertTrue(bytes > 0);
        assertEquals(bytes, cache.getCachedBytes(url, 0, C.LENGTH_UNSET));
    }

    private static int stateOf(DownloadManager manager, String id) {
        try {
            Download download = manager.getDownloadIndex().getDownload(id);
            return download == null ? -1 : download.state;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle(long ms) throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            idle(50);
        }
        fail("timed out");
    }
}
