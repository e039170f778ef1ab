/*
 * Keeps each account's channel lists as a server base snapshot plus an outbox of pending
 * operations and local member edits, stores them as JSON in SharedPreferences, and syncs them with
 * a remote service on one background thread. Public edit methods validate input, build
 * ChannelListOperation values and pass them to enqueue. Enqueue replays the outbox as a check,
 * commits it to disk and schedules a sync. A sync pushes the reduced snapshot with its base
 * revision, drops the confirmed outbox prefix on success and adopts the server copy on conflict,
 * or loads the remote snapshot when nothing is pending. Every mutable field is guarded by mutex, a
 * generation counter discards work left over from a previous account, and state reaches listeners
 * on the main thread.
 */
package com.velmevik.main.channellists

import android.os.Handler
import android.os.Looper
import com.velmevik.IPTVApplication
import com.velmevik.main.Project
import com.velmevik.main.identity.AccountIdentity
import com.velmevik.main.playlist.SourceCatalogSnapshot
import com.velmevik.main.setup.OnboardingApplyGate
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.Reader
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * With the onboarding gate closed, consumers see the lists but no active list, while the stored
 * active id stays as it is.
 */
internal fun gatedSnapshot(snapshot: ChannelListsSnapshot, allowed: Boolean): ChannelListsSnapshot =
    if (allowed) snapshot else snapshot.copy(activeListId = null)

object ChannelListsRepository {
    private const val ENDPOINT = "https://v2.channels-service.example/api/v1/channel-lists"
    private const val PREFS = "anyplayer2_channel_lists_v1"
    private const val KEY_PREFIX = "account_"
    // Caps the push or load rounds a single sync job may run.
    private const val MAX_SYNC_STEPS = 8
    // Applied both to the declared body length and to the characters actually read, since
    // contentLength is -1 when the length is unknown.
    private const val MAX_RESPONSE_CHARS = 1_500_000

    interface Listener { fun onStateChanged(state: ChannelListsState) }

    // Outcome of one HTTP exchange: a loaded snapshot, a confirmed revision, the server's current
    // copy on a 409, or a classified error.
    private sealed interface TransportResult {
        data class Loaded(val snapshot: ChannelListsSnapshot) : TransportResult
        data class Saved(val revision: Int) : TransportResult
        data class Conflict(val current: ChannelListsSnapshot) : TransportResult
        data class Failed(val error: ChannelListsState.SyncError) : TransportResult
    }

