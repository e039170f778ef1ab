package com.velmevik.main.mobile

/**
 * Which settings face a player summons: a drawer over the video on a TV,
 * a full page on a phone.
 */
enum class SettingsEntry {
    /** The top drawer laid over the player. */
    DRAWER,

    /** A separate page. */
    PHONE_PAGE
}
