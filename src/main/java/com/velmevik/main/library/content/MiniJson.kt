/*
 * Parses one JSON text into plain Kotlin values by recursive descent. Objects become
 * insertion-ordered maps, arrays become lists, strings become String, true and false become
 * Boolean, null stays null, and numbers become a Number holding the raw text. parse drives a
 * single Reader whose cursor moves forward through the source. value dispatches on the next
 * character, and obj and array call value again with depth plus one. Every error is raised as
 * IllegalArgumentException.
 */
package com.velmevik.main.library.content

/** Парсер JSON-значений. */
internal object MiniJson {
    private const val MAX_DEPTH = 32

    /**
     * Keeps the literal text, such as "1.50", unconverted, so the caller picks the numeric type.
     */
    data class Number(val text: String)

    /** @throws IllegalArgumentException при синтаксической ошибке или глубине выше 32 */
    fun parse(text: String): Any? {
        val reader = Reader(text)
        /**
         * The top level starts at depth 0, so a value nested inside 33 containers reaches depth 33
         * and is rejected.
         */
        val value = reader.value(0)
        reader.skipSpace()
        require(reader.finished()) { "лишний текст после значения" }
        return value
    }

    private class Reader(private val src: String) {
        /**
         * Index of the next unread character; each method leaves it just past what it consumed.
         */
        private var at = 0

        fun finished(): Boolean = at >= src.length

        fun skipSpace() {
            while (at < src.length && src[at].isWhitespace()) at++
        }

        fun value(depth: Int): Any? {
            require(depth <= MAX_DEPTH) { "слишком глубокая вложенность" }
            skipSpace()
            require(!finished()) { "значение оборвано" }
            // Any other leading character, including a stray '}' or a letter, goes to number,
            // which then rejects it.
            return when (src[at]) {
                '{' -> obj(depth)
                '[' -> array(depth)
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> number()
            }
        }

        private fun obj(depth: Int): Map<String, Any?> {
            at++
            val result = LinkedHashMap<String, Any?>()
            skipSpace()
            // The empty object is handled before the loop, so "{}" does not demand a key.
            if (!finished() && src[at] == '}') { at++; return result }
            while (true) {
                skipSpace()
                require(!finished() && src[at] == '"') { "ключ объекта не строка" }
                val key = string()
                skipSpace()
                require(!finished() && src[at] == ':') { "после ключа нет двоеточия" }
                at++
                result[key] = value(depth + 1)
                skipSpace()
                require(!finished()) { "объект не закрыт" }
                when (src[at]) {
                    ',' -> at++
                    '}' -> { at++; return result }
                    else -> throw IllegalArgumentException("в объекте ждали ',' или '}'")
                }
            }
        }

        private fun array(depth: Int): List<Any?> {
            at++
            val result = ArrayList<Any?>()
            skipSpace()
            if (!finished() && src[at] == ']') { at++; return result }
            while (true) {
                // A trailing comma fails here: in [1,] value sees ']', which falls to number and
                // is rejected as empty.
                result += value(depth + 1)
                skipSpace()
                require(!finished()) { "массив не закрыт" }
                when (src[at]) {
                    ',' -> at++
                    ']' -> { at++; return result }
                    else -> throw IllegalArgumentException("в массиве ждали ',' или ']'")
                }
            }
        }

        private fun string(): String {
            at++
            val out = StringBuilder()
            while (true) {
                require(!finished()) { "строка не закрыта" }
                val c = src[at++]
                if (c == '"') return out.toString()
                if (c != '\\') { out.append(c); continue }
                require(!finished()) { "экранирование оборвано" }
                when (val esc = src[at++]) {
                    '"', '\\', '/' -> out.append(esc)
                    'b' -> out.append('\b')
                    'f' -> out.append('\u000C')
                    'n' -> out.append('\n')
                    'r' -> out.append('\r')
                    't' -> out.append('\t')
                    'u' -> {
                        require(at + 4 <= src.length) { "короткий \\u" }
                        val code = src.substring(at, at + 4).toIntOrNull(16)
                            ?: throw IllegalArgumentException("неверный \\u")
                        out.append(code.toChar())
                        at += 4
                    }
                    else -> throw IllegalArgumentException("неизвестное экранирование")
                }
            }
        }

        private fun <T> literal(word: String, value: T): T {
            // Only the word itself is checked, so in "trueX" the 'X' is left for the caller to
            // reject.
            require(src.startsWith(word, at)) { "неизвестный литерал" }
            at += word.length
            return value
        }

        private fun number(): Number {
            val start = at
            if (!finished() && src[at] == '-') at++
            while (!finished() && (src[at].isDigit() || src[at] in ".eE+-")) at++
            val text = src.substring(start, at)
            // The scan takes any run of digits, dots, exponent letters and signs, and the Double
            // check filters it. For example, "-12.5e3" passes, while "1-2" is scanned whole but
            // fails to parse.
            require(text.isNotEmpty() && text.toDoubleOrNull() != null) { "не число: '$text'" }
            return Number(text)
        }
    }
}
