/*
 * Picks which player hint to show: none while the phone layer is up, the chrome is hidden or a
 * panel is open, otherwise the archive or live hint.
 */
package com.velmevik.ui.activities.main.playlist;

final class LivePlayerHints {
    static final int HINT_NONE = 0;
    static final int HINT_LIVE = 2;
    static final int HINT_ARCHIVE = 3;

    private LivePlayerHints() {
    }

    static int visibleHint(boolean phoneLayer, boolean chromeVisible, boolean panelOpen, boolean archive) {
        if (phoneLayer) return HINT_NONE;
        if (!chromeVisible) return HINT_NONE;
        if (panelOpen) return HINT_NONE;
        return archive ? HINT_ARCHIVE : HINT_LIVE;
    }
}
