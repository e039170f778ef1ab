package com.velmevik.ui.activities.main.settings.drawer;

import androidx.annotation.Nullable;

/**
 * Tick-ownership predicate: a tick is served by the custom screen itself
 * only when the open screen is both the live content and the shown screen.
 */
public final class SettingsDrawerTickRoute {
    private SettingsDrawerTickRoute() { }

    public static boolean servedByScreenItself(final boolean customScreen,
                                               @Nullable final String openScreenId,
                                               @Nullable final String liveContentScreenId,
                                               @Nullable final String shownScreenId) {
        // A null open id never matches. The live and shown ids must both equal it, so a null in
        // either one also gives false.
        return customScreen
                && openScreenId != null
                && openScreenId.equals(liveContentScreenId)
                && openScreenId.equals(shownScreenId);
    }
}
