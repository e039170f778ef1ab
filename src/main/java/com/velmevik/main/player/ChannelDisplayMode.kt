package com.velmevik.main.player

import com.velmevik.main.Project

/**
 * The live picture's frame: одна глобальная настройка для всех каналов и
 * точечные исключения для отдельных каналов.
 */
object ChannelDisplayMode {

    const val FIT = 0

    const val ZOOM = 1

    const val FILL = 2

    private const val GLOBAL_PREF = "player_live_display_mode"

    @JvmStatic
    fun globalMode(): Int {
        // The stored value may be anything; clamping turns 7 into FILL and -1 into FIT.
        val saved = Project.getProject().preferences.getInt(GLOBAL_PREF)
        return normalize(saved)
    }

    @JvmStatic
    fun setGlobalMode(mode: Int) {
        Project.getProject().preferences
            .putInt(GLOBAL_PREF, normalize(mode))
    }

    /** The channel's own mode if it has a valid one, else the global mode. */
    @JvmStatic
    fun resolvedMode(channelId: Int): Int {
        // Ids of zero or below have no entry of their own, so the global mode stands.
        if (channelId <= 0) return globalMode()
        val stored = Project.getProject().dbManager
            .getSettingsValue(channelKey(channelId))
        return resolve(stored, globalMode())
    }

    @JvmStatic
    fun setChannelMode(channelId: Int, mode: Int) {
        // A non-positive id is ignored without writing anything.
        if (channelId <= 0) return
        Project.getProject().dbManager
            .setSettingsValue(channelKey(channelId), normalize(mode).toString())
    }

    @JvmStatic
    fun channelKey(channelId: Int): String = "channel_${channelId}_video_display_mode"

    /** A stored per-channel mode, or null when it is missing or out of range. */
    internal fun parseOverride(stored: String?): Int? =
        stored?.trim()?.toIntOrNull()?.takeIf { it in 0..2 }

    internal fun resolve(stored: String?, global: Int): Int =
        parseOverride(stored) ?: normalize(global)

    internal fun normalize(mode: Int): Int = mode.coerceIn(FIT, FILL)
}
