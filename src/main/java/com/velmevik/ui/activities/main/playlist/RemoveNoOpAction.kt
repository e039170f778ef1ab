/*
 * An action that does nothing when invoked and returns Unit.
 */
package com.velmevik.ui.activities.main.playlist

    internal object RemoveNoOpAction : () -> Unit {
        override fun invoke(): Unit = Unit
}
