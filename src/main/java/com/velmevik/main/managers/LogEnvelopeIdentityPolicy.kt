package com.velmevik.main.managers

import com.velmevik.main.Utils

/**
 * The identity this client sends with its logs: the hostname of the envelope, and the ott id
 * masked inside message text.
 */
object LogEnvelopeIdentityPolicy {

    /** The fields the envelope carries: the hostname and the ott id. */
    data class EnvelopeIdentity(
        val hostname: String,
        val ottId: String?
    )

    /** The hostname is the ott id, or "guest" without one, followed by the android id. */
    @JvmStatic
    fun envelope(ottId: String?, androidId: String?): EnvelopeIdentity =
        if (ottId.isNullOrEmpty()) {
            /**
             * A missing android id becomes the text "null", as in "guest:null".
             */
            EnvelopeIdentity("guest:${androidId ?: "null"}", ottId)
        } else {
            // The hostname carries the ott id unmasked. Only messageText masks it.
            EnvelopeIdentity("$ottId:${androidId ?: "null"}", ottId)
        }

    /** The message text with every occurrence of the ott id masked. */
    @JvmStatic
    fun messageText(ottId: String?, text: String): String =
        if (ottId.isNullOrEmpty()) text else text.replace(ottId, Utils.maskOttIdForLog(ottId))
}
