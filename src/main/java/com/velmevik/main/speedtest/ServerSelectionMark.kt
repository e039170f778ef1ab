/*
 * Marks a server row as current by comparing trimmed names lowercased with Locale.ROOT, so " Paris
 * " matches "paris".
 */
package com.velmevik.main.speedtest

import java.util.Locale

internal object ServerSelectionMark {
    @JvmStatic
    fun isCurrent(currentServer: String?, rowServer: String?): Boolean {
        val current = key(currentServer)
        // A null or blank current server never marks any row.
        return current.isNotEmpty() && current == key(rowServer)
    }

    private fun key(value: String?): String =
        value?.trim()?.lowercase(Locale.ROOT).orEmpty()
}
