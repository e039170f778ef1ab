package com.velmevik.ui.remote

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.managers.AppStatusManager
import kotlin.jvm.JvmStatic

/**
 * Ответ на набор номера канала: если канала с таким номером нет, показывается плашка
 * через [AppStatusManager]. Номер передаётся в сообщение так, как он был набран.
 */
object ChannelNumberAnswer {

    /**
     * Every not-found plate is shown under this one status id.
     */
    private const val STATUS_ID = "channel-number-entry"
    private const val PLATE_MS = 2500L

    @JvmStatic
    fun notFound(number: String) {
        // The typed number fills the message format as given, and the plate is requested for 2500
        // ms.
        AppStatusManager.shared().showMessage(STATUS_ID,
            IPTVApplication.getStringUI(R.string.anyplayer2_channel_number_plate_title),
            Utils.getString(IPTVApplication.getStringUI(R.string.anyplayer2_channel_number_not_found), number),
            false, PLATE_MS)
    }
}
