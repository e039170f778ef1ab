package com.velmevik.ui.activities.main.playlist.adapters

/**
 * Pure cache-size rules for channel logo imagery.
 */
object ChannelLogoCardPolicy {

	enum class Content { LOGO, STUB }

	/** Logo art when there is a logo, otherwise the stub. */
	@JvmStatic
	fun content(hasLogo: Boolean): Content =
		if (hasLogo) Content.LOGO else Content.STUB

	/**
	 * Square wins over needsLargeImage; otherwise a small request falls back to 110 px.
	 */
	@JvmStatic
	fun cacheWidth(needsLargeImage: Boolean, square: Boolean): Int =
		when {
			square -> 210
			needsLargeImage -> 205
			else -> 110
		}
}
