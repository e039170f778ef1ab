/*
 * Holds the arguments for one timeshift-or-direct fallback attempt, so the call can run later as a
 * Runnable. Each value is fixed at construction, and run passes them to the owner unchanged and in
 * the constructor's order.
 */
package com.velmevik.main.player;

import com.velmevik.main.player.player.APlayer;

/**
 * Вызывает {@link APPlayerImpl#attemptTimeshiftOrDirectFallback} с сохранёнными аргументами.
 */
public final class TimeshiftFallbackRunnable implements Runnable {
    private final APPlayerImpl owner;
    private final long offsetMs;
    /**
     * This is the player instance given at construction. run uses it even if the owner holds a
     * different player by then.
     */
    private final APlayer player;
    private final int channelIndex;
    private final String url;
    private final boolean liveFlag;
    private final long elapsedMs;
    private final boolean retryFlag;
    private final boolean fallbackFlag;

    public TimeshiftFallbackRunnable(
        APPlayerImpl owner,
        long offsetMs,
        APlayer player,
        int channelIndex,
        String url,
        boolean liveFlag,
        long elapsedMs,
        boolean retryFlag,
        boolean fallbackFlag
    ) {
        this.owner = owner;
        this.offsetMs = offsetMs;
        this.player = player;
        this.channelIndex = channelIndex;
        this.url = url;
        this.liveFlag = liveFlag;
        this.elapsedMs = elapsedMs;
        this.retryFlag = retryFlag;
        this.fallbackFlag = fallbackFlag;
    }

    @Override
    public void run() {
        // The argument order here must match the owner method's parameters, since several of the
        // values share a type (three booleans, two longs).
        owner.attemptTimeshiftOrDirectFallback(offsetMs, player, channelIndex, url, liveFlag, elapsedMs, retryFlag,
            fallbackFlag);
    }
}
