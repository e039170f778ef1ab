package com.velmevik.main.library.cache

/**
 * Запись журнала кэша: ключ, путь файла, размер, время сохранения,
 * время последнего обращения и версия.
 */
data class LibraryCacheEntry(
	val key: String,
	val path: String,
	/** Размер сохранённого файла. Отрицательный размер означает порченую запись. */
	val bytes: Long,
	val storedAtMs: Long,
	val lastAccessMs: Long,
	val version: String
) {

	/** Поля через табуляцию. */
	fun serialize(): String =
		listOf(
			key,
			path,
			bytes.toString(),
			storedAtMs.toString(),
			lastAccessMs.toString(),
			version
		).joinToString(separator = "\t")

	companion object {
		/** Число полей в выводе [serialize]. */
		private const val FIELDS = 6

		/**
		 * Парсит одну строку. Возвращает null для пустой строки, неверного числа полей,
		 * пустых ключа, пути или версии, нечисловых и отрицательного размера.
		 */
		fun parse(line: String?): LibraryCacheEntry? {
			if (line.isNullOrEmpty()) return null
			// Split keeps empty parts, so every line holds all six positions. A field containing a
			// tab shifts the count and the line is rejected.
			val parts = line.split('\t')
			if (parts.size != FIELDS) return null
			val key = parts[0]
			val path = parts[1]
			if (key.isEmpty() || path.isEmpty()) return null
			val bytes = parts[2].toLongOrNull() ?: return null
			// Timestamps may be any Long, including negative ones. Only bytes is range-checked.
			val stored = parts[3].toLongOrNull() ?: return null
			val access = parts[4].toLongOrNull() ?: return null
			val version = parts[5]
			if (bytes < 0L || version.isEmpty()) return null
			return LibraryCacheEntry(key, path, bytes, stored, access, version)
		}
	}
}
