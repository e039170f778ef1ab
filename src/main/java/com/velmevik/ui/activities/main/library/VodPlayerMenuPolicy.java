/*
 * Builds the ordered, read-only list of player menu entries from three flags: series adds EPISODES
 * and WATCHED, phone picks a different order, and window adds WINDOW only on the phone path.
 */
package com.velmevik.ui.activities.main.library;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Contextual VOD video-player menu entries. */
public final class VodPlayerMenuPolicy {
  public enum Entry {
    PLAY_PAUSE,
    EPISODES,
    AUDIO,
    CAPTIONS,
    SCALE,
    RESTART,
    WATCHED,
    ABOUT,
    WINDOW,
    GOTO_LIVE,
    SETTINGS
  }

  private VodPlayerMenuPolicy() {}

  /**
   * Both other flags are false, so the result always follows the non-phone order.
   */
  public static List<Entry> entries(boolean series) {
    return entries(series, false, false);
  }

  /**
   * Window copies phone, so entries(true, true) gives eleven entries: PLAY_PAUSE, EPISODES,
   * RESTART, WATCHED, AUDIO, CAPTIONS, SCALE, ABOUT, WINDOW, GOTO_LIVE, SETTINGS.
   */
  public static List<Entry> entries(boolean series, boolean phone) {
    return entries(series, phone, phone);
  }

  public static List<Entry> entries(boolean series, boolean phone, boolean window) {
    List<Entry> result = new ArrayList<>();
    result.add(Entry.PLAY_PAUSE);
    if (series) {
      result.add(Entry.EPISODES);
    }

    // Phone layout: restart comes right after playback, and the window entry is optional.
    if (phone) {
      result.add(Entry.RESTART);
      if (series) {
        result.add(Entry.WATCHED);
      }
      result.add(Entry.AUDIO);
      result.add(Entry.CAPTIONS);
      result.add(Entry.SCALE);
      result.add(Entry.ABOUT);
      if (window) {
        result.add(Entry.WINDOW);
      }
      result.add(Entry.GOTO_LIVE);
      result.add(Entry.SETTINGS);
      return Collections.unmodifiableList(result);
    }

    // The non-phone order ignores window, so entries(false) yields eight entries, ending in
    // GOTO_LIVE, SETTINGS.
    result.add(Entry.AUDIO);
    result.add(Entry.CAPTIONS);
    result.add(Entry.SCALE);
    result.add(Entry.RESTART);
    if (series) {
      result.add(Entry.WATCHED);
    }
    result.add(Entry.ABOUT);
    result.add(Entry.GOTO_LIVE);
    result.add(Entry.SETTINGS);
    return Collections.unmodifiableList(result);
  }
}
