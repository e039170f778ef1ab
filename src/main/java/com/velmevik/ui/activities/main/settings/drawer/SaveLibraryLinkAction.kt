/*
 * Asks the loader to save media as a library link, then shows a saved message.
 */
package com.velmevik.ui.activities.main.settings.drawer

import com.velmevik.R

internal class SaveLibraryLinkAction(
    private val fragment: SettingsSourceFragment,
    private val media: String
) : () -> Unit {
    override fun invoke() {
        fragment.loader?.saveLibraryLink(media)
        // The message is shown even when loader is null.
        fragment.status.setText(fragment.getStringUI(R.string.niceplayer_source_library_saved))
    }
}
