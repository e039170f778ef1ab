/*
 * Orders the steps for storing a downloaded playlist: replace the stored playlist, then save the
 * Last-Modified value for the next conditional request, then publish.
 */
package com.velmevik.main.managers;

final class PlaylistRefreshPlan {
    interface Replacement {
        boolean replace();
        void writeLastModified(String lastModified);
        default void publish() {}
    }

    private PlaylistRefreshPlan() { }

    static boolean persist(Replacement replacement, String responseLastModified) {
        // When replace returns false nothing else runs, so the saved Last-Modified still matches
        // the playlist kept; a missing response header is saved as an empty string, which clears
        // the condition.
        boolean replaced = replacement.replace();
        if (!replaced) {
            return false;
        }
        replacement.writeLastModified(PlaylistRequestPolicy.nextLastModified(responseLastModified));
        replacement.publish();
        return true;
    }

    /** Persists through the import gate, which decides whether the replacement may be committed. */
    static boolean persist(PlaylistImportGate.Request request, Replacement replacement,
            String responseLastModified) {
        // The same follow-up steps are handed to the gate as an action separate from the
        // replacement.
        return PlaylistImportGate.persist(request, replacement::replace, () -> {
            replacement.writeLastModified(
                    PlaylistRequestPolicy.nextLastModified(responseLastModified));
            replacement.publish();
        });
    }
}
