/*
 * A password with its channel id, channel and group names, and dtMs.
 */
package com.velmevik.main.dto

data class PasswordItem(
    var channelId: Int,
    var channelName: String,
    var groupName: String,
    var password: String,
    var dtMs: Long)
