/*
 * Zero-argument callback that calls the fragment's openSections when invoked.
 */
package com.velmevik.ui.mobile.live

internal class OpenSectionsRef(private val fragment: MobileLiveFragment) : () -> Unit {
    override fun invoke() = fragment.openSections()
}
