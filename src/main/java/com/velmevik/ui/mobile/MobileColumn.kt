package com.velmevik.ui.mobile

import kotlin.math.roundToInt

/**
 * Единая логика геометрии телефонной колонки.
 *
 *  - [WIDTH_DP]              контентная колонка телефона
 *  - [HEADER_HEIGHT_DP]      высота топбара колонки
 *  - [SHEET_PEEK_DP]         высота «лежащего» bottom-sheet
 *
 * Чистая Kotlin-логика, без `android.*`.
 */
object MobileColumn {

    /** Ширина контентной колонки телефона. */
    const val WIDTH_DP = 360f

    /** Высота топбара колонки. */
    const val HEADER_HEIGHT_DP = 52f

    /** Высота «лежащего» bottom-sheet. */
    const val SHEET_PEEK_DP = 56f

    /**
     * Симметричный отступ по бокам, с которым колонка [column] центруется в ширине [width].
     * Если колонка не влезает, отступ ноль, а не отрицательный сдвиг.
     */
    @JvmStatic
    fun side(width: Int, column: Int): Int = maxOf(0, (width - column) / 2)

    /**
     * Эффективная ширина телефонной колонки в dp для кадра шириной [frameWidthDp]:
     * ширина кадра, если она от 1 до [WIDTH_DP] (не включая), иначе [WIDTH_DP].
     */
    @JvmStatic
    fun widthDp(frameWidthDp: Int): Int =
        if (frameWidthDp in 1 until WIDTH_DP.toInt()) frameWidthDp else WIDTH_DP.toInt()

    /**
     * Симметричный боковой паддинг, которым колонка шириной [WIDTH_DP] центрует контент
     * в [availableWidthPx] при заданной [density].
     */
    @JvmStatic
    fun sidePaddingPx(availableWidthPx: Int, density: Float): Int =
        side(availableWidthPx, (WIDTH_DP * density).roundToInt())

    /** Высота «лежащего» bottom-sheet в px при заданной [density]. */
    @JvmStatic
    fun sheetPeekPx(density: Float): Int = maxOf(0, (SHEET_PEEK_DP * density).roundToInt())

    /** Максимальная высота раскрытого bottom-sheet — доступная высота за вычетом peek-высоты, не меньше нуля. */
    @JvmStatic
    fun sheetMaxHeightPx(availableHeightPx: Int, density: Float): Int =
        maxOf(0, availableHeightPx - sheetPeekPx(density))

    /**
     * Сколько плиток размера [tile] помещается в [available], но не меньше [min].
     * Если [available] или [tile] не положительны, возвращается [min].
     */
    @JvmStatic
    fun tiles(available: Int, tile: Int, min: Int): Int =
        if (available > 0 && tile > 0) (available / tile).coerceAtLeast(min) else min

    /**
     * [tiles], где доступная ширина ограничена шириной колонки [column], если она положительна.
     */
    @JvmStatic
    fun tilesInColumn(available: Int, column: Int, tile: Int, min: Int): Int =
        tiles(if (column > 0) minOf(available, column) else available, tile, min)
}
