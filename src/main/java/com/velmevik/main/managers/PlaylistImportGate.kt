package com.velmevik.main.managers

import android.os.SystemClock

/**
 * Tracks the current playlist import request. Starting a request replaces the
 * previous one, and every check and commit runs under a single lock, so an
 * outdated, cancelled or expired request can never replace the playlist.
 */
class PlaylistImportGate(
    private val nowElapsedRealtimeMs: () -> Long = SystemClock::elapsedRealtime
) {
    /**
     * A blank kind fails construction with IllegalArgumentException.
     */
    data class Source(val kind: String, val locator: String) {
        init { require(kind.isNotBlank()) }
    }

    fun interface Replacement { fun replace(): Boolean }
    interface CommitAction {
        /**
         * Called under the gate lock before the replacement runs. An exception
         * rolls back and propagates.
         */
        fun committed()

        /**
         * Called after a successful replacement, before the request is marked
         * committed. False rolls back and leaves the request uncommitted.
         */
        fun finalizeAcceptance(): Boolean = true

        /**
         * Called last, after the after-acceptance callback, while the gate lock
         * is still held.
         */
        fun publish() {}

        /**
         * Called right after the request is marked committed, while the gate
         * lock is still held.
         */
        fun complete() {}

        /**
         * The operation did not commit.
         */
        fun rollback() {}
    }

    /** One import attempt. The gate compares requests by identity, not by their fields. */
    class Request(
        val source: Source,
        val owner: String,
        internal val deadlineElapsedRealtimeMs: Long,
        internal val commitAction: CommitAction?
    ) {
        /**
         * Both flags change only under the gate lock, and a request is never both cancelled and
         * committed: cancel refuses committed requests and commit refuses cancelled ones.
         */
        internal var cancelled = false
        internal var committed = false

        /** A regular refresh can join only a request without a commit action and with the same deadline. */
        fun canJoinRegularRefresh(deadlineElapsedRealtimeMs: Long): Boolean =
            commitAction == null && this.deadlineElapsedRealtimeMs == deadlineElapsedRealtimeMs

        fun hasStagedAcceptance(): Boolean = commitAction != null

        /** Once a request is committed, it stays committed. */
        fun hasCommitted(): Boolean = committed
    }

    private var current: Request? = null
    private val lock = Any()

    /**
     * Makes a new request current; the previous request can no longer commit.
     * A deadline of zero or less never expires.
     */
    fun start(
        source: Source,
        owner: String,
        deadlineElapsedRealtimeMs: Long = 0L,
        commitAction: CommitAction? = null
    ): Request = synchronized(lock) {
        // The previous request's flags are left as they were; it stops being current only because
        // current now points elsewhere.
        Request(source, owner, deadlineElapsedRealtimeMs, commitAction).also {
            current = it
        }
    }

    fun cancel(request: Request): Boolean = synchronized(lock) {
        when {
            // Stale, expired, already cancelled and committed requests all return false here.
            !isCurrentLocked(request) || request.committed -> false
            else -> {
                request.cancelled = true
                true
            }
        }
    }

    fun isCurrent(request: Request): Boolean = synchronized(lock) {
        isCurrentLocked(request)
    }

    fun commit(request: Request, replacement: Replacement): Boolean =
        commit(request, replacement, null)

    fun commit(request: Request, replacement: Replacement, afterAcceptance: Runnable?): Boolean =
        synchronized(lock) {
            // A second commit of the same request, or a commit after the deadline, is refused
            // before any hook runs.
            if (!isCurrentLocked(request) || request.committed) return@synchronized false
            val action = request.commitAction
            // A failing hook rolls back before rethrowing.
            try {
                action?.committed()
            } catch (error: RuntimeException) {
                action?.rollback()
                throw error
            }
            // A failing replacement rolls back as well.
            val replaced = try {
                replacement.replace()
            } catch (error: RuntimeException) {
                action?.rollback()
                throw error
            }
            if (!replaced) {
                action?.rollback()
                return@synchronized false
            }
            val finalized = try {
                // Without a commit action, acceptance always succeeds.
                action?.finalizeAcceptance() ?: true
            } catch (error: RuntimeException) {
                action?.rollback()
                throw error
            }
            if (!finalized) {
                action?.rollback()
                return@synchronized false
            }
            // From here on cancel can no longer win the request.
            request.committed = true
            // Failures after this point do not roll back: the request stays committed.
            action?.complete()
            // The replacement has already happened here, so a throw from the callback or publish
            // leaves the playlist replaced and the request committed.
            try {
                afterAcceptance?.run()
                action?.publish()
            } catch (error: RuntimeException) {
                throw error
            }
            true
        }

    /** Runs [block] under the gate lock. */
    fun <T> exclusive(block: () -> T): T = synchronized(lock) { block() }

    fun finish(request: Request) {
        synchronized(lock) {
            // Only the current request clears current, so finishing an outdated request cannot
            // drop a newer one. A finished request is no longer current, but isCommitted still
            // reports its flag.
            if (current === request) current = null
        }
    }

    /**
     * Cancels the current request unless it already committed. Returns true if
     * it committed, false if this call cancelled it, and null if it is not
     * current or was already cancelled.
     */
    fun cancelOrObserveCommitted(request: Request): Boolean? = synchronized(lock) {
        when {
            // The deadline is not checked here, so an expired uncommitted request that is still
            // current is cancelled and returns false.
            current !== request -> null
            request.committed -> true
            request.cancelled -> null
            else -> {
                request.cancelled = true
                false
            }
        }
    }

    /**
     * This does not require the request to be current, so it still answers after finish or after a
     * newer start.
     */
    fun isCommitted(request: Request): Boolean = synchronized(lock) {
        request.committed
    }

    /**
     * A committed request stays current past its deadline. The comparison is strict: with deadline
     * 5000 and now 5000 the request has expired.
     */
    private fun isCurrentLocked(request: Request): Boolean =
        current === request && !request.cancelled && (
            request.committed || request.deadlineElapsedRealtimeMs <= 0L ||
                nowElapsedRealtimeMs() < request.deadlineElapsedRealtimeMs
        )

    companion object {
        // The static helpers below all act on this one shared gate, which reads
        // SystemClock.elapsedRealtime.
        private val production = PlaylistImportGate()

        @JvmStatic
        fun begin(
            source: Source,
            owner: String,
            deadlineElapsedRealtimeMs: Long,
            commitAction: CommitAction?
        ): Request = production.start(source, owner, deadlineElapsedRealtimeMs, commitAction)

        @JvmStatic
        fun cancelProduction(request: Request): Boolean = production.cancel(request)

        @JvmStatic
        fun cancelOrObserveCommittedProduction(request: Request): Boolean? =
            production.cancelOrObserveCommitted(request)

        @JvmStatic
        fun isCommittedProduction(request: Request): Boolean = production.isCommitted(request)

        @JvmStatic
        fun isCurrentProduction(request: Request): Boolean = production.isCurrent(request)

        @JvmStatic
        fun persist(request: Request, replacement: Replacement): Boolean =
            production.commit(request, replacement)

        @JvmStatic
        fun persist(request: Request, replacement: Replacement, afterAcceptance: Runnable?): Boolean =
            production.commit(request, replacement, afterAcceptance)

        @JvmStatic
        fun finishProduction(request: Request) {
            production.finish(request)
        }

        @JvmStatic
        fun <T> exclusiveProduction(block: () -> T): T = production.exclusive(block)
    }
}
