/*
 * Chooses where leaving the library goes; the back stack depth is ignored and the result is always
 * APP_EXIT.
 */
package com.velmevik.main.start

internal object LibraryExit {
    enum class Destination {
        APP_EXIT,
    }

    @JvmStatic
    fun destination(backStackDepth: Int): Destination = Destination.APP_EXIT
}
