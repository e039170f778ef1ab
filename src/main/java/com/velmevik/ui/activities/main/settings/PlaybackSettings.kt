/*
 * Supplies the playback settings sections (buffer, live protocol, archive protocol, decoder,
 * display mode): a title, a hint, an option list and the current choice for each, plus summary
 * strings built from those choices. Sections are the integer constants 0 to 4, and every
 * per-section lookup throws IllegalArgumentException for any other number. Values are read from
 * and written to the project settings database, except display mode, which goes through
 * ChannelDisplayMode. Stored values are normalized before they are matched to options, so missing
 * or unknown values resolve to the first option.
 */
package com.velmevik.ui.activities.main.settings

import android.content.res.Resources
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.player.ChannelDisplayMode

object PlaybackSettings {

    /**
     * Stored for buffer and decoder to mean automatic, and used whenever their stored value is
     * empty or unrecognized.
     */
    private const val AUTO = "auto"

    const val BUFFER = 0
    const val LIVE_PROTOCOL = 1
    const val ARCHIVE_PROTOCOL = 2
    const val DECODER = 3
    const val DISPLAY_MODE = 4
    /**
     * One past the last section constant, so 0 until SECTION_COUNT covers every section.
     */
    const val SECTION_COUNT = 5

    /**
     * value is what gets stored and compared; labelRes is only used to build display text.
     */
    data class Option(val value: String, val labelRes: Int)

    /**
     * Entries are in display order, and the first one is the fallback when the stored buffer value
     * matches nothing.
     */
    private val sizes = arrayOf(
        Option(AUTO, R.string.automatically),
        Option("500", R.string.ms500),
        Option("700", R.string.ms700),
        Option("1000", R.string.ms1000),
        Option("2000", R.string.ms2000),
        Option("3000", R.string.ms3000),
        Option("4000", R.string.ms4000),
        Option("5000", R.string.ms5000),
        Option("10000", R.string.ms10000)
    )

    private val protocols = arrayOf(
        Option("mpeg", R.string.player_mpeg),
        Option("hls", R.string.player_hls)
    )

    private val decoders = arrayOf(
        Option(AUTO, R.string.anyplayer2_decoder_auto),
        Option("hardware", R.string.anyplayer2_decoder_hardware),
        Option("software", R.string.anyplayer2_decoder_software)
    )

    /**
     * The values must stay parseable as integers, because select passes them through toInt to
     * ChannelDisplayMode.
     */
    private val displayModes = arrayOf(
        Option("0", R.string.anyplayer2_vodplayer_scale_fit),
        Option("1", R.string.anyplayer2_vodplayer_scale_zoom),
        Option("2", R.string.anyplayer2_vodplayer_scale_fill)
    )

    @JvmStatic
    fun titleRes(section: Int): Int = when (section) {
        BUFFER -> R.string.buffer_size
        LIVE_PROTOCOL -> R.string.player_play_live_video
        ARCHIVE_PROTOCOL -> R.string.player_play_archive_video
        DECODER -> R.string.anyplayer2_settings_playback_decoder
        DISPLAY_MODE -> R.string.anyplayer2_vodplayer_action_scale
        else -> throw IllegalArgumentException("unknown playback section: $section")
    }

    @JvmStatic
    fun drawerTitle(section: Int): String = when (section) {
        BUFFER -> s(R.string.anyplayer2_settings_playback_buffer)
        LIVE_PROTOCOL -> s(R.string.anyplayer2_settings_playback_live)
        ARCHIVE_PROTOCOL -> s(R.string.anyplayer2_settings_playback_archive)
        DECODER -> s(R.string.anyplayer2_settings_playback_decoder)
        DISPLAY_MODE -> s(R.string.anyplayer2_vodplayer_action_scale)
        else -> throw IllegalArgumentException("unknown playback section: $section")
    }

    @JvmStatic
    fun hintRes(section: Int): Int = when (section) {
        BUFFER -> R.string.anyplayer2_playback_hint_buffer
        LIVE_PROTOCOL,
        ARCHIVE_PROTOCOL -> R.string.anyplayer2_playback_hint_video
        DECODER -> R.string.anyplayer2_playback_hint_codec
        DISPLAY_MODE -> R.string.anyplayer2_playback_hint_scale
        else -> throw IllegalArgumentException("unknown playback section: $section")
    }

