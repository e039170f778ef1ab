/*
 * begin and invalidate both bump one counter, so a ticket from begin stays current only until the
 * next bump.
 */
package com.velmevik.main.library.content

import java.util.function.Consumer

class LibraryContentRequestGate {
    private var generation = 0L

    @Synchronized
    fun begin(): Long {
        generation += 1L
        return generation
    }

    @Synchronized
    fun invalidate() {
        generation += 1L
    }

    @Synchronized
    private fun isCurrent(ticket: Long): Boolean = generation == ticket

    fun presentFailure(ticket: Long, post: Consumer<Runnable>, present: Runnable) {
        if (!isCurrent(ticket)) return
        // Rechecked when the posted task runs, because a newer begin may come first.
        post.accept(Runnable { if (isCurrent(ticket)) present.run() })
    }
}
