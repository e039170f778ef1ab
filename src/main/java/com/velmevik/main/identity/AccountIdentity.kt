package com.velmevik.main.identity

import java.security.MessageDigest

/**
 * The key an account's server-side data is stored under: the SHA-256 hex of the trimmed OTT id,
 * so the id itself is never sent. A blank id has no key.
 */
object AccountIdentity {
    @JvmStatic
    fun accountKey(ottId: String?): String? {
        val id = ottId?.trim()
        if (id.isNullOrEmpty()) return null
        return MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
