/*
 * Ends QR login sessions straight through OttLoginClient; completion passes an empty callback, so
 * its outcome is not observed here.
 */
package com.velmevik.ui.activities.main.home

import com.velmevik.main.login.OttLoginClient

internal object ProductionPlaylistQrSessionTerminal : PlaylistQrSessionTerminal {
    override fun complete(session: OttLoginClient.Session) {
        OttLoginClient.complete(session) { }
    }

    override fun cancel(session: OttLoginClient.Session) {
        OttLoginClient.cancel(session)
    }
}
