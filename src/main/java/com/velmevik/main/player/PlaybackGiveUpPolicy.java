/*
 * Decides when to stop retrying a stream that has never shown a picture and tell the viewer.
 * Library sources get a single attempt. Once a picture has appeared, or the viewer was already
 * told, the answer is always false.
 */
package com.velmevik.main.player;

public final class PlaybackGiveUpPolicy {
    public static final int LIBRARY_NO_PICTURE_ATTEMPTS = 1;

    private PlaybackGiveUpPolicy() {
    }

    public static int noPictureAttemptLimit(boolean isLibrarySource, int normalLimit) {
        return isLibrarySource ? LIBRARY_NO_PICTURE_ATTEMPTS : normalLimit;
    }

    public static boolean stopAndTellViewer(
        int attemptsQty,
        int attemptLimit,
        boolean endless,
        boolean pictureSinceOpening,
        boolean alreadyTold
    ) {
        if (pictureSinceOpening || alreadyTold) {
            return false;
        }
        return PlaybackReconnectPolicy.attemptsExhausted(attemptsQty, attemptLimit, endless);
    }
}
