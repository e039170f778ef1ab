/*
 * Marks the fragment busy, then asks its loader to link source with media, reporting back through
 * LinkLoadedCallback.
 */
package com.velmevik.ui.activities.main.settings.drawer

internal class LinkSourceAction(
    private val fragment: SettingsSourceFragment,
    private val source: String,
    private val media: String
) : () -> Unit {
    override fun invoke() {
        fragment.setBusy(true)
        // When loader is null, nothing is linked and busy stays set.
        fragment.loader?.link(source, media, LinkLoadedCallback(fragment))
    }
}
