package com.velmevik.main.player

/**
 * Formatting helpers for the stream-info line: joining parts, HDR detection
 * and audio channel labels.
 */
object PlayerStreamFormat {

    /** Middle-dot separator used between chip parts (U+00B7). */
    const val SEPARATOR: String = " · "

    /**
     * Any other transfer value, including unknown or unset, counts as not HDR.
     */
    const val COLOR_TRANSFER_ST2084: Int = 6 // PQ — HDR10 / Dolby Vision
    const val COLOR_TRANSFER_HLG: Int = 7 // HLG

    /** Joins the non-null parts with [SEPARATOR], dropping nulls and blanks. */
    @JvmStatic
    fun join(parts: List<String?>): String =
        parts.filter { !it.isNullOrBlank() }.joinToString(SEPARATOR)

    /** True for the PQ (ST.2084) and HLG colour transfers, the two HDR flavours. */
    @JvmStatic
    fun isHdrTransfer(colorTransfer: Int): Boolean =
        colorTransfer == COLOR_TRANSFER_ST2084 || colorTransfer == COLOR_TRANSFER_HLG

    /**
     * Human channel layout for the audio chip: 1.0, 2.0, 5.1, 7.1. Other
     * channel counts give an empty string.
     */
    @JvmStatic
    fun channelsLabel(channelCount: Int): String = when (channelCount) {
        // Counts include the LFE channel, so 6 is 5.1 and 8 is 7.1; 3 to 5 channels give an empty
        // label, which join then drops.
        1 -> "1.0"
        2 -> "2.0"
        6 -> "5.1"
        8 -> "7.1"
        else -> ""
    }
}
