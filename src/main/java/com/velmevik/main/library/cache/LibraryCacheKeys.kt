package com.velmevik.main.library.cache

/** Cache-key helpers. */
object LibraryCacheKeys {
    const val IMAGE_PREFIX = "image|"

    /**
     * Key for a cached poster/backdrop image. A blank URL or non-positive width
     * has no image to cache, so no key is produced.
     */
    @JvmStatic
    fun imageKey(url: String?, width: Int): String? {
        if (url.isNullOrBlank() || width <= 0) return null
        // Width is part of the key, so each size is cached separately. imageKey("a.jpg", 300)
        // gives "image|300|a.jpg".
        return "$IMAGE_PREFIX$width|$url"
    }

    /** Whether a cache key refers to a cached image rather than network JSON. */
    @JvmStatic
    fun isImageKey(key: String?): Boolean =
        key?.startsWith(IMAGE_PREFIX) == true

    /**
     * Request URL for a detail lookup in the given locale. Empty when either
     * the URL or the locale is blank.
     */
    @JvmStatic
    fun detailUrl(url: String?, locale: String?): String {
        if (url == null || url.trim().isEmpty()) return ""
        if (locale.isNullOrBlank()) return ""
        // The locale is appended as-is. Url "u" with locale "en" gives "u?locale=en".
        return "$url?locale=$locale"
    }

    /**
     * The on-disk index is tab-separated and newline-delimited, so keys/paths
     * must not contain those control characters to be persistable.
     */
    @JvmStatic
    fun isStorableKey(key: String?): Boolean =
        !key.isNullOrEmpty() &&
            !key.contains('\t') &&
            !key.contains('\n') &&
            !key.contains('\r')
}
