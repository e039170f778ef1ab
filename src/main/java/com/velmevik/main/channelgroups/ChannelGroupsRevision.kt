package com.velmevik.main.channelgroups

import java.util.concurrent.atomic.AtomicLong

/**
 * Process-local monotonic generation for the shared channel-group editor
 * model. Holders of state built from the model can compare this value with
 * the revision they built from and resynchronize when it has moved on.
 */
object ChannelGroupsRevision {

    /**
     * Starts at 0, so state built before any bump records revision 0.
     */
    private val value = AtomicLong()

    @JvmStatic
    fun current(): Long = value.get()

    @JvmStatic
    fun bump() {
        // The value only moves forward, and concurrent bumps are each counted.
        value.incrementAndGet()
    }
}
