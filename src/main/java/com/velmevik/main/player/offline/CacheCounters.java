package com.velmevik.main.player.offline;

/**
 * Stands in for the static counters and the cache-write pause flag that the player's own build of
 * media3 kept in StatsDataSource, MediaCodecVideoRenderer and CacheDataSink.
 */
public final class CacheCounters {
    /** Bytes played from the download cache since the last seek or download start. */
    public static volatile long currentBytesLoadedFromCacheDataSource = 0;
    public static volatile long videoBytesTransfered = 0;
    public static volatile boolean isPause = false;
    /** True while a download writes into the cache. */
    public static volatile boolean isProcessing = false;

    private CacheCounters() {
    }
}
