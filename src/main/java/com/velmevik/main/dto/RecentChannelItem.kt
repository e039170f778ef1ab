/*
 * A channel id with a nullable title and a dtMs time.
 */
package com.velmevik.main.dto

data class RecentChannelItem(var id: Int, var title: String?, var dtMs: Long)
