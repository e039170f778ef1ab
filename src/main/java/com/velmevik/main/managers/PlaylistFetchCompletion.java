package com.velmevik.main.managers;

final class PlaylistFetchCompletion {
    private PlaylistFetchCompletion() { }

    /** A response with no body is accepted only for requests without a staged acceptance. */
    static boolean acceptsBodylessResponse(PlaylistImportGate.Request request) {
        // A null request is never accepted.
        return request != null && !request.hasStagedAcceptance();
    }
}
