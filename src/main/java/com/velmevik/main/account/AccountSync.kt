/*
 * Keeps the device's channel library in step with a linked cloud account. While started, a
 * main-looper tick queues one sync cycle per minute on a single daemon worker thread, but only
 * when the account is linked. A cycle sends the last applied revision and acts on the answer. An
 * unlinked answer clears the store. An unchanged answer only uploads channel catalogs. A changed
 * answer saves the profile, applies playlist actions and channel visibility, uploads catalogs,
 * records the revision and posts a report. Loader work and list reloads are posted to the main
 * handler, and the worker waits on latches for results; listeners are always notified on the main
 * thread.
 */
package com.velmevik.main.account

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.velmevik.IPTVApplication
import com.velmevik.main.L
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.channelgroups.ChannelGroupsRevision
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.playlist.PlaylistSourceStore
import com.velmevik.main.playlist.PlaylistSourcesController
import com.velmevik.main.playlist.SourceChannelStore
import com.velmevik.main.playlist.SourceCollectionActions
import com.velmevik.main.playlist.SourceCollectionLegacy
import com.velmevik.ui.activities.main.settings.drawer.SettingsSourceLoader
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Фоновое согласование медиатеки с облачной учёткой: раз в минуту читает
 * конфигурацию, применяет плейлисты и список каналов, отдаёт переписи
 * каналов и отчёт.
 * Сеть и БД уходят в один фоновый поток; на UI возвращаются загрузка
 * основного плейлиста, перечитка списка и уведомление слушателей.
 */
object AccountSync {

    /**
     * Called on the main thread, through notifyChanged, whenever link state or profile fields
     * change.
     */
    interface Listener { fun onAccountChanged() }

    private const val TAG = "AccountSync"
    private const val PERIOD_MS = 60_000L

