/*
 * Picks a start action: defer without a player, play without replacement state, otherwise hold or
 * resume depending on pause.
 */
package com.velmevik.main.player

import kotlin.jvm.JvmStatic

object PlayerStartGate {

    @JvmStatic fun decide(player: PlayerStartState?): PlayerStart = when {
        player == null -> PlayerStart.DEFER
        !player.hasReplacementState() -> PlayerStart.PLAY
        player.isPause() -> PlayerStart.HOLD_REPLACEMENT_PAUSE
        else -> PlayerStart.RESUME_REPLACEMENT
    }
}
