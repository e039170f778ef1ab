/*
 * Clock that always reads 0, so every reported elapsedMs is 0 - 0 = 0.
 */
package com.velmevik.main.library.content

internal object ZeroElapsedClock : () -> Long {
    override fun invoke(): Long = 0L
}
