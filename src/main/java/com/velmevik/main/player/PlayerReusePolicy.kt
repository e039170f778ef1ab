/*
 * Tracks whether a built player can serve a new spec: onBuilt records it, onStreamAttached marks
 * it used, onReleased clears both, and canReuse and why test a spec against it.
 */
package com.velmevik.main.player

class PlayerReusePolicy {

    data class Spec(
        val width: Int,
        val height: Int,
        val backBufferSeekStepMs: Int,
        val inputBitrateKbps: Int,
        val extendedSeekBufferBudget: Boolean,
        val libraryBufferProfile: Boolean
    )

    private var built: Spec? = null
    private var streamAttached: Boolean = false

    fun onBuilt(spec: Spec) {
        built = spec
        streamAttached = false
    }

    fun onStreamAttached() {
        streamAttached = true
    }

    fun onReleased() {
        built = null
        streamAttached = false
    }

    /**
     * Data-class equality checks all six fields, so any change, like width 1920 to 1280, blocks
     * reuse.
     */
    fun canReuse(now: Spec): Boolean = !streamAttached && built == now

    fun why(now: Spec): String = when {
        built == null -> "плеера нет"
        streamAttached -> "плеер уже играл"
        built != now -> "другие параметры буфера: $built -> $now"
        else -> "подходит"
    }
}
