package com.velmevik.main.playlistsettings

private const val MAX_VISIBLE_RESTORE_PROFILES = 5

/**
 * Values below 1e11 count as seconds: 1_700_000_000 becomes 1_700_000_000_000; zero or negative
 * becomes 0.
 */
internal fun playlistSettingsWireTimestampMs(value: Long): Long =
    if (value <= 0L) 0L else if (value < 100_000_000_000L) value * 1_000L else value

internal fun visibleRestoreProfiles(
    profiles: List<PlaylistSettingsSyncClient.Profile>,
): List<PlaylistSettingsSyncClient.Profile> =
    profiles
        .sortedByDescending { it.updatedAt }
        .take(MAX_VISIBLE_RESTORE_PROFILES)
