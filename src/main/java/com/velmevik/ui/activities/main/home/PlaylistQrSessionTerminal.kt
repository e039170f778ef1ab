/*
 * Declares the two ways a QR login session ends: cancelled or completed.
 */
package com.velmevik.ui.activities.main.home

import com.velmevik.main.login.OttLoginClient

internal interface PlaylistQrSessionTerminal {
    fun cancel(session: OttLoginClient.Session)
    fun complete(session: OttLoginClient.Session)
}
