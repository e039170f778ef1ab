package com.velmevik.ui.activities.main.home

import com.velmevik.R
import com.velmevik.main.login.OttLoginClient

/**
 * Only an expired session gets a message; null means no specific text.
 */
internal fun qrPollErrorMessage(error: Exception): Int? {
    return if (error is OttLoginClient.SessionGoneException) R.string.anyplayer2_qr_expired else null
}
