/*
 * Revision, ordered user lists and an optional active list id.
 */
package com.velmevik.main.channellists

data class ChannelListsSnapshot(
    val revision: Int = 0,
    val lists: List<UserChannelList> = emptyList(),
    val activeListId: String? = null,
)
