package com.velmevik.main.playlistsettings

/** Fields present in a profile, so that sections it omits are not cleared. */
data class ProfileRestoreSnapshot(
    val presentFields: Set<String>,
)
