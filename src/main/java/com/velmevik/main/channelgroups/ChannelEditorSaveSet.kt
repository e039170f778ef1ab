package com.velmevik.main.channelgroups

import com.velmevik.main.dto.ChannelItem
import com.velmevik.main.dto.GroupItem

/**
 * Which channels the editor saves, in what order.
 *
 * Only visible channels are included, ordered by group-then-number:
 * group order outer, channel number inner.
 */
object ChannelEditorSaveSet {

    /**
     * Visible channel ids in group-then-number order; hidden channels,
     * channels of a hidden group, and deleted channels / channels of a
     * removed group are all excluded.
     */
    @JvmStatic
    fun channelIds(
        all: List<ChannelItem>,
        groups: List<GroupItem>,
        deletedChannelIds: Set<Int>,
        deletedGroups: Set<String>
    ): List<Int> {
        val orderOf = HashMap<String, Int>(groups.size)
        val hiddenTitles = HashSet<String>()
        for (g in groups) {
            // A repeated title keeps the last group's number, and it counts as hidden if any group
            // with that title is hidden.
            orderOf[g.title] = g.num
            if (!g.show) hiddenTitles.add(g.title)
        }
        // The sort is stable, so channels with equal group order and number keep their input
        // order. With groups A=2 and B=1, channel B#5 comes before A#1.
        return all
            .filter {
                it.show &&
                    it.id !in deletedChannelIds &&
                    it.group !in hiddenTitles &&
                    it.group !in deletedGroups
            }
            // Channels of unknown groups sort last.
            .sortedWith(compareBy({ orderOf[it.group] ?: Int.MAX_VALUE }, { it.num }))
            .map { it.id }
    }
}
