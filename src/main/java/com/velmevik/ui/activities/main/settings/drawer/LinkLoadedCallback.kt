/*
 * Receives a link request's success flag and passes it to fragment.loaded.
 */
package com.velmevik.ui.activities.main.settings.drawer

internal class LinkLoadedCallback(
    private val fragment: SettingsSourceFragment
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        fragment.loaded(success)
    }
}
