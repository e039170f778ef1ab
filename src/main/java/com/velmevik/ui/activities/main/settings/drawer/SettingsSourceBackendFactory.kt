package com.velmevik.ui.activities.main.settings.drawer

import android.content.Context

/** Creates the source loader for the given context. */
internal object SettingsSourceBackendFactory : (Context) -> SettingsSourceLoader {
    /**
     * Each call builds a new loader for the given context; nothing is cached.
     */
    override fun invoke(context: Context): SettingsSourceLoader = SettingsSourceLoader(context)
}
