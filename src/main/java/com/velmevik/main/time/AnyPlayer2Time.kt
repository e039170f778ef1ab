/*
 * App time is the system clock plus one offset, which is cached under offsetLock and persisted as
 * a string preference. Server responses, NTP results and manual settings all write this offset,
 * and NTP generations decide which writer wins. A chosen time zone is kept as a preference id and
 * applied as the process default. Callers select it by a 1-based index into ZONES, where 0 means
 * the device zone. Listeners are notified after the offset or the effective zone changes.
 */
package com.velmevik.main.time

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.abs

/**
 * Единое время приложения: системные часы плюс сохранённое смещение
 * (по ответу сервера, NTP или заданное вручную).
 */
object AnyPlayer2Time {
    /**
     * One hour. Server offsets below this are stored as 0, and deviceTimeWrong counts an offset
     * this large or larger.
     */
    const val WRONG_TIME_MS: Long = 60L * 60L * 1000L
    const val PREF_ZONE = "anyplayer2_time_zone"
    const val PREF_SERVER_OFFSET = "anyplayer2_time_server_offset"

    /**
     * Sentinel meaning no active or no accepted NTP generation.
     */
    private const val NO_NTP_GENERATION = -1L
    private val offsetLock = Any()
    /**
     * Long.MIN_VALUE means the offset has not been loaded from preferences yet.
     */
    @Volatile
    private var offsetMs = Long.MIN_VALUE
    /**
     * Set by beginNtpSync. When acceptedNtpGeneration equals it, server offsets are ignored until
     * the next begin, a cancel or a manual time.
     */
    private var activeNtpGeneration = NO_NTP_GENERATION
    private var acceptedNtpGeneration = NO_NTP_GENERATION
    /**
     * Device zone captured before apply() replaces the process default, so index 0 still means the
     * original device zone.
     */
    private var systemZone: TimeZone? = null

    interface Listener { fun onTimeChanged() }

    /**
     * Copy-on-write, so notifyTimeChanged can iterate while listeners are added or removed. Adding
     * the same listener twice has no effect.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()

    @JvmStatic
    fun addListener(listener: Listener) { listeners.add(listener) }

    @JvmStatic
    fun removeListener(listener: Listener) { listeners.remove(listener) }

    /**
     * (id пояса, ресурс строки для подписи города).
     */
    private val ZONES: List<Pair<String, Int>> = listOf(
        "Europe/Kaliningrad" to R.string.anyplayer2_tz_city_kaliningrad,
        "Europe/Moscow"      to R.string.anyplayer2_tz_city_moscow,
        "Europe/Volgograd"   to R.string.anyplayer2_tz_city_volgograd,
        "Europe/Samara"      to R.string.anyplayer2_tz_city_samara,
        "Asia/Yekaterinburg" to R.string.anyplayer2_tz_city_yekaterinburg,
        "Asia/Omsk"          to R.string.anyplayer2_tz_city_omsk,
        "Asia/Krasnoyarsk"   to R.string.anyplayer2_tz_city_krasnoyarsk,
        "Asia/Irkutsk"       to R.string.anyplayer2_tz_city_irkutsk,
        "Asia/Yakutsk"       to R.string.anyplayer2_tz_city_yakutsk,
        "Asia/Vladivostok"   to R.string.anyplayer2_tz_city_vladivostok,
        "Asia/Magadan"       to R.string.anyplayer2_tz_city_magadan,
        "Asia/Kamchatka"     to R.string.anyplayer2_tz_city_kamchatka,
        "Europe/Minsk"       to R.string.anyplayer2_tz_city_minsk,
        "Europe/Kyiv"        to R.string.anyplayer2_tz_city_kyiv,
        "Europe/Chisinau"    to R.string.anyplayer2_tz_city_chisinau,
        "Europe/Riga"        to R.string.anyplayer2_tz_city_riga,
        "Europe/Vilnius"     to R.string.anyplayer2_tz_city_vilnius,
        "Europe/Tallinn"     to R.string.anyplayer2_tz_city_tallinn,
        "Europe/Warsaw"      to R.string.anyplayer2_tz_city_warsaw,
        "Europe/Berlin"      to R.string.anyplayer2_tz_city_berlin,
        "Europe/London"      to R.string.anyplayer2_tz_city_london,
        "Europe/Lisbon"      to R.string.anyplayer2_tz_city_lisbon,
        "Asia/Tbilisi"       to R.string.anyplayer2_tz_city_tbilisi,
        "Asia/Yerevan"       to R.string.anyplayer2_tz_city_yerevan,
        "Asia/Baku"          to R.string.anyplayer2_tz_city_baku,
        "Asia/Almaty"        to R.string.anyplayer2_tz_city_almaty,
        "Asia/Tashkent"      to R.string.anyplayer2_tz_city_tashkent,
        "Asia/Bishkek"       to R.string.anyplayer2_tz_city_bishkek,
        "Asia/Dubai"         to R.string.anyplayer2_tz_city_dubai,
        "Asia/Jerusalem"     to R.string.anyplayer2_tz_city_telaviv,
        "Asia/Bangkok"       to R.string.anyplayer2_tz_city_bangkok,
        "America/New_York"   to R.string.anyplayer2_tz_city_newyork,
        "America/Chicago"    to R.string.anyplayer2_tz_city_chicago,
        "America/Los_Angeles" to R.string.anyplayer2_tz_city_losangeles,
    )

