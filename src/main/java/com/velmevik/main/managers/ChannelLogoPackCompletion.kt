/*
 * Returns the candidate stamp only if it is non-empty and no decode or write failed, otherwise
 * null.
 */
package com.velmevik.main.managers

internal object ChannelLogoPackCompletion {
    internal fun stampToCommit(candidate: String, failedDecode: Int, failedWrite: Int): String? =
        candidate.takeIf { it.isNotEmpty() && failedDecode == 0 && failedWrite == 0 }
}
