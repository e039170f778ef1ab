package com.velmevik.ui.mobile.live

import kotlin.jvm.JvmStatic

/**
 * Геометрия строки канала в мобильной раскладке: старт контента
 * и блок меток справа от названия. Чистый Kotlin без Android.
 */
object MobileChannelRowPolicy {
    const val ROW_WIDTH_DP = 292
    /**
     * Equals ROW_WIDTH_DP 292 plus PROGRAMS_BUTTON_SIZE_DP 44.
     */
    const val ENTRY_WIDTH_DP = 336        // ширина строки вместе с кнопкой программ
    const val PROGRAMS_BUTTON_SIZE_DP = 44
    const val PROGRAMS_BUTTON_ICON_DP = 19
    const val CONTENT_START_NO_LOGO_DP = 14 // старт контента без логотипа.
    /**
     * Used only when logos are enabled and the channel has one.
     */
    const val CONTENT_START_WITH_LOGO_DP = 76 // лого + отступ.
    /**
     * Three marks give a block of 3·15 + 2·6 = 57, and a name end margin of 57 + 10 + 8 = 75.
     */
    const val NAME_TO_MARKS_GAP_DP = 8    // зазор между хвостом названия и блоком меток.
    const val MARK_SIZE_DP = 15           // квадрат метки.
    const val MARK_GAP_DP = 6             // зазор при нескольких метках подряд.
    /**
     * With no marks the name end margin is just this 10.
     */
    const val ROW_END_PAD_DP = 10         // правый отступ строки.

    /** Сдвиг старта контента: с логотипом после него, без - к левому паддингу. */
    @JvmStatic
    fun contentStartDp(logos: Boolean, hasLogo: Boolean): Int =
        if (logos && hasLogo) CONTENT_START_WITH_LOGO_DP else CONTENT_START_NO_LOGO_DP

    /** Сколько иконок-меток показывать (0..3) по флагам канала. */
    @JvmStatic
    fun marksQty(archive: Boolean, favorite: Boolean, locked: Boolean): Int =
        (if (archive) 1 else 0) + (if (favorite) 1 else 0) + (if (locked) 1 else 0)

    /** Ширина только самого блока меток (без зазора) в dp: n*15 + (n-1)*6. */
    @JvmStatic
    fun marksWidthDp(marks: Int): Int =
        if (marks <= 0) 0 else marks * MARK_SIZE_DP + (marks - 1) * MARK_GAP_DP

    /**
     * Отступ справа, который занимают иконки + зазор (= место под название).
     * Без иконок - обычный правый отступ строки.
     */
    @JvmStatic
    fun nameEndMarginDp(marks: Int): Int =
        if (marks > 0) marksWidthDp(marks) + ROW_END_PAD_DP + NAME_TO_MARKS_GAP_DP
        else ROW_END_PAD_DP

    /** Зазор ПЕРЕД i-й меткой в блоке (первая - без зазора). */
    @JvmStatic
    fun markStartMarginDp(index: Int): Int = if (index <= 0) 0 else MARK_GAP_DP
}
