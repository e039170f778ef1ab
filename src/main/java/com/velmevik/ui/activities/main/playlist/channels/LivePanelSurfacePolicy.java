/*
 * Fixed styling flags: the live plate uses panel transparency without an outline, while the panel
 * has one.
 */
package com.velmevik.ui.activities.main.playlist.channels;

public final class LivePanelSurfacePolicy {
  private LivePanelSurfacePolicy() {
  }

  public static boolean plateUsesPanelTransparency() {
    return true;
  }

  public static boolean plateHasOutline() {
    return false;
  }

  public static boolean panelHasOutline() {
    return true;
  }
}
