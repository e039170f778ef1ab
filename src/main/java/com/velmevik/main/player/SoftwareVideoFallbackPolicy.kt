package com.velmevik.main.player

import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.video.SoftwareVideoLimits
import kotlin.jvm.JvmStatic

object SoftwareVideoFallbackPolicy {

    /** The renderer setting value for "force software" */
    const val DECODER_MODE_SOFTWARE = "software"

    /** The renderer setting value for "force hardware" */
    const val DECODER_MODE_HARDWARE = "hardware"

    /** How many times a single video may be re-tried in software after a decoder fault. */
    const val ATTEMPTS_PER_CHANNEL: Int = 1

    /**
     * Whether a failed decode is worth one more try on the bundled software decoder:
     * only while attempts remain, the software renderer is bundled, hardware decoding
     * is not forced and the software decoder can handle the stream.
     */
    @JvmStatic
    fun tryAgainInSoftware(
        mimeType: String?,
        height: Int,
        colorTransfer: Int,
        lumaBitdepth: Int,
        decoderMode: String?,
        softwareRendererBundled: Boolean,
        attemptsAlreadyMade: Int
    ): Boolean {
        // Cap is checked first: with ATTEMPTS_PER_CHANNEL = 1, a second failure of the same video
        // (attemptsAlreadyMade = 1) returns false, so the fallback cannot repeat.
        if (attemptsAlreadyMade >= ATTEMPTS_PER_CHANNEL) return false
        if (!softwareRendererBundled) return false
        // A null or unrecognised decoderMode does not block the retry; only the explicit hardware
        // setting does.
        if (decoderMode == DECODER_MODE_HARDWARE) return false
        return SoftwareVideoLimits.canDecodeInSoftware(mimeType, height, colorTransfer, lumaBitdepth)
    }

    /** Which extension renderer mode the renderers factory uses for this decoder setting. */
    @JvmStatic
    fun extensionRendererMode(
        decoderMode: String?,
        preferSoftwareVideoOnce: Boolean
    ): Int = when {
        // Order matters: an explicit decoder setting wins over preferSoftwareVideoOnce, so forced
        // hardware keeps extension renderers off even after a software retry is requested.
        decoderMode == DECODER_MODE_HARDWARE -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
        decoderMode == DECODER_MODE_SOFTWARE -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
        preferSoftwareVideoOnce -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
        else -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
    }
}
