package com.velmevik.main.player.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import androidx.media3.common.C;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;

import com.velmevik.main.Project;
import com.velmevik.main.player.offline.evictors.BaseCacheEvictor;
import com.velmevik.ui.activities.main.Program;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/** The offline cache's evictor: its map of spans to play positions and its eviction plan. */
@RunWith(RobolectricTestRunner.class)
public class OfflineEvictorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The cache is used after the application's start has purged the old one, as on a device. */
    @Before
    public void started() {
        assertTrue(Program.streamCachePurged());
    }

    @After
    public void release() {
        OfflineUtil.releaseCache(context);
    }

    @Test
    public void evictorMapsSpansToThePlayPositionAndEvictsWhatThePolicyPicks() throws Exception {
        String film = "https://vod1.streams.example/vod/3/index.m3u8";
        String earlier = "https://vod1.streams.example/vod/4/index.m3u8";
        Cache cache = OfflineUtil.getDownloadCache(context, earlier, false);
        BaseCacheEvictor evictor = (BaseCacheEvictor) OfflineUtil.getEvictorCachee();
        evictor.setMaxBytes(2500);
        write(cache, earlier, 0, 1000);

        // The library player starts the film at 60 s (playVideoLibrary → notifySeekTo); 4 s
        // have loaded since.
        OfflineUtil.setURL(film);
        OfflineUtil.notifySeekTo(60_000);
        OfflineUtil.loaded(film, 60_000, 4_000);
        assertEquals(64_000, OfflineUtil.getDownloadPosition());
        write(cache, film, 0, 1000);
        assertEquals(64_000, mediaPositionOf(film, 0));
        assertEquals(1000, cache.getCachedBytes(earlier, 0, C.LENGTH_UNSET));

        // Over the budget the other film's span goes; the playing film's spans stay pinned.
        write(cache, film, 1000, 1000);
        write(cache, film, 2000, 1000);
        assertEquals(0, cache.getCachedBytes(earlier, 0, C.LENGTH_UNSET));
        assertEquals(3000, cache.getCachedBytes(film, 0, C.LENGTH_UNSET));
        assertEquals(-1, mediaPositionOf(earlier, 0));

        // A seek frees the film's old spans: the oldest go first, the span after the seek stays.
        OfflineUtil.notifySeekTo(10_000);
        write(cache, film, 5000, 1000);
        assertEquals(0, cache.getCachedBytes(film, 0, 2000));
        assertEquals(2000, cache.getCachedBytes(film, 2000, C.LENGTH_UNSET));
        assertEquals(10_000, mediaPositionOf(film, 5000));

        // Playback reads the cached film through the read-only source, which feeds the count the
        // evictor and the buffer estimate read.
        DataSource source = OfflineUtil.getDataSourceFactory(context).createDataSource();
        source.open(new DataSpec.Builder().setUri(film).setPosition(5000).setLength(1000).build());
        assertEquals(1000, DataSourceUtil.readToEnd(source).length);
        source.close();
        assertEquals(1000, CacheCounters.currentBytesLoadedFromCacheDataSource);
    }

    private static void write(Cache cache, String key, int position, int length) throws IOException {
        CacheDataSource source = new CacheDataSource(cache, new ByteArrayDataSource(new byte[position + length]));
        new CacheWriter(source, new DataSpec.Builder().setUri(key).setPosition(position).setLength(length).build(),
                null, null).cache();
    }

    private static long mediaPositionOf(String key, long position) {
        try (Cursor cursor = Project.getProject().getDatabase().getDB().rawQuery(
                "select media_position from offline_spans where span_key=? and position=?",
                new String[]{key, String.valueOf(position)})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }
}
