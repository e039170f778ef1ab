package com.velmevik.main.playlist

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/**
 * Decides whether a direct stream URL may be kept as-is.
 */
object DirectStreamPolicy {

    private val SUPPORTED_SCHEMES = setOf("http", "https")

    /**
     * Literal placeholder; a URL containing it is never kept as-is.
     */
    private const val DOMAIN_STREAM_TEMPLATE = "{domain_stream}"

    /**
     * Returns true when [url] is a usable absolute HTTP/HTTPS URL and the
     * playlist comes from the own source. Any other input returns false.
     */
    @JvmStatic
    fun keepsAsIs(url: String?, ownSource: Boolean): Boolean {
        // Ownership is checked first, so a URL from any other playlist is refused without parsing.
        if (!ownSource) return false
        if (url.isNullOrEmpty()) return false
        if (url.contains(DOMAIN_STREAM_TEMPLATE)) return false
        // Any whitespace or control character anywhere refuses the URL before URI parsing runs.
        if (url.any { it.isWhitespace() || Character.isISOControl(it) }) return false
        val uri = try {
            URI(url)
        } catch (error: URISyntaxException) {
            return false
        }
        val scheme = uri.scheme ?: return false
        // Scheme compared under Locale.ROOT, so "HTTPS" passes on every device locale.
        if (scheme.lowercase(Locale.ROOT) !in SUPPORTED_SCHEMES) return false
        if (uri.host.isNullOrEmpty()) return false
        return true
    }
}
