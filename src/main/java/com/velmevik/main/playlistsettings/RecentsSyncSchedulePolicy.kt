package com.velmevik.main.playlistsettings

/**
 * Чистый гейт синка «Недавних». Решает «сделать ли действие сейчас» по времени/сети — без
 * Android-зависимостей. Само действие (выгрузка/загрузка) в [RecentsSync].
 *
 * Дроссель глушит пачки быстрых событий; без сети действие не выполняется никогда.
 */
object RecentsSyncSchedulePolicy {

    /** Повод для действия. */
    enum class Event { POSITION_SAVED, PLAYER_LEFT, LIBRARY_OPENED, APP_STARTED }

    /** Решение гейта. */
    enum class Action { UPLOAD, FETCH, SKIP }

    /**
     * Example: an upload at t=0 makes an event at 20 s SKIP. At exactly 30 s it passes, because
     * the test is >=.
     */
    const val MIN_UPLOAD_INTERVAL_MS = 30_000L
    const val MIN_FETCH_INTERVAL_MS = 60_000L

    /**
     * [lastUploadAtMs]/[lastFetchAtMs] = 0 означает «ещё ни одного» → истекло сколько угодно →
     * действие проходит дроссель. [online]=false → SKIP всегда.
     */
    @JvmStatic
    fun decide(
        event: Event,
        lastUploadAtMs: Long,
        lastFetchAtMs: Long,
        nowMs: Long,
        online: Boolean,
    ): Action {
        // The offline check comes before the timing checks, so no interval can force an action
        // without a network.
        if (!online) return Action.SKIP
        return when (event) {
            Event.POSITION_SAVED, Event.PLAYER_LEFT ->
                if (elapsed(lastUploadAtMs, nowMs) >= MIN_UPLOAD_INTERVAL_MS) Action.UPLOAD else Action.SKIP
            Event.LIBRARY_OPENED, Event.APP_STARTED ->
                if (elapsed(lastFetchAtMs, nowMs) >= MIN_FETCH_INTERVAL_MS) Action.FETCH else Action.SKIP
        }
    }

    /** Сколько прошло с прошлого раза; «раньше не было» = бесконечно → дроссель пропускает. */
    private fun elapsed(lastAtMs: Long, nowMs: Long): Long {
        // Zero or negative is treated as "never happened".
        if (lastAtMs <= 0L) return Long.MAX_VALUE
        val dt = nowMs - lastAtMs
        // If the clock went backwards, the throttle passes instead of blocking until the clock
        // catches up.
        return if (dt < 0) Long.MAX_VALUE else dt  // часы съехали назад → не считаем отрицательно, пропускаем
    }
}
