/*
 * Maps a loader Failure to the string resource shown as its hint. The when has no else, so it must
 * cover every Failure value, and a new value fails compilation until mapped. @JvmStatic lets Java
 * call hintRes on the object directly.
 */
package com.velmevik.main.library.content

import androidx.annotation.StringRes
import com.velmevik.R

object IptvCatalogErrorText {
    @JvmStatic
    @StringRes
    fun hintRes(
        failure: IptvCatalogLoader.Failure,
    ): Int =
        when (failure) {
            IptvCatalogLoader.Failure.NETWORK -> R.string.anyplayer2_library_unavailable_hint
            IptvCatalogLoader.Failure.MALFORMED_XML -> R.string.anyplayer2_library_format_malformed
            IptvCatalogLoader.Failure.UNSUPPORTED_FORMAT -> R.string.anyplayer2_library_format_unsupported
            IptvCatalogLoader.Failure.INVALID_NODE -> R.string.anyplayer2_library_format_invalid_node
            IptvCatalogLoader.Failure.LIMIT_EXCEEDED -> R.string.anyplayer2_library_format_limit
        }
}
