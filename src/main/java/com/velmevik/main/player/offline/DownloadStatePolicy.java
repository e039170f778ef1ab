/*
 * Classifies a download state against the state constants the caller passes in, so each check is a
 * plain int comparison.
 */
package com.velmevik.main.player.offline;

public final class DownloadStatePolicy {
    private DownloadStatePolicy() {
    }

    public static boolean isAvailable(int downloadState, int stateFailed) {
        return downloadState != stateFailed;
    }

    public static boolean shouldReplaceBeforeStart(int downloadState, int stateCompleted) {
        return downloadState == stateCompleted;
    }

    /**
     * A state other than failed or removing means the existing download is kept and resumed rather
     * than added again.
     */
    public static boolean shouldResumeExisting(int downloadState, int stateFailed, int stateRemoving) {
        return downloadState != stateFailed && downloadState != stateRemoving;
    }

    public static boolean isTerminal(int downloadState, int stateCompleted, int stateFailed) {
        return downloadState == stateCompleted || downloadState == stateFailed;
    }

    /**
     * Returns the state itself for completed or failed and 0 for any other state, so callers get 0
     * as the no-terminal marker.
     */
    public static int terminalNotificationState(int downloadState, int stateCompleted, int stateFailed) {
        return isTerminal(downloadState, stateCompleted, stateFailed) ? downloadState : 0;
    }
}
