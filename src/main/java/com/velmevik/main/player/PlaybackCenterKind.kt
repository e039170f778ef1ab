package com.velmevik.main.player

/**
 * What wears the centre indicator over the bare picture: the buffering
 * status, a reconnect (`playback_error`) or a give-up (`playback_failed`).
 */
enum class PlaybackCenterKind {
    /**
     * No caption and no back hint; every screen but the player gets this.
     */
    NONE,

    /** Loading — nothing failed. */
    BUFFERING,

    /** The stream fell over and the retries are running. */
    RECONNECTING,

    /** Give-up. The glyph stands instead of the accent arc. */
    FAILED
}
