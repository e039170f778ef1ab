package com.velmevik.ui.remote

import kotlin.jvm.JvmStatic

/**
 * Накопление номера канала — ЧИСТЫЙ объект без Android-вызовов (цифры с пульта
 * копятся в строку номера).
 *
 * Пустое накопление представлено `null`; пустую строку набор не производит никогда.
 */
object ChannelNumberEntryPolicy {

    /** Таймаут набора номера. */
    const val TIMEOUT_MS = 1000L

    /** Наибольшее число цифр в номере. */
    const val MAX_DIGITS = 4

    /**
     * Same value as RemoteKeyPolicy.NO_DIGIT, so the digitOf result can be passed here unchanged.
     */
    const val NO_DIGIT = -1

    /**
     * Дописать цифру к накоплению. Ведущий ноль отбрасывается (номера без ведущих нулей).
     * [digit] вне 0..9 (в т.ч. [NO_DIGIT]) — накопление возвращается как есть.
     */
    @JvmStatic
    fun append(current: String?, digit: Int): String? {
        if (digit !in 0..9) {
            return current
        }
        if (current == null) {
            // A leading zero keeps the accumulation null, so 0 then 7 yields "7", never "07".
            return if (digit == 0) null else digit.toString()
        }
        if (current.length >= MAX_DIGITS) {
            return current
        }
        return current + digit
    }
}
