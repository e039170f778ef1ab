/*
 * Decides whether a playback error points at an unreachable site by walking the cause chain at
 * most ten levels deep. It matches an unknown-host error, a stuck or reset HLS playlist, or a
 * message with the no-address text. A null error returns false, and a cause that points to itself
 * stops the walk.
 */
package com.velmevik.main.player;

import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker;

import java.net.UnknownHostException;

final class DeadSitePolicy {
    private static final String NO_ADDRESS = "No address associated with hostname";
    private static final int MAX_DEPTH = 10;

    private DeadSitePolicy() {
    }

    static boolean isDeadSite(Throwable error) {
        Throwable current = error;
        for (int depth = 0; current != null && depth < MAX_DEPTH; depth++) {
            if (current instanceof UnknownHostException
                || current instanceof HlsPlaylistTracker.PlaylistStuckException
                || current instanceof HlsPlaylistTracker.PlaylistResetException) {
                return true;
            }
            String message = current.getMessage();
            if (message != null && message.contains(NO_ADDRESS)) {
                return true;
            }
            Throwable next = current.getCause();
            if (next == current) break;
            current = next;
        }
        return false;
    }
}
