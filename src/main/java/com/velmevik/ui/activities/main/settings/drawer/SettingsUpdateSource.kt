/*
 * Origin of an update target; the URL policy differs per value.
 */
package com.velmevik.ui.activities.main.settings.drawer

enum class SettingsUpdateSource { ANYPLAYER2, VENDOR_CONFIG }
