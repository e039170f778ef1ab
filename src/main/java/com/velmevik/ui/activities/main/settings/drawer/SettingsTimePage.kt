/*
 * Builds the time-settings rows and decides which of them can be opened, based on whether network
 * time sync is on. Each row reads its value text and enabled state through the Gateway whenever it
 * is asked, so the rows stay current without being rebuilt. A destination number goes from a row's
 * command into open, which checks available before passing it to Gateway.open. production wires
 * the Gateway to NtpTime, AnyPlayer2Time and an Opener.
 */
package com.velmevik.ui.activities.main.settings.drawer

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.main.time.NtpTime

class SettingsTimePage(private val gateway: Gateway) {
    fun rows(): List<SettingsCatalog.Row> = listOf(
        row("schedule", R.string.anyplayer2_settings_time_zone, ZONE) { gateway.zone() },
        SettingsCatalog.Row("sync", R.string.anyplayer2_ntp_toggle, {
            gateway.text(
                if (gateway.enabled()) R.string.anyplayer2_ntp_toggle_on
                else R.string.anyplayer2_ntp_toggle_off
            )
        }, SettingsCatalog.Command.execute(SettingsCatalog.Action.TOGGLE_NTP)),
        row("dns", R.string.anyplayer2_ntp_server_label, SERVERS) { gateway.server() },
        row("sync", R.string.anyplayer2_ntp_sync_now, SYNC),
        row("edit_calendar", R.string.anyplayer2_manual_time_title, MANUAL))

    /**
     * Server and sync-now rows are usable only while NTP is on, and manual time only while it is
     * off, so manual time and the NTP rows are never offered together; an unknown number such as 4
     * gives false.
     */
    fun available(destination: Int): Boolean = when (destination) {
        ZONE -> true
        SERVERS, SYNC -> gateway.enabled()
        MANUAL -> !gateway.enabled()
        else -> false
    }

    fun open(destination: Int) {
        if (available(destination)) gateway.open(destination)
    }

    fun toggle() = gateway.setEnabled(!gateway.enabled())

    private fun row(
        icon: String,
        label: Int,
        destination: Int,
        value: (() -> String)? = null
    ) = SettingsCatalog.Row(
        icon,
        label,
        null,
        value?.let { SettingsCatalog.ValueProvider { it() } },
        null,
        SettingsCatalog.BooleanProvider { available(destination) },
        SettingsCatalog.Command.execute(SettingsCatalog.Action.TIME_ZONE, destination, 0)
    )

    interface Opener {
        fun open(destination: Int)
    }

    interface Gateway {
        fun enabled(): Boolean
        fun setEnabled(value: Boolean)
        fun zone(): String
        fun server(): String
        fun text(id: Int): String
        fun open(destination: Int)
    }

    companion object {
        const val ENTRY_ARGUMENT = "niceplayer_time_destination"
        /**
         * SettingsTimeRoute opens the time screen for values below MANUAL and the manual-time
         * screen for MANUAL, so MANUAL must stay the highest value.
         */
        const val ZONE = 0
        const val SERVERS = 1
        const val SYNC = 2
        const val MANUAL = 3

        @JvmStatic
        fun production(opener: Opener) = SettingsTimePage(object : Gateway {
            override fun enabled() = NtpTime.enabled()
            override fun setEnabled(value: Boolean) {
                // Turning sync on also starts a sync attempt at once; turning it off only stores
                // the flag.
                NtpTime.setEnabled(value)
                if (value) NtpTime.syncIfEnabled()
            }

            override fun zone() = AnyPlayer2Time.zone().id
            override fun server() = NtpTime.server()
            override fun text(id: Int) = IPTVApplication.getStringUI(id)
            override fun open(destination: Int) = opener.open(destination)
        })
    }
}
