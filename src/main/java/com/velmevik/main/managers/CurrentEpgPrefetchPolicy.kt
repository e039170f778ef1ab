package com.velmevik.main.managers

object CurrentEpgPrefetchPolicy {

    // id канала, когда загрузка не идёт
    const val IDLE_CHANNEL_ID: Int = 0

    // начинать ли новую загрузку
    @JvmStatic
    fun shouldStart(
        inFlightChannelId: Int,
        inFlightLimit: Int,
        wantedChannelId: Int,
        wantedLimit: Int,
    ): Boolean {
        // Id 0 means idle, so a wanted id of 0 never starts a load.
        if (wantedChannelId == IDLE_CHANNEL_ID) return false
        if (inFlightChannelId == IDLE_CHANNEL_ID) return true
        // The same channel and limit already loading is not requested twice. A change in either
        // starts a new load.
        return inFlightChannelId != wantedChannelId || inFlightLimit != wantedLimit
    }

    // показывать прочитанное, только если это текущий канал
    @JvmStatic
    fun shouldPublish(readChannelId: Int, currentChannelId: Int): Boolean =
        readChannelId != IDLE_CHANNEL_ID && readChannelId == currentChannelId
}
