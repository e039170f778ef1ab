package com.velmevik.main.managers

/** Why a log-in did not happen, so the caller can hand the user a sentence. */
enum class LoginError {
    /** The portal does not know this ott id. */
    OTT_NOT_FOUND,

    /** A known ott id that has expired. */
    OTT_EXPIRED,

    /** There is no network. */
    NO_NETWORK,

    /** The server is not available. */
    SERVER_UNAVAILABLE,

    /** Anything else. */
    OTHER
}
