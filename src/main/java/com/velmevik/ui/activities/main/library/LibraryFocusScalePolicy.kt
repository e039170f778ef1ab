package com.velmevik.ui.activities.main.library

import kotlin.jvm.JvmStatic

/** Which tile gets the focus-scale pop. */
object LibraryFocusScalePolicy {
	const val CALM = 1f
	/** Scale of the focused tile in the active column. */
	const val FOCUSED = 1.02f
	/**
	 * Pops only when the cursor is here and its column is active.
	 */
	@JvmStatic
	fun scale(cursorHere: Boolean, columnActive: Boolean) =
		if (cursorHere && columnActive) FOCUSED else CALM
}
