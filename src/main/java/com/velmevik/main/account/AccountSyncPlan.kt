package com.velmevik.main.account

import java.security.MessageDigest

/**
 * The sync decision.
 *
 * Given what the account wants and what this device has applied, decide the
 * changes to make:
 *
 *  - the FIRST playlist is the main list;
 *  - the REST are extra sources;
 *  - the main list is never removed.
 *
 * Change is detected by a stamp hashed from the fields that decide what is
 * applied, not by name.
 */
object AccountSyncPlan {

    /** What this device believes it has already applied. */
    class State(
        val mainPlaylistId: String?,
        val mainStamp: String,
        val extras: Map<String, Extra>,
    )

    /** [sourceId] is the local source this playlist maps to. */
    class Extra(val sourceId: String, val stamp: String)

    /** One planned change. */
    sealed class Action {
        /** Make [playlist] the main list. */
        class SetMain(val playlist: AccountWire.Playlist, val stamp: String) : Action()

        /** Add [playlist] as an extra source. */
        class AddExtra(val playlist: AccountWire.Playlist, val stamp: String) : Action()

        /** Remove the extra source for [playlistId]. */
        class RemoveExtra(val playlistId: String, val sourceId: String) : Action()
    }

    class Plan(
        val actions: List<Action>,
        /** Ids of file playlists, which cannot be added as extra sources. */
        val unsupported: List<String>,
    )

    /** A stable identity for a playlist's apply-relevant fields. */
    fun stamp(p: AccountWire.Playlist): String {
        val material = if (p.file) "file:${p.updatedAt}\u0001${p.library}"
        else "url:${p.url}\u0001${p.library}"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(material.toByteArray())
        /**
         * The first 12 digest bytes become 24 lowercase hex characters, for example 0x0a becomes
         * "0a".
         */
        return digest.take(12).joinToString("") { "%02x".format(it) }
    }

    fun plan(playlists: List<AccountWire.Playlist>, state: State): Plan {
        val wanted = playlists.map { it to stamp(it) }
        val actions = mutableListOf<Action>()
        val unsupported = mutableListOf<String>()

        if (wanted.isEmpty()) {
            // An empty account removes every extra; the main list is left
            // alone — there is nothing to make it from.
            for ((id, extra) in state.extras) actions += Action.RemoveExtra(id, extra.sourceId)
            return Plan(actions, unsupported)
        }

        // The main list is compared by both id and stamp, so renaming alone never triggers
        // SetMain.
        val (main, mainStamp) = wanted.first()
        if (state.mainPlaylistId != main.id || state.mainStamp != mainStamp) {
            actions += Action.SetMain(main, mainStamp)
        }

        val extras = wanted.drop(1)
        val extraIds = extras.map { it.first.id }.toSet()

        // Removed or changed extras.
        for ((id, extra) in state.extras) {
            val now = extras.firstOrNull { it.first.id == id }
            // An extra is removed when it is no longer wanted or its stamp has changed.
            if (now == null || now.second != extra.stamp || id !in extraIds) {
                actions += Action.RemoveExtra(id, extra.sourceId)
            }
        }
        // Added or changed extras.
        for ((p, stamp) in extras) {
            // This loop runs after the removals, so a changed extra gets RemoveExtra before its
            // AddExtra.
            val have = state.extras[p.id]
            if (have?.stamp == stamp) continue
            // A changed file playlist is removed above and only reported here, so it ends up with
            // no source.
            if (p.file) {
                unsupported += p.id
            } else {
                actions += Action.AddExtra(p, stamp)
            }
        }
        return Plan(actions, unsupported)
    }
}
