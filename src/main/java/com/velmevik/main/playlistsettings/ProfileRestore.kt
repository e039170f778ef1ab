/*
 * Loads a saved profile through PlaylistSettingsSyncClient, then restores only the selected
 * categories for which the profile holds non-null fields. The callback gets null on success or the
 * exception on failure. Load errors and errors during planning or writing are both logged before
 * being passed on. Planning goes from the JSON to a snapshot of present fields to a
 * ProfileRestorePlan, and the write is skipped when no category qualifies.
 */
package com.velmevik.main.playlistsettings

import com.velmevik.main.L
import com.velmevik.main.Project
import org.json.JSONObject

/**
 * Restores selected categories of a saved profile.
 */
object ProfileRestore {

    private const val TAG = "ProfileRestore"

    /**
     * Categories that can be restored, one per restorable group of fields.
     */
    val CATEGORIES: List<String> = ProfileRestorePlan.CATEGORIES

    /**
     * Loads the profile and restores those selected categories that it contains.
     * Calls [callback] with `null` on success, otherwise with the failure.
     */
    @JvmStatic
    fun apply(
        ottId: String,
        profileId: String,
        categories: Collection<String>,
        callback: (Exception?) -> Unit,
    ) {
        PlaylistSettingsSyncClient.loadProfile(ottId, profileId) { settings, error ->
            if (error != null || settings == null) {
                // A load that reports neither an error nor settings becomes an
                // IllegalStateException, so this branch always passes a non-null failure.
                val failure = error ?: IllegalStateException("empty_profile")
                val detail = failure.message.orEmpty()
                L.log(
                    TAG,
                    "load failed: ${failure.javaClass.simpleName}: $detail",
                    "User Settings",
                    4,
                )
                callback(failure)
                // Returning here stops the restore path from running with null settings and stops
                // the callback from being called twice.
                return@loadProfile
            }
            // runCatching also catches throwables that are not Exceptions; the failure handler
            // wraps those in an Exception for the callback.
            runCatching {
                // Only categories with fields present in the profile are written.
                val write = plannedCategories(settings, categories)
                // For example, selecting only "recents" for a profile without "recent_films" gives
                // an empty list: nothing is written, but the callback still reports success.
                if (write.isNotEmpty()) {
                    Project.getProject().getAPIManager().restoreSelectedProfile(settings, write)
                }
            }.onSuccess {
                callback(null)
            }.onFailure { error ->
                val failure = error as? Exception ?: Exception(error)
                val detail = failure.message.orEmpty()
                L.log(
                    TAG,
                    "apply failed: ${failure.javaClass.simpleName}: $detail",
                    "User Settings",
                    4,
                )
                callback(failure)
            }
        }
    }

    /**
     * A field counts as present only if its key exists and is not JSON null. Keys outside
     * SNAPSHOT_FIELDS are ignored, and the linked set keeps SNAPSHOT_FIELDS order.
     */
    private fun snapshotFrom(settings: JSONObject): ProfileRestoreSnapshot =
        ProfileRestoreSnapshot(
            ProfileRestorePlan.SNAPSHOT_FIELDS.filterTo(linkedSetOf()) { field ->
                settings.has(field) && !settings.isNull(field)
            },
        )

    @JvmStatic
    internal fun plannedCategories(settings: JSONObject, categories: Collection<String>): List<String> =
        plannedCategories(snapshotFrom(settings), categories)

    @JvmStatic
    internal fun plannedCategories(snapshot: ProfileRestoreSnapshot, categories: Collection<String>): List<String> =
        ProfileRestorePlan.forSnapshot(snapshot, categories).categoriesToWrite
}
