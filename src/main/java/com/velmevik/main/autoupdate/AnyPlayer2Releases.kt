/*
 * Fetches a JSON list of builds over OkHttp, picks the entry for the channel computed from the
 * device's SDK level, and keeps that entry's latest build and its history in object state. load()
 * runs the request asynchronously and parses a non-blank body under the object's lock. It stores
 * the raw text in the settings database only when parsing succeeds, and posts the callback to the
 * main thread both on failure and after a response. latest() and history() read the same state
 * under the same lock and, on first use, fall back to the cached text, so they can return stored
 * results before any request finishes.
 */
package com.velmevik.main.autoupdate

import android.os.Build
import android.os.Handler
import android.os.Looper
import com.velmevik.main.L
import com.velmevik.main.Project
import com.velmevik.main.Utils
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.io.use
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Проверка обновлений через сервер обновлений: из versions.json читается
 * channels[канал] — последняя сборка канала и её история (history).
 */
object AnyPlayer2Releases {

    private const val API_URL = "https://updates.example/api/versions.json"

    private const val TAG = "AnyPlayer2Releases"

    /** Ключ настроек, под которым хранится последний разобранный ответ. */
    private const val CACHE_KEY = "anyplayer2_releases_json"
    /**
     * The limit applies separately to connecting and reading, and callTimeout caps the whole call
     * at three seconds as well.
     */
    private const val TIMEOUT_SEC = 3L

    /** Последняя сборка выбранного канала; null — не разобран или канала нет в ответе. */
    private var channel: AnyPlayer2Release? = null
    /** История выбранного канала. */
    private var builds: List<AnyPlayer2Release> = emptyList()

    /**
     * Becomes true once the cache has been consulted or a network response parsed; after that
     * ensureParsed never rereads the cache, even if the cache was empty or unparsable.
     */
    private var parsed = false

    /** Главный поток для колбэка. */
    private val ui = Handler(Looper.getMainLooper())

    fun interface Callback {
        fun onDone()
    }

    /** Последняя сборка выбранного канала (из кэша, если ответ ещё не разобран). */
    @JvmStatic
    fun latest(): AnyPlayer2Release? = synchronized(AnyPlayer2Releases) {
        // Synchronized on the object, the same lock the response handler takes, so a reader never
        // sees the build and history from two different responses.
        ensureParsed()
        channel
    }

    /** История сборок выбранного канала (из кэша, если ответ ещё не разобран). */
    @JvmStatic
    fun history(): List<AnyPlayer2Release> = synchronized(AnyPlayer2Releases) {
        ensureParsed()
        builds
    }

    /** Имя канала на сервере для этой сборки и версии Android. */
    @JvmStatic
    fun channelName(): String =
        UpdateChannelPolicy.branch(
            true,
            false,
            Build.VERSION.SDK_INT,
            26
        ).serverChannel

    /** Заметки сборки на языке приложения, с откатом на английский. */
    @JvmStatic
    fun notes(release: AnyPlayer2Release?): String? {
        if (release == null) return null
        // Blank or missing text for the app language falls back to the "en" entry, and null is
        // returned if that is blank or absent too. Example: notes {"en":"Fixes"} with language
        // "de" gives "Fixes".
        val lang = Utils.getLanguage2()
        val text = release.notes[lang]
        if (!text.isNullOrBlank()) return text
        return release.notes["en"]?.takeIf { it.isNotBlank() }
    }

    /**
     * Запрос к серверу обновлений (фоновый поток). При сбое (сеть/таймаут) сборки
     * остаются прошлыми или пустыми; колбэк вызывается в главном потоке в любом случае.
     */
    @JvmStatic
    fun load(callback: Callback) {
        // A new client is built on each call with the three-second limits.
        val client = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
            .callTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder().url(API_URL).build()
        // enqueue runs the request on OkHttp's worker threads, so both handlers below run off the
        // main thread.
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                L.log(TAG, "load(): сервер обновлений не ответил: ${e.message} " +
                    ": -> конфиг поставщика", "Update", 4)
                done(callback)
            }

            override fun onResponse(call: Call, response: Response) {
                val body = try {
                    // use closes the response; a non-2xx status yields null and is then handled
                    // like an empty body.
                    response.use { if (it.isSuccessful) it.body?.string() else null }
                } catch (e: IOException) {
                    L.log(TAG, "load(): ответ не прочитан: ${e.message}", "Update", 4)
                    null
                }
                if (body.isNullOrBlank()) {
                    L.log(TAG, "load(): пустой ответ сервера обновлений " +
                        ": -> конфиг поставщика", "Update", 4)
                    done(callback)
                    return
                }
                // The body is cached only when parse returns true, so a malformed response does
                // not replace a good cached one. Setting the flag keeps ensureParsed from later
                // overwriting fresh data with older cached text.
                synchronized(AnyPlayer2Releases) {
                    if (parse(body)) {
                        Project.getProject().dbManager.setSettingsValue(CACHE_KEY, body)
                        parsed = true
                    }
                }
                done(callback)
            }
        })
    }

    private fun done(callback: Callback) {
        ui.post { callback.onDone() }
    }

    /** Разобрать закэшированный ответ, если ответ ещё не разобран. */
    private fun ensureParsed() {
        if (parsed) return
        // The flag is set before parsing, so an empty or broken cache is not retried on every
        // read.
        parsed = true
        val cached = Project.getProject().dbManager.getSettingsValue(CACHE_KEY)
        if (!Utils.isEmpty(cached)) parse(cached!!)
    }

    private fun parse(json: String): Boolean {
        return try {
            val root = JSONObject(json)
            // A missing "channels" object counts as a failure, so such a body is never cached.
            val channels = root.optJSONObject("channels") ?: return false
            val name = channelName()
            val item = channels.optJSONObject(name)
            // A missing channel counts as success: the response gets cached and the previous build
            // and history are cleared.
            if (item == null) {
                L.log(TAG, "parse(): в ответе нет канала «$name» " +
                    ": -> конфиг поставщика", "Update")
                channel = null
                builds = emptyList()
                return true
            }
            channel = release(item)
            val historyArray = item.optJSONArray("history")
            builds = buildList {
                if (historyArray != null) {
                    for (i in 0 until historyArray.length()) {
                        // History entries that are not objects are skipped rather than failing the
                        // whole parse.
                        val o = historyArray.optJSONObject(i) ?: continue
                        add(release(o))
                    }
                }
            }
            L.log(TAG, "parse(): канал «$name» : ${channel?.versionString} : " +
                "сборок в истории ${builds.size}", "Update")
            true
        } catch (ex: Exception) {
            L.log(TAG, "parse(): Error! : ответ не разобрался : ${ex.message}",
                "Update", 4)
            false
        }
    }

    private fun release(o: JSONObject): AnyPlayer2Release {
        // Note entries with empty text are dropped. Missing fields become "" or 0 through the opt
        // getters, so a partial entry still yields a release.
        val notesObj = o.optJSONObject("notes")
        val notes = HashMap<String, String>()
        if (notesObj != null) {
            val keys = notesObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val text = notesObj.optString(key)
                if (!Utils.isEmpty(text)) notes[key] = text
            }
        }
        return AnyPlayer2Release(
            channel = o.optString("channel"),
            packageName = o.optString("package"),
            versionName = o.optString("version_name"),
            versionCode = o.optInt("version_code"),
            versionString = o.optString("version_string"),
            minSdk = o.optInt("min_sdk"),
            size = o.optLong("size"),
            sha256 = o.optString("sha256"),
            url = o.optString("url"),
            published = o.optString("published"),
            notes = notes
        )
    }
}
