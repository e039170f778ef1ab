package com.velmevik.main.account

import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Blocking calls to the account portal ([AccountWire.SITE]); call them off the UI thread.
 * Device calls carry `Authorization: Bearer <token>`; 401/403 means the device was unlinked.
 *  - POST /api/device/pair        {device, kind, app}  -> {pair, code, secret, expires_in}
 *  - POST /api/device/pair/poll   {pair, secret}       -> {state: waiting|expired|linked, expires_in, device, token}
 *  - POST /api/device/pair/cancel {pair, secret}       -> any 2xx
 *  - GET  /api/device/config[?revision=N]              -> {revision, unchanged} or {revision, device{id,name,note}, account{email}, playlists[{id,name,url,library,file,updated_at}], list{id,name,version,doc{groups,channels,default_group}}}
 *    (doc keys: "<playlist id>:<group name>" and "<playlist id>:<channel id>" -> Boolean)
 *  - GET  /api/device/playlists/{id}/file              -> the playlist bytes
 *  - POST /api/device/catalog     {playlist, groups[{name, channels[{id, title}]}]} -> any 2xx
 *  - POST /api/device/report      {app, revision, playlists[{id, channels, error}]}  -> any 2xx
 *  - POST /api/device/unlink      {}                   -> any 2xx
 */
class AccountClient {

    sealed class ConfigResult {
        object Unlinked : ConfigResult()
        object Failed : ConfigResult()
        class Answer(val answer: AccountWire.ConfigAnswer) : ConfigResult()
    }

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun pairStart(device: String, kind: String, app: String): AccountWire.PairStart? =
        post("pair", null, JsonObject().apply {
            addProperty("device", device)
            addProperty("kind", kind)
            addProperty("app", app)
        })?.let(AccountWire::pairStart)

    fun pairPoll(start: AccountWire.PairStart): AccountWire.Poll? =
        post("pair/poll", null, pairBody(start))?.let(AccountWire::poll)

    fun pairCancel(start: AccountWire.PairStart) {
        post("pair/cancel", null, pairBody(start))
    }

    fun config(token: String, revision: Long?): ConfigResult {
        val query = if (revision == null) "" else "?revision=$revision"
        return try {
            http.newCall(request("config$query", token).build()).execute().use { response ->
                when {
                    response.code == 401 || response.code == 403 -> ConfigResult.Unlinked
                    !response.isSuccessful -> ConfigResult.Failed
                    else -> AccountWire.config(response.body!!.string())
                        ?.let { ConfigResult.Answer(it) } ?: ConfigResult.Failed
                }
            }
        } catch (_: IOException) {
            ConfigResult.Failed
        }
    }

    fun playlistFile(token: String, playlistId: String): ByteArray? = try {
        http.newCall(request("playlists/$playlistId/file", token).build()).execute().use { response ->
            if (response.isSuccessful) response.body!!.bytes() else null
        }
    } catch (_: IOException) {
        null
    }

    fun catalog(token: String, payload: JsonObject): Boolean = post("catalog", token, payload) != null

    fun report(token: String, report: JsonObject) {
        post("report", token, report)
    }

    fun unlink(token: String) {
        post("unlink", token, JsonObject())
    }

    private fun pairBody(start: AccountWire.PairStart) = JsonObject().apply {
        addProperty("pair", start.pair)
        addProperty("secret", start.secret)
    }

    private fun request(path: String, token: String?) = Request.Builder()
        .url("${AccountWire.SITE}/api/device/$path")
        .apply { if (token != null) header("Authorization", "Bearer $token") }

    /** The body of a 2xx answer, or null on any failure. */
    private fun post(path: String, token: String?, body: JsonObject): String? = try {
        val json = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        http.newCall(request(path, token).post(json).build()).execute().use { response ->
            if (response.isSuccessful) response.body!!.string() else null
        }
    } catch (_: IOException) {
        null
    }
}
