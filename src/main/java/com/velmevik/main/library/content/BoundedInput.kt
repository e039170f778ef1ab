/*
 * Wraps a catalog input stream and counts every byte read or skipped. Once the running total
 * exceeds IptvXmlCatalog.MAX_INPUT_BYTES, the next read throws InputLimitSignal.
 */
package com.velmevik.main.library.content

import java.io.FilterInputStream
import java.io.InputStream

/** Passes a catalog document through, and stops it once it grows past MAX_INPUT_BYTES. */
internal class BoundedInput(input: InputStream) : FilterInputStream(input) {
    private var count = 0L

    override fun read(): Int {
        val value = super.read()
        if (value >= 0) counted(1)
        return value
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val read = super.read(b, off, len)
        if (read > 0) counted(read.toLong())
        return read
    }

    /**
     * Skipped bytes count too, so skipping cannot get past the limit.
     */
    override fun skip(n: Long): Long = super.skip(n).also { counted(it) }

    /**
     * Reporting no mark support keeps readers from resetting and re-reading bytes, which would
     * count them twice.
     */
    override fun markSupported(): Boolean = false

    private fun counted(bytes: Long) {
        count += bytes
        // The check is strictly greater, so reaching the limit exactly is allowed. One more byte
        // then throws, and the bytes of that read have already been consumed.
        if (count > IptvXmlCatalog.MAX_INPUT_BYTES) throw InputLimitSignal()
    }
}