    /**
     * Returns 0 when no zone is saved or the saved id is not in ZONES; otherwise it returns
     * position + 1. For example, "Europe/Moscow" gives 2.
     */
    @JvmStatic
    fun zoneIndex(): Int {
        val id = zoneId() ?: return 0
        val index = ZONES.indexOfFirst { it.first == id }
        return if (index >= 0) index + 1 else 0
    }

    /**
     * Index 0 or an index past the list saves null, which means the device zone.
     */
    @JvmStatic
    fun setZoneIndex(index: Int) = setZoneId(if (index > 0) ZONES.getOrNull(index - 1)?.first else null)

    /**
     * An index past the list falls back to the current zone().
     */
    @JvmStatic
    fun zoneAt(index: Int): TimeZone =
        if (index <= 0) systemZone ?: TimeZone.getDefault()
        else ZONES.getOrNull(index - 1)?.first?.let { TimeZone.getTimeZone(it) } ?: zone()

    /**
     * Index must be at most ZONES.size, because ZONES is indexed directly.
     */
    @JvmStatic
    fun zoneLabel(index: Int): String =
        if (index <= 0) IPTVApplication.getStringUI(R.string.anyplayer2_tz_auto)
        else IPTVApplication.getStringUI(ZONES[index - 1].second)

    /** Строка для списка: смещение UTC и текущее время в поясе. */
    @JvmStatic
    fun zoneValue(index: Int): String {
        val z = zoneAt(index)
        // Formats app time rather than raw system time, so the corrected offset is shown.
        val t = SimpleDateFormat("HH:mm", Locale.US).also { it.timeZone = z }.format(now())
        return utcLabel(z) + " \u00b7 " + t
    }

    @JvmStatic
    fun utcLabel(zone: TimeZone): String {
        // Offset at the current app time, so daylight saving is included. For example, -18000000
        // ms gives 300 minutes, shown as "UTC−5", and 19800000 ms gives 330 minutes, shown as
        // "UTC+5:30".
        val off = zone.getOffset(nowMs())
        val sign = if (off < 0) "\u2212" else "+"
        val totalMin = abs(off) / 60000
        val h = totalMin / 60
        val m = totalMin % 60
        return if (m == 0) "UTC$sign$h" else "UTC$sign$h:" + m.toString().padStart(2, '0')
    }

    /**
     * Сохранённый id часового пояса. Пусто/null - пояс устройства.
     */
    @JvmStatic
    fun zoneId(): String? = Utils.getStringPref(PREF_ZONE).let { if (Utils.isEmpty(it)) null else it }

    @JvmStatic
    fun setZoneId(id: String?) {
        // Listeners are notified only when the effective zone id actually changes.
        val before = zone().id
        Utils.putStringPref(PREF_ZONE, id ?: "")
        apply()
        if (before != zone().id) notifyTimeChanged()
    }

    @JvmStatic
    fun zone(): TimeZone {
        // The first call caches the current default as the device zone.
        val base = systemZone ?: TimeZone.getDefault().also { systemZone = it }
        val id = zoneId() ?: return base
        val tz = TimeZone.getTimeZone(id)
        // getTimeZone() молча отдаёт GMT на неизвестный id - тогда показывать время системы
        return if (tz.id == id) tz else base
    }

    /**
     * Делает выбранный пояс поясом по умолчанию для процесса; системные настройки устройства не меняются.
     */
    @JvmStatic
    fun apply() {
        // Must capture the device zone before setDefault; otherwise later "device zone" lookups
        // would return the app's chosen zone.
        if (systemZone == null) systemZone = TimeZone.getDefault()
        val z = zone()
        if (TimeZone.getDefault().id != z.id) TimeZone.setDefault(z)
    }

    @JvmStatic
    fun serverOffsetMs(): Long {
        // Loaded on first use; a missing or unparsable preference gives 0.
        synchronized(offsetLock) {
            if (offsetMs == Long.MIN_VALUE) {
                offsetMs = Utils.getStringPref(PREF_SERVER_OFFSET).toLongOrNull() ?: 0L
            }
            return offsetMs
        }
    }

