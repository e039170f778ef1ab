/*
 * Keeps playback statistics for the player screen, reading counters from the current player and
 * combining them through a PlaybackStatisticsSession so byte, frame and buffer totals can carry
 * across a player replacement. Cumulative getters pass live counters to the session's totals,
 * while rate and network getters read the player directly and return zero when there is no player.
 * Both bitrate getters remember their last positive sample, so a momentary zero reading does not
 * blank the display.
 */
package com.velmevik.main.player;

import android.content.Context;
import android.os.SystemClock;
import android.widget.LinearLayout;

public abstract class APPlayerStatistics extends APPlayerError {
    LinearLayout videoFrameLayout = null;
    int mWidth = 0;
    int mHeight = 0;
    boolean canDownload = false;

    private final PlaybackStatisticsSession statisticsSession = new PlaybackStatisticsSession();
    /**
     * The last positive bitrate readings. They are returned while the player reports zero and are
     * cleared only when a new stream starts.
     */
    private float lastDemuxBitrateKbps = 0f;
    private float lastInputBitrateKbps = 0f;

    APPlayerStatistics(Context context) {
        this.context = context;
        statisticsSession.reset(SystemClock.elapsedRealtime(), currentStatisticsCounters());
    }

    protected void preserveStatisticsForReplacement() {
        statisticsSession.preserveForReplacement(currentStatisticsCounters());
    }

    protected void resetStatisticsForNewStream() {
        // Also drops the cached bitrates. Otherwise the new stream would show the old stream's
        // figures until its own first positive sample.
        statisticsSession.resetForReplacement(SystemClock.elapsedRealtime());
        lastDemuxBitrateKbps = 0f;
        lastInputBitrateKbps = 0f;
    }

    protected void activateStatisticsPlayer() {
        statisticsSession.activate(currentStatisticsCounters());
    }

    /**
     * Snapshots the player's six cumulative counters, or a no-argument counter set when there is
     * no player, so that callers need no null check.
     */
    private PlaybackStatisticsCounters currentStatisticsCounters() {
        if (player == null) {
            return new PlaybackStatisticsCounters();
        }
        return new PlaybackStatisticsCounters(
            player.decodedVideoOutputBufferCount(),
            player.renderedVideoOutputBufferCount(),
            player.getDroppedVideoFrames(),
            player.renderedAudioOutputBufferCount(),
            player.getLostAudioBufferCount(),
            player.getReadBytes()
        );
    }

    private PlaybackStatisticsCounters statisticsTotals() {
        return statisticsSession.totals(currentStatisticsCounters());
    }

    public long getStatisticsElapsedMs() {
        return statisticsSession.elapsedMs(SystemClock.elapsedRealtime());
    }

    /**
     * Tries a fresh positive sample first, then the cached one. Only when neither exists does it
     * estimate from the total bytes read over the session's elapsed time.
     */
    public float getDemuxBitrate() {
        if (player == null) {
            return 0f;
        }
        float sampled = player.getDemuxBitrate();
        if (sampled > 0f) {
            lastDemuxBitrateKbps = sampled;
        }
        if (lastDemuxBitrateKbps > 0f) {
            return lastDemuxBitrateKbps;
        }
        return StreamStatisticsFormat.averageKibibitsPerSecond(getReadBytes(), getStatisticsElapsedMs());
    }

    public int getDemultiplexed() {
        if (player == null) {
            return 0;
        }
        return player.getDemultiplexed();
    }

    /**
     * Falls through four sources in order: a fresh sample, the cached sample, the declared video
     * bitrate, then the demux bitrate. A declared value gets cached, yet a later positive sample
     * still replaces it, because the sample is checked first.
     */
    public float getInputBitrate() {
        if (player == null) {
            return 0f;
        }
        float sampled = player.getInputBitrate();
        if (sampled > 0f) {
            lastInputBitrateKbps = sampled;
        }
        if (lastInputBitrateKbps > 0f) {
            return lastInputBitrateKbps;
        }
        float declared = player.getDeclaredVideoBitrateKbps();
        if (declared > 0f) {
            lastInputBitrateKbps = declared;
            return declared;
        }
        return getDemuxBitrate();
    }

    public float getSentBitrate() {
        if (player != null) return player.getSentBitrate();
        return 0;
    }

    public int getSentBytes() {
        if (player != null) return player.getSentBytes();
        return 0;
    }

    public long getReadBytes() {
        // This and the other session-backed counters come from the session totals, not from the
        // current player alone.
        return statisticsTotals().getReadBytes();
    }

    public long getDroppedVideoFrames() {
        return statisticsTotals().getDroppedVideoBuffers();
    }

    public long getRebufferingAmount() {
        if (player != null) return player.getRebufferingAmount();
        return 0;
    }

    public long getStreamInterruptionCount() {
        return player == null ? 0 : player.getStreamInterruptionCount();
    }

    public long getAutomaticReconnectCount() {
        return player == null ? 0 : player.getAutomaticReconnectCount();
    }

    public long getLostAudioBufferCount() {
        return statisticsTotals().getLostAudioBuffers();
    }

    public long renderedVideoOutputBufferCount() {
        return statisticsTotals().getRenderedVideoBuffers();
    }

    public long renderedAudioOutputBufferCount() {
        return statisticsTotals().getRenderedAudioBuffers();
    }

    public long decodedVideoOutputBufferCount() {
        return statisticsTotals().getDecodedVideoBuffers();
    }

    public int decodedAudioOutputBufferCount() {
        if (player != null) return player.decodedAudioOutputBufferCount();
        return 0;
    }

    public void startMonitoring() {
        if (player != null) {
            player.clearStatistics();
        }
        // The counters are read after clearStatistics, so the new baseline matches the cleared
        // player.
        statisticsSession.reset(SystemClock.elapsedRealtime(), currentStatisticsCounters());
    }

    public void saveStatictics() {
        if (player == null) return;

        player.saveStatictics();

    }

}
