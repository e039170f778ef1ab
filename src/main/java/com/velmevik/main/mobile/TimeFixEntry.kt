package com.velmevik.main.mobile

/**
 * Where to send the viewer when the device clock needs fixing: the app's own
 * time screen on a TV, the system's date settings on a phone.
 */
enum class TimeFixEntry {
    /** The app's own time screen. */
    APP_TIME_SCREEN,

    /** The system's date settings. */
    SYSTEM_DATE_SETTINGS
}
