package com.velmevik.ui.activities.main.settings.drawer

/** The named colour schemes offered in Settings → Appearance (the `anyplayer2_scheme_*` arrays). */
object ThemeColorChoices {
    /** Schemes 0..5, AnyPlayer2Theme.SCHEME_ANYPLAYER2 … SCHEME_PINK. */
    const val COUNT = 6
}
