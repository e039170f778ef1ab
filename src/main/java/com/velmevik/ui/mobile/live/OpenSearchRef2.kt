/*
 * Same as OpenSearchRef: a zero-argument callback invoking the fragment's openSearch.
 */
package com.velmevik.ui.mobile.live

internal class OpenSearchRef2(private val fragment: MobileLiveFragment) : () -> Unit {
    override fun invoke() = fragment.openSearch()
}
