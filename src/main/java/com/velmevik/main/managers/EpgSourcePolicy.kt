package com.velmevik.main.managers

/**
 * Which guide archive this app downloads, and how often the copy on the device is checked
 * against it.
 */
object EpgSourcePolicy {

    /** The only archive this app downloads. */
    @JvmStatic
    fun archiveUrl(): String = "https://v2.epg-source.example/epg/epg.sqlite.zip"

    /** Every remote address this app will read a guide from. */
    @JvmStatic
    fun urls(): List<String> = listOf(archiveUrl())

    /** Whether an address, ignoring surrounding whitespace, is the archive this app downloads. */
    @JvmStatic
    fun isOurs(url: String?): Boolean = url != null && url.trim() == archiveUrl()

    /** How often the guide is checked for an update: 15 minutes. */
    @JvmStatic
    fun checkPeriodMs(): Long = 15 * 60_000L

    /** Whether the guide is also checked when the app comes back to the foreground. */
    @JvmStatic
    fun checksOnForeground(): Boolean = true

    /** The setting that records the stamp of the installed archive. */
    const val STAMP_PREF = "epg_archive_stamp"
}
