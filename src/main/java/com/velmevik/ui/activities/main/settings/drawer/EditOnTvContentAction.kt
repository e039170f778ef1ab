/*
 * Zero-argument action that dismisses the held dialog each time it runs.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.app.Dialog

internal class EditOnTvContentAction(
    private val windowDialog: Dialog
) : () -> Unit {
    override fun invoke() {
        windowDialog.dismiss()
    }
}
