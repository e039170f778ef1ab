/*
 * Collects the ids of screens that contain the clear-cache row.
 */
package com.velmevik.ui.activities.main.settings.drawer

import com.velmevik.R

object SettingsCacheRowPolicy {

    @JvmStatic
    fun measuringScreens(screens: Collection<SettingsCatalog.Screen>): Set<String> {
        // Keeps the order of the screens, and a repeated id is kept only once.
        val ids = LinkedHashSet<String>()

        for (screen in screens) {
            if (screen.rows.any { it.labelRes == R.string.anyplayer2_data_cache_clear }) ids.add(screen.id)
        }
        return ids
    }
}
