package com.velmevik.main.access

import com.velmevik.main.L
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.dto.ChannelItem
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.ui.activities.main.settings.AccessSettings

/**
 * Связь «PIN главного пароля → XXX-группы»: группы с префиксом «XXX» блокируются PIN'ом
 * главного пароля через существующий механизм паролей групп.
 */
object AdultLock {

    /**
     * The prefix is matched after trim and ignores case, so " xxx Movies" counts as adult.
     */
    private const val GROUP_PREFIX = "XXX"

    /**
     * The default argument reads the current channel list. A null list counts as empty, and each
     * group name appears only once.
     */
    @JvmStatic
    @JvmOverloads
    fun adultGroups(channels: List<ChannelItem>? = ChannelsManager.shared().channels): List<String> =
        (channels ?: emptyList())
            .mapNotNull { it.group }
            .distinct()
            .filter { isAdultGroup(it) }

    @JvmStatic
    fun isAdultGroup(group: String?): Boolean =
        group != null && group.trim().startsWith(GROUP_PREFIX, ignoreCase = true)

    @JvmStatic
    fun hasAdultGroups(): Boolean = adultGroups().isNotEmpty()

    /** true, если хотя бы одна XXX-группа заблокирована PIN'ом. */
    @JvmStatic
    fun locked(): Boolean {
        // Without a main PIN this reports unlocked, even if some group passwords are stored.
        if (!AccessSettings.hasMainPin()) return false
        val db = Project.project.dbManager
        // One locked adult group is enough. Not every group has to be locked.
        return adultGroups().any { !Utils.isEmpty(db.getPasswordGroup(it)) }
    }

    /** Блокирует все XXX-группы установленным PIN'ом. false — PIN ещё не задан. */
    @JvmStatic
    fun lock(): Boolean {
        if (!AccessSettings.hasMainPin()) return false
        val db = Project.project.dbManager
        val pin = Utils.orEmpty(AccessSettings.mainPin())
        // Groups that already have a password keep it. Only groups with an empty password get the
        // main PIN.
        adultGroups().forEach { group ->
            if (Utils.isEmpty(db.getPasswordGroup(group))) {
                db.setPasswordGroup(group, pin)
                L.log(LOG_TAG, "lock(): $group", "Passwords")
            }
        }
        // This runs even when no group was changed.
        db.clearPasswordMainTime()
        return true
    }

    /** Снимает пароли со всех XXX-групп. */
    @JvmStatic
    fun unlock() {
        val db = Project.project.dbManager
        // The main PIN is not checked. Every adult group is cleared, including any password that
        // lock() did not set.
        adultGroups().forEach { db.setPasswordGroup(it, "") }
    }

    /** true, если уже вызывался [markOffered]. */
    @JvmStatic
    fun offered(): Boolean =
        Project.project.dbManager.getSettingsValue(PREF_OFFERED).contentEquals("1")

    /**
     * offered() compares the value with "1", so any other stored value reads as not offered.
     */
    @JvmStatic
    fun markOffered() {
        Project.project.dbManager.setSettingsValue(PREF_OFFERED, "1")
    }

    private const val LOG_TAG = "AdultLock"
    private const val PREF_OFFERED = "anyplayer2_adult_lock_offered"
}