    private class ChannelListsTransport(private val gson: Gson) {
        private val jsonType = "application/json; charset=utf-8".toMediaType()
        /**
         * Redirects are not followed, so a 3xx reply reaches the parsers as an ordinary status
         * code.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()

        fun load(account: String): TransportResult {
            val request = Request.Builder().url("$ENDPOINT?account=$account").get().build()
            // Only a 200 is parsed; 5xx maps to SERVER and every other code maps to
            // INVALID_RESPONSE.
            return execute(request) { code, body ->
                if (code != 200) TransportResult.Failed(
                    if (code in 500..599) ChannelListsState.SyncError.SERVER
                    else ChannelListsState.SyncError.INVALID_RESPONSE
                )
                else TransportResult.Loaded(gson.fromJson(body, WireSnapshot::class.java).toModel())
            }
        }

        fun save(
            account: String,
            baseRevision: Int,
            mutationId: String,
            snapshot: ChannelListsSnapshot
        ): TransportResult {
            // Each list's index in the snapshot is sent as its position, so the order on the wire
            // matches the reduced order.
            val body = WireWrite(
                account,
                baseRevision,
                mutationId,
                WireSnapshot(
                    1,
                    snapshot.revision,
                    snapshot.lists.mapIndexed { index, list ->
                        WireList(list.listId, list.title, index, list.channelIds)
                    },
                    snapshot.activeListId
                )
            )
            val request = Request.Builder()
                .url(ENDPOINT)
                .post(gson.toJson(body).toRequestBody(jsonType))
                .build()
            return execute(request) { code, text ->
                if (code in 500..599) return@execute TransportResult.Failed(ChannelListsState.SyncError.SERVER)
                val response = gson.fromJson(text, WireWriteResponse::class.java)
                when (code) {
                    // A save counts only if the server echoes ok, this mutationId and exactly the
                    // next revision: with baseRevision 41 the reply must carry 42, otherwise the
                    // result is INVALID_RESPONSE.
                    200 -> response.revision
                        ?.takeIf { response.ok == true && response.mutationId == mutationId && it == baseRevision + 1 }
                        ?.let(TransportResult::Saved)
                        ?: TransportResult.Failed(ChannelListsState.SyncError.INVALID_RESPONSE)
                    // A conflict must carry the server's current snapshot, which sync then judges
                    // for adoption as the new base.
                    409 -> response.current?.toModel()?.let(TransportResult::Conflict)
                        ?: TransportResult.Failed(ChannelListsState.SyncError.INVALID_RESPONSE)
                    in 500..599 -> TransportResult.Failed(ChannelListsState.SyncError.SERVER)
                    else -> TransportResult.Failed(ChannelListsState.SyncError.INVALID_RESPONSE)
                }
            }
        }

        private fun execute(
            request: Request,
            parser: (Int, String) -> TransportResult
        ): TransportResult {
            return try {
                client.newCall(request).execute().use { response ->
                    val body = response.body ?: return TransportResult.Failed(
                        ChannelListsState.SyncError.INVALID_RESPONSE
                    )
                    if (body.contentLength() > MAX_RESPONSE_CHARS)
                        return TransportResult.Failed(ChannelListsState.SyncError.INVALID_RESPONSE)
                    // The parser runs inside the try, so JSON syntax errors become
                    // INVALID_RESPONSE, while I/O failures, the read limit and any other exception
                    // become NETWORK.
                    parser(response.code, body.charStream().readLimited())
                }
            } catch (_: JsonParseException) {
                TransportResult.Failed(ChannelListsState.SyncError.INVALID_RESPONSE)
            } catch (_: Exception) {
                TransportResult.Failed(ChannelListsState.SyncError.NETWORK)
            }
        }

        private fun Reader.readLimited(): String {
            val text = StringBuilder()
            val buffer = CharArray(DEFAULT_BUFFER_SIZE)
            use { reader ->
                while (true) {
                    // read returns -1 at the end of the stream; the builder can exceed the limit
                    // by at most one buffer before the check throws.
                    val count = reader.read(buffer)
                    if (count < 0) break
                    text.appendRange(buffer, 0, count)
                    if (text.length > MAX_RESPONSE_CHARS) throw IllegalStateException("response")
                }
            }
            return text.toString()
        }
    }

    // Guards accountKey, generation, stored, syncJobs, error and quarantinedFingerprint, and every
    // preference read or write here happens while it is held.
    private val mutex = Object()
    private val gson = Gson()
    private val listeners = CopyOnWriteArraySet<Listener>()
    private val main = Handler(Looper.getMainLooper())
    // One daemon thread runs sync jobs one at a time in submission order, so two jobs never talk
    // to the server at once.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "anyplayer2-channel-lists").apply { isDaemon = true }
    }
    private val preferences by lazy {
        IPTVApplication.getAppContext()
            .getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
    }
    private val transport = ChannelListsTransport(gson)
    // Turns a StoredChannelLists into the displayed snapshot by replaying its outbox over the base
    // and applying local members; reducedLocked reads it through of.
    private val reduced = ReducedListsCache { stored ->
        LocalChannelListEdits.display(
            ChannelListsReducer.apply(stored.base, stored.outbox),
            stored.localMembersByList
        )
    }

    private var accountKey: String? = null
    // Incremented on every account switch; sync jobs and posted states keep the value they started
    // with and are discarded once it no longer matches.
    private var generation = 0L
    private var stored = StoredChannelLists()
    // Number of scheduled sync jobs that have not finished, exposed as the syncing flag.
    private var syncJobs = 0
    private var error: ChannelListsState.SyncError? = null
    // Fingerprint of a remote snapshot the adoption policy chose not to adopt, passed back into
    // its next decision.
    private var quarantinedFingerprint: String? = null

    fun activate(ottId: String?) {
        val key = AccountIdentity.accountKey(ottId)
        synchronized(mutex) {
            // The same account, including null again, only triggers a fresh sync and keeps all
            // state.
            if (key == accountKey) {
                key?.let { scheduleSyncLocked(it, generation) }
                return
            }
            generation++
            accountKey = key
            // An account with no readable stored value starts from an empty StoredChannelLists,
            // and a null key never loads or syncs.
            stored = key?.let(::load) ?: StoredChannelLists()
            // Jobs of the old generation no longer decrement this counter, so it restarts at zero;
            // they stop at their first generation check.
            syncJobs = 0
            error = null
            quarantinedFingerprint = null
            publishLocked()
            key?.let { scheduleSyncLocked(it, generation) }
        }
    }

    fun deactivate() = activate(null)

    @JvmStatic
    fun <T> withHistoricalSnapshot(block: (Map<String, *>) -> T): T = synchronized(mutex) {
        // Hands the block a copy of every preference entry, taken under the mutex so no save runs
        // during the copy.
        block(preferences.all.toMap())
    }

    fun state(): ChannelListsState = synchronized(mutex) { stateLocked() }
    fun addListener(listener: Listener) {
        listeners.add(listener)
        val snapshot = state()
        // The first state arrives asynchronously on the main thread and is skipped if the listener
        // was removed before the post ran.
        main.post { if (listeners.contains(listener)) listener.onStateChanged(snapshot) }
    }
    fun removeListener(listener: Listener) { listeners.remove(listener) }
    fun syncNow() {
        synchronized(mutex) {
            accountKey?.let { scheduleSyncLocked(it, generation) }
        }
    }

    fun createList(title: String, position: Int? = null): String? {
        // ChannelListsReducer.title throws on a title that is empty after cleaning, which becomes
        // null here.
        val clean = runCatching { ChannelListsReducer.title(title) }.getOrNull() ?: return null
        // 10 is the same value as ChannelListsReducer.MAX_LISTS.
        if (state().snapshot.lists.size >= 10) return null
        val id = UUID.randomUUID().toString()
        return id.takeIf {
            // The random UUID becomes the list id and is returned only after the operation has
            // been stored.
            enqueue(ChannelListOperation(ChannelListOperation.id(), "create", it, title = clean,
                position = position))
        }
    }

    // Java monitors are reentrant, so the nested state() and enqueue calls take the same mutex
    // without blocking.
    fun createAndActivateList(title: String, channelIds: Collection<Int>): String? = synchronized(mutex) {
        val clean = runCatching { ChannelListsReducer.title(title) }.getOrNull() ?: return null
        val snapshot = state().snapshot
        if (snapshot.lists.size >= 10) return null
        val ids = channelIds.filter { it > 0 }.distinct()
        // Example: 24,900 existing memberships plus 120 new ids make 25,020, above the 25,000 cap,
        // so null is returned before anything is queued.
        if (ids.size + snapshot.lists.sumOf { it.channelIds.size } > 25000) return null
        val listId = UUID.randomUUID().toString()
        // All three operations go to enqueue in one call, so they are validated, saved and
        // scheduled together.
        choice {
            enqueue(listOf(
                ChannelListOperation(ChannelListOperation.id(), "create", listId, title = clean),
                ChannelListOperation(ChannelListOperation.id(), "replace_channels", listId, channelIds = ids),
                ChannelListOperation(ChannelListOperation.id(), "activate", listId)
            ))
        }.let { if (it) listId else null }
    }

    fun replaceAndActivateList(
        listId: String,
        channelIds: Collection<Int>
    ): Boolean = synchronized(mutex) {
        if (!hasList(listId)) return false
        val ids = channelIds.filter { it > 0 }.distinct()
        val snapshot = state().snapshot
        // Despite the name, this holds the total after replacement: the new ids plus every other
        // list's members, the same sum the reducer checks for replace_channels.
        val unchanged = ids.size + snapshot.lists
            .filter { it.listId != listId }
            .sumOf { it.channelIds.size }
        if (unchanged > 25000) return false
        choice {
            enqueue(listOf(
                ChannelListOperation(ChannelListOperation.id(), "replace_channels", listId, channelIds = ids),
                ChannelListOperation(ChannelListOperation.id(), "activate", listId)
            ))
        }
    }

    fun duplicateList(listId: String, title: String): String? = synchronized(mutex) {
        val clean = runCatching { ChannelListsReducer.title(title) }.getOrNull() ?: return null
        val snapshot = state().snapshot
        val source = snapshot.lists.find { it.listId == listId } ?: return null
        if (snapshot.lists.size >= 10) return null
        // Copies the source's current channel order; an empty source yields only the create
        // operation.
        val ids = source.channelIds.filter { it > 0 }.distinct()
        if (snapshot.lists.sumOf { it.channelIds.size } + ids.size > 25000) return null
        val newId = UUID.randomUUID().toString()
        val operations = buildList {
            add(ChannelListOperation(ChannelListOperation.id(), "create", newId, title = clean))
            if (ids.isNotEmpty()) {
                add(ChannelListOperation(ChannelListOperation.id(), "replace_channels", newId, channelIds = ids))
            }
        }
        if (enqueue(operations)) newId else null
    }

    fun renameList(listId: String, title: String): Boolean {
        if (!hasList(listId)) return false
        val clean = runCatching { ChannelListsReducer.title(title) }.getOrNull() ?: return false
        return enqueue(ChannelListOperation(ChannelListOperation.id(), "rename", listId, title = clean))
    }

    fun deleteList(listId: String): Boolean {
        // rawSnapshot skips the onboarding gate, so the real active id is seen even when state()
        // hides it.
        val snapshot = rawSnapshot()
        if (listId !in snapshot.lists.map { it.listId }) return false
        return enqueue(buildList {
            add(ChannelListOperation(ChannelListOperation.id(), "delete", listId))
            if (snapshot.activeListId == listId) {
                // Deleting the active list hands activation to the first remaining list, or queues
                // a deactivate with an empty list id when no list is left.
                val fallback = snapshot.lists.firstOrNull { it.listId != listId }
                add(
                    if (fallback == null) {
                        ChannelListOperation(ChannelListOperation.id(), "deactivate", "")
                    } else {
                        ChannelListOperation(ChannelListOperation.id(), "activate", fallback.listId)
                    }
                )
            }
        })
    }

    fun moveList(listId: String, position: Int): Boolean =
        hasList(listId) &&
        enqueue(
            ChannelListOperation(ChannelListOperation.id(), "move_list", listId, position = position)
        )

    fun addChannel(listId: String, channelId: Int, position: Int? = null): Boolean =
        channelId > 0 && hasList(listId) &&
        enqueue(
            ChannelListOperation(ChannelListOperation.id(), "add_channel", listId,
                channelId = channelId, position = position)
        )

    fun addChannels(listId: String, channelIds: Collection<Int>): Int {
        if (!hasList(listId)) return 0
        // Example: existing {3, 5} and input [5, 7, 7, -1, 9] give missing [7, 9] and a return of
        // 2; zero means nothing was queued.
        val existing = state().snapshot.lists.find { it.listId == listId }?.channelIds.orEmpty().toHashSet()
        val missing = channelIds.asSequence()
            .filter { it > 0 && it !in existing }
            .distinct()
            .toList()
        if (missing.isEmpty()) return 0
        return if (enqueue(missing.map {
                // One add_channel per id, with the position left null.
                ChannelListOperation(ChannelListOperation.id(), "add_channel", listId, channelId = it)
            })) missing.size else 0
    }

    fun removeChannel(listId: String, channelId: Int): Boolean =
        channelId > 0 && hasList(listId) &&
        enqueue(
            ChannelListOperation(ChannelListOperation.id(), "remove_channel", listId, channelId = channelId)
        )

    fun moveChannel(
        sourceListId: String,
        targetListId: String,
        channelId: Int,
        position: Int? = null
    ): Boolean {
        // Zero or negative ids and moves within a single list are refused before any lookup.
        if (channelId <= 0 || sourceListId == targetListId) return false
        return hasList(sourceListId) &&
            hasList(targetListId) &&
            enqueue(
                ChannelListOperation(ChannelListOperation.id(), "move_channel", targetListId,
                    sourceListId = sourceListId, channelId = channelId, position = position)
            )
    }

    fun activeListId(): String? = state().snapshot.activeListId
    fun activateList(listId: String): Boolean = synchronized(mutex) {
        if (!hasList(listId)) return false
        // Re-activating the already active list returns true without queuing only while the gate
        // is open; with the gate closed the activate is queued anyway.
        val redundant = rawSnapshot().activeListId == listId && OnboardingApplyGate.allowed()
        choice {
            redundant ||
                enqueue(ChannelListOperation(ChannelListOperation.id(), "activate", listId))
        }
    }

    fun deactivateList(): Boolean = synchronized(mutex) {
        // Same rule as activateList: already inactive with the gate open returns true without
        // queuing anything.
        val redundant = rawSnapshot().activeListId == null && OnboardingApplyGate.allowed()
        choice {
            redundant ||
                enqueue(ChannelListOperation(ChannelListOperation.id(), "deactivate", ""))
        }
    }

    fun confirmVisibleActiveList() {
        synchronized(mutex) {
            // Does nothing while the gate is open; otherwise a deactivate is queued through
            // choice.
            if (OnboardingApplyGate.allowed()) return
            choice {
                enqueue(ChannelListOperation(ChannelListOperation.id(), "deactivate", ""))
            }
        }
    }

    // Built from a reader of the current outbox, OnboardingApplyGate.allow and publishLocked;
    // every choice call runs its block through it.
    private val onboardingChoice = OnboardingRepositoryChoice(
        { stored.outbox },
        { OnboardingApplyGate.allow() },
        ::publishLocked
    )

    private fun choice(block: () -> Boolean): Boolean = onboardingChoice.run(block)

    fun publish() = synchronized(mutex) { publishLocked() }

    private fun hasList(listId: String): Boolean =
        state().snapshot.lists.any { it.listId == listId }

    private fun enqueue(operation: ChannelListOperation): Boolean =
        enqueue(listOf(operation))

    private fun enqueue(newOperations: List<ChannelListOperation>): Boolean = synchronized(mutex) {
        if (newOperations.isEmpty()) return false
        // Without an active account there is nowhere to store the edit, so it is refused.
        val key = accountKey ?: return false
        // prepare receives the reduced snapshot, local members, the new operations and the
        // catalog's isLegacyChannel test, and returns the operations to queue plus updated local
        // members; any exception refuses the edit with state untouched.
        val edit = runCatching {
            val project = Project.getProject()
            val legacyScope = SourceCatalogSnapshot.read(project.getDatabase().db)
            LocalChannelListEdits.prepare(
                ChannelListsReducer.apply(stored.base, stored.outbox),
                stored.localMembersByList,
                newOperations,
                { channelId -> legacyScope.isLegacyChannel(channelId) }
            )
        }.getOrNull() ?: return false
        val outbox = stored.outbox + edit.operations
        val next = stored.copy(
            outbox = outbox,
            batchMutationId = if (edit.operations.isEmpty()) stored.batchMutationId
                else UUID.randomUUID().toString(),
            localMembersByList = edit.localMembers
        )
        // Replays the whole outbox first, so an operation that makes the reducer throw is never
        // stored.
        if (runCatching { ChannelListsReducer.apply(next.base, next.outbox) }.isFailure) return false
        // Memory changes only after the commit succeeds, which keeps disk and memory in step.
        if (!save(key, next)) return false
        stored = next
        error = null
        publishLocked()
        if (edit.operations.isNotEmpty()) scheduleSyncLocked(key, generation)
        return true
    }

    private fun scheduleSyncLocked(key: String, expectedGeneration: Long) {
        // Counted before the job is queued, so the published state already shows syncing.
        syncJobs++
        publishLocked()
        executor.execute {
            try { sync(key, expectedGeneration) } finally {
                synchronized(mutex) {
                    // After an account switch the counter was reset, so a stale job must not
                    // decrement it; coerceAtLeast keeps it from going negative.
                    if (accountKey == key && generation == expectedGeneration) {
                        syncJobs = (syncJobs - 1).coerceAtLeast(0)
                        publishLocked()
                    }
                }
            }
        }
    }

    private fun sync(key: String, expectedGeneration: Long) {
        repeat(MAX_SYNC_STEPS) {
            // Each round copies stored under the lock and does network work outside it; edits
            // enqueued meanwhile land in stored and are kept when the result is applied.
            val captured = synchronized(mutex) {
                if (accountKey != key || generation != expectedGeneration) return
                stored
            }
            // With nothing pending, the remote snapshot is loaded and, if the adoption policy
            // accepts it, becomes the new base.
            if (captured.outbox.isEmpty()) {
                when (val loaded = transport.load(key)) {
                    is TransportResult.Loaded -> synchronized(mutex) {
                        if (accountKey != key || generation != expectedGeneration) return
                        val current = stored
                        // A rejected snapshot ends the job, and quarantinedFingerprint now holds
                        // it.
                        if (!adoptedLocked(loaded.snapshot)) return
                        val next = current.copy(
                            base = loaded.snapshot,
                            lastSyncMs = System.currentTimeMillis()
                        ).let(LocalChannelListEdits::pruneAbsentLists)
                        // A failed disk write is reported as SERVER and leaves the previous stored
                        // state in place.
                        if (!save(key, next)) {
                            error = ChannelListsState.SyncError.SERVER
                            publishLocked()
                            return
                        }
                        stored = next
                        error = null
                        publishLocked()
                        // If operations were enqueued while the load ran, the loop continues and
                        // pushes them in the next round.
                        if (current.outbox.isEmpty()) return
                    }
                    is TransportResult.Failed -> { fail(key, expectedGeneration, loaded.error); return }
                    else -> {
                        fail(key, expectedGeneration, ChannelListsState.SyncError.INVALID_RESPONSE)
                        return
                    }
                }
            } else {
                // A batch id is normally present, because load and enqueue give every non-empty
                // outbox one.
                val mutationId = captured.batchMutationId ?: UUID.randomUUID().toString()
                // The whole desired state is sent rather than the operations, together with the
                // revision it was built on.
                val desired = ChannelListsReducer.apply(captured.base, captured.outbox)
                when (val result = transport.save(key, captured.base.revision, mutationId, desired)) {
                    is TransportResult.Saved -> synchronized(mutex) {
                        if (accountKey != key || generation != expectedGeneration) return
                        val current = stored
                        val operationIds = captured.outbox.map { it.operationId }
                        val activePrefix = current.outbox.take(operationIds.size)
                        // Confirmed operations are dropped only if they are still the head of the
                        // outbox; 3 captured and 5 current with the same first 3 leave 2, which
                        // get a fresh batch id and are pushed next round.
                        if (activePrefix.map { it.operationId } == operationIds) {
                            val remaining = current.outbox.drop(operationIds.size)
                            val next = current.copy(
                                base = desired.copy(revision = result.revision),
                                outbox = remaining,
                                batchMutationId = remaining.takeIf { it.isNotEmpty() }?.let { UUID.randomUUID().toString() },
                                lastSyncMs = System.currentTimeMillis()
                            ).let(LocalChannelListEdits::pruneAbsentLists)
                            if (!save(key, next)) {
                                error = ChannelListsState.SyncError.SERVER
                                publishLocked()
                                return
                            }
                            stored = next
                            error = null
                            publishLocked()
                        }
                    }
                    is TransportResult.Conflict -> synchronized(mutex) {
                        if (accountKey != key || generation != expectedGeneration) return
                        // The outbox is kept and replayed over the server's copy in the next
                        // round, under a new batch id because the base changed.
                        if (adoptedLocked(result.current)) {
                            val next = stored.copy(
                                base = result.current,
                                batchMutationId = stored.outbox.takeIf { it.isNotEmpty() }
                                    ?.let { UUID.randomUUID().toString() }
                            ).let(LocalChannelListEdits::pruneAbsentLists)
                            if (!save(key, next)) {
                                error = ChannelListsState.SyncError.SERVER
                                publishLocked()
                                return
                            }
                            stored = next
                            error = null
                            publishLocked()
                        }
                    }
                    is TransportResult.Failed -> {
                        fail(key, expectedGeneration, result.error)
                        return
                    }
                    else -> {
                        fail(key, expectedGeneration, ChannelListsState.SyncError.INVALID_RESPONSE)
                        return
                    }
                }
            }
        }
    }

    /**
     * Returns false when the adoption policy keeps the local base; the incoming
     * fingerprint is then remembered for the next decision.
     */
    private fun adoptedLocked(incoming: ChannelListsSnapshot): Boolean {
        val decision = ChannelListsAdoptionPolicy.decide(stored.base, incoming, quarantinedFingerprint)
        return when (decision) {
            ChannelListsAdoptionPolicy.Decision.KEEP_LOCAL_AND_REMEMBER -> {
                quarantinedFingerprint = ChannelListsAdoptionPolicy.fingerprint(incoming)
                false
            }
            else -> {
                // Any other decision adopts the snapshot and forgets the remembered fingerprint.
                quarantinedFingerprint = null
                true
            }
        }
    }

