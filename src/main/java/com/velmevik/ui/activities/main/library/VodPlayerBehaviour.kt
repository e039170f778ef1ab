/*
 * Maps the VOD player's state flags to which control hints are shown and what back does, using
 * only pure functions. In each `when`, the earlier branches take precedence, so a more specific or
 * more nested state decides the result before a general one.
 */
package com.velmevik.ui.activities.main.library

/**
 * Rules of the VOD player's controls, kept free of Android types.
 */
object VodPlayerBehaviour {

  enum class Hint {
    SEEK,
    SHOW_CHROME,
    SERIES,
    ACTIONS,
    HIDE,
    RESUME_OK,
    RESUME_BACK,
    SEEK_CONFIRM,
    SEEK_CANCEL
  }

  enum class Back {
    CLOSE_EPISODES,
    BACK_TO_MENU,
    CLOSE_MENU,
    CANCEL_SEEK,
    RESUME,
    HIDE_CHROME,
    LEAVE
  }

  @JvmStatic
  fun pauseBadgeVisible(paused: Boolean): Boolean = paused

  /**
   * The chrome hides by timer only while playback runs and nothing is open.
   */
  @JvmStatic
  fun chromeHidesByTimer(
    paused: Boolean, seekPreview: Boolean, panelOpen: Boolean, episodesOpen: Boolean
  ): Boolean = !paused && !seekPreview && !panelOpen && !episodesOpen

  /**
   * No hints while a panel is open.
   */
  @JvmStatic
  fun hints(
    seekPreview: Boolean, paused: Boolean, series: Boolean, panelOpen: Boolean
  ): List<Hint> = if (panelOpen) emptyList() else hints(seekPreview, paused, series)

  @JvmStatic
  fun hints(seekPreview: Boolean, paused: Boolean, series: Boolean): List<Hint> = when {
    // Seek preview takes precedence over pause: if both are set, the seek hints are used.
    seekPreview -> listOf(Hint.SEEK, Hint.SEEK_CONFIRM, Hint.SEEK_CANCEL)
    // When playing, the second hint is `SERIES` for series and `SHOW_CHROME` otherwise.
    paused -> listOf(Hint.RESUME_OK, Hint.SEEK, Hint.RESUME_BACK)
    else -> listOf(
      Hint.SEEK, if (series) Hint.SERIES else Hint.SHOW_CHROME, Hint.ACTIONS, Hint.HIDE
    )
  }

  /**
   * The innermost open layer is closed first; for example, with episodes and the menu both open
   * the result is `CLOSE_EPISODES`, when paused with the chrome visible it is `RESUME`, and with
   * nothing set it is `LEAVE`.
   */
  @JvmStatic
  fun back(
    episodesOpen: Boolean, subPanelOpen: Boolean, menuOpen: Boolean, seekPreview: Boolean,
    paused: Boolean, chromeVisible: Boolean
  ): Back = when {
    episodesOpen -> Back.CLOSE_EPISODES
    subPanelOpen -> Back.BACK_TO_MENU
    menuOpen -> Back.CLOSE_MENU
    seekPreview -> Back.CANCEL_SEEK
    paused -> Back.RESUME
    chromeVisible -> Back.HIDE_CHROME
    else -> Back.LEAVE
  }
}
