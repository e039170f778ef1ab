package com.velmevik.main.mobile

/**
 * Where to send someone wanting to log in.
 *
 * A TV shows the login/registration choice; phones and tablets go
 * straight to the OTT id page.
 */
enum class LoginEntry {
    /** The TV-style chooser. */
    LOGIN_CHOICE,

    /** Straight to the phone page that asks for an OTT id. */
    PHONE_OTT_ID
}
