package com.velmevik.main.library.cache

/**
 * Filters which poster/backdrop URLs may be prefetched. Only plain
 * http(s) image URLs are eligible; player/transcode playback URLs (HLS/DASH
 * manifests and segments, progressive video, and stream schemes) are never
 * prefetched.
 */
object LibraryPrefetchGuard {
    private val PLAYBACK_MARKERS = listOf(
        ".m3u8",
        ".mpd",
        ".ts?",
        ".mp4",
        ".mkv",
        ".avi",
        "/index.m3u8",
        "/playlist.m3u8",
    )
    private val PLAYBACK_SCHEMES = listOf(
        "udp://",
        "rtp://",
        "rtmp://",
        "rtsp://",
        "file://",
    )

    @JvmStatic
    fun isPrefetchable(url: String?): Boolean {
        // Lowercased only for the checks, so schemes and extensions match in any case. The
        // caller's URL is not changed.
        val candidate = url?.trim()?.lowercase() ?: return false
        if (candidate.isEmpty()) return false
        if (PLAYBACK_SCHEMES.any { candidate.startsWith(it) }) return false
        if (!candidate.startsWith("http://") && !candidate.startsWith("https://")) return false
        // Catches segment URLs with no query. The ".ts?" marker covers segment URLs that have one.
        if (candidate.endsWith(".ts")) return false
        // Markers match anywhere, so ".mp4" inside a query parameter also rejects the URL.
        if (PLAYBACK_MARKERS.any { candidate.contains(it) }) return false
        if (candidate == "https://" || candidate == "http://") return false
        if (candidate.endsWith("//none") || candidate.endsWith("/none")) return false
        return true
    }
}
