package com.velmevik.main.managers;

import java.net.HttpURLConnection;

/** Conditional request rules for playlist downloads. */
public final class PlaylistRequestPolicy {
    private PlaylistRequestPolicy() { }

    /** Returns the saved Last-Modified value, or null when none was saved. */
    public static String conditionalHeaderValue(String savedLastModified) {
        // An empty string counts as no saved value, which matches the "" stored for a missing
        // header.
        return savedLastModified == null || savedLastModified.isEmpty() ? null : savedLastModified;
    }

    public static boolean skipsPersistence(int httpStatus) {
        // 304 means the server copy is unchanged, so callers do not store the response.
        return httpStatus == HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    /**
     * Only the latest response supplies the next condition; a missing header clears it.
     */
    public static String nextLastModified(String responseHeader) {
        // A missing header is stored as "", never as null.
        return responseHeader == null ? "" : responseHeader;
    }
}
