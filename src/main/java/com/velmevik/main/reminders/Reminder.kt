package com.velmevik.main.reminders

import kotlin.jvm.JvmStatic

data class Reminder(
    val channelId: Int,
    val channelName: String,
    val title: String,
    val startMs: Long,
    val stopMs: Long,
) {
    val key: String get() = key(channelId, startMs)

    /** Derived from [key], so reminders with the same key share a request code. */
    val requestCode: Int get() = key.hashCode()

    companion object {
        @JvmStatic
        fun key(channelId: Int, startMs: Long): String = "$channelId@$startMs"
    }
}
