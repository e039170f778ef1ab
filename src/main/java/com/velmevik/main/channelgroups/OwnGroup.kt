package com.velmevik.main.channelgroups

/**
 * An own editor group: its id, title, number and member channel ids.
 */
data class OwnGroup(
    val id: String,
    val title: String,
    val num: Int,
    val channels: List<Int>,
)