    private fun fail(key: String, expectedGeneration: Long, value: ChannelListsState.SyncError) {
        synchronized(mutex) {
            // Errors from a job whose account or generation is stale are dropped.
            if (accountKey != key || generation != expectedGeneration) return
            error = value
            publishLocked()
        }
    }

    private fun rawSnapshot(): ChannelListsSnapshot =
        synchronized(mutex) { reducedLocked() }
    private fun reducedLocked(): ChannelListsSnapshot =
        reduced.of(stored)
    // Pending count is the outbox size, and syncing is true while any scheduled job is unfinished.
    private fun stateLocked(): ChannelListsState = ChannelListsState(
        gatedSnapshot(reducedLocked(), OnboardingApplyGate.allowed()),
        stored.outbox.size,
        syncJobs > 0,
        stored.lastSyncMs,
        error
    )

    fun publishLocked() {
        // Callers must hold mutex, and publish() is the locking form; the state is built now and
        // delivered later on the main thread.
        val snapshot = stateLocked()
        val expectedGeneration = generation
        main.post {
            // Drop states posted for an account generation that is no longer current.
            synchronized(mutex) {
                if (generation != expectedGeneration) return@post
            }
            // Listeners run outside the lock, so they may call back into this object.
            listeners.forEach { it.onStateChanged(snapshot) }
        }
    }

