package com.velmevik.ui.activities.main.home

import android.content.Context
import com.velmevik.main.playlist.PlaylistClaimPayload
import com.velmevik.main.playlist.PlaylistQrFileImport

/**
 * Stages a playlist file sent from the phone: the bytes must match the claim's size and hash and
 * parse as M3U before they are written; null when they don't or the write fails.
 */
internal class FileImportTask(
    private val bytes: ByteArray,
    private val claim: PlaylistClaimPayload.FileClaim,
    private val context: Context,
) {
    fun run(): PlaylistQrFileImport.Candidate? =
        if (PlaylistQrFileImport.verify(bytes, claim)) PlaylistQrFileImport.writeCandidate(context, bytes) else null
}
