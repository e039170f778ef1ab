/*
 * Holds the arguments for one timeshift-or-direct start attempt, so it can run later as a
 * Runnable. It carries the channel with its index, a primary and a secondary URL, the offset and
 * the player instance. Every value is final and taken at construction, so run acts on the state
 * captured then, not on whatever the owner holds at run time.
 */
package com.velmevik.main.player;

import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.player.player.APlayer;

/**
 * Вызывает {@link APPlayerImpl#attemptTimeshiftOrDirectStart} с сохранёнными аргументами.
 */
public final class TimeshiftStartRunnable implements Runnable {
    private final APPlayerImpl owner;
    private final int channelIndex;
    private final ChannelItem channel;
    private final String primaryUrl;
    private final String secondaryUrl;
    private final long offsetMs;
    private final APlayer player;
    private final boolean liveFlag;
    private final long elapsedMs;
    private final boolean retryFlag;
    private final boolean fallbackFlag;

    public TimeshiftStartRunnable(
        APPlayerImpl owner,
        int channelIndex,
        ChannelItem channel,
        String primaryUrl,
        String secondaryUrl,
        long offsetMs,
        APlayer player,
        boolean liveFlag,
        long elapsedMs,
        boolean retryFlag,
        boolean fallbackFlag
    ) {
        this.owner = owner;
        this.channelIndex = channelIndex;
        this.channel = channel;
        this.primaryUrl = primaryUrl;
        this.secondaryUrl = secondaryUrl;
        this.offsetMs = offsetMs;
        this.player = player;
        this.liveFlag = liveFlag;
        this.elapsedMs = elapsedMs;
        this.retryFlag = retryFlag;
        this.fallbackFlag = fallbackFlag;
    }

    @Override
    public void run() {
        // The four booleans and two longs are passed in the constructor's order. Swapping two of
        // them would still compile but would change behaviour.
        owner.attemptTimeshiftOrDirectStart(channelIndex, channel, primaryUrl, secondaryUrl, offsetMs, player, liveFlag,
            elapsedMs, retryFlag, fallbackFlag);
    }
}
