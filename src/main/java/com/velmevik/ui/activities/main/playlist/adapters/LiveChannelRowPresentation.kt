package com.velmevik.ui.activities.main.playlist.adapters

/** Whether the list rows print the programme line for the given active UI. */
object LiveChannelRowPresentation {
    /**
     * Only active UI 2 shows the programme line; every other value hides it.
     */
    fun showsProgramme(activeUi: Int): Boolean = activeUi == 2
}