    /**
     * Resolved on every access, so nothing here holds a Context of its own.
     */
    private val context: Context get() = IPTVApplication.getAppContext()
    /**
     * Builds a new AccountStore wrapper on each call, so every read goes through AccountStore
     * rather than a field cached here.
     */
    internal fun store() = AccountStore(context)

    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread runs cycles, manual syncs and unlinks in submission order, so an unlink queued
     * during a cycle runs after that cycle ends.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "niceplayer-account-sync").apply { isDaemon = true }
    }
    private val listeners = CopyOnWriteArraySet<Listener>()
    private val client = AccountClient()

    /**
     * ticking decides whether tick keeps rescheduling itself; running marks a cycle in progress
     * and is read from both threads.
     */
    @Volatile private var ticking = false
    @Volatile private var running = false

    private val tick = object : Runnable {
        override fun run() {
            if (!ticking) return
            // The tick reschedules even while unlinked, so a later link is picked up within one
            // period. It also skips queueing while a cycle is still running.
            if (store().linked && !running) worker.execute { runOnce() }
            main.postDelayed(this, PERIOD_MS)
        }
    }

    @JvmStatic fun isLinked(): Boolean = store().linked
    @JvmStatic fun deviceName(): String? = store().name
    @JvmStatic fun email(): String? = store().email

    @JvmStatic fun addListener(listener: Listener) { listeners.add(listener) }
    @JvmStatic fun removeListener(listener: Listener) { listeners.remove(listener) }

    @JvmStatic fun start() {
        // Calling start twice does not create a second tick chain.
        if (ticking) return
        ticking = true
        main.post(tick)
    }

    @JvmStatic fun stop() {
        // Clearing the flag also stops a tick that has already been dequeued, since its first
        // check returns early.
        ticking = false
        main.removeCallbacks(tick)
    }

    /**
     * Skips the linked check; cycle returns at once when the store has no token.
     */
    @JvmStatic fun syncNow() { worker.execute { runOnce() } }

    /** Свежесвязанная учётка: сохранить и сразу подтянуть настройки. */
    internal fun linked(deviceId: String, token: String) {
        // Listeners learn of the new link before the first cycle is queued.
        store().link(deviceId, token)
        notifyChanged()
        syncNow()
    }

    @JvmStatic fun unlink(done: Runnable?) {
        worker.execute {
            // The server call is made only when a token exists, and local state is cleared
            // afterwards either way.
            store().token?.let { client.unlink(it) }
            store().unlink()
            notifyChanged()
            // done is posted after notifyChanged's runnable on the same handler, so listeners run
            // before it.
            done?.let { main.post(it) }
        }
    }

    private fun runOnce() {
        // Guards against overlapping cycles; the flag is reset in finally even when cycle throws.
        if (running) return
        running = true
        try {
            cycle()
        } catch (e: RuntimeException) {
            // Only RuntimeException is caught, and only its class name is logged.
            L.log(TAG, "cycle(): Error! : ${e.javaClass.simpleName}", "MA", 4)
        } finally {
            running = false
        }
    }

    private fun cycle() {
        val s = store()
        val token = s.token ?: return
        val applied = s.appliedRevision
        // A negative stored revision means none was applied, so it is sent as null; for example,
        // -1 becomes null.
        when (val result = client.config(token, applied.takeIf { it >= 0 })) {
            is AccountClient.ConfigResult.Unlinked -> {
                s.unlink()
                notifyChanged()
                return
            }
            is AccountClient.ConfigResult.Failed -> {
                // Nothing is saved, so the same request is retried on the next tick.
                return
            }
            is AccountClient.ConfigResult.Answer -> {
                when (val answer = result.answer) {
                    is AccountWire.ConfigAnswer.Unchanged -> {
                        // Local channels can change without a config change, so catalogs are still
                        // checked and uploaded.
                        uploadCatalogs(token, s)
                        return
                    }
                    is AccountWire.ConfigAnswer.Changed -> applyChanged(answer.config, s, token)
                }
            }
        }
    }

    private fun applyChanged(config: AccountWire.Config, s: AccountStore, token: String) {
        // Compared before saving so listeners are notified only when a field actually differs.
        val profileChanged = s.name != config.name ||
            s.note != config.note ||
            s.email != config.email
        s.saveProfile(config.name, config.note, config.email)
        if (profileChanged) notifyChanged()

        val errors = LinkedHashMap<String, String>()
        applyPlaylists(config, s, errors)

        // Computed after applyPlaylists, so the catalogs reflect sources that were just added or
        // removed.
        val catalogs = catalogs(s)
        // For example, list id "a", version 3 and one catalog "p1" give "a:3:p1=<catalog
        // fingerprint>". With no list the result is the empty string. Map order sets the join
        // order: extras first, then main.
        val fingerprint = config.list?.let { desired ->
            desired.id + ":" + desired.version + ":" +
                catalogs.entries.joinToString(",") { (id, groups) ->
                    "$id=${AccountCatalog.fingerprint(groups)}"
                }
        }.orEmpty()
        config.list?.let { desired ->
            if (fingerprint != s.appliedList) applyList(catalogs, desired)
        }
        uploadCatalogs(token, s, catalogs)

        // The revision is recorded even when some playlists failed; their errors travel only in
        // the report.
        s.saveApplied(config.revision, fingerprint)
        client.report(token, report(config, s, catalogs, errors))
    }

    /** Докат плейлистов на UI-потоке; ждём результата на фоновом. */
    private fun applyPlaylists(
        config: AccountWire.Config,
        s: AccountStore,
        errors: MutableMap<String, String>
    ) {
        val plan = AccountSyncPlan.plan(config.playlists, s.syncState())
        // Unsupported playlist ids are reported as "file_extra" and get no action.
        plan.unsupported.forEach { errors[it] = "file_extra" }

        for (action in plan.actions) when (action) {
            is AccountSyncPlan.Action.SetMain -> {
                // If the token disappears mid-loop, the whole method returns and later actions are
                // skipped.
                val ok = setMain(action.playlist, s.token ?: return)
                if (ok) s.saveMain(action.playlist.id, action.stamp)
                else errors[action.playlist.id] = "load"
            }
            is AccountSyncPlan.Action.RemoveExtra -> {
                // The removal result is ignored, and the stored mapping is dropped regardless.
                awaitSources { done ->
                    PlaylistSourcesController.remove(action.sourceId) { done(it) }
                }
                s.dropExtra(action.playlistId)
            }
            is AccountSyncPlan.Action.AddExtra -> {
                // The playlist-to-source mapping is saved only on Applied; any other result
                // becomes an error code.
                when (val result = awaitSources { done ->
                    PlaylistSourcesController.addLink(action.playlist.url, action.playlist.name) { done(it) }
                }) {
                    is SourceCollectionActions.Result.Applied ->
                        s.saveExtra(action.playlist.id, result.sourceId, action.stamp)
                    else -> errors[action.playlist.id] = errorCode(result)
                }
            }
        }
    }

    private fun setMain(playlist: AccountWire.Playlist, token: String): Boolean {
        val latch = CountDownLatch(1)
        var accepted = false
        var temp: File? = null
        // File playlists are downloaded first. A null download or a write failure returns false
        // before anything is posted.
        if (playlist.file) {
            val bytes = client.playlistFile(token, playlist.id) ?: return false
            val dir = File(context.cacheDir, "account")
            temp = try {
                // Fixed path, so each file playlist overwrites the previous temp copy.
                File(dir, "playlist.m3u").apply { parentFile?.mkdirs(); writeBytes(bytes) }
            } catch (e: java.io.IOException) {
                return false
            }
        }
        main.post {
            val loader = SettingsSourceLoader(context)
            // Records the outcome, closes the loader and releases the waiting worker. The
            // countDown makes accepted visible to the worker after await returns.
            val done = { ok: Boolean -> accepted = ok; loader.close(); latch.countDown() }
            if (temp != null) loader.file(Uri.fromFile(temp), playlist.library, done)
            else loader.link(playlist.url, playlist.library, done)
        }
        // The timeout result is ignored; if done never runs, accepted stays false.
        latch.await(5, TimeUnit.MINUTES)
        // Deleted after the wait, timeout included.
        temp?.delete()
        return accepted
    }

    private fun awaitSources(
        action: ((SourceCollectionActions.Result) -> Unit) -> Unit
    ): SourceCollectionActions.Result {
        val latch = CountDownLatch(1)
        // Stays Unavailable if the callback never fires within five minutes, which errorCode maps
        // to "load".
        var result: SourceCollectionActions.Result = SourceCollectionActions.Result.Unavailable
        action {
            result = it
            latch.countDown()
        }
        latch.await(5, TimeUnit.MINUTES)
        return result
    }

    /**
     * Failed maps its import error, for example NETWORK to "network"; any other result, including
     * Unavailable, becomes "load".
     */
    private fun errorCode(result: SourceCollectionActions.Result): String =
        when (result) {
            is SourceCollectionActions.Result.Failed -> when (result.error) {
                PlaylistSourceStore.ImportError.NETWORK -> "network"
                PlaylistSourceStore.ImportError.ACCESS -> "access"
                PlaylistSourceStore.ImportError.EMPTY -> "empty"
                else -> "format"
            }
            else -> "load"
        }

    /** Контрольная перепись каждого плейлиста. */
    private fun catalogs(s: AccountStore): Map<String, List<AccountCatalog.Group>> {
        val state = s.syncState()
        val db = Project.getProject().database.db!!
        // Built only once the source collection is set up: the store creates its table, and that
        // table alone makes DBManager.saveChannels refuse every later playlist (the next link too).
        val registry = if (SourceCollectionLegacy.isReady(db)) SourceChannelStore(db) else null
        val all = Project.getProject().dbManager.getChannels(false, true)
        val result = LinkedHashMap<String, List<AccountCatalog.Group>>()
        // Channel ids owned by extra sources, excluded from the main catalog below.
        val extraIds = HashSet<Int>()
        for ((playlistId, extra) in state.extras) {
            // A registry failure, or no registry, counts as an empty catalog rather than aborting
            // the cycle.
            val rows = runCatching { registry?.rows(extra.sourceId) }.getOrNull().orEmpty()
                .filter { it.present }
            rows.forEach { extraIds += it.channelId }
            result[playlistId] = AccountCatalog.build(
                rows.map { AccountCatalog.Row(it.channelId, it.groupName, it.title) }
            )
        }
        val mainId = state.mainPlaylistId
        if (mainId != null) {
            // The main catalog comes from the "legacy" registry rows when any are present.
            // Otherwise it uses all channels except those already claimed by extras.
            val legacy = runCatching { registry?.rows("legacy") }.getOrNull().orEmpty()
                .filter { it.present }
            val rows = if (legacy.isNotEmpty()) {
                legacy.map { AccountCatalog.Row(it.channelId, it.groupName, it.title) }
            } else {
                all!!.filter { it.id !in extraIds }.map { AccountCatalog.Row(it.id, it.group, it.title) }
            }
            result[mainId] = AccountCatalog.build(rows)
        }
        return result
    }

    private fun applyList(
        catalogs: Map<String, List<AccountCatalog.Group>>,
        list: AccountWire.ChannelList
    ) {
        // Each loop deletes before writing, so after the transaction every hidden id or title has
        // exactly one show=0 row.
        val visibility = AccountCatalog.visibility(catalogs, list)
        val db = Project.getProject().database.db
        db.beginTransaction()
        try {
            // явный показ = запись ОТСУТСТВУЕТ в ChannelsShow/GroupsShow;
            // закрытие = запись show=0
            for (id in visibility.shownChannels) {
                db.execSQL("DELETE FROM ChannelsShow WHERE id=?", arrayOf(id))
            }
            for (id in visibility.hiddenChannels) {
                db.execSQL("DELETE FROM ChannelsShow WHERE id=?", arrayOf(id))
                db.execSQL("INSERT INTO ChannelsShow (id, show) VALUES (?, 0)", arrayOf(id))
            }
            for (group in visibility.shownGroups) {
                db.execSQL("DELETE FROM GroupsShow WHERE title=?", arrayOf(group))
            }
            for (group in visibility.hiddenGroups) {
                db.execSQL("DELETE FROM GroupsShow WHERE title=?", arrayOf(group))
                db.execSQL("INSERT INTO GroupsShow (title, show) VALUES (?, 0)", arrayOf(group))
            }
            // Without this call, endTransaction rolls everything back, for example when execSQL
            // throws.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Bumped only after the transaction has ended.
        ChannelGroupsRevision.bump()
        // перечитка списка — только на UI-потоке
        main.post {
            ChannelsManager.shared().getChannelsStart("AccountSync: list")
            ChannelsManager.shared().getChannelsByGroup()
        }
    }

    private fun uploadCatalogs(
        token: String,
        s: AccountStore,
        ready: Map<String, List<AccountCatalog.Group>>? = null
    ) {
        val catalogs = ready ?: catalogs(s)
        for ((playlistId, groups) in catalogs) {
            // Empty catalogs are never sent. The fingerprint is saved only after a successful
            // upload, so a failed upload is retried next cycle.
            if (groups.isEmpty()) continue
            val fingerprint = AccountCatalog.fingerprint(groups)
            if (fingerprint == s.catalogFingerprint(playlistId)) continue
            if (client.catalog(token, AccountCatalog.payload(playlistId, groups))) {
                s.saveCatalogFingerprint(playlistId, fingerprint)
            }
        }
    }

    private fun report(
        config: AccountWire.Config,
        s: AccountStore,
        catalogs: Map<String, List<AccountCatalog.Group>>,
        errors: Map<String, String>
    ): JsonObject {
        // If listing sources fails, extras find no source and report an empty error.
        val sources = runCatching { PlaylistSourcesController.sources() }.getOrDefault(emptyList())
        val state = s.syncState()
        val playlists = JsonArray()
        for (playlist in config.playlists) {
            // Null when no catalog was built for this playlist, and then the "channels" property
            // is omitted.
            val channels = catalogs[playlist.id]?.sumOf { it.channels.size }
            // Errors from this cycle take precedence, then the extra source's last import error.
            // All other cases give "".
            var error = errors[playlist.id]
            if (error == null) {
                val extra = state.extras[playlist.id]
                if (extra != null) {
                    val source = sources.firstOrNull { it.id == extra.sourceId }
                    error = when (source?.lastError) {
                        PlaylistSourceStore.ImportError.NONE, null -> ""
                        PlaylistSourceStore.ImportError.NETWORK -> "network"
                        PlaylistSourceStore.ImportError.ACCESS -> "access"
                        PlaylistSourceStore.ImportError.EMPTY -> "empty"
                        else -> "format"
                    }
                }
                error = error ?: ""
            }
            val item = JsonObject().apply {
                addProperty("id", playlist.id)
                if (channels != null) addProperty("channels", channels)
                addProperty("error", error)
            }
            playlists.add(item)
        }
        return JsonObject().apply {
            addProperty("app", Utils.getAppVersionUI())
            addProperty("revision", config.revision)
            add("playlists", playlists)
        }
    }

    /** Имя устройства по умолчанию: производитель + модель телевизора. */
    @JvmStatic
    fun model(): String {
        val maker = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        // For example, maker "X" and model "x 55" gives "x 55"; maker "X" and model "Box" gives "X
        // Box". Both blank gives "Android TV".
        val full = when {
            maker.isBlank() -> model.ifBlank { "Android TV" }
            model.isBlank() -> maker
            // модель уже содержит производителя (Samsung/Samsung Smart TV)
            model.startsWith(maker, ignoreCase = true) -> model
            else -> "$maker $model"
        }
        // Capped at 80 characters.
        return full.take(80)
    }

    /**
     * A single runnable notifies every listener; callers ignore the returned post result.
     */
    private fun notifyChanged(): Boolean = main.post {
        for (listener in listeners) listener.onAccountChanged()
    }
}
