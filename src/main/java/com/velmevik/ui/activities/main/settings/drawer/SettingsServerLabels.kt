/*
 * Turns the raw fields of speed-test results into text for the settings drawer. Names are trimmed
 * and made null-safe first, so a missing title or server reads as empty. A region that only
 * repeats the server name is hidden, so the display title is either the upper-cased code alone or
 * the code and region joined by a middle dot. It also counts how many results are finished and
 * picks the label for a server's quality tier.
 */
package com.velmevik.ui.activities.main.settings.drawer

import com.velmevik.R
import com.velmevik.main.dto.SpeedTestResItem
import com.velmevik.main.speedtest.ServerRanking

/**
 * Display labels for speed-test servers (``SpeedTestResItem``) in the
 * settings drawer, including the tier-to-res-id mapping.
 */
object SettingsServerLabels {

    @JvmStatic
    fun clean(value: String?): String = value?.trim().orEmpty()

    @JvmStatic
    fun code(value: String?): String = clean(value).uppercase()

    @JvmStatic
    fun region(item: SpeedTestResItem?): String {
        val title = clean(item?.title)
        val server = clean(item?.server)
        // Example: title "Server 3" with server "3" becomes "Server3", which matches
        // "Server$server", so no region is shown. A title such as "North Europe" is returned with
        // its spaces intact.
        val normalized = title.replace(" ", "")
        return if (
                normalized.equals(server, ignoreCase = true) ||
                normalized.equals("Server$server", ignoreCase = true)
        ) {
            ""
        } else {
            title
        }
    }

    @JvmStatic
    fun title(item: SpeedTestResItem?): String {
        val region = region(item)
        val server = code(item?.server)
        // Example: server "de1" with region "Frankfurt" gives "DE1 · Frankfurt".
        return if (region.isEmpty()) server else "$server \u00B7 $region"
    }

    @JvmStatic
    fun completed(
            items: List<SpeedTestResItem>?
    ): Int = (items ?: emptyList()).count {
        // A null list counts as 0. A result counts as done if it is available or has a non-blank
        // res.
        ServerRanking.isAvailable(it) || clean(it.res).isNotEmpty()
    }

    /**
     * String resource for the quality tier ``ServerRanking`` assigns to the
     * server; any other tier maps to the not-recommended label.
     */
    @JvmStatic
    fun tierRes(item: SpeedTestResItem?, mpeg: Boolean): Int =
            when (ServerRanking.tier(item, mpeg)) {
                5 -> R.string.anyplayer2_server_tier_4k
                4 -> R.string.anyplayer2_server_tier_1080
                3 -> R.string.anyplayer2_server_tier_720
                2 -> R.string.anyplayer2_server_tier_sd
                else -> R.string.anyplayer2_server_not_recommended
            }
}
