/*
 * Pure startup decisions. A cached section can open only on a repeat launch whose error is exactly
 * "NO INTERNET".
 */
package com.velmevik.main.start

object StartupSyncGate {
    @JvmStatic
    fun canOpenCachedSection(
        firstLaunch: Boolean,
        error: String?,
    ): Boolean = !firstLaunch && "NO INTERNET" == error

    /**
     * Parsed as !has || (due && !offline), so having no cache always forces loading.
     */
    @JvmStatic
    fun needsPlaylistLoading(
        hasCachedChannels: Boolean,
        playlistUpdateDue: Boolean,
        offlineCachedStartup: Boolean,
    ): Boolean = !hasCachedChannels || playlistUpdateDue && !offlineCachedStartup
}
