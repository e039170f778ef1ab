/*
 * Builds the mark dialog's title and state line from plain strings. `texts` resolves every
 * resource once through a caller-supplied lookup, so `title` and `state` never touch Android
 * resources. The STARTED case passes the resume and duration times to
 * `LibraryContinueLabels.subtitle` to get its wording.
 */
package com.velmevik.ui.activities.main.library

import com.velmevik.R
import com.velmevik.main.Utils

import kotlin.jvm.JvmStatic

/** Pure text rules of the mark dialog, kept apart from the fragment. */
object LibraryMarkWording {

	/**
	 * Positional fields; `texts` must fill them in this exact order.
	 */
	data class Texts(
		val minutesFormat: String,
		val hoursFormat: String,
		val leftFact: String,
		val leftEpisode: String,
		val startedPlain: String,
		val startedFormat: String,
		val watched: String,
		val fresh: String
	)

	@JvmStatic
	fun texts(string: (Int) -> String) = Texts(
		string(R.string.anyplayer2_library_continue_duration_min),
		string(R.string.anyplayer2_library_continue_duration_hour),
		string(R.string.anyplayer2_library_continue_left_fact),
		string(R.string.anyplayer2_library_continue_left_episode),
		string(R.string.anyplayer2_library_mark_started_plain),
		string(R.string.anyplayer2_library_mark_started),
		string(R.string.anyplayer2_library_mark_watched_state),
		string(R.string.anyplayer2_library_mark_fresh_state)
	)

	/** Title of the mark target, null-safe like a Java caller. */
	@JvmStatic
	fun title(type: String?, name: String?) = when {
		/**
		 * A missing name falls back to the type alone, or to "" when both are null.
		 */
		name.isNullOrEmpty() -> type ?: ""
		/**
		 * Here name is non-empty, so it stands alone; e.g. type null, name "Dune" gives "Dune".
		 */
		type.isNullOrEmpty() -> name
		else -> Utils.getString(TITLE_FORMAT, type, name)
	}

	@JvmStatic
	fun state(state: LibraryTileState, resumeMs: Long, durationMs: Long, texts: Texts) = when (state) {
		LibraryTileState.WATCHED -> texts.watched
		LibraryTileState.STARTED -> started(resumeMs, durationMs, texts)
		LibraryTileState.FRESH -> texts.fresh
	}

	private fun started(resumeMs: Long, durationMs: Long, texts: Texts): String {
		// Both episode arguments are passed as NOT_AN_EPISODE.
		val left = LibraryContinueLabels.subtitle(
			resumeMs, durationMs, NOT_AN_EPISODE, NOT_AN_EPISODE, texts.minutesFormat,
			texts.hoursFormat, texts.leftFact, texts.leftEpisode
		)
		// An empty subtitle falls back to the plain started text instead of formatting an empty
		// value.
		return if (left.isEmpty()) texts.startedPlain else Utils.getString(texts.startedFormat, left)
	}

	private const val TITLE_FORMAT = "%s: %s"
	private const val NOT_AN_EPISODE = 0
}
