/*
 * Decides a firing reminder's outcome; the checks run in order, so an unknown channel or an ended
 * programme skips even on the current channel.
 */
package com.velmevik.main.reminders

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object ReminderFirePolicy {

    @JvmField
    val PLATE_MS: Long = 10_000L

    enum class Outcome { PLATE, CARD, SKIP }

    @JvmStatic
    fun resolve(
        reminderChannelId: Int,
        currentChannelId: Int,
        stopMs: Long,
        nowMs: Long,
        channelKnown: Boolean,
    ): Outcome = when {
        !channelKnown -> Outcome.SKIP
        nowMs >= stopMs -> Outcome.SKIP
        reminderChannelId == currentChannelId -> Outcome.PLATE
        else -> Outcome.CARD
    }
}
