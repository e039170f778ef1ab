/*
 * Handles a source-removal result by clearing the busy state, showing a result message and
 * redrawing the source list.
 */
package com.velmevik.ui.activities.main.settings.drawer

import com.velmevik.R
import com.velmevik.main.playlist.SourceCollectionActions

internal class RemoveSourceCallback(
    private val fragment: SettingsSourceFragment
) : (SourceCollectionActions.Result) -> Unit {
    override fun invoke(result: SourceCollectionActions.Result) {
        // Once activeRoot is null, all UI updates are skipped.
        if (fragment.activeRoot == null) return
        fragment.setSourcesBusy(false)
        fragment.sourcesStatus.setText(fragment.resultText(result, R.string.niceplayer_sources_removed))
        // The first row's String tag becomes the selection; it is null if the box is empty or the
        // tag isn't a String.
        val selected = fragment.sourcesBox.getChildAt(0)?.tag as? String
        fragment.renderSources(selected)
    }
}
