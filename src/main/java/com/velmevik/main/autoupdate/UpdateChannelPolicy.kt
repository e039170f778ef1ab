package com.velmevik.main.autoupdate

import kotlin.jvm.JvmStatic

/**
 * Pure update-channel and update-source arithmetic: which channel a build uses, which vendor
 * fields belong to it, which source owns the announced update and which download URL is used.
 *
 * All functions take their inputs as explicit parameters.
 */
object UpdateChannelPolicy {

    /**
     * One of the six update channels. [serverChannel] spells the channel's name on the update
     * server.
     */
    enum class Branch(val serverChannel: String) {
        RELEASE("release"),
        RELEASE_LEGACY("release-legacy"),
        DEALER("dealer"),
        DEALER_LEGACY("dealer-legacy"),
        DEV("dev"),
        DEALER_DEV("dealer-dev"),
    }

    /**
     * Picks the channel for this binary. Dev builds use the dev channels; otherwise devices below
     * [legacyMinSdk] use the legacy channels. The dealer switch picks the dealer variant in every case.
     */
    @JvmStatic
    fun branch(dev: Boolean, dealer: Boolean, sdkInt: Int, legacyMinSdk: Int): Branch {
        val legacy = sdkInt < legacyMinSdk
        return when {
            dev -> if (dealer) Branch.DEALER_DEV else Branch.DEV
            legacy -> if (dealer) Branch.DEALER_LEGACY else Branch.RELEASE_LEGACY
            else -> if (dealer) Branch.DEALER else Branch.RELEASE
        }
    }

    /**
     * The branch whose vendor fields are used: a legacy branch whose version string or URL is
     * missing falls back to the matching non-legacy branch; every other branch is kept.
     */
    @JvmStatic
    fun vendorBranch(
        branch: Branch,
        legacyVersion: String?,
        legacyUrl: String?
    ): Branch {
        val incomplete = branch == Branch.RELEASE_LEGACY || branch == Branch.DEALER_LEGACY
        if (!incomplete || legacyVersion.present() && legacyUrl.present()) return branch
        return if (branch == Branch.DEALER_LEGACY) Branch.DEALER else Branch.RELEASE
    }

    /** The vendor's version string and download URL of one channel. */
    data class VendorFields(@JvmField val versionString: String, @JvmField val url: String)

    /** Selects the vendor fields of [branch]. */
    @JvmStatic
    fun vendorFields(
        branch: Branch,
        release: VendorFields,
        releaseLegacy: VendorFields,
        dealer: VendorFields,
        dealerLegacy: VendorFields,
        dev: VendorFields,
        dealerDev: VendorFields
    ): VendorFields = when (branch) {
        Branch.RELEASE -> release
        Branch.RELEASE_LEGACY -> releaseLegacy
        Branch.DEALER -> dealer
        Branch.DEALER_LEGACY -> dealerLegacy
        Branch.DEV -> dev
        Branch.DEALER_DEV -> dealerDev
    }

    enum class Source { ANYPLAYER2, VENDOR_CONFIG }

    data class Announcement(@JvmField val source: Source, @JvmField val versionString: String, @JvmField val url: String)

    /**
     * Decides which source owns the update: the server when it answered with both a version string
     * and a URL, otherwise the vendor fields. Missing values become empty strings.
     */
    @JvmStatic
    fun announce(
        serverVersion: String?,
        serverUrl: String?,
        vendorVersion: String?,
        vendorUrl: String?
    ): Announcement {
        return if (serverVersion.present() && serverUrl.present()) {
            Announcement(Source.ANYPLAYER2, serverVersion ?: "", serverUrl ?: "")
        } else {
            Announcement(Source.VENDOR_CONFIG, vendorVersion ?: "", vendorUrl ?: "")
        }
    }

    /** The host whose HTTPS download URLs are kept as they are. */
    const val OUR_HOST = "downloads.host.example"

    /**
     * Trims the download URL and downgrades an HTTPS URL to HTTP unless it points at [OUR_HOST].
     * URLs with any other scheme pass through unchanged.
     */
    @JvmStatic
    fun downloadUrl(url: String?): String {
        val trimmed = url?.trim().orEmpty()
        val httpsPrefix = "https://"
        if (!trimmed.startsWith(httpsPrefix, ignoreCase = true)) return trimmed
        return if (trimmed.isOurHost()) {
            trimmed
        } else {
            "http://" + trimmed.substring(httpsPrefix.length)
        }
    }

    /**
     * Whether the authority of an HTTPS url is [OUR_HOST]: everything before the first path,
     * query or fragment delimiter, compared case-insensitively. Only called after the startsWith
     * check, so the scheme offset is valid.
     */
    private fun String.isOurHost(): Boolean {
        val afterScheme = substring("https://".length)
        val authority = afterScheme.takeWhile { it != '/' && it != '?' && it != '#' }
        return authority.equals(OUR_HOST, ignoreCase = true)
    }

    /** Non-null and not blank. */
    private fun String?.present(): Boolean = this != null && this.trim().isNotEmpty()
}
