/*
 * Forwards a prefetch task's completion to the queue at most once, reading the task and generation
 * from shared holders when called, so values set after construction are used.
 */
package com.velmevik.main.library.cache

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/** Completion hook that advances the queue exactly once per started task. */
internal class LibraryPrefetchQueuePumpCallback(
    private val finished: AtomicBoolean,
    private val queue: LibraryPrefetchQueue,
    private val next: Ref.ObjectRef<LibraryPrefetchTask>,
    private val gen: Ref.IntRef,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // Only the first caller flips the flag; repeated or concurrent reports are dropped.
        if (finished.compareAndSet(false, true)) {
            queue.finish(next.element, gen.element, success)
        }
    }
}
