/*
 * Six playback counters held as one immutable value, with per-field addition to combine totals and
 * clamped per-field subtraction to measure growth from a baseline.
 */
package com.velmevik.main.player

import kotlin.math.max

data class PlaybackStatisticsCounters(
    val decodedVideoBuffers: Long = 0,
    val renderedVideoBuffers: Long = 0,
    val droppedVideoBuffers: Long = 0,
    val renderedAudioBuffers: Long = 0,
    val lostAudioBuffers: Long = 0,
    val readBytes: Long = 0,
) {
    /**
     * Adds field by field, for example to bank counts from an earlier player into a running total.
     */
    operator fun plus(other: PlaybackStatisticsCounters): PlaybackStatisticsCounters =
        PlaybackStatisticsCounters(
            decodedVideoBuffers + other.decodedVideoBuffers,
            renderedVideoBuffers + other.renderedVideoBuffers,
            droppedVideoBuffers + other.droppedVideoBuffers,
            renderedAudioBuffers + other.renderedAudioBuffers,
            lostAudioBuffers + other.lostAudioBuffers,
            readBytes + other.readBytes,
        )

    /**
     * Growth of each counter since baseline, clamped at zero: decoded 30 against a baseline of 100
     * gives 0, not -70.
     */
    fun since(baseline: PlaybackStatisticsCounters): PlaybackStatisticsCounters =
        PlaybackStatisticsCounters(
            max(0L, decodedVideoBuffers - baseline.decodedVideoBuffers),
            max(0L, renderedVideoBuffers - baseline.renderedVideoBuffers),
            max(0L, droppedVideoBuffers - baseline.droppedVideoBuffers),
            max(0L, renderedAudioBuffers - baseline.renderedAudioBuffers),
            max(0L, lostAudioBuffers - baseline.lostAudioBuffers),
            max(0L, readBytes - baseline.readBytes),
        )
}
