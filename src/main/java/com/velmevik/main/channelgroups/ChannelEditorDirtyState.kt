package com.velmevik.main.channelgroups

/**
 * Owns the channel editor's committed-state diff. Channel numbers and
 * list visibility are both tracked, so one row can contain either kind of
 * edit or both at the same time.
 */
object ChannelEditorDirtyState {

    /**
     * Current editor value plus the value captured when the row was
     * materialized. [startNum] and [startShow] are null when the row has no
     * original value.
     */
    data class Row(
        val num: Int,
        val show: Boolean,
        val startNum: Int?,
        val startShow: Boolean?
    )

    /**
     * A null start value never counts as a change, so an edited row with no original value stays
     * clean.
     */
    @JvmStatic
    fun changed(row: Row): Boolean =
        (row.startNum != null && row.startNum != row.num) ||
            (row.startShow != null && row.startShow != row.show)

    /**
     * Any deletion makes the editor dirty whatever the rows hold. Zero deletions and an empty row
     * list give false.
     */
    @JvmStatic
    fun isDirty(deletedChannels: Int, deletedGroups: Int, rows: List<Row>): Boolean =
        deletedChannels > 0 || deletedGroups > 0 || rows.any { changed(it) }
}
