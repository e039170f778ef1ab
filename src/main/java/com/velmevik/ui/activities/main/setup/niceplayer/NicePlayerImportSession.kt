package com.velmevik.ui.activities.main.setup.niceplayer

import androidx.lifecycle.ViewModel

/**
 * Keeps the import controller across fragment recreation.
 */
class NicePlayerImportSession : ViewModel() {
    /**
     * Null until first set. Kept across configuration changes with the ViewModel.
     */
    var controller: NicePlayerImportController? = null

    override fun onCleared() {
        super.onCleared()
        // Dropped with the ViewModel, so a later flow starts with a new controller.
        controller = null
    }
}
