/*
 * Outcomes of the start decision made by PlayerStartGate.decide for a player.
 */
package com.velmevik.main.player

enum class PlayerStart {
    DEFER,
    PLAY,
    RESUME_REPLACEMENT,
    HOLD_REPLACEMENT_PAUSE
}
