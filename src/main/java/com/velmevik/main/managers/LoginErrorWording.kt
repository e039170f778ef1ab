package com.velmevik.main.managers

import com.velmevik.R

/**
 * The sentence the user reads for each reason a log-in can fail, and the resource key that
 * sentence lives under in the translations.
 */
object LoginErrorWording {

    /**
     * Each key must equal the resource name used in resourceId for the same error.
     */
    const val OTT_EXPIRED_KEY = "anyplayer2_login_error_ott_expired"
    const val OTT_NOT_FOUND_KEY = "anyplayer2_login_error_ott_not_found"

    const val NO_NETWORK_KEY = "ott_id_no_internet"
    const val SERVER_UNAVAILABLE_KEY = "no_server"

    /** The generic fallback. */
    const val OTHER_KEY = "anyplayer2_qr_error"

    /**
     * The when has no else branch, so a new LoginError does not compile until it is mapped here.
     */
    @JvmStatic
    fun resourceKey(error: LoginError): String = when (error) {
        LoginError.OTT_NOT_FOUND -> OTT_NOT_FOUND_KEY
        LoginError.OTT_EXPIRED -> OTT_EXPIRED_KEY
        LoginError.NO_NETWORK -> NO_NETWORK_KEY
        LoginError.SERVER_UNAVAILABLE -> SERVER_UNAVAILABLE_KEY
        LoginError.OTHER -> OTHER_KEY
    }

    /**
     * Keep this in step with resourceKey, since both describe the same sentence for each error.
     */
    @JvmStatic
    fun resourceId(error: LoginError): Int = when (error) {
        LoginError.OTT_NOT_FOUND -> R.string.anyplayer2_login_error_ott_not_found
        LoginError.OTT_EXPIRED -> R.string.anyplayer2_login_error_ott_expired
        LoginError.NO_NETWORK -> R.string.ott_id_no_internet
        LoginError.SERVER_UNAVAILABLE -> R.string.no_server
        LoginError.OTHER -> R.string.anyplayer2_qr_error
    }
}
