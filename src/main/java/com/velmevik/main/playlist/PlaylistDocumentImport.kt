package com.velmevik.main.playlist

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.annotation.VisibleForTesting
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic
import kotlin.text.Charsets

/**
 * Copies one user-selected playlist document into app-private storage. The bytes stream through
 * a `.part` temporary that is renamed into place only when the content starts with an `#EXTM3U`
 * header and stays within [LIMIT_BYTES]; every other exit removes the temporary and the target.
 */
object PlaylistDocumentImport {

    /** Upper bound on an imported playlist's size (20 MiB). */
    @VisibleForTesting
    internal val LIMIT_BYTES: Long = 20L * 1024L * 1024L

    private const val DIR = "playlists"
    private const val PREFIX = "playlist-"
    private const val EXT = ".m3u"
    private const val PART = ".part"

    /** Suffix of the marker that keeps a settled playlist file from being swept. */
    private const val KEEP = ".keep"
    private const val CHUNK = 8 * 1024

    /** Cap on the length of a name returned by [sanitise]; longer names keep their tail. */
    private const val MAX_NAME = 120
    private const val FALLBACK_NAME = "playlist"

    /**
     * Creates the `.keep` marker, returning whether it exists. Replaceable so tests can force
     * failures and exercise cleanup.
     */
    @VisibleForTesting
    internal var markerWrite: (File) -> Boolean = { marker ->
        marker.isFile || marker.createNewFile()
    }

    /**
     * Paths this process is currently writing. [sweep] never deletes these, so a concurrent
     * cleanup cannot remove a file mid-import.
     */
    private val writing: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** Imported files not yet handed over or discarded; [sweep] keeps them. */
    private val owned: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** Pre-check on a reported name; the header check decides. */
    @JvmStatic
    fun acceptsDisplayName(name: String?): Boolean = PlaylistSourcePolicy.isPlaylistFile(name)

    /** Why an import failed. */
    enum class Reason { UNSUPPORTED_TYPE, EMPTY, UNREADABLE, TOO_LARGE, INVALID, CANCELLED }

    /** The cached snapshot together with the name and origin the library needs. */
    class ImportedFile(
        val file: File,
        /** Sanitised provider name, or a fallback. */
        val displayName: String,
        /** The source URI as a string. */
        val origin: String,
    ) {
        private val settled = AtomicBoolean(false)

        /**
         * Writes the `.keep` marker and checks that the file still exists. Takes effect only as
         * the first settlement across prepare/accept/discard. On failure the marker and file are
         * removed, ownership is dropped and null is returned.
         */
        internal fun prepareForStagedCommit(): PreparedOwnership? {
            // One flag serves prepare, accept and discard, so only the first of them on this
            // snapshot has any effect; later calls return null or do nothing.
            if (!settled.compareAndSet(false, true)) return null
            val marker = File(file.parentFile, file.name + KEEP)
            val durable = try {
                // The marker is created before the existence check; if the file has vanished, the
                // marker is removed below.
                markerWrite(marker) && file.exists()
            } catch (_: Exception) {
                false
            }
            if (!durable) {
                try {
                    marker.delete()
                    file.delete()
                } catch (_: Exception) {
                } finally {
                    // Ownership is dropped even if a delete throws, so sweep can reclaim whatever
                    // is left.
                    owned.remove(file.path)
                }
                return null
            }
            return PreparedOwnership(this)
        }

        /**
         * Convenience for the common two-step caller: prepare, and settle immediately. Returns
         * whether the snapshot became durable; false once any settlement already ran.
         */
        fun accept(): Boolean {
            val prepared = prepareForStagedCommit() ?: return false
            prepared.complete()
            return true
        }

        /** Removes the marker and then the file, if no settlement ran before. */
        fun discard() {
            if (!settled.compareAndSet(false, true)) return
            try {
                File(file.parentFile, file.name + KEEP).delete()
                file.delete()
            } catch (_: Exception) {
            } finally {
                owned.remove(file.path)
            }
        }

        /** Second step of a staged settlement: [complete] keeps the file, [rollback] removes it. */
        class PreparedOwnership internal constructor(private val imported: ImportedFile) {
            /**
             * Separate from the snapshot's flag, so complete and rollback together act at most
             * once.
             */
            private val finished = AtomicBoolean(false)

            fun complete() {
                if (finished.compareAndSet(false, true)) {
                    // From here only the marker keeps sweep from deleting the file.
                    owned.remove(imported.file.path)
                }
            }

            fun rollback() {
                if (!finished.compareAndSet(false, true)) return
                try {
                    // The marker goes first: if the file delete then fails, the file is left
                    // unmarked and unowned, so sweep reclaims it.
                    File(imported.file.parentFile, imported.file.name + KEEP).delete()
                    imported.file.delete()
                } catch (_: Exception) {
                } finally {
                    owned.remove(imported.file.path)
                }
            }
        }
    }

