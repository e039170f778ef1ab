/*
 * Pure refresh decisions: download first when requested or when no download time was recorded
 * (zero); later, only when dirty.
 */
package com.velmevik.main.managers;

/** Pure EPG refresh decisions. */
final class EpgRefreshPolicy {
    private EpgRefreshPolicy() {}

    static boolean needsInitialDownload(boolean requested, long lastDownloadTime) {
        return requested || lastDownloadTime == 0;
    }

    static boolean shouldDownload(boolean dirty) {
        return dirty;
    }
}
