package com.velmevik.main.autoupdate

import kotlin.jvm.JvmStatic

/**
 * Splits version strings of the shape "name.code" into their two parts:
 * - [code] is the tail after the last dot, parsed as a decimal number, or 0 when it is no number.
 * - [name] is everything before the last dot, or the whole trimmed string when it has no dot.
 */
object UpdateVersionNumber {

    @JvmStatic
    fun code(versionString: String?): Int {
        val tail = (versionString ?: "").substringAfterLast('.').trim()
        return tail.toIntOrNull() ?: 0
    }

    @JvmStatic
    fun name(versionString: String?): String {
        val safe = versionString?.trim().orEmpty()
        return safe.substringBeforeLast('.', safe)
    }
}
