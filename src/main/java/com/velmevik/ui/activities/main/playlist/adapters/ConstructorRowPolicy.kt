/*
 * Holds stateless rules for a channel-selection screen: it reads and mutates id sets owned by the
 * caller, counts the selected ids among those shown, and checks whether a row can move by a given
 * offset.
 */
package com.velmevik.ui.activities.main.playlist.adapters

object ConstructorRowPolicy {

    @JvmStatic
    fun isSelected(selectedIds: Set<Int>, channelId: Int): Boolean =
            selectedIds.contains(channelId)

    /**
     * Returns true if the id is now selected and false if it was just removed.
     */
    @JvmStatic
    fun toggle(selectedIds: MutableSet<Int>, channelId: Int): Boolean =
            if (!selectedIds.remove(channelId)) {
                selectedIds.add(channelId)
                true
            } else {
                false
            }

    @JvmStatic
    fun selectAllShown(selectedIds: MutableSet<Int>, shownIds: Iterable<Int>) {
        for (id in shownIds) {
            selectedIds.add(id)
        }
    }

    @JvmStatic
    fun selectedShownIds(shownIds: Iterable<Int>, selectedIds: Set<Int>): List<Int> =
            shownIds.filter { selectedIds.contains(it) }

    @JvmStatic
    fun selectedShownCount(shownIds: Iterable<Int>, selectedIds: Set<Int>): Int =
            selectedShownIds(shownIds, selectedIds).size

    @JvmStatic
    fun canMove(position: Int, delta: Int, rowCount: Int): Boolean {
        if (position < 0) {
            return false
        }

        val newPosition = position + delta
        return newPosition in 0 until rowCount
    }

}
