/*
 * Decides how a web editor's patch to the playlist and library links applies to the current
 * snapshot. resolve first rejects a blank or stale revision. It then normalises and validates each
 * link the patch supplies through PlaylistSourcePolicy. Finally it compares the links with the
 * current values to choose one Result.
 */
package com.velmevik.main.playlist

object WebEditorSourceChange {

    enum class Field { PLAYLIST, LIBRARY }

    class Snapshot(
        val revision: String,
        val playlist: String,
        val library: String
    )

    /**
     * A null link means that field is left as it is.
     */
    class Patch(
        val baseRevision: String,
        val playlist: String? = null,
        val library: String? = null
    )

    sealed class Result {
        object Conflict : Result()
        class Invalid(val field: Field) : Result()
        object Unchanged : Result()
        class LibraryOnly(val library: String) : Result()
        class ReplacePlaylist(val playlist: String, val library: String) : Result()
    }

    fun resolve(current: Snapshot, patch: Patch): Result {
        // A blank current revision or a stale base revision is a conflict.
        if (current.revision.isBlank() || patch.baseRevision != current.revision) {
            return Result.Conflict
        }
        val playlist = patch.playlist?.let(PlaylistSourcePolicy::normaliseLink)
        val library = patch.library?.let(PlaylistSourcePolicy::normaliseLink)
        if (playlist != null && !PlaylistSourcePolicy.acceptsLink(playlist)) {
            return Result.Invalid(Field.PLAYLIST)
        }
        // A library that normalises to an empty string skips validation and still becomes the new
        // value. A playlist is validated even when it is empty.
        if (!library.isNullOrEmpty() && !PlaylistSourcePolicy.acceptsLink(library)) {
            return Result.Invalid(Field.LIBRARY)
        }
        val targetLibrary = library ?: current.library
        // With current playlist A and library B, a patch of (A, C) gives LibraryOnly(C). A patch
        // of (D, C) gives ReplacePlaylist(D, C), and (D, null) gives ReplacePlaylist(D, B).
        return when {
            playlist != null && playlist != current.playlist ->
                Result.ReplacePlaylist(playlist, targetLibrary)
            targetLibrary != current.library ->
                Result.LibraryOnly(targetLibrary)
            else -> Result.Unchanged
        }
    }
}
