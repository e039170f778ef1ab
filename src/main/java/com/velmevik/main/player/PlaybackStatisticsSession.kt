/*
 * Keeps running playback totals across counter resets and player replacements as a banked part
 * plus the live counters' growth since a baseline. reset and activate take the live counters as
 * the baseline; totals folds any counter that went backwards into the bank, records the values it
 * saw and returns bank plus growth. preserveForReplacement banks the totals and goes inactive, so
 * totals returns only the bank until activate rebases on the next player; resetForReplacement
 * drops everything.
 */
package com.velmevik.main.player

import kotlin.math.max

internal class PlaybackStatisticsSession {
    /**
     * Counts banked from replaced players and from counters that restarted; returned alone while
     * no player is active.
     */
    private var carried = PlaybackStatisticsCounters()
    private var baseline = PlaybackStatisticsCounters()
    /**
     * Values seen by the last totals call. A reset is noticed only by comparing against these, so
     * it is caught only if totals runs after the counter drops and before it grows past its old
     * value.
     */
    private var lastCurrent = PlaybackStatisticsCounters()
    private var activePlayer = false
    private var startedAtElapsedMs = 0L

    fun reset(nowElapsedMs: Long, current: PlaybackStatisticsCounters = PlaybackStatisticsCounters()) {
        carried = PlaybackStatisticsCounters()
        baseline = current
        lastCurrent = current
        activePlayer = true
        startedAtElapsedMs = nowElapsedMs
    }

    fun resetForReplacement(nowElapsedMs: Long) {
        carried = PlaybackStatisticsCounters()
        baseline = PlaybackStatisticsCounters()
        lastCurrent = PlaybackStatisticsCounters()
        activePlayer = false
        startedAtElapsedMs = nowElapsedMs
    }

    fun preserveForReplacement(current: PlaybackStatisticsCounters) {
        // totals runs first so a reset in current is folded in before banking; with no active
        // player it leaves carried as is.
        carried = totals(current)
        baseline = PlaybackStatisticsCounters()
        lastCurrent = PlaybackStatisticsCounters()
        activePlayer = false
    }

    fun activate(current: PlaybackStatisticsCounters = PlaybackStatisticsCounters()) {
        baseline = current
        lastCurrent = current
        activePlayer = true
    }

    fun totals(current: PlaybackStatisticsCounters): PlaybackStatisticsCounters {
        if (!activePlayer) return carried

        foldCounterResets(current)
        lastCurrent = current
        return carried + current.since(baseline)
    }

    /**
     * Time since the last reset or resetForReplacement; preserveForReplacement keeps the start, so
     * the clock runs on across a handover. Clamped at zero if now is before the start.
     */
    fun elapsedMs(nowElapsedMs: Long): Long = max(0L, nowElapsedMs - startedAtElapsedMs)

    // A counter that went backwards was reset by the player: bank what it had counted since the
    // baseline and count that counter from zero again.
    private fun foldCounterResets(current: PlaybackStatisticsCounters) {
        val videoDecoderReset =
            current.decodedVideoBuffers < lastCurrent.decodedVideoBuffers ||
                current.renderedVideoBuffers < lastCurrent.renderedVideoBuffers
        // Either video count going backwards banks and rebases all three video counters together,
        // dropped included.
        if (videoDecoderReset) {
            // Example: baseline decoded 100, last seen 250, now 30: 150 is banked, the baseline
            // becomes 0, and totals reports 150 + 30 = 180.
            carried =
                carried.copy(
                    decodedVideoBuffers =
                        carried.decodedVideoBuffers +
                            max(0L, lastCurrent.decodedVideoBuffers - baseline.decodedVideoBuffers),
                    renderedVideoBuffers =
                        carried.renderedVideoBuffers +
                            max(0L, lastCurrent.renderedVideoBuffers - baseline.renderedVideoBuffers),
                    droppedVideoBuffers =
                        carried.droppedVideoBuffers +
                            max(0L, lastCurrent.droppedVideoBuffers - baseline.droppedVideoBuffers),
                )
            baseline =
                baseline.copy(
                    decodedVideoBuffers = 0,
                    renderedVideoBuffers = 0,
                    droppedVideoBuffers = 0,
                )
        } else if (current.droppedVideoBuffers < lastCurrent.droppedVideoBuffers) {
            carried =
                carried.copy(
                    droppedVideoBuffers =
                        carried.droppedVideoBuffers +
                            max(0L, lastCurrent.droppedVideoBuffers - baseline.droppedVideoBuffers),
                )
            baseline = baseline.copy(droppedVideoBuffers = 0)
        }
        if (current.renderedAudioBuffers < lastCurrent.renderedAudioBuffers) {
            carried =
                carried.copy(
                    renderedAudioBuffers =
                        carried.renderedAudioBuffers +
                            max(0L, lastCurrent.renderedAudioBuffers - baseline.renderedAudioBuffers),
                )
            baseline = baseline.copy(renderedAudioBuffers = 0)
        }
        if (current.lostAudioBuffers < lastCurrent.lostAudioBuffers) {
            carried =
                carried.copy(
                    lostAudioBuffers =
                        carried.lostAudioBuffers +
                            max(0L, lastCurrent.lostAudioBuffers - baseline.lostAudioBuffers),
                )
            baseline = baseline.copy(lostAudioBuffers = 0)
        }
        if (current.readBytes < lastCurrent.readBytes) {
            carried =
                carried.copy(
                    readBytes =
                        carried.readBytes +
                            max(0L, lastCurrent.readBytes - baseline.readBytes),
                )
            baseline = baseline.copy(readBytes = 0)
        }
    }
}
