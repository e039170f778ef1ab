/*
 * Asks AccountSync to unlink, passing a lambda that re-renders the fragment's account view.
 */
package com.velmevik.ui.activities.main.settings.drawer

import com.velmevik.main.account.AccountSync

internal class UnlinkAccountAction(
    private val fragment: SettingsSourceFragment
) : () -> Unit {
    override fun invoke() {
        AccountSync.unlink { fragment.renderAccount() }
    }
}
