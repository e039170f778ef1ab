package com.velmevik.main.managers

object DataRefreshPolicy {

    const val TICK_MS: Long = 15 * 60_000L

    const val DEFAULT_PERIOD_MS: Long = 60 * 60_000L

    /**
     * This equals TICK_MS, so the archive is due on every tick.
     */
    const val ARCHIVE_PERIOD_MS: Long = 15 * 60_000L

    // переход обратно в приложение — проверять не чаще раза в минуту
    const val FOREGROUND_MIN_GAP_MS: Long = 60_000L

    // True, когда период вышел. Время раньше последней проверки тоже считается как «пора»
    @JvmStatic
    fun dueOnTick(lastCheckMs: Long, nowMs: Long, periodMs: Long): Boolean {
        // Zero or a negative value means no check has happened yet, so the check is due at once.
        if (lastCheckMs <= 0L) return true
        if (nowMs < lastCheckMs) return true
        return nowMs - lastCheckMs >= periodMs
    }

    // При возврате в приложение — не чаще FOREGROUND_MIN_GAP_MS
    @JvmStatic
    fun dueOnForeground(
        lastCheckMs: Long,
        nowMs: Long,
    ): Boolean = dueOnTick(lastCheckMs, nowMs, FOREGROUND_MIN_GAP_MS)

    // Отпечаток файла из ETag, Last-Modified и Content-Length
    @JvmStatic
    fun stamp(eTag: String?, lastModified: String?, contentLength: String?): String =
        listOf(eTag, lastModified, contentLength)
            .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
            .joinToString("|")

    // По отпечатку решаем, менялся ли файл. Пустой удалённый отпечаток — не
    // менялся; нет сохранённого — менялся
    @JvmStatic
    fun changed(savedStamp: String?, remoteStamp: String): Boolean {
        // stamp() gives "" when all three headers are missing or blank. Such a file is never
        // treated as changed.
        if (remoteStamp.isEmpty()) return false
        val saved = savedStamp?.trim().orEmpty()
        if (saved.isEmpty()) return true
        // Both sides are trimmed, so stamps differing only in outer spaces match.
        return saved != remoteStamp.trim()
    }
}
