/*
 * Adapts a QR Candidate to staged-file ownership: prepare and complete do no work, and rollback
 * deletes the file.
 */
package com.velmevik.main.playlist

class PlaylistQrFileOwnership(private val candidate: PlaylistQrFileImport.Candidate) : PlaylistStagedFileOwnership {
    override val path: String
        get() = candidate.path
    override fun prepare(): Boolean = true
    override fun complete() = Unit
    override fun rollback() {
        candidate.discard()
    }
}
