package com.velmevik.main.library

/**
 * Решения прогресса продолженного просмотра.
 */
object RecentProgress {

	private const val MINUTE_MS = 60_000L

	/** Хвост у конца фильма, где возврат считаем просмотренным, не «на паузе». */
	const val WATCHED_TAIL_MS = 30_000L

	/** Длительность известна только для положительного значения от плеера. */
	@JvmStatic
	fun durationKnown(duration: Long): Boolean = duration > 0

	/** Сохраняем только при положительном времени и показанной картинке. */
	@JvmStatic
	fun shouldSave(videoTime: Long, pictureShown: Boolean): Boolean =
		videoTime > 0 && pictureShown

	/** Длительность плеера, иначе каталожная в минутах, иначе 0. */
	@JvmStatic
	fun storedDuration(playerDuration: Long, catalogMinutes: Int): Long =
		if (durationKnown(playerDuration)) playerDuration
		else if (catalogMinutes > 0) catalogMinutes * MINUTE_MS
		else 0L

	/**
	 * A time past the duration is capped at 1. For example, 45 000 of 90 000 ms gives 0.5.
	 */
	@JvmStatic
	fun progressOf(videoTime: Long, duration: Long): Float =
		if (!durationKnown(duration) || videoTime <= 0L) 0f
		else (videoTime.toFloat() / duration).coerceAtMost(1f)

	/**
	 * With a 90 000 ms duration, any time from 60 000 ms counts as ended. An unknown duration
	 * never does.
	 */
	@JvmStatic
	fun isEnded(videoTime: Long, duration: Long): Boolean =
		durationKnown(duration) && videoTime >= duration - WATCHED_TAIL_MS

	/**
	 * Берём сохранённую позицию; fallback из progress×duration нужен только
	 * когда время не сохранено.
	 */
	@JvmStatic
	fun resumePosition(storedVideoTime: Long, duration: Long, progress: Float): Long =
		when {
			storedVideoTime > 0L -> storedVideoTime
			// A duration of 100 000 ms at progress 0.25 resumes at 25 000 ms.
			durationKnown(duration) && progress > 0f -> (duration * progress).toLong()
			else -> 0L
		}
}
