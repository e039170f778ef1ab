package com.velmevik.main.playlistsettings

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.velmevik.IPTVApplication
import com.velmevik.main.L
import com.velmevik.main.Project
import com.velmevik.main.Utils
import org.json.JSONObject

/**
 * Синк «Недавних»: выгрузка настроек и загрузка recent_films из профилей.
 * Каждое действие гейтится [RecentsSyncSchedulePolicy] (онлайн, дросселирование).
 *
 * Потребители:
 *  • [onPositionSaved] — запись позиции просмотра.
 *  • [onPlayerLeft] — выход из плеера.
 *  • [onLibraryOpened] — вход в ленту / список.
 *  • [onAppStarted] — cold start.
 */
object RecentsSync {

    private const val TAG_NAME = "RecentsSync"
    private const val SYNC_TAG = "RECENTS_SYNC"

    /**
     * Both stay 0 until the first success, and the policy reads 0 as "never", so the first event
     * after a cold start always passes the throttle.
     */
    private var lastUploadAtMs = 0L
    private var lastFetchAtMs = 0L
    /**
     * These flags drop a second upload or fetch while one is still waiting for its callback; they
     * are separate from the throttle timestamps.
     */
    private var uploading = false
    private var fetching = false

    /** Позицию сохранили → выгружаем (если пропустит [RecentsSyncSchedulePolicy]). */
    @JvmStatic
    fun onPositionSaved() {
        RecentsSyncSchedulePolicy.Event.POSITION_SAVED.act(null)
    }

    /** Вышли из плеера → выгружаем (то же действие, отдельная точка входа для явности). */
    @JvmStatic
    fun onPlayerLeft() {
        RecentsSyncSchedulePolicy.Event.PLAYER_LEFT.act(null)
    }

    /** Вошли в ленту/список → берём с аккаунта. [onMerged] — обновить ленту после слития
     *  (зовётся только если хоть один профиль слит). */
    @JvmStatic
    @JvmOverloads
    fun onLibraryOpened(onMerged: Runnable? = null) {
        RecentsSyncSchedulePolicy.Event.LIBRARY_OPENED.act(onMerged)
    }

    /** Cold start → берём с аккаунта. */
    @JvmStatic
    @JvmOverloads
    fun onAppStarted(onMerged: Runnable? = null) {
        RecentsSyncSchedulePolicy.Event.APP_STARTED.act(onMerged)
    }

    // ---------------------------------------------------------------------------------------------

    private fun RecentsSyncSchedulePolicy.Event.act(onMerged: Runnable?) {
        // Without ott_id nothing is decided and the timestamps stay as they are.
        if (Utils.isEmpty(ottId())) return  // нет ott_id — стучаться незачем
        val decision = RecentsSyncSchedulePolicy.decide(
            event = this,
            lastUploadAtMs = lastUploadAtMs,
            lastFetchAtMs = lastFetchAtMs,
            nowMs = System.currentTimeMillis(),
            online = online(),
        )
        when (decision) {
            RecentsSyncSchedulePolicy.Action.UPLOAD -> upload(this)
            RecentsSyncSchedulePolicy.Action.FETCH -> fetch(this, onMerged)
            RecentsSyncSchedulePolicy.Action.SKIP -> Unit
        }
    }

    /** Выгрузка: сохраняем настройки пользователя на сервер. */
    private fun upload(event: RecentsSyncSchedulePolicy.Event) {
        if (uploading) return
        if (Utils.getBooleanPref("synchronization_flag")) return
        if (Utils.getBooleanPref("user_settings_first_start_flag")) return  // первый старт
        uploading = true
        Project.getProject().apiManager.saveUserSettings { _, e ->
            uploading = false
            if (e != null) {
                L.log(TAG_NAME, "upload(): $event : не вышло : ${e.message}", SYNC_TAG, 4)
            } else {
                // The throttle window starts only on success; after an error the next event can
                // retry at once.
                lastUploadAtMs = System.currentTimeMillis()
                L.log(TAG_NAME, "upload(): $event : выгружено", SYNC_TAG)
            }
        }
    }

    /**
     * Загрузка: список профилей → тянем каждый → сливаем recent_films. [onMerged] зовём
     * ТОЛЬКО если хоть один профиль слит.
     */
    private fun fetch(event: RecentsSyncSchedulePolicy.Event, onMerged: Runnable?) {
        if (fetching) return
        val otId = ottId()
        fetching = true
        PlaylistSettingsSyncClient.listProfiles(otId) { profiles, e ->
            if (e != null || profiles.isNullOrEmpty()) {
                // lastFetchAtMs is not updated here, so an empty or failed profile list is retried
                // on the next event without the 60 s wait.
                fetching = false
                L.log(
                    TAG_NAME,
                    "fetch(): $event : профилей нет : ${e?.message ?: "пусто"}",
                    SYNC_TAG
                )
                return@listProfiles
            }
            // Тянем все профили, сливаем по мере прихода; итог — когда ответили все.
            val total = profiles.size
            var done = 0
            var mergedAny = false
            for (meta in profiles) {
                PlaylistSettingsSyncClient.loadProfile(otId, meta.profileId) { snapshot, err ->
                    if (err == null && snapshot != null) {
                        if (applyRecents(snapshot)) mergedAny = true
                    }
                    done += 1
                    if (done >= total) {
                        fetching = false
                        lastFetchAtMs = System.currentTimeMillis()
                        L.log(
                            TAG_NAME,
                            "fetch(): $event : профилей $total : слито = $mergedAny",
                            SYNC_TAG
                        )
                        if (mergedAny && onMerged != null) onMerged.run()
                    }
                }
            }
        }
    }

    /**
     * Передаёт снапшот профиля с recent_films в saveRecentFilms.
     * Возвращает true, если recent_films есть и сохранение прошло без ошибки.
     */
    private fun applyRecents(snapshot: JSONObject): Boolean {
        // A missing or JSON-null recent_films is not counted as a merge.
        if (!snapshot.has("recent_films") ||
            snapshot.isNull("recent_films")
        ) return false
        val changed = runCatching {
            Project.getProject().apiManager.saveRecentFilms(snapshot)
        }.onFailure { err ->
            L.log(TAG_NAME, "applyRecents(): Error! : ${err.message}", SYNC_TAG, 4)
        }
        // True means saveRecentFilms did not throw, not that any entry changed.
        return changed.isSuccess
    }

    /**
     * A missing pref becomes "", which the isEmpty check in act treats as no id.
     */
    private fun ottId(): String = Utils.getStringPref("ott_id") ?: ""

    private fun online(): Boolean {
        return try {
            val ctx = IPTVApplication.getAppContext()
            // Only a missing network or missing capabilities means offline. A failed lookup or an
            // exception counts as online, so sync is never blocked by the check itself.
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return true  // не удалось проверить — не блокируем
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Throwable) {
            true
        }
    }
}
