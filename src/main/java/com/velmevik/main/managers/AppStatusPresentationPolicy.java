/*
 * Static rules for how status ids are presented: which ids count as background work or playback
 * state, when background plates and toasts show, and which detail text a plate uses.
 */
package com.velmevik.main.managers;

public final class AppStatusPresentationPolicy {
	private AppStatusPresentationPolicy() {}

	public static boolean isBackgroundWork(String id) {
		return AppStatusManager.ID_CHANNEL_ICONS.equals(id)
				|| AppStatusManager.ID_PLAYLIST.equals(id)
				|| AppStatusManager.ID_EPG.equals(id)
				|| AppStatusManager.ID_SERVER_UPDATE.equals(id);
	}

	public static boolean isPlaybackState(String id) {
		return AppStatusManager.ID_BUFFERING.equals(id)
				|| AppStatusManager.ID_PLAYBACK_ERROR.equals(id);
	}

	/**
	 * Shown only when progress notifications are on and the id is one of the four background-work
	 * ids.
	 */
	public static boolean shouldShowBackgroundPlate(String id, boolean progressNotificationsEnabled) {
		return progressNotificationsEnabled && isBackgroundWork(id);
	}

	public static boolean shouldShowToast(boolean isToast, boolean progressNotificationsEnabled) {
		return isToast;
	}

	/** Channel-icon status shows no detail line; other statuses keep theirs. */
	public static String plateDetail(String id, String detail) {
		return AppStatusManager.ID_CHANNEL_ICONS.equals(id) ? null : detail;
	}
}
