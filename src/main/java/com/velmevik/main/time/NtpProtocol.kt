package com.velmevik.main.time

/**
 * SNTP wire-format timestamp math. Pure and network-free.
 */
object NtpProtocol {

    /** Seconds between the NTP epoch (1900-01-01) and the Unix epoch (1970-01-01). */
    private const val EPOCH_DIFF_SEC = 2_208_988_800L

    /**
     * Encodes [timeMs] (Unix epoch millis) into the 64-bit NTP timestamp at
     * [offset] in [buffer]: 32-bit big-endian seconds-since-1900 followed by a
     * 32-bit big-endian fraction of a second (whose resolution is ~232 picoseconds).
     */
    @JvmStatic
    fun writeTimestamp(buffer: ByteArray, offset: Int, timeMs: Long) {
        val ntpSeconds = (timeMs / 1000) + EPOCH_DIFF_SEC
        // Maps the millisecond part to a 1/2^32-second fraction: 500 ms gives 500 * 2^32 / 1000 =
        // 0x80000000.
        val fraction = ((timeMs % 1000) * 0x1_0000_0000L) / 1000

        // Writes the low byte at index 3 first, which gives big-endian order. Only the low 32 bits
        // of the seconds are written.
        var i = 3
        var seconds = ntpSeconds
        while (i >= 0) {
            buffer[offset + i] = (seconds and 0xFF).toByte()
            seconds = seconds shr 8
            i--
        }
        i = 3
        var frac = fraction
        while (i >= 0) {
            buffer[offset + 4 + i] = (frac and 0xFF).toByte()
            frac = frac shr 8
            i--
        }
    }

    /**
     * Decodes the NTP timestamp at [offset] in [buffer] back to Unix epoch millis.
     * A zero timestamp (the wire representation of "not set") decodes to `0`
     * rather than a date in 1900.
     */
    @JvmStatic
    fun readTimestamp(buffer: ByteArray, offset: Int): Long {
        val seconds = readUInt32(buffer, offset)
        val fraction = readUInt32(buffer, offset + 4)
        if (seconds == 0L && fraction == 0L) return 0L
        // Inverse of the encoding: 0x80000000 * 1000 / 2^32 = 500 ms. Sub-millisecond remainder is
        // dropped. The fraction is below 2^32, so multiplying by 1000 fits in a Long.
        val ms = (fraction * 1000) / 0x1_0000_0000L
        return (seconds - EPOCH_DIFF_SEC) * 1000 + ms
    }

    /**
     * Computes the NTP clock offset (`((t1 - t0) + (t2 - t3)) / 2`) and round-trip
     * delay (`(t3 - t0) - (t2 - t1)`) from the four epoch-millis timestamps of one
     * SNTP exchange. Returned as an `offset to delay` pair (both Long millis).
     *
     * @param originateMs `t0` — client request transmit time (client clock).
     * @param receiveMs   `t1` — server request receipt time (server clock).
     * @param transmitMs  `t2` — server reply transmit time (server clock).
     * @param responseMs  `t3` — client reply receipt time (client clock).
     */
    @JvmStatic
    fun exchange(originateMs: Long, receiveMs: Long, transmitMs: Long, responseMs: Long): Pair<Long, Long> {
        // Example: t0=0, t1=150, t2=160, t3=20 gives offset (150 + 140) / 2 = 145 and delay 20 -
        // 10 = 10. Integer division truncates toward zero.
        val offset = ((receiveMs - originateMs) + (transmitMs - responseMs)) / 2
        val delay = (responseMs - originateMs) - (transmitMs - receiveMs)
        return offset to delay
    }

    private fun readUInt32(buffer: ByteArray, offset: Int): Long {
        var value = 0L
        for (i in 0 until 4) {
            // Masking with 0xFF undoes the sign extension of Byte, so bytes of 0x80 and above read
            // as unsigned.
            value = (value shl 8) or (buffer[offset + i].toLong() and 0xFF)
        }
        return value
    }
}