    /** Outcome of [import]; [Result.Failure] carries only the reason, never a URI. */
    sealed class Result {
        data class Success(val value: ImportedFile) : Result()
        data class Failure(val reason: Reason) : Result()
    }

    /** Cancels an import in flight. */
    class Handle {
        @Volatile
        private var stopped = false

        fun cancel() {
            stopped = true
        }

        val cancelled: Boolean
            get() = stopped
    }

    /**
     * Admits [uri], or returns why. [executor] runs the copy. The callback runs exactly once, on
     * the executor's thread (or the caller's if the executor rejects the task): a success whose
     * snapshot the caller must [ImportedFile.accept] or [ImportedFile.discard], or a failure
     * carrying no managed file.
     */
    @JvmStatic
    fun import(
        context: Context,
        uri: Uri,
        executor: Executor,
        callback: (Result) -> Unit,
    ): Handle {
        val handle = Handle()
        val delivered = AtomicBoolean(false)
        // The compare-and-set guarantees a single callback across the normal path, the backstop
        // and the rejection path.
        fun deliver(result: Result) {
            if (delivered.compareAndSet(false, true)) callback(result)
        }
        try {
            executor.execute {
                try {
                    val result = try {
                        copy(context, uri, handle)
                    } catch (_: Exception) {
                        Result.Failure(Reason.UNREADABLE)
                    }
                    // Cancellation can land after copy returned Success; discarding here means no
                    // adoptable file is left behind.
                    if (handle.cancelled && result is Result.Success) {
                        // Cancelled after a successful copy: nothing may stay adoptable.
                        result.value.discard()
                        deliver(Result.Failure(Reason.CANCELLED))
                    } else {
                        deliver(result)
                    }
                } finally {
                    // Backstop for worker death (OutOfMemoryError and friends are not Exceptions);
                    // the compare-and-set makes this a no-op after any normal delivery.
                    deliver(Result.Failure(Reason.UNREADABLE))
                }
            }
        } catch (_: RejectedExecutionException) {
            // Rejection delivers synchronously on the caller's thread, before import returns the
            // handle.
            deliver(Result.Failure(Reason.UNREADABLE))
        }
        return handle
    }

    /** Blocking, uncancellable copy; call off the main thread. */
    @JvmStatic
    fun copy(context: Context, uri: Uri): Result = copy(context, uri, Handle())

