/*
 * Adapts an imported document file to the staged-commit ownership contract. It caches the prepared
 * ownership from prepare until either complete or rollback clears it.
 */
package com.velmevik.main.playlist

/**
 * Staged-file ownership over an imported document file.
 */
class PlaylistDocumentFileOwnership(
    private val imported: PlaylistDocumentImport.ImportedFile,
) : PlaylistStagedFileOwnership {

    override val path: String
        get() = imported.file.path

    private var prepared: PlaylistDocumentImport.ImportedFile.PreparedOwnership? = null

    override fun prepare(): Boolean {
        if (prepared != null) return true
        prepared = imported.prepareForStagedCommit()
        return prepared != null
    }

    override fun complete() {
        // complete needs a successful prepare first; otherwise error throws IllegalStateException.
        val ownership = prepared ?: error("document_ownership_not_prepared")
        ownership.complete()
        prepared = null
    }

    override fun rollback() {
        val ownership = prepared
        prepared = null
        // The field is cleared before acting. When nothing was prepared, the imported file is
        // discarded directly.
        if (ownership != null) ownership.rollback() else imported.discard()
    }
}
