/*
 * Abstracts an editable source: snapshot reads its current content and kind, apply submits a patch
 * with an elapsed-time deadline and reports a Result through a callback, and cancel and close stop
 * work.
 */
package com.velmevik.main.webeditor

import com.velmevik.main.playlist.WebEditorSourceChange

internal interface WebEditorSourceBackend : AutoCloseable {
  enum class Result {
    APPLIED,
    UNCHANGED,
    CONFLICT,
    INVALID,
    FAILED,
    EXPIRED,
    CANCELLED,
  }

  class State(
    val source: WebEditorSourceChange.Snapshot,
    val kind: WebEditorSourceDocument.SourceKind,
  )

  fun snapshot(): State?

  fun apply(
    patch: WebEditorSourceChange.Patch,
    deadlineElapsedMs: Long,
    done: (Result) -> Unit,
  )

  fun cancel()

  override fun close()
}
