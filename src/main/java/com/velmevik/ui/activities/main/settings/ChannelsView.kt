/*
 * Reads and writes the channel list display settings. List or tile mode is kept as a
 * "playlist_view" text setting in the database. Column count, logo visibility and number
 * visibility are int preferences, translated between private stored codes and the public
 * constants. When a stored value is unknown, each getter falls back to a default. Turning logos
 * back on starts a channel icon sync, and estimatedRows measures an inflated tile to work out how
 * many rows fit.
 */
package com.velmevik.ui.activities.main.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.managers.ChannelsManager
import kotlin.math.max

/**
 * Display preferences for the TV channel list: list vs tile grid, column
 * count, whether channel logos and numbers are shown.
 */
object ChannelsView {

	/**
	 * mode() returns MODE_TILES only when playlist_view is exactly "tile"; any other value reads
	 * as MODE_LIST.
	 */
	const val MODE_LIST = 0
	const val MODE_TILES = 1

	/**
	 * These public values differ from the stored codes below, so callers must never write them to
	 * the preferences directly.
	 */
	const val LOGOS_EVERYWHERE = 0
	const val LOGOS_OFF = 1

	/** Ordered tile-grid column counts. */
	@JvmField
	val TILE_COLUMNS = intArrayOf(4, 5, 6, 7, 8)

	private const val PREF_COLUMNS = "anyplayer2_channel_tile_columns"
	private const val PREF_LIST_LOGOS = "anyplayer2_channel_list_logos"
	private const val PREF_NUMBERS = "anyplayer2_channel_list_numbers"

	// Stored int values of the logos and numbers prefs.
	private const val STORED_EVERYWHERE = 1
	private const val STORED_OFF = 2
	/**
	 * STORED_HOME_ONLY is only ever read: logosMode treats it like STORED_OFF, and the setters
	 * never write it.
	 */
	private const val STORED_HOME_ONLY = 3

	/**
	 * Used when the stored value is not in TILE_COLUMNS, so a stored 3 or 9 reads as 6.
	 */
	private const val DEFAULT_COLUMNS = 6

	@JvmStatic
	fun mode() =
		if (Utils.getPlaylistView() == "tile") MODE_TILES else MODE_LIST

	@JvmStatic
	fun setMode(mode: Int) {
		Project.getProject().getDBManager().setSettingsValue(
			"playlist_view",
			if (mode == MODE_TILES) "tile" else "list"
		)
	}

	@JvmStatic
	fun columns(): Int {
		val stored = Utils.getIntPref(PREF_COLUMNS)
		return if (stored in TILE_COLUMNS) stored else DEFAULT_COLUMNS
	}

	@JvmStatic
	fun setColumns(columns: Int) {
		// An out-of-range count is ignored silently and the previous stored value is kept.
		if (columns !in TILE_COLUMNS) return
		Utils.putIntPref(PREF_COLUMNS, columns)
	}

	@JvmStatic
	fun logosMode(): Int {
		val stored = Utils.getIntPref(PREF_LIST_LOGOS)
		return if (stored == STORED_OFF || stored == STORED_HOME_ONLY) LOGOS_OFF
			else LOGOS_EVERYWHERE
	}

	@JvmStatic
	fun setLogosMode(mode: Int) {
		// The old state is read before the write so that a change from hidden to shown can be
		// detected.
		val wasHidden = logosMode() == LOGOS_OFF
		val stored = if (mode == LOGOS_OFF) STORED_OFF else STORED_EVERYWHERE
		Utils.putIntPref(PREF_LIST_LOGOS, stored)
		// Icons sync only on a change from hidden to shown; setting LOGOS_EVERYWHERE while logos
		// are already shown just rewrites the preference.
		if (wasHidden && mode != LOGOS_OFF) {
			Project.getProject().imageManager.syncChannelIcons(
				ChannelsManager.shared().channels,
				false
			)
		}
	}

	@JvmStatic
	fun logosEnabled() = logosMode() == LOGOS_EVERYWHERE

	@JvmStatic
	fun numbersEnabled(): Boolean {
		val stored = Utils.getIntPref(PREF_NUMBERS)
		// Any stored value other than STORED_OFF, including STORED_HOME_ONLY, shows numbers.
		return stored != STORED_OFF
	}

	@JvmStatic
	fun setNumbersEnabled(enabled: Boolean) {
		Utils.putIntPref(PREF_NUMBERS, if (enabled) STORED_EVERYWHERE else STORED_OFF)
	}

	/**
	 * Estimate how many tile rows fit the display for [columns], measuring
	 * one inflated tile at the resulting column width.
	 */
	@JvmStatic
	fun estimatedRows(context: Context, columns: Int): Int {
		val dm = Utils.getDisplayMetrics()
		val density = context.resources.displayMetrics.density
		// Margins in dp are converted to pixels. At density 2 and a width of 1920, the inner width
		// is 1920-48-64=1808, which gives 301px per tile at 6 columns.
		val panelHeight = dm.height - (16 * density).toInt()
		val panelWidth = dm.width - (24 * density).toInt()
		val innerWidth = panelWidth - (32 * density).toInt()
		// Returns 1 instead of dividing by zero or returning a non-positive count.
		if (panelHeight <= 0 || innerWidth <= 0 || columns <= 0) return 1

		val probe = LayoutInflater.from(context)
			.inflate(R.layout.item_anyplayer2_channel_tile, null)
		val widthSpec = View.MeasureSpec.makeMeasureSpec(
			innerWidth / columns,
			View.MeasureSpec.EXACTLY
		)
		// UNSPECIFIED lets the tile report its natural height at the fixed column width.
		val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
		probe.measure(widthSpec, heightSpec)
		return if (probe.measuredHeight > 0) {
			// With a panel height of 1080-32=1048 and a measured height of 300, this gives 3 rows,
			// and never fewer than 1.
			max(1, panelHeight / probe.measuredHeight)
		} else 1
	}

}
