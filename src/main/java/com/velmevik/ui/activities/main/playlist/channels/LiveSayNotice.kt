package com.velmevik.ui.activities.main.playlist.channels

/**
 * What the Live Say line notes for the selected programme. A programme reminder takes priority
 * over the no-archive note.
 */
object LiveSayNotice {
    enum class Kind { NONE, REMINDER, NO_ARCHIVE }

    @JvmStatic
    fun resolve(
        hasChannel: Boolean,
        programsShown: Boolean,
        tvgRec: Int,
        selectedHasReminder: Boolean
    ): Kind = when {
        // A reminder wins even without a channel and even when the no-archive note would also
        // apply. Only one kind is ever reported.
        programsShown && selectedHasReminder -> Kind.REMINDER
        LiveArchiveNotice.visible(hasChannel, programsShown, tvgRec) -> Kind.NO_ARCHIVE
        else -> Kind.NONE
    }
}
