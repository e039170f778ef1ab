/*
 * Reads an M3U source stream as strict UTF-8, splits it into lines and passes them lazily, with
 * the base URL, to M3uListPolicy.parseSource. A counting stream caps the total number of bytes,
 * and the line iterator caps the length of each line. Hitting either cap, or meeting a malformed
 * byte sequence, throws a private signal exception from inside the parse. read turns that signal
 * into an empty result with LIMIT_EXCEEDED or UNSUPPORTED_FORMAT.
 */
package com.velmevik.main

import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

object M3uSourceReader {
    /**
     * Counts raw bytes taken from the stream before decoding, so the cap is 20 MiB of input rather
     * than of text.
     */
    private const val DEFAULT_MAX_TOTAL_BYTES = 20L * 1024 * 1024
    /**
     * Counts UTF-16 chars per line, not including the line terminator.
     */
    private const val DEFAULT_MAX_LINE_CHARS = 1_048_576

    @JvmStatic
    fun read(stream: InputStream, baseUrl: String?): M3uListPolicy.SourceResult =
        read(stream, baseUrl, DEFAULT_MAX_TOTAL_BYTES, DEFAULT_MAX_LINE_CHARS)

    internal fun read(
        stream: InputStream,
        baseUrl: String?,
        maxTotalBytes: Long,
        maxLineChars: Int,
    ): M3uListPolicy.SourceResult {
        // Zero is allowed: a byte cap of 0 accepts only an empty stream, and a line cap of 0
        // accepts only empty lines.
        require(maxTotalBytes >= 0L) { "maxTotalBytes must not be negative" }
        require(maxLineChars >= 0) { "maxLineChars must not be negative" }

        val counting = ByteCountingInputStream(stream, maxTotalBytes)
        // REPORT makes bad input throw rather than be replaced, and nextChar maps that error to
        // UnsupportedFormatSignal.
        val decoder =
            StandardCharsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
        val reader = InputStreamReader(counting, decoder)
        val lines = LineIterator(reader, maxLineChars)
        return try {
            // Each call to iterator() hands back the same LineIterator, so the lines can be walked
            // only once, and the signals are thrown while parseSource pulls lines.
            M3uListPolicy.parseSource(object : Iterable<String> {
                override fun iterator(): Iterator<String> = lines
            }, baseUrl)
        } catch (e: LimitExceededSignal) {
            M3uListPolicy.SourceResult(emptyList(), M3uListPolicy.SourceFailure.LIMIT_EXCEEDED)
        } catch (e: UnsupportedFormatSignal) {
            M3uListPolicy.SourceResult(
                emptyList(),
                M3uListPolicy.SourceFailure.UNSUPPORTED_FORMAT,
            )
        }
    }

    /**
     * Shrinks each request so that the running total never goes past maxTotalBytes, and throws
     * only when data still remains beyond the cap.
     */
    private class ByteCountingInputStream(
        private val delegate: InputStream,
        private val maxTotalBytes: Long,
    ) : InputStream() {
        private var totalBytesRead = 0L

        override fun read(): Int {
            // Sends single-byte reads through the array read so that counting and the limit check
            // stay in one place.
            val one = ByteArray(1)
            val n = read(one, 0, 1)
            // Masking gives 0..255, so byte 0xFF comes back as 255 and not as -1, which would mean
            // EOF.
            return if (n <= 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // A zero-length request returns 0 and touches neither the delegate nor the counter.
            if (len <= 0) return 0
            val remaining = maxTotalBytes - totalBytesRead
            if (remaining <= 0L) {
                // Лимит достигнут: дренируем delegate ровно на 1 байт, чтобы отличить
                // «ровно maxTotalBytes» (EOF → -1, не превышение) от «больше maxTotalBytes».
                if (delegate.read() != -1) throw LimitExceededSignal()
                return -1
            }
            // Example: with a cap of 10, 8 bytes already read and a request for 4096, the delegate
            // is asked for 2. The narrowing to Int is safe because remaining is below len here.
            val reads = if (remaining < len) remaining.toInt() else len
            val n = delegate.read(b, off, reads)
            // A -1 from EOF is not added, so the total stays exact.
            if (n > 0) totalBytesRead += n.toLong()
            return n
        }

        override fun close() {
            // Never closes the caller-owned stream.
        }
    }

    /**
     * It is unchecked so that it can travel out through parseSource's iteration to the catch in
     * read.
     */
    private class LimitExceededSignal : RuntimeException()

    private class UnsupportedFormatSignal : RuntimeException()

    /**
     * Splits decoded text on \n, \r\n and a lone \r. pending holds one char read after a \r that
     * belongs to the next line, and Int.MIN_VALUE means none is held.
     */
    private class LineIterator(
        private val reader: Reader,
        private val maxLineChars: Int,
    ) : Iterator<String> {
        private var pending = Int.MIN_VALUE
        private var nextLine: String? = null
        private var exhausted = false

        override fun hasNext(): Boolean {
            // Caches the line it reads ahead, so repeated hasNext calls don't use up input, and
            // exhausted stops further reads after EOF.
            if (nextLine != null) return true
            if (exhausted) return false

            nextLine = readOneLine()
            if (nextLine == null) exhausted = true
            return nextLine != null
        }

        override fun next(): String {
            if (!hasNext()) throw NoSuchElementException()
            // Clears the cache so that the next hasNext reads a fresh line.
            return nextLine.also { nextLine = null }!!
        }

        private fun readOneLine(): String? {
            val line = StringBuilder()
            var haveAny = false
            while (true) {
                val ch = nextChar()
                // At EOF a partial last line is still returned, but an empty tail gives null:
                // "a\nb" yields "a" and "b", while "a\n" yields only "a".
                when (ch) {
                    -1 -> return if (haveAny) line.toString() else null
                    '\n'.code -> return line.toString()
                    '\r'.code -> {
                        // Reads one char ahead to merge \r\n, and keeps any other char (apart from
                        // EOF) for the next line: "a\rb" yields "a", then "b".
                        val following = nextChar()
                        if (following != '\n'.code && following != -1) pending = following
                        return line.toString()
                    }
                    else -> {
                        line.append(ch.toChar())
                        haveAny = true
                        // The check runs after each append, so a line may hold exactly
                        // maxLineChars chars, and one more char throws.
                        if (line.length > maxLineChars) throw LimitExceededSignal()
                    }
                }
            }
        }

        private fun nextChar(): Int {
            // -1 is never stored in pending, so the sentinel only has to differ from real char
            // codes.
            if (pending != Int.MIN_VALUE) {
                val value = pending
                pending = Int.MIN_VALUE
                return value
            }
            try {
                return reader.read()
            } catch (e: CharacterCodingException) {
                throw UnsupportedFormatSignal()
            }
        }
    }
}
