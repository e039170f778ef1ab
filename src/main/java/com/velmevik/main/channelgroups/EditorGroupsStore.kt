package com.velmevik.main.channelgroups

import com.velmevik.main.L
import com.velmevik.main.Project
import java.util.UUID

/**
 * In-memory cache over the editor-groups setting. The record itself lives in the settings
 * storage of the DB manager; this object only keeps the parsed state in front of it.
 *
 * Writes update the cache, notify, persist the setting and then request a cloud sync through
 * the API manager (see [requestSync]).
 *
 * Call [invalidate] to drop the cache.
 */
object EditorGroupsStore {
    const val SETTING_NAME: String = "anyplayer2_editor_groups"
    private const val N = "EditorGroupsStore"

    @Volatile
    private var cached: EditorGroupsState? = null

    /** Current state, parsing from the setting on first access. */
    @JvmStatic
    fun state(): EditorGroupsState {
        cached?.let { return it }
        val parsed = EditorGroupsCodec.parse(readRaw())
        cached = parsed
        return parsed
    }

    /** Drops the cache; re-read from the setting on next access. Also notifies. */
    @JvmStatic
    fun invalidate() {
        cached = null
        ChannelGroupsRevision.bump()
    }

    // ---- Feature toggle ----

    @JvmStatic
    fun groupsEnabled(): Boolean = state().enabled

    @JvmStatic
    fun setGroupsEnabled(enabled: Boolean) {
        val current = state()
        // An unchanged value skips the write and the sync.
        if (current.enabled == enabled) return
        write(current.copy(enabled = enabled))
    }

    // ---- Lookups ----

    /** Own-group record for a key, or null when the key is not an own group. */
    @JvmStatic
    fun ownGroup(key: String?): OwnGroup? = state().ownById(key)

    @JvmStatic
    fun isOwnGroup(key: String?): Boolean = ownGroup(key) != null

    @JvmStatic
    fun ownGroups(): List<OwnGroup> = state().own

    @JvmStatic
    fun displayTitle(key: String?): String = if (key == null) "" else state().displayTitle(key)

    // ---- Own-group CRUD ----

    /** Creates an own group after normalizing the title. Returns its id, or null when rejected. */
    @JvmStatic
    fun createOwnGroup(title: String, num: Int): String? {
        val clean = EditorGroupsCodec.title(title) ?: return null
        val current = state()
        // At most 10 own groups; a further create returns null.
        if (current.own.size >= 10) return null
        // Ids are "own_" plus 32 hex digits.
        val id = "own_" + UUID.randomUUID().toString().replace("-", "")
        write(current.copy(own = current.own + OwnGroup(id = id, title = clean, num = num, channels = emptyList())))
        return id
    }

    /** Renames a group (own groups directly; other keys via the rename map; a title equal to the key reverts). */
    @JvmStatic
    fun rename(key: String, title: String): Boolean {
        val clean = EditorGroupsCodec.title(title) ?: return false // title rejected by the codec
        val current = state()
        val own = current.ownById(key)
        // Keys that are not own groups are accepted as they are, without any existence check.
        if (own != null) {
            val renamedOwn = current.own.map { if (it.id == key) it.copy(title = clean) else it }
            write(current.copy(own = renamedOwn))
            return true
        }
        val newRenamed = current.renamed.toMutableMap()
        // A title equal to the key drops the entry instead of storing an identity mapping.
        if (clean == key) newRenamed.remove(key) else newRenamed[key] = clean
        write(current.copy(renamed = newRenamed))
        return true
    }

    /** Deletes an own group (channels not kept). No-op for unknown keys. */
    @JvmStatic
    fun deleteOwnGroup(id: String) {
        val current = state()
        if (current.ownById(id) == null) return
        write(current.copy(own = current.own.filterNot { it.id == id }))
    }

    // ---- Own-group membership ----

    /** Adds channel ids to an own group, skipping present/invalid ones. Returns the number added (0 on cap). */
    @JvmStatic
    fun addChannels(id: String, channelIds: Collection<Int>): Int {
        val current = state()
        val own = current.ownById(id) ?: return 0
        val present = own.channels.toHashSet()
        // The filter also adds each id to the set, so duplicates inside channelIds and ids already
        // in the group are both skipped, and ids of zero or below are dropped. For example, an
        // input of [5, 5, 0, 7] against a group holding [7] adds only [5].
        val adds = channelIds.asSequence().filter { it > 0 && present.add(it) }.toList()
        if (adds.isEmpty()) return 0
        // The cap of 25000 counts channels across all own groups. The insert is all or nothing: if
        // any part of the batch would cross it, nothing is added and 0 is returned.
        if (current.own.sumOf { it.channels.size } + adds.size > 25000) return 0
        val merged = own.channels + adds
        write(current.copy(own = current.own.map { if (it.id == id) it.copy(channels = merged) else it }))
        return adds.size
    }

    /** Removes channel ids from an own group. No-op for unknown ids. */
    @JvmStatic
    fun removeChannels(id: String, channelIds: Collection<Int>) {
        val current = state()
        val own = current.ownById(id) ?: return
        val remove = channelIds.toHashSet()
        val kept = own.channels.filterNot { it in remove }
        // Nothing matched, so no write, revision bump or sync happens.
        if (kept.size == own.channels.size) return
        write(current.copy(own = current.own.map { if (it.id == id) it.copy(channels = kept) else it }))
    }

    /**
     * Updates the cache, notifies, serializes the state into the setting and, when that
     * succeeded, requests a cloud sync.
     */
    private fun write(state: EditorGroupsState) {
        // The cache is set before persisting. If the setting write throws, reads keep the new
        // state while storage keeps the old one until invalidate(), and no sync is requested.
        cached = state // optimistic: reads stay consistent even if persisting fails
        ChannelGroupsRevision.bump()
        try {
            Project.getProject().dbManager.setSettingsValue(SETTING_NAME, EditorGroupsCodec.format(state))
        } catch (ex: Exception) {
            L.log(N, "write(): Error! : ex = " + ex.message, "Channels", 4)
            return
        }
        // A sync is requested only after the setting was stored.
        requestSync()
    }

    /** Asks the API manager to save the user settings; failures are only logged. */
    private fun requestSync() {
        try {
            Project.getProject().apiManager.saveUserSettings { _, ex ->
                if (ex != null) L.log(N, "requestSync(): sync failed: " + ex.message, "Channels", 4)
            }
        } catch (ex: Exception) {
            L.log(N, "requestSync(): Error! : ex = " + ex.message, "Channels", 4)
        }
    }

    private fun readRaw(): String? = try {
        Project.getProject().dbManager.getSettingsValue(SETTING_NAME)
    } catch (ex: Exception) {
        L.log(N, "readRaw(): Error! : ex = " + ex.message, "Channels", 4)
        null
    }
}
