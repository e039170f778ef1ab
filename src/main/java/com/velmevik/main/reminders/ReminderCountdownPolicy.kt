/*
 * Derives the remaining time, the whole seconds shown, the bar fraction and expiry of a 10-second
 * countdown from elapsed time, and maps remote keys to STAY or SWITCH (null for any other key).
 */
package com.velmevik.main.reminders

import android.view.KeyEvent
import kotlin.jvm.JvmStatic

object ReminderCountdownPolicy {

    const val TOTAL_MS: Long = 10_000L
    const val TICK_MS: Long = 100L

    @JvmStatic
    fun remainingMs(elapsedMs: Long): Long =
        (TOTAL_MS - elapsedMs).coerceIn(0L, TOTAL_MS)

    /**
     * Rounds up: elapsed 9,001 leaves 999 ms, which shows 1; it shows 0 only once expired.
     */
    @JvmStatic
    fun secondsLeft(elapsedMs: Long): Int =
        ((remainingMs(elapsedMs) + 999L) / 1000L).toInt()

    @JvmStatic
    fun barFraction(elapsedMs: Long): Float =
        remainingMs(elapsedMs).toFloat() / TOTAL_MS.toFloat()

    @JvmStatic
    fun expired(elapsedMs: Long): Boolean = remainingMs(elapsedMs) <= 0L

    enum class Action { STAY, SWITCH }

    @JvmStatic
    fun onKey(keyCode: Int): Action? = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_BACK -> Action.STAY
        KeyEvent.KEYCODE_DPAD_RIGHT -> Action.SWITCH
        else -> null
    }
}
