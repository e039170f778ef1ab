package com.velmevik.main.player.timeshift

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Pure planner for timeshift seeking: maps a requested delta to a fast in-window seek, a reopen,
 * or an end-of-stream plan routed through [TimeshiftControls].
 *
 * The machine owns no decoder, source, clock or thread and holds only plain longs. Callers supply
 * a [Snapshot] and a monotonic elapsed time on every query.
 *
 * Invariants:
 *  - at most one reopen intent is outstanding; a new target only ever replaces the queued one
 *  - [requestReopen] is immediate when the interval since the last issued reopen has elapsed,
 *    and deferred by the remainder otherwise
 *  - a deferred reopen is issued at [deferredTarget] once its delay has matured
 */
class TimeshiftSeekMachine @JvmOverloads constructor(
    private val minReopenIntervalMs: Long = DEFAULT_MIN_REOPEN_INTERVAL_MS,
    private val edgeToleranceMs: Long = DEFAULT_EDGE_TOLERANCE_MS,
) {
    /** Immutable query-time snapshot supplied by the caller. */
    data class Snapshot(
        val readerEpoch: Long,
        val anchorMs: Long,
        val positionMs: Long,
        val oldestMs: Long,
        val newestMs: Long,
        val elapsedMs: Long,
    )

    /** Wall clock the machine currently reasons from. */
    data class Basis(
        val wallClockMs: Long,
        val anchorMs: Long,
    )

    enum class ReopenKind {
        NOW,
        DEFERRED,
    }

    enum class SeekKind {
        UNAVAILABLE,
        AT_EDGE,
        FAST,
        REOPEN,
    }

    enum class EosKind {
        REOPEN,
        WAIT,
        RELEASE,
    }

    enum class PauseKind {
        PAUSE_IN_PLACE,
        PAUSE_PRESERVING_TARGET,
    }

    /** Plan for one seek command. */
    data class SeekPlan(
        val kind: SeekKind,
        val targetWallClockMs: Long,
        val targetPositionMs: Long,
    )

    /**
     * delayMs is 0 for NOW and positive for DEFERRED.
     */
    data class Reopen(
        val kind: ReopenKind,
        val targetWallClockMs: Long,
        val delayMs: Long,
    )

    data class EosPlan(
        val kind: EosKind,
        val token: Long,
        val targetWallClockMs: Long,
    )

    /**
     * preservedTargetMs is NO_POSITION for PAUSE_IN_PLACE.
     */
    data class PausePlan(
        val kind: PauseKind,
        val pausedWallClockMs: Long,
        val preservedTargetMs: Long,
    )

    companion object {
        const val DEFAULT_EDGE_TOLERANCE_MS = 500L

        /** Minimum interval between two issued reopens. */
        const val DEFAULT_MIN_REOPEN_INTERVAL_MS = 1_000L

        /**
         * Both sentinels equal Long.MIN_VALUE.
         */
        const val NEVER_REOPENED_MS = Long.MIN_VALUE
        const val NO_POSITION = Long.MIN_VALUE

        /** Owner token of a machine not bound to any stream. */
        const val NO_OWNER_TOKEN = -1L
    }

    private var queuedTargetMs = NO_POSITION
    private var ownerToken = NO_OWNER_TOKEN
    private var issuedTargetMs = NO_POSITION
    private var issuedEpoch = -1L
    private var lastReopenElapsedMs = NEVER_REOPENED_MS
    private var lastEosToken = NO_POSITION

    /** Queued reopen target, or [NO_POSITION] when none is outstanding. */
    val desiredTargetMs: Long
        get() = queuedTargetMs

    /** Target the reader was last told to seek to, unacknowledged until the epoch advances. */
    val inFlightTargetMs: Long
        get() = issuedTargetMs

    val hasOutstandingIntent: Boolean
        get() = queuedTargetMs != NO_POSITION
    val currentOwnerToken: Long
        get() = ownerToken

    /**
     * Resolves which wall clock the machine should reason from. Once the reader reports a new
     * epoch after the issued target, the intent is cleared and the snapshot is used; while an
     * intent is queued, the queued target is reported instead of the snapshot.
     */
    fun basis(snapshot: Snapshot): Basis {
        // The acknowledgement has to be checked before the basis is chosen, so a reopen the reader
        // has already applied stops masking the snapshot.
        if (acknowledged(snapshot)) {
            queuedTargetMs = NO_POSITION
            issuedTargetMs = NO_POSITION
            issuedEpoch = -1L
        }
        return if (queuedTargetMs != NO_POSITION) {
            // While an intent is queued, the anchor is reported as NO_POSITION, so planSeek can
            // only return AT_EDGE or REOPEN and never FAST until the intent is acknowledged.
            Basis(queuedTargetMs, NO_POSITION)
        } else if (snapshot.anchorMs == NO_POSITION) {
            Basis(NO_POSITION, NO_POSITION)
        } else {
            // A negative position counts as zero, so the basis never falls before the anchor. For
            // example, anchor 10_000 and position 2_500 give 12_500, while position -300 gives
            // 10_000.
            Basis(snapshot.anchorMs + max(0L, snapshot.positionMs), snapshot.anchorMs)
        }
    }

    /** Plans one delta. Pure apart from [basis]'s intent housekeeping; schedules nothing. */
    fun planSeek(
        deltaMs: Long,
        snapshot: Snapshot,
    ): SeekPlan {
        val basis = basis(snapshot)
        if (basis.wallClockMs == NO_POSITION) {
            return SeekPlan(SeekKind.UNAVAILABLE, NO_POSITION, NO_POSITION)
        }
        val targetWallClockMs =
            TimeshiftRing.clampToWindowMs(
                basis.wallClockMs + deltaMs,
                snapshot.oldestMs,
                snapshot.newestMs,
            )
        if (targetWallClockMs == NO_POSITION) {
            return SeekPlan(SeekKind.UNAVAILABLE, NO_POSITION, NO_POSITION)
        }
        // The target moved less than the tolerance from the basis, typically because the window
        // clamp pinned it at an edge. With the default of 500, a +30_000 delta taken 200 from
        // newestMs is AT_EDGE.
        if (abs(targetWallClockMs - basis.wallClockMs) < edgeToleranceMs) {
            return SeekPlan(SeekKind.AT_EDGE, targetWallClockMs, NO_POSITION)
        }
        val targetPositionMs =
            if (basis.anchorMs == NO_POSITION) NO_POSITION else targetWallClockMs - basis.anchorMs
        // A target before the anchor lies outside the reader's current source, so only a reopen
        // can reach it.
        return if (targetPositionMs >= 0L) {
            SeekPlan(SeekKind.FAST, targetWallClockMs, targetPositionMs)
        } else {
            SeekPlan(SeekKind.REOPEN, targetWallClockMs, NO_POSITION)
        }
    }

    /**
     * Queues a reopen intent, superseding any older one. The returned delay is the reopen-interval
     * clamp: zero when the interval since the last issued reopen has already elapsed, otherwise
     * the remainder, measured from that issue rather than from this request.
     */
    fun requestReopen(
        targetWallClockMs: Long,
        elapsedMs: Long,
    ): Reopen {
        queuedTargetMs = targetWallClockMs
        // A superseding target is unissued until onIssued records it. Until then the reader's next
        // epoch change does not clear it.
        issuedTargetMs = NO_POSITION
        issuedEpoch = -1L
        val delayMs = reopenDelayMs(elapsedMs)
        return if (delayMs <= 0L) {
            Reopen(ReopenKind.NOW, targetWallClockMs, 0L)
        } else {
            Reopen(ReopenKind.DEFERRED, targetWallClockMs, delayMs)
        }
    }

    /** What a deferred reopen should be issued at once its delay has matured. */
    fun deferredTarget(): Long = queuedTargetMs

    /**
     * Records that the reader was told to seek to [targetWallClockMs] from [readerEpoch] at
     * [elapsedMs]. While unacknowledged, [basis] reports this target. The reopen interval runs
     * from here.
     */
    fun onIssued(
        targetWallClockMs: Long,
        readerEpoch: Long,
        elapsedMs: Long,
    ) {
        issuedTargetMs = targetWallClockMs
        issuedEpoch = readerEpoch
        // Queued and issued are set equal, which is what acknowledged() and planPause treat as
        // "sent to the reader".
        queuedTargetMs = targetWallClockMs
        lastReopenElapsedMs = elapsedMs
    }

    /**
     * Issuing a reopen failed; drops the intent so later deltas are not held to its target.
     */
    fun onIssueFailed() {
        // lastReopenElapsedMs is left untouched, so the interval still counts from the last
        // successful issue.
        queuedTargetMs = NO_POSITION
        issuedTargetMs = NO_POSITION
        issuedEpoch = -1L
    }

    /** Routes an end of stream through [TimeshiftControls]; waits while a reopen intent is outstanding. */
    fun planEndOfStream(
        writerAlive: Boolean,
        token: Long,
        tokenWallClockMs: Long,
        snapshot: Snapshot,
    ): EosPlan =
        when (TimeshiftControls.endOfStreamPlan(writerAlive, token, lastEosToken).action) {
            TimeshiftControls.EndOfStream.RELEASE -> EosPlan(EosKind.RELEASE, NO_POSITION, NO_POSITION)
            TimeshiftControls.EndOfStream.WAIT -> EosPlan(EosKind.WAIT, NO_POSITION, NO_POSITION)
            else -> {
                // Called for its housekeeping, so an acknowledged intent no longer forces WAIT.
                basis(snapshot)
                if (hasOutstandingIntent) {
                    EosPlan(EosKind.WAIT, NO_POSITION, NO_POSITION)
                } else {
                    EosPlan(EosKind.REOPEN, token, tokenWallClockMs)
                }
            }
        }

    fun onEndOfStreamIssued(
        token: Long,
        targetWallClockMs: Long,
        readerEpoch: Long,
        elapsedMs: Long,
    ) {
        // The next endOfStreamPlan call receives this token as the previous one.
        lastEosToken = token
        onIssued(targetWallClockMs, readerEpoch, elapsedMs)
    }

    /**
     * Cancels every intent and reopens at the live edge immediately, regardless of the reopen
     * interval, which restarts from [elapsedMs].
     */
    fun goLive(
        newestMs: Long,
        elapsedMs: Long,
    ): Reopen {
        queuedTargetMs = NO_POSITION
        issuedTargetMs = NO_POSITION
        issuedEpoch = -1L
        lastEosToken = NO_POSITION
        // The intent stays outstanding until onIssued records this target, since acknowledgement
        // requires the issued target to match.
        queuedTargetMs = newestMs
        // The interval restarts here, so a requestReopen within minReopenIntervalMs of goLive
        // comes back DEFERRED.
        lastReopenElapsedMs = elapsedMs
        return Reopen(ReopenKind.NOW, newestMs, 0L)
    }

    /**
     * Binds the machine to a stream. Repeating the current owner token keeps the state; any other
     * token resets it.
     */
    fun onStreamPrepared(streamOwnerToken: Long) {
        // NO_OWNER_TOKEN never matches, so binding with it always resets.
        if (streamOwnerToken != NO_OWNER_TOKEN && streamOwnerToken == ownerToken) return
        reset()
        ownerToken = streamOwnerToken
    }

    /** Resets all state and releases the stream binding. */
    fun onTerminalRelease() {
        reset()
        ownerToken = NO_OWNER_TOKEN
    }

    /**
     * Pauses in place, unless a queued target has not been issued yet; that target is then kept
     * so play can resume at it.
     */
    fun planPause(snapshot: Snapshot): PausePlan {
        val currentBasis = basis(snapshot)
        val desired = desiredTargetMs
        // The queued target has already been sent to the reader, so pausing in place is enough.
        val appliedImmediately = desired != NO_POSITION && inFlightTargetMs == desired
        return if (desired == NO_POSITION || appliedImmediately) {
            // pausedWallClockMs is NO_POSITION when the basis is unavailable.
            PausePlan(PauseKind.PAUSE_IN_PLACE, currentBasis.wallClockMs, NO_POSITION)
        } else {
            PausePlan(PauseKind.PAUSE_PRESERVING_TARGET, currentBasis.wallClockMs, desired)
        }
    }

    private fun reset() {
        queuedTargetMs = NO_POSITION
        issuedTargetMs = NO_POSITION
        issuedEpoch = -1L
        lastReopenElapsedMs = NEVER_REOPENED_MS
        lastEosToken = NO_POSITION
    }

    /** True once the reader reports a valid epoch other than the one the queued target was issued from. */
    private fun acknowledged(snapshot: Snapshot): Boolean {
        if (queuedTargetMs == NO_POSITION) return false
        // requestReopen clears the issued target, so an epoch change caused by an earlier issue
        // cannot acknowledge a newer queued target.
        if (issuedTargetMs != queuedTargetMs) return false
        if (snapshot.anchorMs == NO_POSITION) return false
        // An epoch of -1 never acknowledges, because -1 is also the value issuedEpoch holds when
        // nothing has been issued.
        return snapshot.readerEpoch != issuedEpoch && snapshot.readerEpoch != -1L
    }

    /** Remaining wait before another reopen may be issued, zero when none is needed. */
    private fun reopenDelayMs(elapsedMs: Long): Long {
        // Nothing has been issued yet, so there is no interval to wait out.
        if (lastReopenElapsedMs == NEVER_REOPENED_MS) return 0L
        val sinceLastReopenMs = elapsedMs - lastReopenElapsedMs
        if (sinceLastReopenMs >= minReopenIntervalMs) return 0L
        // For example, interval 1_000, last issue at 5_000 and now 5_300 give 700. If elapsed time
        // runs backwards, the result is capped at the full interval.
        return min(max(minReopenIntervalMs - sinceLastReopenMs, 0L), minReopenIntervalMs)
    }
}
