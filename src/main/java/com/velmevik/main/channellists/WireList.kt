/*
 * Gson shape of one list, where position sets its order within a snapshot.
 */
package com.velmevik.main.channellists

import com.google.gson.annotations.SerializedName

data class WireList(
    @SerializedName("list_id") val listId: String,
    val title: String,
    val position: Int,
    val channels: List<Int>,
)