    @JvmStatic
    fun options(section: Int): Array<Option> {
        val values = when (section) {
            BUFFER -> sizes
            LIVE_PROTOCOL,
            ARCHIVE_PROTOCOL -> protocols
            DECODER -> decoders
            DISPLAY_MODE -> displayModes
            else -> throw IllegalArgumentException("unknown playback section: $section")
        }
        // Returns a copy, so changes made to the returned array never reach the shared option
        // tables.
        return values.copyOf()
    }

    @JvmStatic
    fun selectedIndex(section: Int): Int {
        val values = options(section)
        val selected = normalizedValue(section)
        // A value with no matching option gives -1, which is clamped to 0; a stored buffer of
        // "1500", for example, selects index 0 ("auto").
        return values.indexOfFirst { option -> option.value == selected }.coerceAtLeast(0)
    }

    @JvmStatic
    fun select(section: Int, index: Int) {
        val values = options(section)
        // An out-of-range index is ignored, and nothing is written.
        if (index !in values.indices) return
        val value = values[index].value
        when (section) {
            BUFFER -> set("buffer_size", value)
            // Protocols are stored as the localized label rather than "hls" or "mpeg", and
            // protocolValue maps that label back when reading.
            LIVE_PROTOCOL -> set("player_live_video", protocolLabel(value))
            ARCHIVE_PROTOCOL -> set("player_archive_video", protocolLabel(value))
            DECODER -> set("player_decoder_mode", value)
            DISPLAY_MODE -> ChannelDisplayMode.setGlobalMode(value.toInt())
        }
    }

    @JvmStatic
    fun selectedLabel(section: Int): String {
        val values = options(section)
        // selectedIndex is never below 0 and every option table is non-empty, so this index is
        // always within range.
        return s(values[selectedIndex(section)].labelRes)
    }

    /**
     * Only buffer, live and archive labels fill the format string; decoder and display mode are
     * left out.
     */
    @JvmStatic
    fun summary(): String = rs().getString(
        R.string.anyplayer2_playback_summary,
        selectedLabel(BUFFER),
        selectedLabel(LIVE_PROTOCOL),
        selectedLabel(ARCHIVE_PROTOCOL)
    )

    /**
     * Same as summary, but without the buffer label.
     */
    @JvmStatic
    fun drawerSummary(): String = rs().getString(
        R.string.anyplayer2_playback_summary_short,
        selectedLabel(LIVE_PROTOCOL),
        selectedLabel(ARCHIVE_PROTOCOL)
    )

    /**
     * Yields the normalized code ("auto", "hardware" or "software"), not a localized label.
     */
    @JvmStatic
    fun decoderModeForLog(): String = normalizedValue(DECODER)

    private fun normalizedValue(section: Int): String = when (section) {
        BUFFER -> stored("buffer_size").ifEmpty { AUTO }
        LIVE_PROTOCOL -> protocolValue(stored("player_live_video"))
        ARCHIVE_PROTOCOL -> protocolValue(stored("player_archive_video"))
        // Any other stored text, including an empty one, reads as auto.
        DECODER -> stored("player_decoder_mode").takeIf { value ->
            value == "hardware" || value == "software"
        } ?: AUTO
        DISPLAY_MODE -> ChannelDisplayMode.globalMode().toString()
        else -> throw IllegalArgumentException("unknown playback section: $section")
    }

    /**
     * Only an exact match with the current UI string for HLS gives "hls"; anything else, including
     * an empty value, reads as "mpeg".
     */
    private fun protocolValue(stored: String): String =
        if (stored == s(R.string.player_hls)) "hls" else "mpeg"

    private fun protocolLabel(value: String): String =
        s(if (value == "hls") R.string.player_hls else R.string.player_mpeg)

    /**
     * A null from the database becomes an empty string, which normalizedValue treats as unset.
     */
    private fun stored(key: String): String =
        Project.getProject().dbManager.getSettingsValue(key).orEmpty()

    private fun set(key: String, value: String) {
        Project.getProject().dbManager.setSettingsValue(key, value)
    }

    private fun s(res: Int): String = IPTVApplication.getStringUI(res)

    private fun rs(): Resources = IPTVApplication.getLanguageResources()
}
