/*
 * Stores when each channel was first seen as one preference string, one "ms<TAB>title" line per
 * entry. onPlaylistReplaced reads the saved entries and passes them to NewChannelsPolicy.update
 * together with the non-blank before-titles, the after-titles and the current time, then writes
 * the result back. titlesOf builds a title list that leaves out adult groups and blank titles.
 */
package com.velmevik.main.start

import com.velmevik.main.L
import com.velmevik.main.Utils
import com.velmevik.main.access.AdultLock
import com.velmevik.main.dto.ChannelItem

/**
 * Хранение дат обнаружения каналов поверх [NewChannelsPolicy].
 * Формат записи - "{ms}\t{название}" через \n.
 */
object NewChannelsStore {
    /**
     * Preference key for the stored entries; entries saved under another key are not read.
     */
    private const val PREF = "anyplayer2_new_channels_v1"
    private const val TAG = "NewChannels"

    /** Названия для snapshot: без взрослых каналов и пустых названий. */
    @JvmStatic
    fun titlesOf(channels: List<ChannelItem>?): List<String> =
        (channels ?: emptyList())
            .filterNot { AdultLock.isAdultGroup(it.group) }
            .map { it.title }
            .filter { it.isNotBlank() }

    @JvmStatic
    fun saved(): List<NewChannelsPolicy.Entry> {
        val raw = Utils.getStringPref(PREF)
        if (raw.isNullOrEmpty()) return emptyList()
        // Lines are dropped silently if they have no tab, a tab at index 0, a non-numeric time or
        // a blank title. For example, "1700\tNews" becomes Entry("News", 1700). A title keeps
        // everything after the first tab.
        return raw.split('\n').mapNotNull { line ->
            val tab = line.indexOf('\t')
            if (tab <= 0) return@mapNotNull null
            val ms = line.substring(0, tab).toLongOrNull() ?: return@mapNotNull null
            val title = line.substring(tab + 1)
            if (title.isBlank()) null else NewChannelsPolicy.Entry(title, ms)
        }
    }

    @JvmStatic
    fun save(entries: List<NewChannelsPolicy.Entry>) {
        // Writes in the same format that saved() parses, and replaces the whole stored list.
        Utils.putStringPref(PREF, entries.joinToString("\n") { it.addedAtMs.toString() + "\t" + it.title })
    }

    /**
     * Вход - названия всех каналов как были ДО замены плейлиста и стали ПОСЛЕ.
     */
    @JvmStatic
    fun onPlaylistReplaced(beforeTitles: List<String>, afterTitles: List<String>, nowMs: Long) {
        // Blank before-titles are removed, and the set removes duplicate titles. The after-titles
        // are passed as they are.
        val updated = NewChannelsPolicy.update(
            beforeTitles.filter { it.isNotBlank() }.toMutableSet(),
            afterTitles, saved(), nowMs,
        )
        save(updated)
        // The last number logged is the size of the updated list.
        L.log(TAG, "onPlaylistReplaced(): было ${beforeTitles.size} : стало ${afterTitles.size} : новых ${updated.size}", "Channels")
    }
}
