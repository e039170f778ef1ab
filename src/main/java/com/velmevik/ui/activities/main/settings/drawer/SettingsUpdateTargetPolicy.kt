/*
 * Decides whether a download URL is allowed for a source. Unparsable URLs fail. Every URL must use
 * https with a non-blank host, no user info, no fragment and a path ending in .apk. ANYPLAYER2
 * additionally requires one fixed host with no explicit port.
 */
package com.velmevik.ui.activities.main.settings.drawer

import java.net.URI
import java.net.URISyntaxException
import kotlin.jvm.JvmStatic

object SettingsUpdateTargetPolicy
{
    @JvmStatic
    fun accepts(source: SettingsUpdateSource,
                url: String): Boolean
    {
        // Malformed input makes the URI constructor throw, and this is turned into a rejection
        // rather than a crash.
        val parsed = try { URI(url) }
                     catch (_: IllegalArgumentException) { return false }
                     catch (_: URISyntaxException) { return false }

        val secure = parsed.scheme == "https" &&
                     !parsed.host.isNullOrBlank() &&
                     parsed.userInfo == null &&
                     parsed.fragment == null &&
                     parsed.path?.endsWith(".apk") == true

        if (!secure) return false

        return when (source)
        {
            // A port of -1 means no explicit port is given, so even a ":443" URL to this host is
            // rejected.
            SettingsUpdateSource.ANYPLAYER2 -> parsed.scheme == "https" &&
                parsed.host == "v2.downloads.example" &&
                parsed.port == -1

            // Any host that passes the general checks is accepted here.
            SettingsUpdateSource.VENDOR_CONFIG -> true
        }
    }
}
