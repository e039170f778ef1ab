package com.velmevik.main.managers

/**
 * What a guide read has to ask SQLite for, in the one shape every program query takes: a single
 * `SELECT` over the `TVPrograms` table.
 *
 * The selected columns are built from [Column], so the order of that type is the order of the
 * columns in the result.
 */
object EpgReadPlan {

    /** Every column a read needs, in the order of [Column]. */
    @JvmField
    val PROGRAMS_SQL = Column.entries.joinToString(
        separator = ", ",
        prefix = "SELECT ",
        postfix = "\nFROM TVPrograms tv %s"
    ) { it.expression }

    /** The program columns, named by position. */
    enum class Column(@JvmField val expression: String) {
        /**
         * Callers read results by position through index, which is the ordinal, so reordering or
         * inserting entries shifts every index after the change and must match how rows are read.
         */
        CHANNEL_ID("tv.channel_id"),
        TITLE("tv.title"),
        DETAILS("tv.details"),
        START("tv.start"),
        STOP("tv.stop"),
        URL_ARCHIVE("tv.urlArchive"),
        SELECTED("tv.selected"),
        ICON("tv.icon");

        /** The position of this column in the result of [PROGRAMS_SQL]. */
        val index: Int get() = ordinal
    }

    /** A statement to run, and whether its rows come newest first. */
    class Read(
        @JvmField val sql: String,
        @JvmField val backwards: Boolean
    )

    private const val NEWEST_FIRST = "tv.start DESC"
    private const val OLDEST_FIRST = "tv.start ASC"

    /** Seconds, as the tables store program times. */
    @JvmStatic
    fun toSeconds(milliseconds: Long): Long = milliseconds / 1000

    /** Milliseconds, from the seconds the tables store. */
    @JvmStatic
    fun toMillis(seconds: Long): Long = seconds * 1000

    /**
     * The filter that picks the channel, shared by every read: by id when there is one, else by
     * name, else no filter at all.
     */
    @JvmStatic
    fun channelFilter(channelId: Int, channelName: String?): String = when {
        // Zero means no id. The id is an Int, so it goes in unquoted.
        channelId != 0 -> "WHERE tv.channel_id=$channelId"
        // Double quotes inside the name are doubled so the name cannot end the quoted value.
        !channelName.isNullOrEmpty() -> "WHERE tv.channel_name=\"${channelName.replace("\"", "\"\"")}\""
        else -> ""
    }

    /**
     * Everything a refresh reads: one statement, or two.
     *
     * Without a limit, every program of the channel, newest first. With one, the programs that
     * started by now, newest first, and those that start later, oldest first, each capped at it.
     */
    @JvmStatic
    fun programs(channelId: Int, channelName: String?, nowMillis: Long, limit: Int): List<Read> {
        val where = channelFilter(channelId, channelName)

        // A limit of zero or less means no cap. With a cap, a program starting exactly at now
        // lands only in the first read, so no row comes back twice. A limit of 5 gives up to 5
        // past and 5 later rows.
        return if (limit <= 0) listOf(
            Read(statement(where, NEWEST_FIRST, limit = 0), backwards = true)
        ) else listOf(
            Read(
                statement("${extendFilter(where)} ${Column.START.expression} <= ${toSeconds(nowMillis)}", NEWEST_FIRST, limit),
                backwards = true
            ),
            Read(
                statement("${extendFilter(where)} ${Column.START.expression} > ${toSeconds(nowMillis)}", OLDEST_FIRST, limit),
                backwards = false
            )
        )
    }

    /**
     * The program a channel is airing at one instant: the rows whose window contains it, with
     * rows that have details first and the earlier start breaking a tie.
     */
    @JvmStatic
    fun airing(channelId: Int, atMillis: Long): String {
        // Integer division truncates, so 90_500 ms matches as 90 s.
        val at = toSeconds(atMillis)

        // The null-or-empty test is 0 for rows with details and 1 otherwise, so ascending order
        // puts rows with details first. The filter is never empty here, so a statement always
        // comes back.
        return statement(
            "WHERE tv.channel_id=$channelId AND $at>=tv.start AND $at<tv.stop",
            "(tv.details IS NULL OR tv.details='') ASC, tv.start ASC",
            limit = 0
        )
    }

    /** The same test as [airing], for rows a caller already has: start included, stop not. */
    @JvmStatic
    fun isAiringAt(startMillis: Long, stopMillis: Long, atMillis: Long): Boolean =
        atMillis in startMillis until stopMillis

    /**
     * The programs with an icon that start inside the given window, widened by a second on each
     * side and never below zero, oldest first.
     */
    @JvmStatic
    fun artwork(channelId: Int, channelName: String?, fromMillis: Long, untilMillis: Long): Read = Read(
        statement(
            "${extendFilter(channelFilter(channelId, channelName))} ${Column.ICON.expression} IS NOT NULL " +
                "and ${Column.ICON.expression} != '' " +
                "and ${Column.START.expression} >= ${(toSeconds(fromMillis) - 1).coerceAtLeast(0)} " +
                "and ${Column.START.expression} <= ${toSeconds(untilMillis) + 1}",
            OLDEST_FIRST,
            limit = 0
        ),
        backwards = false
    )

    /** Whether a program starts inside the given window, both ends included. */
    @JvmStatic
    fun withinWindow(startMillis: Long, fromMillis: Long, untilMillis: Long): Boolean =
        startMillis >= fromMillis && startMillis <= untilMillis

    private fun extendFilter(where: String): String = if (where.isEmpty()) "WHERE" else "$where and"

    /**
     * A statement for the given filter and order. An empty filter without a limit returns an
     * empty statement.
     */
    private fun statement(where: String, order: String, limit: Int): String =
        if (where.isEmpty() && limit <= 0) "" else {
            // Without a positive limit no LIMIT clause is added, so every matching row is
            // returned.
            val cap = if (limit > 0) " LIMIT $limit" else ""
            // Only the placeholder in PROGRAMS_SQL is replaced, and the filter text itself is not
            // scanned again.
            PROGRAMS_SQL.replace("%s", where) + " ORDER BY $order" + cap
        }
}
