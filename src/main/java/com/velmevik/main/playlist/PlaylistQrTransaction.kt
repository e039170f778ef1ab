/*
 * Applies a scanned playlist source and an optional legacy time zone so that the change can be
 * undone as one unit. begin() snapshots the current source and zone and hands out a generation
 * token, and calls carrying an older token are refused or have their file candidate released.
 * Sources arrive either through rememberLink/rememberFile, which write to the store at once and
 * are kept by commit(token), or through stageLink/stageFile, which only record a StagedSource. For
 * staged sources, the CommitAction from commitAction(token) writes the source in committed() and
 * finalizes it in complete(). rollback() releases file ownership and acceptance, then restores the
 * snapshot only for what was actually changed.
 */
package com.velmevik.main.playlist

import com.velmevik.main.managers.PlaylistImportGate
import com.velmevik.main.time.AnyPlayer2Time
import java.util.TimeZone

/**
 * acceptanceFactory is called once per committed() call, and published is invoked only from
 * CommitAction.publish().
 */
internal class PlaylistQrTransaction(private val store: Store = ProductionStore,
    private val acceptanceFactory: () -> PlaylistAcceptance.CriticalAcceptance =
        { PlaylistAcceptance.prepareCriticalAcceptance() },
    private val published: () -> Unit = PlaylistAcceptance::publishAccepted) {
    // Store wraps the persisted source and zone so another implementation can replace
    // ProductionStore; every write in this class goes through it.
    interface Store {
        fun snapshot(): SourceSnapshot
        fun restore(snapshot: SourceSnapshot)
        fun rememberLink(url: String, library: String)
        fun rememberFile(path: String, label: String, origin: String, library: String)
        fun zoneId(): String?
        fun setZoneId(zone: String?)
    }

    // Holds every source field whatever the kind, so restore can rebuild a link, a file or an
    // empty source from the same record.
    data class SourceSnapshot(
        val kind: PlaylistSource.Kind,
        val link: String,
        val file: String,
        val label: String,
        val origin: String,
        val library: String
    )

    // link is filled only for link sources and candidate only for file sources; the other fields
    // default to empty strings.
    data class StagedSource(
        val source: PlaylistImportGate.Source,
        val link: String = "",
        val candidate: PlaylistStagedFileOwnership? = null,
        val label: String = "",
        val origin: String = "",
        val library: String = "",
        val legacyZone: String = ""
    )

    private object ProductionStore : Store {
        override fun snapshot() = SourceSnapshot(PlaylistSource.kind(),
            PlaylistSource.link(), PlaylistSource.filePath(), PlaylistSource.label(),
            PlaylistSource.origin(), PlaylistSource.libraryLink())

        override fun restore(snapshot: SourceSnapshot) {
            // NONE has nothing to re-remember, so it clears the source and then writes back only
            // the library link captured in the snapshot.
            when (snapshot.kind) {
                PlaylistSource.Kind.LINK -> PlaylistAcceptance.rememberLink(snapshot.link, snapshot.library)
                PlaylistSource.Kind.FILE -> PlaylistAcceptance.rememberFile(snapshot.file,
                    snapshot.label, snapshot.origin, snapshot.library)
                PlaylistSource.Kind.NONE -> {
                    PlaylistSource.clear()
                    PlaylistSource.saveLibraryLink(snapshot.library)
                }
            }
        }

        override fun rememberLink(url: String, library: String) =
            PlaylistAcceptance.rememberLink(url, library)

        override fun rememberFile(path: String, label: String, origin: String, library: String) =
            PlaylistAcceptance.rememberFile(path, label, origin, library)

        override fun zoneId(): String? = AnyPlayer2Time.zoneId()
        override fun setZoneId(zone: String?) = AnyPlayer2Time.setZoneId(zone)
    }

    // active is true from begin() until the next commit, complete or rollback; generation
    // increments on each begin() and is the token callers must pass back.
    private var active = false
    private var generation = 0
    // Only complete() sets this, so wasCommitted reports tokens finished through the staged path,
    // not through commit(token).
    private var committedGeneration = 0
    private var sourceBefore: SourceSnapshot? = null
    private var zoneBefore: String? = null
    private var candidate: PlaylistStagedFileOwnership? = null
    private var staged: StagedSource? = null
    private var criticalAcceptance: PlaylistAcceptance.CriticalAcceptance? = null
    // These flags limit rollback to restoring what was written; with both false, rollback leaves
    // the store untouched.
    private var zoneChanged = false
    private var sourceChanged = false

    // Rolling back first undoes any unfinished earlier transaction, so the snapshot taken next is
    // of the restored state. Example: two begin() calls return 1 then 2, and token 1 is no longer
    // current.
    fun begin(): Int {
        rollback()
        sourceBefore = store.snapshot()
        zoneBefore = store.zoneId()
        zoneChanged = false
        sourceChanged = false
        staged = null
        criticalAcceptance = null
        active = true
        return ++generation
    }

    fun isCurrent(token: Int) = active && token == generation
    fun wasCommitted(token: Int) = token == committedGeneration

    // Writes to the store immediately and checks no token, only that begin() ran; otherwise check
    // throws IllegalStateException.
    fun rememberLink(url: String, library: String, legacyZone: String) {
        check(active) { "qr_transaction_not_started" }
        store.rememberLink(url, library)
        sourceChanged = true
        applyLegacyZone(legacyZone)
    }

    fun stageLink(token: Int, url: String, library: String, legacyZone: String): StagedSource? {
        if (!isCurrent(token)) return null
        // A new stage replaces the old one, so the ownership of a previously staged file is rolled
        // back instead of being dropped.
        staged?.candidate?.rollback()
        return StagedSource(PlaylistImportGate.Source("link", url), link = url,
            library = library, legacyZone = legacyZone).also { staged = it }
    }

    fun stageFile(token: Int, newCandidate: PlaylistQrFileImport.Candidate, label: String,
        origin: String, library: String, legacyZone: String): StagedSource? =
        stageFile(token, PlaylistQrFileOwnership(newCandidate), label, origin, library,
            legacyZone)

    fun stageFile(token: Int, newCandidate: PlaylistStagedFileOwnership, label: String,
        origin: String, library: String, legacyZone: String): StagedSource? {
        // The caller has handed over ownership of newCandidate, so a stale stage rolls it back
        // here before returning null.
        if (!isCurrent(token)) {
            newCandidate.rollback()
            return null
        }
        staged?.candidate?.rollback()
        return StagedSource(
            PlaylistImportGate.Source("file", newCandidate.path),
            candidate = newCandidate,
            label = label,
            origin = origin,
            library = library,
            legacyZone = legacyZone
        ).also { staged = it }
    }

    fun commitAction(token: Int): PlaylistImportGate.CommitAction =
        object : PlaylistImportGate.CommitAction {
            override fun committed() {
                val source = staged ?: error("qr_staged_source_missing")
                check(isCurrent(token)) { "qr_staged_source_is_not_current" }
                // Passes when there is no candidate; otherwise the candidate's prepare() must
                // return true.
                check(source.candidate?.prepare()?.let { it || source.candidate == null }
                    ?: true) { "staged_file_ownership_not_prepared" }
                // Snapshots are retaken just before writing, so a later rollback restores the
                // state as of this commit rather than as of begin().
                sourceBefore = store.snapshot()
                zoneBefore = store.zoneId()
                sourceChanged = true
                // Kinds other than "link" and "file" write nothing, though sourceChanged is
                // already set.
                when (source.source.kind) {
                    "link" -> store.rememberLink(source.link, source.library)
                    "file" -> store.rememberFile(source.candidate!!.path, source.label,
                        source.origin, source.library)
                }
                applyLegacyZone(source.legacyZone)
                // The acceptance is stored before accept() runs, so if accept() throws, rollback
                // can still reach it and undo it.
                criticalAcceptance = acceptanceFactory()
                criticalAcceptance!!.accept()
            }

            override fun rollback() = this@PlaylistQrTransaction.rollback()

            // Finalizes the staged file ownership, clears all undo state and ends the transaction,
            // recording token as committed.
            override fun complete() {
                staged?.candidate?.complete()
                candidate = null
                staged = null
                criticalAcceptance = null
                sourceBefore = null
                zoneBefore = null
                zoneChanged = false
                sourceChanged = false
                active = false
                committedGeneration = token
            }

            override fun publish() = published()
        }

    fun cancel() = rollback()

    fun rememberFile(newCandidate: PlaylistQrFileImport.Candidate, label: String,
        origin: String, library: String, legacyZone: String) {
        check(active) { "qr_transaction_not_started" }
        // Replacing a directly remembered file first rolls back the earlier candidate's ownership.
        candidate?.rollback()
        candidate = PlaylistQrFileOwnership(newCandidate)
        store.rememberFile(newCandidate.path, label, origin, library)
        sourceChanged = true
        applyLegacyZone(legacyZone)
    }

    // Makes direct writes permanent by dropping the candidate and snapshots without rolling
    // anything back; a stale token changes nothing and returns false.
    fun commit(token: Int): Boolean {
        if (!isCurrent(token)) return false
        candidate = null
        sourceBefore = null
        zoneBefore = null
        zoneChanged = false
        sourceChanged = false
        active = false
        return true
    }

    // Returns true when the token is stale and the late candidate was discarded; for the current
    // token the candidate is left to the caller.
    fun discardIfStale(token: Int, lateCandidate: PlaylistQrFileImport.Candidate?): Boolean {
        if (isCurrent(token)) return false
        lateCandidate?.discard()
        return true
    }

    // Can be called while inactive: it still releases any candidate and acceptance but leaves the
    // store alone, and a second call finds nothing to undo.
    fun rollback() {
        staged?.candidate?.rollback()
        staged = null
        candidate?.rollback()
        candidate = null
        criticalAcceptance?.rollback()
        criticalAcceptance = null
        // Restoring needs both active and sourceChanged; the zone restore may set null when no
        // zone was set before begin().
        sourceBefore?.takeIf { active && sourceChanged }?.let(store::restore)
        if (active && zoneChanged) store.setZoneId(zoneBefore)
        sourceBefore = null
        zoneBefore = null
        zoneChanged = false
        sourceChanged = false
        active = false
    }

    // Only applies ids that TimeZone recognizes as given; unknown ids resolve to a different id.
    private fun applyLegacyZone(raw: String) {
        val zone = raw.trim()
        // Example: "Europe/Paris" is applied, as is " Europe/Paris " after trimming, while
        // "Mars/Base" resolves to GMT, differs and is ignored without setting zoneChanged.
        if (zone.isNotEmpty() && TimeZone.getTimeZone(zone).id == zone) {
            zoneChanged = true
            store.setZoneId(zone)
        }
    }

    companion object {
        /**
         * Builds a transaction whose committed() prepares a replacement acceptance instead of a
         * critical one, using criticalStore when one is given.
         */
        fun forSettings(
            store: Store = ProductionStore,
            criticalStore: PlaylistAcceptance.CriticalStateStore? = null,
            published: () -> Unit = PlaylistAcceptance::publishAccepted
        ) = PlaylistQrTransaction(
            store,
            {
                if (criticalStore == null) PlaylistAcceptance.prepareReplacementAcceptance()
                else PlaylistAcceptance.prepareReplacementAcceptance(criticalStore)
            },
            published
        )
    }
}
