/*
 * Builds the localized strings for the about section, mostly from values stored in the settings
 * table. Each call reads the database afresh and formats its text through the language resources.
 * Empty stored values fall back to the unknown text. The playlist age is worked out by
 * SettingsAboutPlaylistAgeRule, which both picks the unit and supplies the minute count.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.os.Build
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.managers.DBManager
import com.velmevik.ui.activities.main.settings.drawer.SettingsAboutPlaylistAgeRule.Slot
import kotlin.text.toLongOrNull

class SettingsAboutController {

    /**
     * Resolved through Project on every access, so nothing is cached here.
     */
    private val db: DBManager
        get() = Project.getProject().dbManager

    fun version(): String = text(R.string.anyplayer2_about_version, "2.0.14", 2014)

    fun ott(): String = value("username_ott_id")

    fun device(): String = text(R.string.anyplayer2_about_device, Build.VERSION.RELEASE, Build.MODEL)

    fun server(): String {
        val stored = db.getSettingsValue("server_updating_current")
        return if (Utils.isEmpty(stored)) text(R.string.anyplayer2_about_unknown) else Utils.getServerLabel(stored)
    }

    /**
     * Uses the same stored expiry and activity check as accountSummary; only the string resources
     * differ.
     */
    fun subscription(): String {
        val expires = db.getSettingsValue("subscription_expires")
        return if (SubscriptionStatePolicy.isActive(expires)) {
            text(R.string.anyplayer2_about_subscription_active, expires)
        } else {
            text(R.string.anyplayer2_about_subscription_inactive)
        }
    }

    fun accountSummary(): String {
        val expires = db.getSettingsValue("subscription_expires")
        return if (SubscriptionStatePolicy.isActive(expires)) {
            text(R.string.anyplayer2_item_account_expires, expires)
        } else {
            text(R.string.anyplayer2_item_account_inactive)
        }
    }

    fun playlist(): String {
        val now = System.currentTimeMillis()
        // A missing or non-numeric timestamp becomes 0, which the age rule reports as NEVER.
        val updatedAt = db.getSettingsValue("playlist_updated_dt").toLongOrNull() ?: 0L
        val minutes = SettingsAboutPlaylistAgeRule.elapsedMinutes(updatedAt, now)
        val ago = when (SettingsAboutPlaylistAgeRule.select(updatedAt, now)) {
            // NEVER returns at once, without the wrapping updated text.
            Slot.NEVER -> return text(R.string.anyplayer2_about_playlist_never)
            Slot.NOW -> text(R.string.anyplayer2_ago_now)
            Slot.MINUTES -> text(R.string.anyplayer2_ago_minutes, minutes)
            // Example: 150 elapsed minutes give 2 hours, and 3000 minutes in the DAYS slot give 2
            // days, by integer division.
            Slot.HOURS -> text(R.string.anyplayer2_ago_hours, minutes / 60)
            Slot.DAYS -> text(R.string.anyplayer2_ago_days, minutes / 1440)
        }
        return text(R.string.anyplayer2_about_playlist_updated, ago)
    }

    private fun value(key: String): String {
        // An empty stored value is treated like a missing one.
        val stored = db.getSettingsValue(key).takeUnless { Utils.isEmpty(it) }
        return stored ?: text(R.string.anyplayer2_about_unknown)
    }

    /**
     * The varargs are spread into the format arguments of the string resource.
     */
    private fun text(id: Int, vararg args: Any?): String = IPTVApplication.getLanguageResources().getString(id, *args)
}