    @JvmStatic
    fun deviceTimeWrong(): Boolean = abs(serverOffsetMs()) >= WRONG_TIME_MS

    /**
     * True for any nonzero offset, including NTP offsets under an hour.
     */
    @JvmStatic
    fun offsetCorrected(): Boolean = serverOffsetMs() != 0L

    /**
     * Смещение по времени ответа сервера; расхождение меньше [WRONG_TIME_MS] считается нулём.
     * Не перекрывает NTP-смещение, уже принятое в текущем поколении.
     */
    @JvmStatic
    fun saveServerOffset(serverMs: Long) {
        // Non-positive server times are ignored. The offset is measured against the raw system
        // clock. A server 2 h ahead stores 7200000, while one 10 min ahead stores 0 and clears any
        // earlier offset.
        if (serverMs <= 0) return
        val measured = serverMs - System.currentTimeMillis()
        val changed = synchronized(offsetLock) {
            // An NTP result already accepted in the active generation takes priority over the
            // server.
            if (activeNtpGeneration != NO_NTP_GENERATION &&
                acceptedNtpGeneration == activeNtpGeneration) {
                return@synchronized false
            }
            saveOffsetLocked(if (abs(measured) >= WRONG_TIME_MS) measured else 0L)
            true
        }
        // Runs outside offsetLock and notifies even when the stored value did not change.
        if (changed) notifyTimeChanged()
    }

    /** NTP-смещение принимается только для активного поколения синхронизации. */
    @JvmStatic
    fun saveNtpOffset(offset: Long, generation: Long): Boolean {
        val changed = synchronized(offsetLock) {
            // Results from a stale or cancelled generation are rejected, and the method returns
            // false.
            if (generation != activeNtpGeneration) return@synchronized false
            saveOffsetLocked(offset)
            // Marks the generation as accepted, which blocks later server offsets.
            acceptedNtpGeneration = generation
            true
        }
        if (changed) notifyTimeChanged()
        return changed
    }

    @JvmStatic
    fun beginNtpSync(generation: Long) {
        // Resets the accepted marker, so server offsets apply until this generation's NTP result
        // arrives.
        synchronized(offsetLock) {
            activeNtpGeneration = generation
            acceptedNtpGeneration = NO_NTP_GENERATION
        }
    }

    @JvmStatic
    fun cancelNtpSync(generation: Long) = synchronized(offsetLock) {
        // Only the matching generation is cleared, so cancelling an older sync leaves a newer one
        // active.
        if (activeNtpGeneration != generation) return@synchronized
        activeNtpGeneration = NO_NTP_GENERATION
        acceptedNtpGeneration = NO_NTP_GENERATION
    }

    /**
     * Callers must hold offsetLock.
     */
    private fun saveOffsetLocked(newOffset: Long) {
        offsetMs = newOffset
        Utils.putStringPref(PREF_SERVER_OFFSET, newOffset.toString())
    }

    @JvmStatic
    fun setManualNow(targetMs: Long): Boolean {
        if (targetMs <= 0L) return false
        synchronized(offsetLock) {
            activeNtpGeneration = NO_NTP_GENERATION
            acceptedNtpGeneration = NO_NTP_GENERATION
            saveOffsetLocked(targetMs - System.currentTimeMillis())
        }
        notifyTimeChanged()
        return true
    }

    private fun notifyTimeChanged() {
        for (listener in listeners) {
            // Exceptions are swallowed, so one failing listener does not stop the others.
            try { listener.onTimeChanged() } catch (_: Exception) {}
        }
    }

    @JvmStatic
    fun nowMs(): Long = System.currentTimeMillis() + serverOffsetMs()

    @JvmStatic
    fun now(): Date = Date(nowMs())

    /**
     * Inverse of nowMs, using the current offset.
     */
    @JvmStatic
    fun toSystemMs(appMs: Long): Long = appMs - serverOffsetMs()

    /**
     * The extra entry is the automatic/device zone at index 0.
     */
    @JvmStatic
    fun zoneCount(): Int = ZONES.size + 1

    /** Номер города, совпавшего с поясом устройства; 0 - ни один из списка. */
    @JvmStatic
    fun detectedZoneIndex(): Int {
        // Uses the captured device zone, not the chosen zone. If no zone has been captured yet, it
        // uses the current default.
        val sys = systemZone ?: TimeZone.getDefault()
        val idx = ZONES.indexOfFirst { it.first == sys.id }
        return if (idx < 0) 0 else idx + 1
    }
}
