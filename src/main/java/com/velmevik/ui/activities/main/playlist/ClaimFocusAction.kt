/*
 * An action that does nothing when invoked and returns Unit.
 */
package com.velmevik.ui.activities.main.playlist

    internal object ClaimFocusAction : () -> Unit {
        override fun invoke(): Unit = Unit
}
