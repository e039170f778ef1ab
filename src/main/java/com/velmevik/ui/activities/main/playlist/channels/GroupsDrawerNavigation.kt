package com.velmevik.ui.activities.main.playlist.channels

/**
 * Key handling for the Live groups drawer.
 * A group row returns to the section list only after the matching Up key is released on the first row.
 * Search activates only after the Center press on the search row is released without being canceled.
 */
class GroupsDrawerNavigation {
    enum class Key { UP, DOWN, CENTER, OTHER }

    enum class Result { PASS, CONSUMED, SECTIONS, ROWS, OPEN_SECTIONS, OPEN_SEARCH }

    var sectionsSelected = false
        private set
    /**
     * Key whose first, unrepeated press was seen. The action only fires on the release of that
     * same key.
     */
    private var pending: Key? = null

    fun selectSections() {
        sectionsSelected = true
        clearPending()
    }

    fun selectRows() {
        sectionsSelected = false
        clearPending()
    }

    fun clearPending() {
        pending = null
    }

    fun handle(
        key: Key,
        down: Boolean,
        repeat: Int,
        canceled: Boolean,
        firstRow: Boolean,
        searchRow: Boolean = false
    ): Result {
        // Any other key breaks a pending press, so a press of one key and the release of another
        // never activate anything.
        if (pending != null && pending != key) clearPending()
        if (!sectionsSelected) {
            if (searchRow && key == Key.CENTER) {
                if (down) {
                    if (repeat == 0) pending = key
                    return Result.CONSUMED
                }
                val activate = pending == key && !canceled
                clearPending()
                return if (activate) Result.OPEN_SEARCH else Result.CONSUMED
            }
            if (key != Key.UP) return Result.PASS
            // Only a fresh Up press on the first row arms the move. Holding Up while scrolling
            // from lower rows arrives as repeats and never leaves the rows.
            if (down && repeat == 0 && firstRow) pending = key
            if (pending != key) return Result.PASS
            if (down) return Result.CONSUMED
            clearPending()
            if (canceled) return Result.CONSUMED
            sectionsSelected = true
            return Result.SECTIONS
        }
        // Nothing is above the sections, so Up is swallowed there.
        if (key == Key.UP) return Result.CONSUMED
        if (key != Key.DOWN && key != Key.CENTER) return Result.PASS
        if (down) {
            if (repeat == 0) pending = key
            return Result.CONSUMED
        }
        val activate = pending == key && !canceled
        clearPending()
        // A canceled or unarmed release is still consumed, so the rows never see a stray key-up.
        if (!activate) return Result.CONSUMED
        return if (key == Key.DOWN) {
            sectionsSelected = false
            Result.ROWS
        } else {
            Result.OPEN_SECTIONS
        }
    }
}
