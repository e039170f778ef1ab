/*
 * Turns a list of reminders into one string and back: one newline-separated record per reminder,
 * each with five pipe-separated fields (channel id, start, stop, channel name, title). encode
 * escapes the two text fields, so a separator character inside them cannot split a record or
 * field. decode reverses the split and unescapes, skipping any record it cannot parse.
 */
package com.velmevik.main.reminders

import kotlin.jvm.JvmStatic

object ReminderCodec {
    private const val FIELD_SEP = '|'
    private const val RECORD_SEP = '\n'
    private const val ESCAPE = '\\'
    private const val FIELDS = 5

    @JvmStatic
    fun encode(reminders: List<Reminder>): String =
        reminders.joinToString(RECORD_SEP.toString()) { r ->
            listOf(
                r.channelId.toString(),
                r.startMs.toString(),
                r.stopMs.toString(),
                escape(r.channelName),
                escape(r.title),
            ).joinToString(FIELD_SEP.toString())
        }

    @JvmStatic
    fun decode(raw: String?): List<Reminder> {
        // Null or empty input gives an empty list rather than one failed record.
        if (raw.isNullOrEmpty()) return emptyList()
        val out = ArrayList<Reminder>()
        for (record in raw.split(RECORD_SEP)) {
            // A malformed line is dropped on its own; the other records still decode.
            val parsed = decodeRecord(record) ?: continue
            out.add(parsed)
        }
        return out
    }

    private fun decodeRecord(record: String): Reminder? {
        if (record.isEmpty()) return null
        val parts = record.split(FIELD_SEP)
        // Escaped text fields contain no raw pipe, so an encoded record always splits into exactly
        // five parts.
        if (parts.size != FIELDS) return null
        val channelId = parts[0].toIntOrNull() ?: return null
        val startMs = parts[1].toLongOrNull() ?: return null
        val stopMs = parts[2].toLongOrNull() ?: return null
        return Reminder(
            channelId = channelId,
            channelName = unescape(parts[3]),
            title = unescape(parts[4]),
            startMs = startMs,
            stopMs = stopMs,
        )
    }

    private fun escape(value: String): String {
        val sb = StringBuilder(value.length)
        for (c in value) {
            when (c) {
                // Escaping the backslash itself keeps a literal "\p" in a title distinct: it
                // encodes as "\\p" and decodes back to "\p", not "|".
                ESCAPE -> sb.append(ESCAPE).append(ESCAPE)
                RECORD_SEP -> sb.append(ESCAPE).append('n')
                FIELD_SEP -> sb.append(ESCAPE).append('p')
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    private fun unescape(value: String): String {
        val sb = StringBuilder(value.length)
        var i = 0
        while (i < value.length) {
            val c = value[i]
            // A lone backslash at the very end has no following char, so it falls to the else
            // branch and is kept.
            if (c == ESCAPE && i + 1 < value.length) {
                when (val next = value[i + 1]) {
                    ESCAPE -> sb.append(ESCAPE)
                    'n' -> sb.append(RECORD_SEP)
                    'p' -> sb.append(FIELD_SEP)
                    else -> sb.append(next) // unknown escape: keep the char, drop backslash
                }
                i += 2
            } else {
                sb.append(c)
                i++
            }
        }
        return sb.toString()
    }
}
