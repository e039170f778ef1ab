package com.velmevik.ui.activities.main.playlist.channels

import android.app.Activity

import com.velmevik.main.dto.TVProgramItem
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.reminders.Reminder
import com.velmevik.main.reminders.ReminderScheduler
import com.velmevik.main.reminders.ReminderStore
import com.velmevik.main.reminders.ReminderTogglePolicy

/**
 * Bridges the program-reminder store/scheduler to the Live guide rows: the key set lets each
 * program row show a bell, and [toggle] sets or removes the reminder of a program.
 */
object LiveReminders {
    /** Keys of all stored reminders, as built by [Reminder.key]. */
    @JvmStatic
    fun keys(now: Long): Set<String> {
        // A set, so reminders sharing a key collapse into one entry.
        val keys = HashSet<String>()
        for (reminder in ReminderStore.all(now)) {
            keys.add(reminder.key)
        }
        return keys
    }

    @JvmStatic
    fun has(keys: Set<String>, program: TVProgramItem?): Boolean =
        program != null && Reminder.key(program.channelId, program.start) in keys

    /** Toggle the reminder of the programme on [program] and (un)schedule it. Returns what happened. */
    @JvmStatic
    fun toggle(
        act: Activity?,
        program: TVProgramItem?,
        hasReminder: Boolean,
        now: Long
    ): ReminderTogglePolicy.Action {
        if (program == null) return ReminderTogglePolicy.Action.NONE
        val action = ReminderTogglePolicy.resolve(program.start, now, hasReminder)
        // Without an activity nothing is stored or scheduled, but the resolved action is still
        // returned.
        if (action == ReminderTogglePolicy.Action.NONE || act == null) return action
        if (action == ReminderTogglePolicy.Action.SET) {
            val reminder = Reminder(
                program.channelId,
                ChannelsManager.shared()
                    .getChannelById(program.channelId)?.title ?: program.channelName,
                program.title,
                program.start,
                program.stop
            )
            ReminderStore.add(reminder, now)
            ReminderScheduler.schedule(act, reminder)
        } else {
            // The reminder is looked up before removal so its scheduled alarm can be canceled.
            // After remove it could no longer be found.
            ReminderStore.find(program.channelId, program.start, now)?.also {
                ReminderScheduler.cancel(act, it)
            }
            ReminderStore.remove(program.channelId, program.start, now)
        }
        return action
    }
}
