/*
 * Domain form of a channel list, built from a WireList by WireSnapshot.toModel.
 */
package com.velmevik.main.channellists

data class UserChannelList(
    val listId: String,
    val title: String,
    val channelIds: List<Int>,
)
