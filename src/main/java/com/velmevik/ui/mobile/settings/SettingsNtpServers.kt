package com.velmevik.ui.mobile.settings

import com.velmevik.main.time.NtpTime

/** Guards NTP server selection and custom server edits. */
class SettingsNtpServers(
    private val gateway: Gateway
) {

    companion object {
        fun production(): SettingsNtpServers = SettingsNtpServers(object : Gateway {
            override fun enabled(): Boolean = NtpTime.enabled()

            override fun servers(): List<String> = NtpTime.servers()

            override fun custom(): List<String> = NtpTime.customServers()

            override fun add(host: String): Boolean = NtpTime.addCustomServer(host)

            override fun select(host: String) {
                NtpTime.setServer(host)
            }

            override fun remove(host: String) {
                NtpTime.removeCustomServer(host)
            }
        })
    }

    interface Gateway {
        fun enabled(): Boolean
        fun servers(): List<String>
        fun custom(): List<String>
        fun add(host: String): Boolean
        fun select(host: String)
        fun remove(host: String)
    }

    /** Selects a known server only while synchronization is enabled. */
    fun select(host: String): Boolean {
        if (!gateway.enabled()) return false
        // The match ignores case, but the host is passed on in the caller's spelling, not the
        // listed one.
        if (gateway.servers().none { it.equals(host, ignoreCase = true) }) return false
        gateway.select(host)
        return true
    }

    /** Adds a trimmed custom server and selects it only if it was added. */
    fun add(host: String): Boolean {
        // Trimmed once, so the same value is both stored and selected.
        val value = host.trim()
        // Short-circuit: nothing is stored while synchronization is disabled, and a rejected add
        // selects nothing.
        if (!gateway.enabled() || !gateway.add(value)) return false
        gateway.select(value)
        return true
    }

    /**
     * Only entries in the custom list qualify, compared ignoring case; other servers can't be
     * removed here.
     */
    fun removable(host: String): Boolean =
        gateway.enabled() && gateway.custom().any { it.equals(host, ignoreCase = true) }

    /** Deletes only a custom server while synchronization is enabled. */
    fun remove(host: String): Boolean {
        if (!removable(host)) return false
        gateway.remove(host)
        return true
    }
}
