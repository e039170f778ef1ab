package com.velmevik.main.webeditor

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.velmevik.main.Project
import com.velmevik.main.channelgroups.ChannelGroupsRevision
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.playlist.PlaylistSourceStore
import com.velmevik.main.playlist.SourceCollectionActions
import org.json.JSONObject
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reads and writes the channel organisation (channel order and visibility,
 * provider group order and visibility) edited from the web editor. Every
 * write is checked against the catalogue revision, applied in one
 * transaction and read back before it is committed.
 */
class WebEditorChannelBackend(
    private val store: ChannelStore,
    private val elapsed: () -> Long,
    /** Runs a result on the thread that may answer it. */
    private val deliver: (() -> Unit) -> Unit,
    /** Bumps the channel-organisation revision after a committed write. */
    private val invalidate: () -> Unit,
    /**
     * Rebuilds the in-memory channel/group model. Runs through [deliver]
     * after the transaction has been closed, before the client is answered.
     */
    internal val republish: () -> Unit,
    private val execute: (() -> Unit) -> Unit,
) : AutoCloseable {

    constructor() : this(
        ProductionChannelStore,
        SystemClock::elapsedRealtime,
        { action -> Handler(Looper.getMainLooper()).post { action() } },
        ChannelGroupsRevision::bump,
        {
            ChannelsManager.shared().getChannelsStart("WebEditorChannelBackend: apply")
            ChannelsManager.shared().getChannelsByGroup()
        },
        { task -> WORKER.execute { task() } },
    )

    /** How one organise command left the disk. */
    enum class Result {
        /** The command was committed. */
        APPLIED,

        /** The catalogue moved; nothing was changed. */
        CONFLICT,

        /** The document or one of its ids was rejected; nothing was changed. */
        INVALID,

        /** The catalogue could not be read or the write could not be verified; nothing was committed. */
        FAILED,

        /** The deadline passed before the write could be committed. */
        EXPIRED,

        /** The command was cancelled before it was committed. */
        CANCELLED,
    }

    /** The catalogue revision and channel document a snapshot reports. */
    class Snapshot(val revision: String, val channels: JSONObject)

    private class Catalogue(
        val revision: String,
        val baseline: WebEditorChannelDocument.Baseline,
        /** Opaque channel id → database row id. */
        val channelId: Map<String, Int>,
        /** Opaque group id → title. */
        val groupTitle: Map<String, String>,
        val groups: List<GroupRow>,
    )

    /** One command's cancellation token and the route to answer the client. */
    internal class Attempt(val done: (Result) -> Unit) {
        /**
         * Volatile because cancel sets it on another thread than the worker that reads it.
         */
        @Volatile var cancelled = false
        /** Exactly one path may answer: the worker or the shutdown fence. */
        private val answered = AtomicBoolean(false)

        /** True only for the caller allowed to answer the client. */
        fun claim(): Boolean = answered.compareAndSet(false, true)
    }

    /** One channel row as the editor sees it. */
    class ChannelRow(val id: Int, val group: String, val title: String, val hidden: Boolean)

    /** One group row as the editor sees it; only [provider] groups are written. */
    class GroupRow(val title: String, val provider: Boolean, val hidden: Boolean)

    /** One `GroupsNum` row: a group and its 1-based position. */
    class GroupOrderRow(val title: String, val num: Int)

    /** The channel catalogue and the database writes it needs. */
    interface ChannelStore {
        fun readChannels(): List<ChannelRow>
        fun readGroups(): List<GroupRow>
        fun readGroupOrderRows(): List<GroupOrderRow>
        fun readHiddenGroups(): Set<String>
        fun readSourceRevision(): String
        fun hasAddedSources(): Boolean
        fun beginTransaction()
        fun markSuccessful()
        fun endTransaction()
        fun deleteChannelOrder(ids: List<Int>)
        fun insertChannelOrder(id: Int, num: Int)
        fun setChannelHidden(id: Int, hidden: Boolean)
        fun deleteGroupOrder(titles: List<String>)
        fun insertGroupOrder(title: String, num: Int)
        fun setGroupHidden(title: String, hidden: Boolean)
    }

    /** The deployed store, backed by the app database. */
    private object ProductionChannelStore : ChannelStore {
        override fun beginTransaction() = database().beginTransaction()
        override fun markSuccessful() = database().setTransactionSuccessful()
        override fun endTransaction() = database().endTransaction()

        override fun readChannels(): List<ChannelRow> =
            Project.getProject().getDBManager().getChannels(false, true).map {
                ChannelRow(it.getId(), it.getGroup(), it.getTitle(), !it.getShow())
            }

        override fun readGroups(): List<GroupRow> {
            val real = readChannels().map { it.group }.toHashSet()
            return ChannelsManager.shared().getGroups(true).map {
                // A group counts as provider only when some channel uses its title and it is not
                // marked own.
                GroupRow(it.getTitle(), it.getTitle() in real && !it.getOwn(), !it.getShow())
            }
        }

        override fun readGroupOrderRows(): List<GroupOrderRow> {
            val rows = mutableListOf<GroupOrderRow>()
            Project.getProject().database.getCursor(
                "SELECT title, num FROM GroupsNum ORDER BY pk",
            )?.use { while (it.moveToNext()) rows += GroupOrderRow(it.getString(0) ?: "", it.getInt(1)) }
            return rows
        }

        override fun readHiddenGroups(): Set<String> {
            val titles = HashSet<String>()
            Project.getProject().database.getCursor("SELECT title FROM GroupsShow")?.use {
                while (it.moveToNext()) titles += it.getString(0) ?: ""
            }
            return titles
        }

        override fun readSourceRevision(): String =
            AndroidWebEditorSourceBackend().snapshot().source.revision

        override fun hasAddedSources(): Boolean =
            SourceCollectionActions.list(database()).any { it.kind != PlaylistSourceStore.Kind.LEGACY }

        override fun deleteChannelOrder(ids: List<Int>) {
            ids.forEach { execute("DELETE FROM ChannelsNum WHERE id=?", arrayOf<Any>(it)) }
        }

        override fun insertChannelOrder(id: Int, num: Int) {
            execute("INSERT INTO ChannelsNum (id, num) VALUES (?, ?)", arrayOf<Any>(id, num))
        }

        override fun setChannelHidden(id: Int, hidden: Boolean) {
            // ChannelsShow keeps a row only for hidden channels, with show 0; deleting first keeps
            // at most one row per id.
            execute("DELETE FROM ChannelsShow WHERE id=?", arrayOf<Any>(id))
            if (hidden) execute("INSERT INTO ChannelsShow (id, show) VALUES (?, 0)", arrayOf<Any>(id))
        }

        override fun deleteGroupOrder(titles: List<String>) {
            titles.forEach { execute("DELETE FROM GroupsNum WHERE title=?", arrayOf<Any>(it)) }
        }

        override fun insertGroupOrder(title: String, num: Int) {
            execute("INSERT INTO GroupsNum (title, num) VALUES (?, ?)", arrayOf<Any>(title, num))
        }

        override fun setGroupHidden(title: String, hidden: Boolean) {
            // Same scheme for groups: a GroupsShow row, with show 0, exists only while the group
            // is hidden.
            execute("DELETE FROM GroupsShow WHERE title=?", arrayOf<Any>(title))
            if (hidden) execute("INSERT INTO GroupsShow (title, show) VALUES (?, 0)", arrayOf<Any>(title))
        }

        private fun execute(sql: String, args: Array<Any>) = database().execSQL(sql, args)

        private fun database() = Project.getProject().getDatabase().getDB()
    }

    @Volatile
    private var current: Attempt? = null

    @Volatile
    private var closed = false

    fun snapshot(): Snapshot? = read()?.let {
        Snapshot(it.revision, WebEditorChannelDocument.channels(it.baseline))
    }

    fun apply(
        document: ByteArray,
        mutationId: String,
        deliveredRevision: String,
        expectedRevision: String,
        deadlineElapsedMs: Long,
        done: (Result) -> Unit,
    ) {
        val attempt = Attempt(done)
        if (closed) {
            // A closed backend claims the attempt so it is never answered.
            attempt.claim()
            return
        }
        // cancel reaches only the attempt stored here, the most recent one.
        current = attempt
        execute {
            // The group list is read on the deliver thread after any earlier republish;
            // a failing read answers FAILED.
            val groups = readGroupsAfterRepublish()
            if (groups == null) {
                finish(attempt, Result.FAILED)
                return@execute
            }
            val outcome = try {
                applyLocked(
                    attempt,
                    groups,
                    document,
                    mutationId,
                    deliveredRevision,
                    expectedRevision,
                    deadlineElapsedMs,
                )
            } catch (_: Throwable) {
                Result.FAILED
            }
            if (outcome == Result.APPLIED) {
                // The transaction is closed by now: invalidate on the worker,
                // then republish and answer on the deliver thread.
                try { invalidate() } catch (_: Throwable) {}
                deliver {
                    try { republish() } catch (_: Throwable) {}
                    answer(attempt, outcome)
                }
                return@execute
            }
            deliver { answer(attempt, outcome) }
        }
    }

    fun cancel() {
        // Cancelling only sets a flag. It is read before the transaction opens and again just
        // before commit, so writes already started run until that second check.
        current?.cancelled = true
    }

    override fun close() {
        closed = true
        cancel()
    }

    /**
     * The database half: runs the whole command inside one transaction and
     * reports FAILED for an applied command whose transaction did not close.
     */
    private fun applyLocked(
        attempt: Attempt,
        groups: List<GroupRow>,
        document: ByteArray,
        mutationId: String,
        deliveredRevision: String,
        expectedRevision: String,
        deadlineElapsedMs: Long,
    ): Result {
        if (attempt.cancelled || closed) return Result.CANCELLED
        store.beginTransaction()
        val outcome = try {
            decide(
                attempt,
                groups,
                document,
                mutationId,
                deliveredRevision,
                expectedRevision,
                deadlineElapsedMs,
            )
        } catch (_: RuntimeException) {
            Result.FAILED
        }
        val closedCleanly = try {
            store.endTransaction()
            true
        } catch (_: Throwable) {
            false
        }
        // A command that decided APPLIED is reported FAILED when closing the transaction threw,
        // because the commit was never confirmed.
        return if (outcome == Result.APPLIED && !closedCleanly) Result.FAILED else outcome
    }

    private fun decide(
        attempt: Attempt,
        groups: List<GroupRow>,
        document: ByteArray,
        mutationId: String,
        deliveredRevision: String,
        expectedRevision: String,
        deadlineElapsedMs: Long,
    ): Result {
        // The catalogue is re-read inside the write transaction, so the revision check and the
        // writes see the same rows.
        val catalogue = readLocked(groups) ?: return Result.FAILED
        // The revision is compared before the document is parsed, so a stale document answers
        // CONFLICT even if it would also fail to parse.
        if (catalogue.revision != expectedRevision) return Result.CONFLICT
        val mutation = try {
            WebEditorChannelDocument.parseMutation(
                document,
                mutationId,
                deliveredRevision,
                catalogue.baseline,
            )
        } catch (_: IllegalArgumentException) {
            return Result.INVALID
        }
        val channels = mutation.channels.map {
            // The return inside this inline map leaves decide itself, so one unknown opaque id
            // rejects the whole command before anything is written.
            val database = catalogue.channelId[it.id] ?: return Result.INVALID
            database to !it.included
        }
        val groupOrder = mutation.groups.map {
            // Same non-local return: an unknown group id makes the command INVALID before any
            // write.
            val title = catalogue.groupTitle[it.id] ?: return Result.INVALID
            title to !it.included
        }
        writeChannels(channels)
        // When the provider slot count does not match, FAILED returns without markSuccessful, so
        // the channel rows written just above roll back too.
        val provider = writeGroups(groupOrder, catalogue.groups) ?: return Result.FAILED
        if (!verifyChannels(channels) || !verifyGroups(groupOrder, provider)) {
            return Result.FAILED
        }
        // Without markSuccessful the transaction is rolled back when
        // applyLocked ends it.
        if (elapsed() >= deadlineElapsedMs) return Result.EXPIRED
        if (attempt.cancelled || closed) return Result.CANCELLED
        store.markSuccessful()
        return Result.APPLIED
    }

    private fun writeChannels(order: List<Pair<Int, Boolean>>) {
        // All listed ids are deleted first, so the inserts below start from no rows for those
        // channels. Positions are 1-based: order [42, 7] stores 42 at 1 and 7 at 2.
        store.deleteChannelOrder(order.map { it.first })
        order.forEachIndexed { index, (id, hidden) ->
            store.insertChannelOrder(id, index + 1)
            store.setChannelHidden(id, hidden)
        }
    }

    /**
     * The group half. Non-provider groups keep their positions; each provider
     * group in [order] takes the 1-based position of the next provider slot in
     * [groups]. Returns those slots, or null when their count does not match.
     */
    private fun writeGroups(order: List<Pair<String, Boolean>>, groups: List<GroupRow>): List<Int>? {
        // Slots are indices of provider rows in the group list. With groups [A provider, B own, C
        // provider] the slots are [0, 2], so order [C, A] stores C at 1 and A at 3, and B keeps 2.
        val providerSlots = groups.indices.filter { groups[it].provider }
        if (providerSlots.size != order.size) return null
        store.deleteGroupOrder(order.map { it.first })
        order.forEachIndexed { index, (title, hidden) ->
            store.insertGroupOrder(title, providerSlots[index] + 1)
            store.setGroupHidden(title, hidden)
        }
        return providerSlots
    }

    /** What the database actually holds, read back: a write that silently
     * kept an old value is as wrong as one that raised. */
    private fun verifyChannels(order: List<Pair<Int, Boolean>>): Boolean {
        val stored = store.readChannels()
        // The check is positional, so it holds only when readChannels returns channels in their
        // stored order and the command lists every channel.
        if (stored.size != order.size) return false
        return order.withIndex().all { (index, expected) ->
            stored[index].id == expected.first && stored[index].hidden == expected.second
        }
    }

    private fun verifyGroups(order: List<Pair<String, Boolean>>, providerSlots: List<Int>): Boolean {
        val titles = order.map { it.first }.toSet()
        // Rows are matched to order by position in the ORDER BY pk result, and the stored number
        // must be the slot plus one.
        val stored = store.readGroupOrderRows().filter { it.title in titles }
        if (stored.size != order.size) return false
        if (!order.indices.all { stored[it].title == order[it].first && stored[it].num == providerSlots[it] + 1 }) {
            return false
        }
        val hidden = store.readHiddenGroups()
        // A group must be in GroupsShow exactly when its hidden flag is true.
        return order.all { ((it.first in hidden) == it.second) }
    }

    private fun read(): Catalogue? {
        val groups = try {
            store.readGroups()
        } catch (_: Throwable) {
            return null
        }
        try {
            store.beginTransaction()
        } catch (_: RuntimeException) {
            return null
        }
        val catalogue = try {
            // Even a pure read is marked successful. A RuntimeException yields no catalogue, while
            // any other throwable still ends the transaction and is rethrown.
            readLocked(groups).also { store.markSuccessful() }
        } catch (_: RuntimeException) {
            null
        } catch (e: Throwable) {
            runCatching { store.endTransaction() }
            throw e
        }
        runCatching { store.endTransaction() }
        return catalogue
    }

    private fun finish(attempt: Attempt, result: Result) = deliver { answer(attempt, result) }

    private fun readGroupsAfterRepublish(): List<GroupRow>? {
        val latch = CountDownLatch(1)
        var groups: List<GroupRow>? = null
        deliver {
            try {
                groups = store.readGroups()
            } catch (_: Throwable) {
            } finally {
                latch.countDown()
            }
        }
        latch.await()
        return groups
    }

    /** Answers the client once, unless the backend has been closed. */
    internal fun answer(attempt: Attempt, result: Result) {
        // The claim is taken before the closed check, so after close the attempt is still claimed
        // and nobody else can answer it.
        if (!attempt.claim() || closed) return
        // Only the attempt that is current is cleared, so a newer attempt stays reachable by
        // cancel.
        if (current === attempt) current = null
        attempt.done(result)
    }

    /**
     * The catalogue as a pure read: either every channel and provider group
     * row fits the shape the editor supports, or there is no catalogue at all.
     */
    private fun readLocked(groups: List<GroupRow>): Catalogue? {
        // Once any non-legacy source exists, there is no catalogue, so snapshot returns null and
        // apply answers FAILED.
        if (store.hasAddedSources()) return null
        val channels = store.readChannels()
        val provider = groups.filter { it.provider }
        if (channels.isEmpty() || provider.isEmpty()) return null
        if (channels.distinctBy { it.id }.size != channels.size) return null
        if (provider.distinctBy { it.title }.size != provider.size) return null
        val shown = provider.map { it.title }.toSet()
        // Writes are keyed by title, so a non-provider group that shares a provider title makes
        // the catalogue unusable.
        if (groups.any { !it.provider && it.title in shown }) return null
        if (channels.any { it.group !in shown }) return null
        // Every channel group must be a provider group and every provider group must have a
        // channel.
        if (shown != channels.map { it.group }.toSet()) return null
        val groupOpaque = HashMap<String, String>(provider.size)
        val titleForOpaque = HashMap<String, String>(provider.size)
        // Opaque ids follow sorted titles, not display order. Titles [News, Kids] give Kids g1 and
        // News g2, so reordering does not renumber them.
        provider.map { it.title }.sorted().forEachIndexed { index, title ->
            val opaque = "g${index + 1}"
            groupOpaque[title] = opaque
            titleForOpaque[opaque] = title
        }
        val channelOpaque = HashMap<Int, String>(channels.size)
        val idForOpaque = HashMap<String, Int>(channels.size)
        // Likewise by sorted row id: ids [42, 7] give 7 c1 and 42 c2.
        channels.map { it.id }.sorted().forEachIndexed { index, id ->
            val opaque = "c${index + 1}"
            channelOpaque[id] = opaque
            idForOpaque[opaque] = id
        }
        // A baseline the document model rejects means the catalogue is not editable.
        val baseline = try {
            WebEditorChannelDocument.Baseline(
                groups = provider.map {
                    WebEditorChannelDocument.Group(
                        id = groupOpaque.getValue(it.title),
                        title = it.title,
                        included = !it.hidden,
                    )
                },
                channels = channels.map {
                    WebEditorChannelDocument.Channel(
                        id = channelOpaque.getValue(it.id),
                        group = groupOpaque[it.group] ?: return null,
                        title = it.title,
                        included = !it.hidden,
                    )
                },
            )
        } catch (_: IllegalArgumentException) {
            return null
        }
        val revision = revision(channels, provider)
        return Catalogue(revision, baseline, idForOpaque, titleForOpaque, groups)
    }

    /**
     * Digests the source revision, every provider group with its title and
     * visibility, and every channel with id, title, group and visibility, in
     * their current order.
     */
    private fun revision(channels: List<ChannelRow>, groups: List<GroupRow>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each field is prefixed with its name and byte length, so "ab" then "c" digests
        // differently from "a" then "bc". For example, feed("v", "1") adds "v:1:" and then "1".
        fun feed(field: String, value: String) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            digest.update("$field:${bytes.size}:".toByteArray(Charsets.UTF_8))
            digest.update(bytes)
        }
        // Changing what is fed changes every revision, so clients holding an old one get CONFLICT.
        feed("v", "1")
        feed("source", store.readSourceRevision())
        groups.forEach {
            feed("group", it.title)
            feed("group_shown", if (it.hidden) "0" else "1")
        }
        channels.forEach {
            feed("id", it.id.toString())
            feed("title", it.title)
            feed("in", it.group)
            feed("shown", if (it.hidden) "0" else "1")
        }
        // Lowercase hex of the 32-byte SHA-256, 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    private companion object {
        /**
         * A single thread runs commands one at a time in submission order. It is a daemon thread,
         * so it does not keep the process alive.
         */
        val WORKER: ExecutorService = Executors.newSingleThreadExecutor { task ->
            Thread(task, "niceplayer-editor-channels").apply { isDaemon = true }
        }
    }
}
