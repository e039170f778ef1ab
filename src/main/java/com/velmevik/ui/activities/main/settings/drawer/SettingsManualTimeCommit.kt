/*
 * Commits a manual time draft to the player only when NTP is off. It reports INVALID both when the
 * draft yields no time for the zone and when setPlayerTime returns false.
 */
package com.velmevik.ui.activities.main.settings.drawer

import java.util.TimeZone

object SettingsManualTimeCommit {
    enum class Result { APPLIED, INVALID, NTP_ACTIVE }

    fun apply(
        draft: SettingsManualTimeDraft,
        zone: TimeZone,
        ntpEnabled: Boolean,
        setPlayerTime: (Long) -> Boolean,
    ): Result {
        if (ntpEnabled) return Result.NTP_ACTIVE

        val target = draft.targetMillis(zone) ?: return Result.INVALID
        return if (setPlayerTime(target)) Result.APPLIED else Result.INVALID
    }
}
