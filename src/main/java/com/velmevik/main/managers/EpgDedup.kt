package com.velmevik.main.managers

import java.util.Locale

// Склейка дублей передач в выборке гида; чистая функция без Android

object EpgDedup {

    // ── Склейка дублей одной передачи ────────────────────────────────────────
    // Одна передача может прийти несколькими строками одного канала; остаётся
    // более полная. Каждая строка сравнивается с последней оставленной строкой
    // того же канала

    @JvmStatic
    fun merge(rows: List<Row>): List<Row> {
        // With fewer than two rows the same list is returned, not a copy.
        if (rows.size < 2) return rows

        val result = ArrayList<Row>(rows.size)
        // Maps a channel id to the result index of its last kept row. A duplicate separated by a
        // different program on the same channel is not merged.
        val lastOfChannel = HashMap<Int, Int>()

        for (row in rows) {
            val keptIndex = lastOfChannel[row.channelId]
            val kept = keptIndex?.let { result[it] }
            if (keptIndex == null || kept == null || !isSameProgram(kept, row)) {
                // другая передача — оставляем строку
                lastOfChannel[row.channelId] = result.size
                result.add(row)
                continue
            }

            // дубль: заменяем, только если новая строка полнее или при равной
            // полноте начинается раньше
            if (weight(row) <= weight(kept) && (weight(row) != weight(kept) || row.start >= kept.start)) {
                continue
            }
            // The replacement takes the old row's position, so output order follows first
            // appearance.
            result[keptIndex] = row
        }
        return result
    }

    private fun isSameProgram(kept: Row, row: Row): Boolean {
        if (normalize(kept.title) != normalize(row.title)) return false

        // For example, kept 0–100 and row 60–200 give overlap 40 and shorter 100. Since 80 > 100
        // is false, these are different programs.
        val overlap = minOf(kept.stop, row.stop) - maxOf(kept.start, row.start)
        if (overlap <= 0L) return false

        // перекрытие больше половины более короткой передачи
        val shorter = minOf(kept.stop - kept.start, row.stop - row.start)
        return shorter <= 0L || 2 * overlap > shorter
    }

    // полнота строки — длина описания без пробелов по краям
    private fun weight(row: Row): Int = row.details?.trim()?.length ?: 0

    /**
     * Null equals "". Inner whitespace is collapsed and trailing dots, ellipses and middle dots
     * are cut, so "News…" matches "news".
     */
    private fun normalize(title: String?): String =
        (title ?: "")
            .replace(SPACES, " ")
            .trim()
            .trimEnd('.', '…', '·', ' ')
            .lowercase(Locale.ROOT)

    private val SPACES = Regex("\\s+")

    class Row(
        @JvmField val channelId: Int,
        @JvmField val title: String?,
        @JvmField val details: String?,
        @JvmField val start: Long,
        @JvmField val stop: Long,
        @JvmField val selected: Boolean,
        @JvmField val icon: String?,
    )
}
