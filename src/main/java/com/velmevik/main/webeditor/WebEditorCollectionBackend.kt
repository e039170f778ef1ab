/*
 * Declares a closable backend that lists collection entries and applies a patch asynchronously,
 * delivering a result and an optional notice through a callback.
 */
package com.velmevik.main.webeditor

internal interface WebEditorCollectionBackend : AutoCloseable {

    class Outcome(val result: WebEditorSourceBackend.Result, val notice: String?)

    fun entries(): List<WebEditorSourceDocument.CollectionEntry>

    fun apply(
        patch: WebEditorSourceDocument.CollectionPatch,
        deadlineElapsedMs: Long,
        done: (Outcome) -> Unit
    )

    override fun close()
}
