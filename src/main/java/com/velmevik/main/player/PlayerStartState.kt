/*
 * The two player queries PlayerStartGate.decide reads to pick a start action.
 */
package com.velmevik.main.player

interface PlayerStartState {
    fun hasReplacementState(): Boolean
    fun isPause(): Boolean
}
