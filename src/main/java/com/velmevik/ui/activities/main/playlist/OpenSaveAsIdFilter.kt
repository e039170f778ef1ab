package com.velmevik.ui.activities.main.playlist

    /**
     * Keeps only positive ids; zero and negative ids are rejected.
     */
    internal object OpenSaveAsIdFilter : (Int) -> Boolean {
        override fun invoke(id: Int): Boolean = id > 0
}
