/*
 * Holds the fixed list of supported languages and lookups over it; an unknown or null code maps to
 * index 0 for titles, while fromDevice turns it into "en".
 */
package com.velmevik.main.lang

/**
 * Общий список языков AnyPlayer2.
 */
object AnyPlayer2Languages {

	/**
	 * libraryFilter is null for languages with no library filter, and the language choice then
	 * adds no filter.
	 */
	class Lang(@JvmField val code: String, @JvmField val title: String, @JvmField val libraryFilter: String?)

	@JvmField
	val ALL: List<Lang> = listOf(
		Lang("ru", "Русский", "Russian"),
		Lang("en", "English", "English"),
		Lang("de", "Deutsch", "German"),
		Lang("lt", "Lietuvių",  null),
		Lang("lv", "Latviešu",  null),
		Lang("et", "Eesti",     null),
		Lang("pl", "Polski",    null),
	)

	@JvmStatic
	fun count(): Int = ALL.size

	@JvmStatic
	fun at(index: Int): Lang = ALL[index.coerceIn(0, ALL.size - 1)]

	@JvmStatic
	fun isSupported(code: String?): Boolean = ALL.any { it.code == code }

	@JvmStatic
	fun indexOf(code: String?): Int {
		val i = ALL.indexOfFirst { it.code == code }
		// An unknown code falls back to 0, the first entry, Russian.
		return if (i >= 0) i else 0
	}

	@JvmStatic
	fun titleOf(code: String?): String = at(indexOf(code)).title

	/** Любой код устройства вне списка ведём к EN. */
	@JvmStatic
	fun fromDevice(deviceCode: String?): String =
		if (isSupported(deviceCode)) deviceCode!! else "en"

}
