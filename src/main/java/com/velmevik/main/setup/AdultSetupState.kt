/*
 * Maps the lock state to the actions offered and their marks: unlocked offers two CHECK choices,
 * locked two CHEVRON entries, and showsContinue is true only when no CHECK action is listed, here
 * when locked.
 */
package com.velmevik.main.setup

object AdultSetupState {

    enum class Mark { CHECK, CHEVRON }

    enum class Action { LOCK_WITH_PIN, LEAVE_OPEN, CHANGE_PIN, REMOVE_LOCK }

    @JvmStatic
    fun availableActions(locked: Boolean): List<Action> =
        if (locked) listOf(Action.CHANGE_PIN, Action.REMOVE_LOCK)
        else listOf(Action.LOCK_WITH_PIN, Action.LEAVE_OPEN)

    @JvmStatic
    fun markOf(action: Action): Mark = when (action) {
        Action.LOCK_WITH_PIN, Action.LEAVE_OPEN -> Mark.CHECK
        Action.CHANGE_PIN, Action.REMOVE_LOCK -> Mark.CHEVRON
    }

    @JvmStatic
    fun showsContinue(locked: Boolean): Boolean =
        availableActions(locked).none { markOf(it) == Mark.CHECK }
}
