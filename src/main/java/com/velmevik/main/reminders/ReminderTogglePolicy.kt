package com.velmevik.main.reminders

import kotlin.jvm.JvmStatic

/**
 * Pure decision table for toggling a reminder on a programme. [startMs] and [nowMs] are
 * supplied by the caller.
 *
 *  - a past / currently-airing programme (start <= now) is never reminder-able;
 *  - a future programme toggles: SET when there is no reminder, CLEAR when there is.
 */
object ReminderTogglePolicy {

    enum class Action { SET, CLEAR, NONE }

    @JvmStatic
    fun resolve(startMs: Long, nowMs: Long, alreadySet: Boolean): Action = when {
        startMs <= nowMs -> Action.NONE
        alreadySet -> Action.CLEAR
        else -> Action.SET
    }

    /** The bell shows iff a reminder exists for the programme. */
    @JvmStatic
    fun bellVisible(hasReminder: Boolean): Boolean = hasReminder
}
