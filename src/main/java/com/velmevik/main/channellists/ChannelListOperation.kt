package com.velmevik.main.channellists

import java.util.UUID

/**
 * Channel Lists editor operation.
 */
data class ChannelListOperation(
    /** UUID idempotency handle for the operation. */
    val operationId: String,
    /** One of the editor operation strings declared in the companion. */
    val type: String,
    /** Target list id. */
    val listId: String,
    val sourceListId: String? = null,
    val title: String? = null,
    val channelId: Int? = null,
    val channelIds: List<Int>? = null,
    val position: Int? = null,
) {
    /**
     * These are the values carried in type, which is a plain String, so changing a constant
     * changes the spelling every operation uses.
     */
    companion object {
        const val CREATE = "create"
        const val RENAME = "rename"
        const val ADD_CHANNEL = "add_channel"
        const val REMOVE_CHANNEL = "remove_channel"
        const val MOVE_CHANNEL = "move_channel"
        const val MOVE_LIST = "move_list"
        const val REPLACE_CHANNELS = "replace_channels"
        const val ACTIVATE = "activate"
        const val DEACTIVATE = "deactivate"
        const val DELETE = "delete"

        /** Allocate a fresh random operation id. */
        fun id(): String = UUID.randomUUID().toString()
    }
}
