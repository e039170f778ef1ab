/*
 * Fetches posters one at a time through a pluggable Runner. submit() queues new keys and pump()
 * starts the head task outside the lock. The finish() call receives the generation captured when
 * that task started. The generation counter, bumped by cancel() and by
 * resetForNewCatalogVersion(), makes finish() ignore results from tasks started before the bump.
 * pending, fetched, running and the generations are shared, and every change to them happens under
 * lock.
 */
package com.velmevik.main.library.cache

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Runs poster downloads one at a time. A poster already fetched for this catalog version is not
 * queued again; a failed one is retried once. cancel() drops the waiting tasks, and a task that
 * finishes after a cancel no longer counts.
 */
class LibraryPrefetchQueue(private val runner: Runner) {

    fun interface Runner {
        fun start(task: LibraryPrefetchTask, done: (Boolean) -> Unit)
    }

    private val lock = Any()
    private val pending = ArrayDeque<LibraryPrefetchTask>()
    private val fetched = HashSet<String>()
    private var running: LibraryPrefetchTask? = null
    /**
     * The generation that running was started under. submit compares it with generation to tell a
     * current run from one already cancelled.
     */
    private var runningGeneration = 0
    private var generation = 0

    fun submit(plan: LibraryPrefetchPlan) {
        synchronized(lock) {
            // A key is skipped if already fetched, already pending, or running in the current
            // generation. After a cancel, a still-running old task no longer blocks the same key
            // from being queued again.
            plan.posters.map(::LibraryPrefetchTask)
                .filter { task -> task.key !in fetched && (task.key != running?.key || runningGeneration != generation) && pending.none { it.key == task.key } }
                .forEach(pending::addLast)
        }
        // Called after releasing the lock, because pump takes the lock itself and then starts the
        // runner outside it.
        pump()
    }

    fun cancel() = synchronized(lock) {
        // Invalidates any task already running, so its later finish() neither marks it fetched nor
        // requeues it.
        generation += 1
        pending.clear()
    }

    fun resetForNewCatalogVersion() = synchronized(lock) {
        generation += 1
        pending.clear()
        // Also forgets fetched keys, so every poster of the new version can be queued again.
        fetched.clear()
    }

    internal fun finish(task: LibraryPrefetchTask, gen: Int, success: Boolean) {
        synchronized(lock) {
            // Cleared even for a stale task, so the queue can start the next one instead of
            // staying blocked.
            if (running == task) running = null
            if (gen != generation) return@synchronized
            // A failure is requeued at the back only while attempt is below MAX_RETRIES, so other
            // posters run before the retry.
            if (success) fetched.add(task.key)
            else if (task.attempt < MAX_RETRIES) pending.addLast(task.retry())
        }
        pump()
    }

    private fun pump() {
        val next = Ref.ObjectRef<LibraryPrefetchTask>()
        val gen = Ref.IntRef()
        synchronized(lock) {
            // At most one task runs at a time; a call while one runs does nothing, and finish()
            // pumps again later.
            if (running != null) return
            next.element = pending.removeFirstOrNull() ?: return
            gen.element = generation
            runningGeneration = generation
            running = next.element
        }
        // The runner starts outside the lock, so submit, cancel and finish calls are not held up
        // while a download is being started.
        runner.start(next.element, LibraryPrefetchQueuePumpCallback(AtomicBoolean(false), this, next, gen))
    }

    private companion object {
        const val MAX_RETRIES = 1
    }
}
