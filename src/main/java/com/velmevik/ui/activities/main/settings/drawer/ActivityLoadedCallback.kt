/*
 * Forwards a Boolean load outcome unchanged to the fragment's loaded handler.
 */
package com.velmevik.ui.activities.main.settings.drawer

internal class ActivityLoadedCallback(
    private val fragment: SettingsSourceFragment
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        fragment.loaded(success)
    }
}
