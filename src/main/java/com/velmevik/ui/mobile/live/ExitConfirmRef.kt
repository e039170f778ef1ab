/*
 * Confirm callback that first dismisses the dialog card, then calls the fragment's
 * exitAppWithLock.
 */
package com.velmevik.ui.mobile.live

import com.velmevik.ui.mobile.MobileDialogCard

internal class ExitConfirmRef(private val card: MobileDialogCard,
                             private val fragment: MobileLiveFragment) : () -> Unit {
    override fun invoke() { card.dismiss(); fragment.exitAppWithLock() }
}
