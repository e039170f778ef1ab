package com.velmevik.ui.activities.main.dialogs

/** Правила предложения обновления. */
object AppUpdateOfferPolicy {

    /**
     * Never negative. 0 items gives 0, and 5 items give 4.
     */
    fun safeLastIndex(itemCount: Int): Int = (itemCount - 1).coerceAtLeast(0)

    /** Первая ли это отсрочка: ещё не было ни одного «Позже». */
    fun isFirstDeferral(deferralCount: Int): Boolean = deferralCount == 0
}
