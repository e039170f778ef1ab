/*
 * Chooses what a left or right arrow press does in the settings drawer, checking the cases in a
 * fixed order.
 */
package com.velmevik.ui.activities.main.settings.drawer

object SettingsArrowIntent {

    enum class Direction { LEFT, RIGHT }

    enum class Intent { MOVE, OPEN, POP, NONE }

    @JvmStatic
    fun of(
        direction: Direction,
        hasNeighbourAhead: Boolean,
        hasNeighbourBehind: Boolean,
        atRoot: Boolean,
        actionable: Boolean
    ): Intent = when {
        // A neighbour in the pressed direction always wins, whatever the other flags are.
        hasNeighbourAhead -> Intent.MOVE
        direction == Direction.RIGHT -> if (hasNeighbourBehind || !actionable) Intent.NONE else Intent.OPEN
        // Only a left press reaches here: at the root it does nothing, and anywhere else it pops.
        atRoot -> Intent.NONE
        else -> Intent.POP
    }
}
