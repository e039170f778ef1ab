/*
 * Maps five clock and back-button sections, identified by int constants, to title and hint
 * strings, option lists and stored settings values. selectedIndex reads the stored string and
 * finds the option whose value matches it, and select writes an option's value back to the
 * database. The label, summary and row-value helpers are all built on selectedIndex. A section
 * number outside the five constants throws IllegalArgumentException from titleRes, hintRes,
 * options, selectedIndex and select.
 */
package com.velmevik.ui.activities.main.settings

import android.content.res.Resources
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils

/** Persisted clock and back-button settings. */
object ClockSettings {

	const val TV_CORNER = 0
	const val LIBRARY_CORNER = 1
	const val SIZE = 2
	const val BACKGROUND = 3
	const val BACK_BUTTON_MODE = 4
	/**
	 * This is one past the last section, so the valid sections are 0 until SECTION_COUNT.
	 */
	const val SECTION_COUNT = 5

	data class Option(val value: String, val labelRes: Int)

	/**
	 * TV_CORNER and LIBRARY_CORNER share this list, and "sc_disable" is the fallback for both.
	 */
	private val corners = arrayOf(
		Option("cs_left_up", R.string.anyplayer2_clock_corner_lu),
		Option("cs_left_down", R.string.anyplayer2_clock_corner_ld),
		Option("cs_right_up", R.string.anyplayer2_clock_corner_ru),
		Option("cs_right_down", R.string.anyplayer2_clock_corner_rd),
		Option("sc_disable", R.string.anyplayer2_clock_corner_off)
	)

	private val sizes = arrayOf(
		Option("cs_standard", R.string.clock_standard),
		Option("cs_small", R.string.clock_small),
		Option("cs_large", R.string.clock_large),
		Option("cs_very_large", R.string.clock_very_large)
	)

	/**
	 * Like sizes, this list uses "cs_standard" at index 0; matching is done per section, so the
	 * shared value does not clash.
	 */
	private val backgrounds = arrayOf(
		Option("cs_standard", R.string.clock_standard),
		Option("cs_dark", R.string.clock_dark),
		Option("cs_no_background", R.string.clock_no_background),
		Option("cs_no_background_bright", R.string.clock_bright_background)
	)

	private val backModes = arrayOf(
		Option("bb_double", R.string.back_button2),
		Option("bb_single", R.string.back_button1)
	)

	@JvmStatic
	fun titleRes(section: Int): Int = when (section) {
		TV_CORNER -> R.string.anyplayer2_clock_section_tv
		LIBRARY_CORNER -> R.string.anyplayer2_clock_section_library
		SIZE -> R.string.anyplayer2_clock_section_size
		BACKGROUND -> R.string.anyplayer2_clock_section_background
		BACK_BUTTON_MODE -> R.string.anyplayer2_clock_section_back
		else -> throw IllegalArgumentException("unknown clock section: $section")
	}

	@JvmStatic
	fun hintRes(section: Int): Int = when (section) {
		TV_CORNER, LIBRARY_CORNER -> R.string.anyplayer2_clock_hint_place
		SIZE, BACKGROUND -> R.string.anyplayer2_clock_hint_view
		BACK_BUTTON_MODE -> R.string.anyplayer2_clock_hint_back
		else -> throw IllegalArgumentException("unknown clock section: $section")
	}

	@JvmStatic
	fun options(section: Int): Array<Option> = when (section) {
		TV_CORNER, LIBRARY_CORNER -> corners
		SIZE -> sizes
		BACKGROUND -> backgrounds
		BACK_BUTTON_MODE -> backModes
		else -> throw IllegalArgumentException("unknown clock section: $section")
	}.copyOf()

	@JvmStatic
	fun selectedIndex(section: Int): Int {
		val values = options(section)
		val stored = when (section) {
			TV_CORNER -> setting("clock_settings_tv")
			LIBRARY_CORNER -> setting("clock_settings_library")
			SIZE -> setting("clock_settings_size")
			BACKGROUND -> setting("clock_settings_background")
			// The back-button mode is read through Utils.getBackButton rather than a settings key.
			// Anything other than "bb_single", including an empty value, reads as "bb_double".
			BACK_BUTTON_MODE -> if (Utils.getBackButton() == "bb_single") {
				"bb_single"
			} else {
				"bb_double"
			}
			else -> throw IllegalArgumentException("unknown clock section: $section")
		}
		val matched = values.indexOfFirst { it.value == stored }
		if (matched >= 0) return matched
		// An unmatched size or background falls back to index 0, and an unmatched corner falls
		// back to "sc_disable" at index 4. coerceAtLeast guards against -1.
		return when (section) {
			// Unknown placement values fall back to the disabled choice.
			TV_CORNER, LIBRARY_CORNER -> values.indexOfFirst { it.value == "sc_disable" }.coerceAtLeast(0)
			else -> 0
		}
	}

	@JvmStatic
	fun select(section: Int, index: Int) {
		val values = options(section)
		// An out-of-range index is ignored; an unknown section has already thrown inside options,
		// so the else branch below is not reached.
		if (index !in values.indices) return
		val key = when (section) {
			TV_CORNER -> "clock_settings_tv"
			LIBRARY_CORNER -> "clock_settings_library"
			SIZE -> "clock_settings_size"
			BACKGROUND -> "clock_settings_background"
			// This is the key that Utils.getBackButton is expected to read back in selectedIndex.
			BACK_BUTTON_MODE -> "back_button"
			else -> return
		}
		Project.getProject().getDBManager().setSettingsValue(key, values[index].value)
	}

	@JvmStatic
	fun selectedLabel(section: Int): String {
		val values = options(section)
		// selectedIndex always returns a valid index into these non-empty arrays, so this lookup
		// stays in range.
		return label(values[selectedIndex(section)].labelRes)
	}

	@JvmStatic
	fun summary(): String = resources().getString(
		R.string.anyplayer2_clock_summary,
		selectedLabel(TV_CORNER),
		selectedLabel(LIBRARY_CORNER),
		selectedLabel(SIZE),
		selectedLabel(BACKGROUND),
		selectedLabel(BACK_BUTTON_MODE)
	)

	@JvmStatic
	fun clockRowValue(): String {
		val corner = options(TV_CORNER)[selectedIndex(TV_CORNER)]
		// A disabled corner shows only its label; otherwise the row reads, for example, "<corner
		// label> · <size label>".
		return if (corner.value == "sc_disable") {
			label(corner.labelRes)
		} else {
			"${label(corner.labelRes)} · ${selectedLabel(SIZE)}"
		}
	}

	@JvmStatic
	fun drawerValue(): String = label(options(TV_CORNER)[selectedIndex(TV_CORNER)].labelRes)

	@JvmStatic
	fun backButtonRowValue(): String = selectedLabel(BACK_BUTTON_MODE)

	/**
	 * A missing setting reads as "", which matches no option and so takes the fallback in
	 * selectedIndex.
	 */
	private fun setting(key: String): String = Project.getProject().getDBManager().getSettingsValue(key) ?: ""

	private fun label(res: Int): String = IPTVApplication.getStringUI(res)

	private fun resources(): Resources = IPTVApplication.getLanguageResources()

}
