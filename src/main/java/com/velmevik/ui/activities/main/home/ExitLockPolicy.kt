package com.velmevik.ui.activities.main.home

import kotlin.jvm.JvmStatic

/**
 * ExitLockPolicy decides what happens when the user asks to leave the
 * application.
 */
object ExitLockPolicy {

    /** The stored values of the exit lock setting. */
    const val STORED_ON = 1
    /**
     * Any value other than STORED_ON, including an unset one, counts as off.
     */
    const val STORED_OFF = 2

    /** What the exit attempt must do. */
    enum class ExitAction {
        /** Leave the application (the lock is off). */
        CLOSE,

        /** Ask for the password. */
        ASK_FOR_PASSWORD,

        /** Ignore the exit attempt (the lock is on without a password). */
        IGNORE
    }

    /** True when the exit lock is switched on. */
    @JvmStatic
    fun isEnabled(storedValue: Int): Boolean = storedValue == STORED_ON

    /**
     * Resolves what an exit attempt must do for the configured lock and
     * for whether a password is set.
     */
    @JvmStatic
    fun exitAction(storedValue: Int, hasPassword: Boolean): ExitAction {
        return when {
            // The lock is checked first, so with it off a password never matters. With it on and
            // no password, the exit is ignored instead of asked for.
            !isEnabled(storedValue) -> ExitAction.CLOSE
            hasPassword -> ExitAction.ASK_FOR_PASSWORD
            else -> ExitAction.IGNORE
        }
    }
}
