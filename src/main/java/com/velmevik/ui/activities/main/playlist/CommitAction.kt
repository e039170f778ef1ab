/*
 * Wraps a commit function as a plain action and discards its return value.
 */
package com.velmevik.ui.activities.main.playlist

    internal class CommitAction(private val commit: () -> Any) : () -> Unit {
        override fun invoke() { commit() }
}
