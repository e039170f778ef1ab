/*
 * Presents the playlist source store to the web editor as a collection and applies batched add,
 * enable and remove changes to it. entries() reads records through Actions and maps them to
 * collection entries. apply() checks a patch against a fresh snapshot of those entries and builds
 * an ordered plan of callback-style mutations. It runs them one at a time, starting each step only
 * from the previous step's callback. The volatile closed flag, set by close(), and the caller's
 * deadline are checked before every step. The constructor accepts any Actions and clock; the
 * defaults forward to PlaylistSourcesController and SystemClock.
 */
package com.velmevik.main.webeditor

import android.net.Uri
import android.os.SystemClock
import com.velmevik.main.playlist.PlaylistSourceStore
import com.velmevik.main.playlist.PlaylistSourcesController
import com.velmevik.main.playlist.SourceCollectionActions
import java.util.Locale

/// The production collection backend. Display entities are derived here from
/// the store's ordered records: the link's label, or the host of its locator
/// when the label is blank, suffixed by an ordinal only when an earlier link
/// already derived the same name. The ordinal counts every link (enabled or
/// not) with that name. The main playlist keeps the empty name.
///
/// `apply` is not atomic: the preconditions (known ids, main-remove refusal,
/// last-ON rule) are checked before the first collection mutation; the
/// mutations then run sequentially through the controller. A per-change
/// failure stops the sequence and reports INVALID/FAILED — any earlier
/// changes of the same batch stay applied.
internal class AndroidWebEditorCollectionBackend(
    private val actions: Actions = ProductionActions,
    private val elapsed: () -> Long = SystemClock::elapsedRealtime,
) : WebEditorCollectionBackend {
    /**
     * Volatile because close() may run on a different thread from the mutation callbacks that read
     * this flag. Once set it is never cleared, so every later step of any batch reports CANCELLED.
     */
    @Volatile
    private var closed = false

    override fun entries(): List<WebEditorSourceDocument.CollectionEntry> =
        actions.sources()
            .toEntries()

    private fun List<PlaylistSourceStore.Record>.toEntries() =
        if (isEmpty()) {
            // No store rows yet: report the main playlist alone.
            listOf(
                WebEditorSourceDocument.CollectionEntry(
                    id = "legacy",
                    name = "",
                    main = true,
                    enabled = true,
                    error = null,
                ),
            )
        } else {
            // Counts how many non-main links so far derived each base name. Main records never
            // enter this map.
            val seen = HashMap<String, Int>()
            map { record ->
                val main = record.kind == PlaylistSourceStore.Kind.LEGACY
                val derivedName =
                    if (main) {
                        ""
                    } else {
                        val base =
                            record.label.takeIf { it.isNotBlank() }
                                ?: Uri.parse(record.locator).host ?: ""
                        val ordinal = (seen[base] ?: 0) + 1
                        seen[base] = ordinal
                        if (ordinal == 1) base else "$base #$ordinal"
                    }
                // The error is the lowercased ImportError name, or null when the record's error is
                // NONE.
                WebEditorSourceDocument.CollectionEntry(
                    id = record.id,
                    name = derivedName,
                    main = main,
                    enabled = record.enabled,
                    error = record.lastError.takeIf { it != PlaylistSourceStore.ImportError.NONE }?.name?.lowercase(Locale.ROOT),
                )
            }
        }

    override fun apply(
        patch: WebEditorSourceDocument.CollectionPatch,
        deadlineElapsedMs: Long,
        done: (WebEditorCollectionBackend.Outcome) -> Unit,
    ) {
        // One snapshot serves both validation and the enabled diff below. Store changes made while
        // the plan runs are not re-checked.
        val currentEntries = entries()
        val current = currentEntries.associateBy { it.id }
        // An id that appears in both enable and remove is checked only once. Any unknown id ends
        // the call with CONFLICT before anything is mutated.
        val touchedIds = patch.enable.keys + patch.remove
        if (touchedIds.any { it !in current }) {
            done(WebEditorCollectionBackend.Outcome(WebEditorSourceBackend.Result.CONFLICT, null))
            return
        }
        // With an empty store, the synthetic main entry also counts here, so removing it is
        // INVALID too.
        if (patch.remove.any { current.getValue(it).main }) {
            done(WebEditorCollectionBackend.Outcome(WebEditorSourceBackend.Result.INVALID, null))
            return
        }
        val afterPatch = currentEntries.filter { it.id !in patch.remove }
        // A surviving entry counts as on if the patch sets it on, or if the patch leaves it alone
        // and it is currently on. Example: A on, B off, patch removes A with no add, so stillOn is
        // 0 and the call returns last_on. Any add skips this rule.
        val stillOn = afterPatch.count { patch.enable[it.id] ?: it.enabled }
        if (stillOn == 0 && patch.add == null) {
            done(
                WebEditorCollectionBackend.Outcome(
                    WebEditorSourceBackend.Result.INVALID,
                    notice = "last_on",
                ),
            )
            return
        }

        // Each step receives the continuation to call when it finishes. Steps run in a fixed
        // order: all removes, then enable changes, then the add.
        val plan = ArrayList<((SourceCollectionActions.Result) -> Unit) -> Unit>()
        for (id in patch.remove) plan += { thenNext -> actions.remove(id, thenNext) }
        // An entry whose requested state matches its current state gets no step. A patch made only
        // of such no-ops therefore yields an empty plan and is reported as APPLIED at once.
        for ((id, enabled) in patch.enable.filter { (id, enabled) -> current.getValue(id).enabled != enabled }) {
            plan += { thenNext -> actions.setEnabled(id, enabled, thenNext) }
        }
        val link = patch.add
        if (link != null) plan += { thenNext -> actions.add(link, thenNext) }

        // The next index runs only from an Applied callback. Every other result ends the batch
        // with done. If the controller calls back synchronously, this recursion grows the stack by
        // one frame per step.
        fun run(index: Int) {
            if (index == plan.size) {
                done(WebEditorCollectionBackend.Outcome(WebEditorSourceBackend.Result.APPLIED, null))
                return
            }
            // Checked before each step, the first one included. Once the last step is Applied,
            // APPLIED is reported even if close() or the deadline happened during that step.
            if (closed) {
                done(WebEditorCollectionBackend.Outcome(WebEditorSourceBackend.Result.CANCELLED, null))
                return
            }
            if (elapsed() >= deadlineElapsedMs) {
                // The deadline passed before the next mutation started.
                done(WebEditorCollectionBackend.Outcome(WebEditorSourceBackend.Result.EXPIRED, null))
                return
            }
            plan[index] { result ->
                when (result) {
                    is SourceCollectionActions.Result.Applied -> run(index + 1)
                    is SourceCollectionActions.Result.Refused ->
                        done(
                            WebEditorCollectionBackend.Outcome(
                                WebEditorSourceBackend.Result.FAILED,
                                notice = "refused",
                            ),
                        )
                    is SourceCollectionActions.Result.Failed -> {
                        val outcome =
                            when (result.error) {
                                // Content errors (FORMAT, EMPTY) map to INVALID, and every other
                                // import error maps to FAILED. Both carry the lowercased error
                                // name as the notice.
                                PlaylistSourceStore.ImportError.FORMAT,
                                PlaylistSourceStore.ImportError.EMPTY ->
                                    WebEditorCollectionBackend.Outcome(
                                        WebEditorSourceBackend.Result.INVALID,
                                        notice = result.error.name.lowercase(Locale.ROOT),
                                    )
                                else ->
                                    WebEditorCollectionBackend.Outcome(
                                        WebEditorSourceBackend.Result.FAILED,
                                        notice = result.error.name.lowercase(Locale.ROOT),
                                    )
                            }
                        done(outcome)
                    }
                    // Unavailable has no error code, so it gets a generic notice.
                    SourceCollectionActions.Result.Unavailable ->
                        done(
                            WebEditorCollectionBackend.Outcome(
                                WebEditorSourceBackend.Result.FAILED,
                                notice = "failed",
                            ),
                        )
                }
            }
        }
        // Each exit path calls done once, provided every action calls its callback exactly once.
        run(0)
    }

    override fun close() {
        // The mutation already in flight is not interrupted. Cancellation takes effect when the
        // next step is about to start.
        closed = true
    }

    /// Routes to the playlist-sources controller in production.
    interface Actions {
        fun sources(): List<PlaylistSourceStore.Record>

        fun add(link: String, done: (SourceCollectionActions.Result) -> Unit)

        fun setEnabled(id: String, enabled: Boolean, done: (SourceCollectionActions.Result) -> Unit)

        fun remove(id: String, done: (SourceCollectionActions.Result) -> Unit)
    }

    /**
     * Each method forwards to the controller and passes its result to done unchanged.
     */
    private object ProductionActions : Actions {
        override fun sources(): List<PlaylistSourceStore.Record> = PlaylistSourcesController.sources()

        override fun add(link: String, done: (SourceCollectionActions.Result) -> Unit) {
            PlaylistSourcesController.addLink(link, "") { done(it) }
        }

        override fun setEnabled(id: String, enabled: Boolean, done: (SourceCollectionActions.Result) -> Unit) {
            PlaylistSourcesController.setEnabled(id, enabled) { done(it) }
        }

        override fun remove(id: String, done: (SourceCollectionActions.Result) -> Unit) {
            PlaylistSourcesController.remove(id) { done(it) }
        }
    }
}
