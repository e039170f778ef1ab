package com.velmevik.ui.activities.main.home

/**
 * Hands out tokens for QR login callbacks. Each begin or cancel rotates the
 * token so callbacks holding an older one are no longer accepted.
 */
class PlaylistQrCallbackGate {
    private var generation = 0L

    fun begin(): Long {
        generation += 1
        return generation
    }

    fun cancel() {
        generation += 1
    }

    /**
     * Example: begin returns 1, cancel moves to 2, so token 1 is then refused.
     */
    fun accepts(token: Long): Boolean = token == generation
}
