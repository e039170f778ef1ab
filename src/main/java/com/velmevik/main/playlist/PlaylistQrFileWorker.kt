/*
 * Runs candidate production on the given executor and posts the result to receiveResult through
 * dispatchMain.
 */
package com.velmevik.main.playlist

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

class PlaylistQrFileWorker(
    private val executor: Executor,
    private val dispatchMain: (Runnable) -> Unit,
) {
    fun submit(
        produceCandidate: () -> PlaylistQrFileImport.Candidate?,
        receiveResult: (PlaylistQrFileImport.Candidate?) -> Unit,
    ) {
        val deliver: (PlaylistQrFileImport.Candidate?) -> Unit = { candidate ->
            dispatchMain(Runnable { receiveResult(candidate) })
        }
        try {
            executor.execute {
                // An exception from produceCandidate becomes null, so the receiver still gets a
                // result.
                deliver(runCatching(produceCandidate).getOrDefault(null))
            }
        } catch (_: RejectedExecutionException) {
            // If the executor rejects the task, null is delivered at once from the calling thread,
            // still through dispatchMain.
            deliver(null)
        }
    }
}
