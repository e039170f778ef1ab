/*
 * Checks received playlist bytes against a claimed size, a SHA-256 digest and an M3U shape. It
 * then stores accepted bytes as a uniquely named file in app storage and returns a Candidate that
 * can later delete that file.
 */
package com.velmevik.main.playlist

import android.content.Context
import com.velmevik.main.M3uListPolicy
import java.io.File
import java.security.MessageDigest
import java.util.UUID

object PlaylistQrFileImport {

    /**
     * Size is compared first, so the hash and the parse run only on a matching length. Hex case is
     * ignored because sha256 produces lowercase.
     */
    fun verify(bytes: ByteArray, claim: PlaylistClaimPayload.FileClaim): Boolean =
        bytes.size.toLong() == claim.bytes &&
            sha256(bytes).equals(claim.sha256, ignoreCase = true) &&
            isPlayableM3u(bytes)

    fun writeCandidate(context: Context, bytes: ByteArray): Candidate? {
        val dir = context.filesDir ?: return null
        val id = UUID.randomUUID().toString()
        val partial = File(dir, "niceplayer-qr-$id.part")
        val target = File(dir, "niceplayer-qr-$id.m3u")
        return try {
            partial.outputStream().use { it.write(bytes) }
            // Bytes are written to a .part file and then renamed, so the .m3u path appears only
            // once the write has finished. A failed rename gives null.
            if (partial.renameTo(target)) Candidate(target.absolutePath) else null
        } catch (_: Exception) {
            null
        } finally {
            if (partial.exists()) partial.delete()
        }
    }

    fun isPlayableM3u(bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) return false
        val lines = bytes.toString(Charsets.UTF_8)
            .removePrefix("\uFEFF")
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()
        val firstLine = lines.firstOrNull() ?: return false
        return firstLine.startsWith("#EXTM3U") &&
            (firstLine.length == 7 || firstLine[7].isWhitespace()) &&
            M3uListPolicy.parse(lines).items.isNotEmpty()
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }

    data class Candidate(val path: String) {
        fun discard(): Boolean = File(path).delete()
    }
}
