package com.velmevik.ui.activities.main.settings

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils

/**
 * Display preference for the library panels: the default list or a tile
 * grid whose column count follows the catalog width.
 */
object LibraryView {

	const val MODE_LIST = 0
	const val MODE_TILES = 1

	private const val PREF_MODE = "anyplayer2_library_view_mode"

	// Stored values: tiles are stored as 1, anything else reads as the default list.
	private const val STORED_TILES = 1
	private const val STORED_LIST = 2

	const val TV_CATALOG_TILE_COLUMNS = 3

	@JvmStatic
	fun mode(): Int {
		val stored = Utils.getIntPref(PREF_MODE)
		// Any stored value other than STORED_TILES reads as list.
		return if (stored == STORED_TILES) MODE_TILES else MODE_LIST
	}

	@JvmStatic
	fun setMode(mode: Int) {
		// Any mode other than MODE_LIST is stored as tiles.
		Utils.putIntPref(PREF_MODE, if (mode == MODE_LIST) STORED_LIST else STORED_TILES)
	}

	/** Grid column count for the default catalog width; 1 in list mode. */
	@JvmStatic
	fun gridColumns(): Int = gridColumns(catalogWidth())

	@JvmStatic
	fun gridColumns(catalogWidthPx: Int): Int =
		if (mode() == MODE_TILES) catalogColumns(catalogWidthPx) else 1

	/** Catalog column count for the default catalog width. */
	@JvmStatic
	fun catalogColumns(): Int = catalogColumns(catalogWidth())

	/** How many tiles fit side by side in [catalogWidthPx], at least 1. */
	@JvmStatic
	fun catalogColumns(catalogWidthPx: Int): Int {
		val res = IPTVApplication.getAppContext().resources
		val inset = res.getDimensionPixelSize(R.dimen.anyplayer2_library_panel_inset)
		val gap = res.getDimensionPixelSize(R.dimen.anyplayer2_library_panel_gap)
		val tile = res.getDimensionPixelSize(R.dimen.anyplayer2_library_tile_w)
		val content = catalogWidthPx - 2 * inset
		// Guards against a zero or negative divisor.
		if (tile + gap <= 0) return 1
		// n tiles need n - 1 gaps, hence the extra gap. With width 1000, inset 20, gap 10 and tile
		// 150: content is 960, and 970 / 160 gives 6.
		return Math.max(1, (content + gap) / (tile + gap))
	}

	private fun catalogWidth(): Int =
		IPTVApplication.getAppContext().resources
			.getDimensionPixelSize(R.dimen.anyplayer2_library_catalog_w)

}
