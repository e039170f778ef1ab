package com.velmevik.main.player.offline;

import androidx.media3.datasource.DataSink;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSink;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Stands in for the write pause of the player's own media3 CacheDataSink: the download's writes
 * into the cache wait while CacheCounters.isPause is set.
 */
final class PausableCacheDataSink implements DataSink {
    private final CacheDataSink sink;

    PausableCacheDataSink(Cache cache) {
        sink = new CacheDataSink(cache, CacheDataSink.DEFAULT_FRAGMENT_SIZE);
    }

    @Override
    public void open(DataSpec dataSpec) throws IOException {
        sink.open(dataSpec);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        try {
            while (CacheCounters.isPause) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        sink.write(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        sink.close();
    }
}