    internal fun copy(context: Context, uri: Uri, handle: Handle): Result {
        // A handle cancelled before start fails without touching storage.
        if (handle.stopped()) return Result.Failure(Reason.CANCELLED)

        val resolver: ContentResolver
        val dir: File
        try {
            resolver = context.contentResolver
            dir = File(context.filesDir, DIR)
            if (!dir.isDirectory && !dir.mkdirs()) return Result.Failure(Reason.UNREADABLE)
        } catch (_: Exception) {
            return Result.Failure(Reason.UNREADABLE)
        }

        val reported: String?
        try {
            reported = sanitise(displayName(resolver, uri))
        } catch (_: Exception) {
            return Result.Failure(Reason.UNREADABLE)
        }
        // OpenableColumns is provider-controlled and optional: a provider that reports a
        // non-playlist name is a positive rejection, while an absent one falls through to the
        // stream's own signature rather than failing before reading a byte.
        if (reported != null && !acceptsDisplayName(reported)) {
            return Result.Failure(Reason.UNSUPPORTED_TYPE)
        }
        // Order of preference: provider name, then the URI's last segment, then the fixed
        // fallback.
        val label = reported ?: sanitise(uri.lastPathSegment) ?: FALLBACK_NAME

        val destination = File(dir, PREFIX + UUID.randomUUID() + EXT)
        val temporary = File(dir, destination.name + PART)
        // Both paths are registered before FileOutputStream creates the temporary, so a concurrent
        // sweep never deletes a file mid-copy.
        writing.add(temporary.path)
        writing.add(destination.path)
        var moved = false
        try {
            val gate = HeaderGate()
            var total = 0L
            // Early returns inside this try still run the finally block, which removes the
            // temporary.
            val input = resolver.openInputStream(uri) ?: return Result.Failure(Reason.UNREADABLE)
            input.use { source ->
                FileOutputStream(temporary).use { output ->
                    val buffer = ByteArray(CHUNK)
                    while (true) {
                        // Checked once per chunk, so cancellation takes effect within one 8 KiB
                        // read.
                        if (handle.stopped()) return Result.Failure(Reason.CANCELLED)
                        val read = source.read(buffer)
                        if (read < 0) break
                        // A zero-length read is skipped rather than treated as end of stream.
                        if (read == 0) continue
                        total += read
                        // Checked before the write, so at most LIMIT_BYTES reach disk; a stream of
                        // exactly 20 MiB (20,971,520 bytes) passes, and one byte more fails.
                        if (total > LIMIT_BYTES) return Result.Failure(Reason.TOO_LARGE)
                        // Feed the header gate, then copy the chunk verbatim.
                        gate.feed(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Called after both streams close; a stream that is exactly "#EXTM3U" with no trailing
            // byte passes only here.
            gate.finish()
            // Checked before the header result, so a zero-byte stream reports EMPTY rather than
            // INVALID.
            if (total == 0L) return Result.Failure(Reason.EMPTY)
            if (!gate.passed) return Result.Failure(Reason.INVALID)
            // The output stream is already closed, so the renamed file holds every written byte.
            if (!temporary.renameTo(destination)) return Result.Failure(Reason.UNREADABLE)
            moved = true
            // Ownership is recorded before the finally block drops the paths from writing, so
            // there is no moment when sweep sees the new file unprotected.
            owned.add(destination.path)
            return Result.Success(ImportedFile(destination, label, uri.toString()))
        } catch (_: Exception) {
            return Result.Failure(Reason.UNREADABLE)
        } finally {
            // Every non-success exit leaves neither a temporary here nor a managed file.
            writing.remove(temporary.path)
            writing.remove(destination.path)
            if (temporary.exists()) temporary.delete()
            // After a successful rename the destination belongs to the returned snapshot and must
            // survive.
            if (!moved && destination.exists()) destination.delete()
        }
    }

    /**
     * isInterrupted reads the flag without clearing it, so interruption stays visible to the
     * executor.
     */
    private fun Handle.stopped(): Boolean = cancelled || Thread.currentThread().isInterrupted

    /**
     * Removes `.part` temporaries that are not being written, `.keep` markers whose playlist file
     * is gone, and playlist files that have no marker and are neither [registered], being written,
     * nor owned by this process.
     */
    internal fun sweep(dir: File, registered: String?) {
        // listFiles returns null when the directory is missing or unreadable; nothing is swept
        // then.
        val entries = dir.listFiles() ?: return
        for (entry in entries) {
            if (!entry.isFile) continue
            val name = entry.name
            // Only files with this module's prefix are ever deleted; anything else in the
            // directory is left alone.
            if (!name.startsWith(PREFIX)) continue
            when {
                name.endsWith(PART) ->
                    if (entry.path !in writing) entry.delete()
                name.endsWith(KEEP) ->
                    // A marker whose partner is gone is a leftover.
                    if (!File(dir, name.dropLast(KEEP.length)).exists()) entry.delete()
                name.endsWith(EXT) -> {
                    val marker = File(dir, name + KEEP)
                    when {
                        // Marked files are kept.
                        marker.exists() -> Unit
                        entry.path == registered -> Unit
                        entry.path in writing -> Unit
                        entry.path in owned -> Unit
                        else -> entry.delete()
                    }
                }
            }
        }
    }

    /**
     * The display name from [OpenableColumns], or null when the provider does not report one.
     * This is provider-controlled text.
     */
    internal fun displayName(resolver: ContentResolver, uri: Uri): String? =
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // A missing column gives -1, and an empty cursor fails moveToFirst; both yield null.
            if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
        }

    /**
     * Reduces a raw file name to one safe path segment: the substring after the final `/` and
     * `\`, with control characters stripped and surrounding whitespace trimmed, capped to the last
     * [MAX_NAME] characters. Returns null when nothing usable remains.
     */
    internal fun sanitise(raw: String?): String? {
        if (raw == null) return null
        // Both separators are stripped, e.g. "a/b\\c.m3u" becomes "c.m3u".
        val base = raw.substringAfterLast('/').substringAfterLast('\\')
        val cleaned = buildString(base.length) {
            for (c in base) if (!Character.isISOControl(c)) append(c)
        }.trim()
        // "." and ".." would name a directory rather than a file, so they count as unusable.
        if (cleaned.isEmpty() || cleaned == "." || cleaned == "..") return null
        // The tail is kept so the extension survives; a 130-character name loses its first 10
        // characters.
        return if (cleaned.length > MAX_NAME) cleaned.takeLast(MAX_NAME) else cleaned
    }

    /**
     * Checks that the stream starts with the `#EXTM3U` signature (ASCII, case-insensitive),
     * optionally preceded by whitespace and one UTF-8 BOM, and followed by whitespace or the end
     * of the stream. Bytes after the decision are not inspected.
     */
    @VisibleForTesting
    internal class HeaderGate {
        private var failed = false
        private var bomIndex = 0
        private var bomSeen = false
        private var signatureIndex = 0
        private var signatureComplete = false

        /** True once the signature has been read up to its boundary. */
        var passed = false
            private set

        val decided: Boolean
            get() = passed || failed

        fun feed(buffer: ByteArray, offset: Int, length: Int) {
            val end = offset + length
            var i = offset
            // Bytes after the decision are never examined, so feeding the rest of a large file
            // costs little.
            while (i < end && !decided) {
                accept(buffer[i])
                i++
            }
        }

        /** Settles the gate at end-of-stream: only a complete signature already seen passes. */
        fun finish() {
            // A signature left undecided at end-of-stream passes; a partial one such as "#EXT"
            // stays undecided and fails the caller's check.
            if (signatureComplete && !decided) passed = true
        }

        private fun accept(b: Byte) {
            if (signatureComplete) {
                // The signature must be followed by whitespace.
                if (blank(b)) passed = true else failed = true
                return
            }
            // Once the signature has begun, whitespace or a BOM byte inside it fails the gate.
            if (signatureIndex > 0) {
                match(b)
            } else if (bomIndex > 0) {
                // Inside a BOM: any byte off the sequence fails the gate.
                if (b == BOM[bomIndex]) {
                    bomIndex++
                    if (bomIndex == BOM.size) {
                        bomIndex = 0
                        bomSeen = true
                    }
                } else {
                    failed = true
                }
            } else if (!bomSeen && b == BOM[0]) {
                // Only one BOM may start.
                bomIndex = 1
            } else if (!blank(b)) {
                // Leading whitespace is skipped, so whitespace may come before or after the one
                // BOM.
                match(b)
            }
        }

        private fun match(b: Byte) {
            if (upper(b) == SIGNATURE[signatureIndex]) {
                signatureIndex++
                if (signatureIndex == SIGNATURE.size) signatureComplete = true
            } else {
                failed = true
            }
        }

        private fun blank(b: Byte): Boolean =
            b == SPACE || b == TAB || b == CR || b == LF

        // ASCII-only upper-casing.
        private fun upper(b: Byte): Byte = if (b in LOWER_A..LOWER_Z) (b - CASE_STEP).toByte() else b

        private companion object {
            val SIGNATURE = "#EXTM3U".toByteArray(Charsets.US_ASCII)
            val BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
            const val SPACE: Byte = 0x20
            const val TAB: Byte = 0x09
            const val CR: Byte = 0x0D
            const val LF: Byte = 0x0A
            const val LOWER_A: Byte = 0x61
            const val LOWER_Z: Byte = 0x7A
            const val CASE_STEP = 0x20
        }
    }
}
