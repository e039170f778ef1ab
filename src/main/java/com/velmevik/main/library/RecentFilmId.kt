package com.velmevik.main.library

/**
 * Числовой id фильма из строковых id каталога и деталей.
 */
object RecentFilmId {

	/** Числовой id не найден. */
	private const val UNKNOWN = 0

	@JvmStatic
	fun of(catalogId: String?, detailsId: String?): Int =
		numeric(catalogId) ?: numeric(detailsId) ?: UNKNOWN

	/**
	 * Blank, non-numeric and zero values count as absent, so detailsId is tried next.
	 */
	private fun numeric(value: String?): Int? =
		value?.trim()?.toIntOrNull()?.takeIf { it != 0 }
}
