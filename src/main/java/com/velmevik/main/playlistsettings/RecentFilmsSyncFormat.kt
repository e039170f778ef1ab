package com.velmevik.main.playlistsettings

import com.velmevik.main.dto.RecentFilmItem

/**
 * Field map and SQL column set for the replicated `RecentFilms` row.
 * Text columns are quoted by the caller's [Quote]; every other column is written
 * as a bare number — `progress` as a fractional value, the rest as integers.
 * Kept free of JSONObject/SQLite so the mapping is unit-testable on the JVM.
 */
object RecentFilmsSyncFormat {

    const val TABLE = "RecentFilms"

    const val ID = "id"
    const val TITLE = "title"
    const val URL = "url"
    const val POSTER = "poster"
    const val STREAM_URL = "stream_url"
    const val LENGTH = "length"
    const val SEASON_NUM = "season_num"
    const val EPISODE_NUM = "episode_num"
    const val DURATION = "duration"
    const val PROGRESS = "progress" // fractional, not truncated to an integer
    const val VIEWED = "viewed"
    const val UPDATED_AT = "updated_at"
    const val AGE = "age"
    const val LOCALE = "locale"
    const val DT_MS = "dt_ms"
    const val VIDEO_TIME = "video_time"

    // The one column written as a fractional number.
    private const val FRACTIONAL = "progress"

    /**
     * The full replicated column set, in one canonical order that both the
     * INSERT and every exported row share.
     */
    @JvmField
    val COLUMNS: List<String> = listOf(
        ID, TITLE, URL, POSTER,
        STREAM_URL, LENGTH, SEASON_NUM, EPISODE_NUM, DURATION, PROGRESS,
        VIEWED, UPDATED_AT, AGE, LOCALE, DT_MS, VIDEO_TIME,
    )

    /**
     * Any column outside this set is written as a number, so a column added to COLUMNS but not
     * here gets a non-numeric value written as 0.
     */
    private val TEXT = setOf(TITLE, URL, POSTER, STREAM_URL, LENGTH, AGE, LOCALE)

    /**
     * Builds the [COLUMNS]-keyed field map from an [item]; `viewed` becomes 1 or 0.
     * [insertSql] accepts the map this produces.
     */
    @JvmStatic
    fun export(item: RecentFilmItem): LinkedHashMap<String, Any?> = linkedMapOf(
        ID to item.id,
        TITLE to item.title,
        URL to item.url,
        POSTER to item.poster,
        STREAM_URL to item.streamUrl,
        LENGTH to item.length,
        SEASON_NUM to item.seasonNum,
        EPISODE_NUM to item.episodeNum,
        DURATION to item.duration,
        PROGRESS to item.progress,
        VIEWED to if (item.viewed) 1 else 0,
        UPDATED_AT to item.updatedAt,
        AGE to item.age,
        LOCALE to item.locale,
        DT_MS to item.dtMs,
        VIDEO_TIME to item.videoTime,
    )

    /** App-specific quoting (SQL string-literal escaping) supplied by the caller. */
    fun interface Quote { fun quote(value: String): String }

    /**
     * A full-row INSERT built value-by-value: a text column goes through [quote];
     * every other column is emitted as a bare numeric literal. A missing, null or
     * unparsable numeric value becomes `0`.
     */
    @JvmStatic
    fun insertSql(row: Map<String, Any?>, quote: Quote): String {
        // Every numeric value passes through Double, so integers beyond 2^53 lose precision.
        // toLong truncates toward zero, so 12.9 gives 12 and -3.7 gives -3. progress keeps
        // Double's form, so 0.5 stays 0.5 and 3 becomes 3.0.
        fun number(k: String): String {
            val v = when (val raw = row[k]) {
                // Strings are trimmed before parsing, so " 42 " writes 42.
                null -> 0.0
                is Boolean -> if (raw) 1.0 else 0.0
                is Number -> raw.toDouble()
                is String -> raw.trim().toDoubleOrNull() ?: 0.0
                else -> 0.0
            }
            // progress is fractional; every other column is an integer.
            return if (k == FRACTIONAL) v.toString() else v.toLong().toString()
        }
        // A null text value is quoted as an empty string.
        fun text(k: String): String = quote.quote(when (val raw = row[k]) {
            null -> ""
            is String -> raw
            else -> raw.toString()
        })
        // Values follow COLUMNS, the same order as the column list below, so each one lines up by
        // position. Keys absent from row become 0 or a quoted empty string, and extra keys are
        // ignored.
        val values = COLUMNS.joinToString(", ") { c ->
            // TEXT columns are quoted; every other column is bare.
            if (c in TEXT) text(c) else number(c)
        }
        return "INSERT INTO $TABLE (${COLUMNS.joinToString(", ")}) VALUES ($values);"
    }
}
