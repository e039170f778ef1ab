package com.velmevik.main.player

import com.velmevik.R

/**
 * What the centre indicator shows. Everything here takes values and returns
 * values, so the fragment wires this to its views.
 */
object PlaybackCenterState {

    /**
     * These strings must match kindFor; an id added only here still yields NONE.
     */
    @JvmField
    val CENTER_IDS: Set<String> = setOf(
        "buffering",
        "playback_error",
        "playback_failed"
    )

    /**
     * Null never belongs to the centre.
     */
    @JvmStatic
    fun belongsToCentre(id: String?): Boolean = id != null && id in CENTER_IDS

    /**
     * Which of the statuses on stage claims the centre: a give-up first, then
     * a reconnect, then buffering.
     */
    @JvmStatic
    fun kindFor(statusIds: Collection<String>): PlaybackCenterKind = when {
        "playback_failed" in statusIds -> PlaybackCenterKind.FAILED
        "playback_error" in statusIds -> PlaybackCenterKind.RECONNECTING
        "buffering" in statusIds -> PlaybackCenterKind.BUFFERING
        else -> PlaybackCenterKind.NONE
    }

    /**
     * Library and live playback get the same kind.
     */
    @JvmStatic
    fun kindFor(statusIds: Collection<String>, libraryPlayback: Boolean): PlaybackCenterKind =
        kindFor(statusIds)

    /**
     * Off the player screen the centre shows nothing, whatever the statuses.
     */
    @JvmStatic
    fun kindOnScreen(kind: PlaybackCenterKind, playerScreen: Boolean): PlaybackCenterKind =
        if (playerScreen) kind else PlaybackCenterKind.NONE

    /** Zero when nothing is being said about the picture. */
    const val ZERO_RES = 0

    /**
     * The caption is the same for library and live playback; NONE gives ZERO_RES.
     */
    @JvmStatic
    fun captionRes(kind: PlaybackCenterKind, libraryPlayback: Boolean): Int = when (kind) {
        PlaybackCenterKind.BUFFERING -> R.string.anyplayer2_dlg_buffering
        PlaybackCenterKind.RECONNECTING -> R.string.anyplayer2_dlg_connection_attempt
        PlaybackCenterKind.FAILED -> R.string.anyplayer2_dlg_error_playback
        PlaybackCenterKind.NONE -> ZERO_RES
    }

    /** The centre shows its own BACK hint only while the player's hint row is hidden. */
    @JvmStatic
    fun showsBackHint(kind: PlaybackCenterKind, playerHintRowVisible: Boolean): Boolean =
        kind != PlaybackCenterKind.NONE && !playerHintRowVisible

    /** BACK leaves to the channels whenever the centre shows its BACK hint. */
    @JvmStatic
    fun backLeavesToChannels(kind: PlaybackCenterKind, playerHintRowVisible: Boolean): Boolean =
        showsBackHint(kind, playerHintRowVisible)

    /**
     * The three visible kinds share one hint, chosen only by where BACK leads: the library or the
     * channels.
     */
    @JvmStatic
    fun backHintRes(kind: PlaybackCenterKind, libraryPlayback: Boolean): Int = when (kind) {
        PlaybackCenterKind.NONE -> ZERO_RES
        PlaybackCenterKind.BUFFERING,
        PlaybackCenterKind.RECONNECTING,
        PlaybackCenterKind.FAILED -> if (libraryPlayback) R.string.anyplayer2_playback_center_hint_back_library
            else R.string.anyplayer2_playback_center_hint_back_channels
    }

    /**
     * FAILED never spins; its glyph stands instead.
     */
    @JvmStatic
    fun ringSpins(kind: PlaybackCenterKind): Boolean =
        kind == PlaybackCenterKind.BUFFERING || kind == PlaybackCenterKind.RECONNECTING

    @JvmStatic
    fun showsFailureGlyph(kind: PlaybackCenterKind): Boolean = kind == PlaybackCenterKind.FAILED

    /**
     * The accent arc appears exactly when the ring spins, so never alongside the failure glyph.
     */
    @JvmStatic
    fun showsAccentArc(kind: PlaybackCenterKind): Boolean = ringSpins(kind)
}
