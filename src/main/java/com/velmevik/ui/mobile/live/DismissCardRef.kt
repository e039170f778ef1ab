/*
 * Zero-argument callback that dismisses the held dialog card when invoked.
 */
package com.velmevik.ui.mobile.live

import com.velmevik.ui.mobile.MobileDialogCard

internal class DismissCardRef(private val card: MobileDialogCard) : () -> Unit {
    override fun invoke() = card.dismiss()
}