    private fun load(key: String): StoredChannelLists {
        // Each account is stored as one JSON string under KEY_PREFIX plus its account key.
        val raw = preferences.getString(KEY_PREFIX + key, null) ?: return StoredChannelLists()
        return try {
            // Only schema 1 is accepted, a null localMembersByList from Gson is replaced by an
            // empty one, and the display call replays everything so that any failure falls back to
            // an empty state.
            gson.fromJson(raw, StoredChannelLists::class.java)
                ?.takeIf { it.schema == 1 }
                ?.let { it.copy(localMembersByList = it.localMembersByList.orEmpty()) }
                ?.also { LocalChannelListEdits.display(ChannelListsReducer.apply(it.base, it.outbox), it.localMembersByList) }
                ?.let { value ->
                    value.takeIf { it.outbox.isEmpty() || it.batchMutationId != null }
                        ?: value.copy(batchMutationId = UUID.randomUUID().toString())
                }
                ?: StoredChannelLists()
        } catch (_: Exception) {
            StoredChannelLists()
        }
    }

    private fun save(key: String, value: StoredChannelLists): Boolean = runCatching {
        // Validates that the value replays and displays before writing; commit writes
        // synchronously, and its result, or false on any exception, is returned.
        LocalChannelListEdits.display(
            ChannelListsReducer.apply(value.base, value.outbox),
            value.localMembersByList
        )
        preferences.edit().putString(KEY_PREFIX + key, gson.toJson(value)).commit()
    }.getOrDefault(false)
}
