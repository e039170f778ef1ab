/*
 * Adds two checks to the stock rules. shouldContinueLoading also stops once this player's
 * allocator holds the byte cap. shouldStartPlayback reports, through the builder's callback, how
 * far the buffer has got toward the start threshold. The Builder collects durations, byte target
 * and back buffer. The private constructor hands them to the parent, most of them twice, and keeps
 * the start thresholds in microseconds for the progress ratio.
 */
package com.velmevik.main.player.player;

import androidx.media3.common.C;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

/**
 * Stands in for the player's own build of media3's DefaultLoadControl: the stock load control with
 * a buffering-progress callback and a byte cap that a memory trim can lower while playing.
 */
public class AnyPlayer2LoadControl extends DefaultLoadControl {

    public interface DefaultLoadControlCallback {
        void didChangeLoadProgress(float progress);
    }

    private final long bufferForPlaybackUs;
    private final long bufferForPlaybackAfterRebufferUs;
    private final DefaultLoadControlCallback callback;
    /**
     * Integer.MAX_VALUE means no cap until setAnyPlayer2TargetBufferBytesCap is called. The field
     * is volatile so that a cap set on another thread reaches the thread that asks whether to keep
     * loading.
     */
    private volatile int targetBufferBytesCap = Integer.MAX_VALUE;
    /**
     * -1 lies outside 0..1, so the first progress value is always reported.
     */
    private float lastProgress = -1f;

    private AnyPlayer2LoadControl(Builder b) {
        super(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE), b.minBufferMs, b.minBufferMs,
                b.maxBufferMs, b.maxBufferMs, b.bufferForPlaybackMs, b.bufferForPlaybackMs,
                b.bufferForPlaybackAfterRebufferMs, b.bufferForPlaybackAfterRebufferMs, b.targetBufferBytes,
                DEFAULT_PRIORITIZE_TIME_OVER_SIZE_THRESHOLDS, DEFAULT_PRIORITIZE_TIME_OVER_SIZE_THRESHOLDS,
                b.backBufferMs, b.retainBackBufferFromKeyframe);
        // Converted from milliseconds to match bufferedDurationUs; e.g. 2,500 ms becomes 2,500,000
        // µs.
        bufferForPlaybackUs = b.bufferForPlaybackMs * 1000L;
        bufferForPlaybackAfterRebufferUs = b.bufferForPlaybackAfterRebufferMs * 1000L;
        callback = b.callback;
    }

    /**
     * A cap below what is already allocated stops further loading until buffers are released.
     */
    public void setAnyPlayer2TargetBufferBytesCap(int bytes) {
        targetBufferBytesCap = bytes;
    }

    @Override
    public boolean shouldContinueLoading(Parameters parameters) {
        // The cap is checked first; the parent's own rules are consulted only while allocation
        // stays under it.
        return getAllocator(parameters.playerId).getTotalBytesAllocated() < targetBufferBytesCap
                && super.shouldContinueLoading(parameters);
    }

    @Override
    public boolean shouldStartPlayback(Parameters parameters) {
        boolean start = super.shouldStartPlayback(parameters);
        long neededUs = parameters.rebuffering ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs;
        // Progress is buffered time over needed time, clamped to 1. It is 1 outright when playback
        // may start or no threshold is set. E.g. 1,000,000 µs buffered of 2,500,000 needed gives
        // 0.4.
        float progress = start || neededUs <= 0 ? 1f : Math.min(1f, parameters.bufferedDurationUs / (float) neededUs);
        // Only changes are reported. With no callback, lastProgress is never updated.
        if (callback != null && progress != lastProgress) {
            lastProgress = progress;
            callback.didChangeLoadProgress(progress);
        }
        return start;
    }

    public static final class Builder {
        private int minBufferMs = DEFAULT_MIN_BUFFER_MS;
        private int maxBufferMs = DEFAULT_MAX_BUFFER_MS;
        private int bufferForPlaybackMs = DEFAULT_BUFFER_FOR_PLAYBACK_MS;
        private int bufferForPlaybackAfterRebufferMs = DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;
        private int targetBufferBytes = DEFAULT_TARGET_BUFFER_BYTES;
        private int backBufferMs = DEFAULT_BACK_BUFFER_DURATION_MS;
        private boolean retainBackBufferFromKeyframe = DEFAULT_RETAIN_BACK_BUFFER_FROM_KEYFRAME;
        private DefaultLoadControlCallback callback;

        /** autoMode only tells how the caller chose the thresholds; the load control treats both alike. */
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                                            int bufferForPlaybackAfterRebufferMs, boolean autoMode,
                                            DefaultLoadControlCallback callback) {
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            // A null callback turns progress reports off; a later call replaces the earlier
            // callback.
            this.callback = callback;
            return this;
        }

        public Builder setTargetBufferBytes(int targetBufferBytes) {
            this.targetBufferBytes = targetBufferBytes;
            return this;
        }

        public Builder setBackBuffer(int backBufferMs, boolean retainBackBufferFromKeyframe) {
            this.backBufferMs = backBufferMs;
            this.retainBackBufferFromKeyframe = retainBackBufferFromKeyframe;
            return this;
        }

        public AnyPlayer2LoadControl build() {
            return new AnyPlayer2LoadControl(this);
        }
    }
}
