/*
 * Zero-argument callback that calls the fragment's openSearch when invoked.
 */
package com.velmevik.ui.mobile.live

internal class OpenSearchRef(private val fragment: MobileLiveFragment) : () -> Unit {
    override fun invoke() = fragment.openSearch()
}
