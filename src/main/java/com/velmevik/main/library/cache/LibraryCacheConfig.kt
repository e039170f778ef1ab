package com.velmevik.main.library.cache

/**
 * Лимиты дискового кэша библиотеки: срок жизни, размер, свободное место
 * на диске и число записей.
 */
data class LibraryCacheConfig(
	val ttlMs: Long = DEFAULT_TTL_MS,
	val maxBytes: Long = DEFAULT_MAX_BYTES,
	val minFreeBytes: Long = DEFAULT_MIN_FREE_BYTES,
	val maxEntries: Int = DEFAULT_MAX_ENTRIES,
) {
	/**
	 * The defaults give 604 800 000 ms TTL, 167 772 160 bytes max and 524 288 000 bytes free.
	 */
	companion object {
		/** Семь суток. */
		const val DEFAULT_TTL_MS: Long = 7L * 24L * 60L * 60L * 1000L

		/** 160 МиБ. */
		const val DEFAULT_MAX_BYTES: Long = 160L * 1024L * 1024L

		/** 500 МиБ свободного места на диске. */
		const val DEFAULT_MIN_FREE_BYTES: Long = 500L * 1024L * 1024L

		/** Предел числа записей. */
		const val DEFAULT_MAX_ENTRIES: Int = 16_000

		/**
		 * One mebibyte is 1 048 576 bytes.
		 */
		const val MIB: Long = 1024L * 1024L
	}
}
