/*
 * Decides whether a recent item must be reloaded: always when the flag is false, otherwise only
 * when the item's locale differs from the requested one.
 */
package com.velmevik.main.managers;

public final class RecentsLocaleRefreshRule {
    private RecentsLocaleRefreshRule() {
    }

    public static boolean needsRefresh(boolean loadingSavedRecents,
                                       String requestedLocale,
                                       String itemLocale) {
        return !loadingSavedRecents || !requestedLocale.contentEquals(itemLocale);
    }
}
