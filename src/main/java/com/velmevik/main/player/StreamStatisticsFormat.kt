package com.velmevik.main.player

import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * Example: 1,280,000 bytes in 1000 ms is 10,000 kibibits/s, which megabitsPerSecond turns into
 * 10.24 Mbit/s. Zero or negative bytes or time give 0.
 */
object StreamStatisticsFormat {

    /** Kibibits/s -> megabits/s. */
    @JvmStatic fun megabitsPerSecond(kibibitsPerSecond: Float): Float = kibibitsPerSecond * 1024f / 1_000_000f

    /** Average rate in kibibits/s over the whole transfer. */
    @JvmStatic fun averageKibibitsPerSecond(bytes: Long, elapsedMs: Long): Float =
        if (bytes > 0L && elapsedMs > 0L) (bytes * 8.0 * 1000.0 / elapsedMs / 1024.0).toFloat() else 0f

    /** HH:MM:SS elapsed-time label. */
    @JvmStatic fun elapsed(elapsedMs: Long): String {
        // Negative input shows 00:00:00; hours do not wrap, so 90,061,000 ms shows 25:01:01.
        val s = (elapsedMs.coerceAtLeast(0L)) / 1000L
        // Locale.ENGLISH keeps ASCII digits whatever the device locale.
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", s / 3600L, s % 3600L / 60L, s % 60L)
    }

    /**
     * Human-readable codec label shown in place of the raw MIME type (e.g. "video/avc").
     * Handled types get a fixed name; anything else falls back to the subtype, uppercased.
     */
    @JvmStatic fun codecName(mime: String?): String = when (mime) {
        // Unlisted types fall back to the subtype: "video/x-foo" gives "X-FOO", and a string
        // without '/' is uppercased whole.
        null -> ""
        "video/avc" -> "H.264 (AVC)"
        "video/hevc" -> "H.265 (HEVC)"
        "video/av01" -> "AV1"
        "video/x-vnd.on2.vp9" -> "VP9"
        "video/x-vnd.on2.vp8" -> "VP8"
        "video/mp4v-es" -> "MPEG-4"
        "video/mpeg2" -> "MPEG-2"
        "video/dolby-vision" -> "Dolby Vision"
        "audio/mp4a-latm" -> "AAC"
        "audio/mpeg" -> "MP3"
        "audio/ac3" -> "AC-3"
        "audio/eac3" -> "E-AC-3"
        "audio/eac3-joc" -> "Dolby Atmos (E-AC-3 JOC)"
        "audio/vnd.dts" -> "DTS"
        "audio/vnd.dts.hd" -> "DTS-HD"
        "audio/ac4" -> "AC-4"
        "audio/true-hd" -> "Dolby TrueHD"
        "audio/flac" -> "FLAC"
        "audio/opus" -> "Opus"
        "audio/vorbis" -> "Vorbis"
        else -> mime.substringAfter('/', mime).uppercase(Locale.ENGLISH)
    }
}
