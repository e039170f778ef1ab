package com.velmevik.main.db

/**
 * Chooses how to write a settings value from the one already stored: no stored value means INSERT,
 * an equal stored value means SKIP, and anything else means UPDATE.
 */
object SettingsWritePlan {

    enum class Action { INSERT, UPDATE, SKIP }

    @JvmStatic
    fun of(current: String?, value: String): Action = when (current) {
        null -> Action.INSERT
        // Matches when current equals value, so an identical value is not rewritten.
        value -> Action.SKIP
        else -> Action.UPDATE
    }
}
