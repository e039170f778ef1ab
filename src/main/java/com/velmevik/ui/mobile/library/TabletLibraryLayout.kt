package com.velmevik.ui.mobile.library

import com.velmevik.ui.mobile.DeviceClass
import com.velmevik.ui.mobile.live.TabletLandscapeChrome
import com.velmevik.ui.mobile.live.TabletPortraitChrome
import kotlin.jvm.JvmStatic

/**
 * Числовая раскладка «Медиатеки» на планшете. Высоту и верх панелей считает
 * [TabletLandscapeChrome].
 */
object TabletLibraryLayout {
    /**
     * 1280×800 dp reference frame; the worked numbers in the comments below assume it.
     */
    const val FRAME_WIDTH_DP = 1280
    const val FRAME_HEIGHT_DP = 800
    // Минимум колонок постеров; при меньшем числе колонка категорий не закрепляется.
    const val MIN_COLUMNS = 4

    /**
     * One gutter separates every block from the frame edges and from each other. A change moves
     * the column, catalog, panel and scrim together.
     */
    const val GUTTER_DP = 12
    const val CATEGORIES_WIDTH_DP = 232
    const val CATEGORY_ROW_HEIGHT_DP = 48
    const val HEADER_SIDE_PAD_DP = 14
    const val HEADER_ICON_DP = 24
    const val HEADER_ICON_GAP_DP = 12
    const val HEADER_MENU_PAD_DP = 10
    const val HEADER_TITLE_GAP_DP = 12

    // Сдвиг шапки вниз в ландшафте.
    const val HEADER_DROP_DP = 16

    const val HEADER_END_PAD_DP = 26   // правый отступ под иконку «вид» крайней справа
    const val POSTER_WIDTH_DP = 158
    const val POSTER_HEIGHT_DP = 237
    const val TILE_NAME_GAP_DP = 6
    const val TILE_META_GAP_DP = 34
    const val TILE_GAP_X_DP = 12
    const val TILE_GAP_Y_DP = 8
    const val TILE_HEIGHT_DP = 291

    // Портрет.
    const val PORTRAIT_POSTER_WIDTH_DP = 145
    const val PORTRAIT_POSTER_HEIGHT_DP = 218
    const val PORTRAIT_TILE_HEIGHT_DP = 272

    // Портрет: сдвиг шапки вниз.
    const val PORTRAIT_HEADER_DROP_DP = 0

    /**
     * Panel left edge at 1280 is 1280 - 12 - 420 = 848.
     */
    const val PANEL_WIDTH_DP = 420
    const val PANEL_ROW_HEIGHT_DP = 48
    const val PANEL_ROW_PAD_DP = 4
    const val PANEL_HEADER_HEIGHT_DP = 44
    const val PANEL_TITLE_TOP_DP = 12
    const val PANEL_ACTION_HEIGHT_DP = 44
    const val PANEL_ACTION_PAD_DP = 12
    const val PANEL_ACTION_GAP_DP = 12
    /**
     * The panel body starts at 44 + 6 = 50.
     */
    const val PANEL_DIVIDER_TOP_DP = 44
    const val PANEL_DIVIDER_GAP_DP = 6
    const val PANEL_SIDE_PAD_DP = 14
    const val CARD_WIDTH_DP = 430

    const val CARD_PANEL_HEIGHT_DP = 514

    /** Портретный кадр медиатеки; решение за [TabletPortraitChrome]. */
    @JvmStatic
    fun portraitFrame(phoneLayer: Boolean, portrait: Boolean, smallestWidthDp: Int): Boolean =
        TabletPortraitChrome.portraitFrame(
            phoneLayer, portrait, smallestWidthDp,
        )

    /** Колонки постеров в портрете, не меньше одной. */
    @JvmStatic
    fun portraitPosterColumns(frameWidthDp: Int): Int =
        maxOf(1, postersFitBy(catalogWidthDp(frameWidthDp, columnPinned = false), PORTRAIT_POSTER_WIDTH_DP))

    /** Верх названия плитки под постером портрета. */
    @JvmStatic
    fun portraitTileNameTopDp(): Int = PORTRAIT_POSTER_HEIGHT_DP + TILE_NAME_GAP_DP
    /** Строка «год • длительность» — ниже. */
    @JvmStatic
    fun portraitTileMetaTopDp(): Int = portraitTileNameTopDp() + TILE_META_GAP_DP

    /** Плавающий центр на планшете-landscape. */
    @JvmStatic
    fun tabletFrame(phoneLayer: Boolean, portrait: Boolean, smallestWidthDp: Int, frameWidthDp: Int): Boolean =
        phoneLayer && !portrait && DeviceClass.isTablet(smallestWidthDp) &&
            TabletLandscapeChrome.windowedLayoutFits(frameWidthDp)

    /** Панели-выезды оверлеем (поверх центра, не вместо) и на планшете, и на телефоне-портрете. */
    @JvmStatic
    fun overlayPanelFrame(tabletFrame: Boolean, portraitFrame: Boolean): Boolean =
        tabletFrame || portraitFrame

    /**
     * The measured size wins only when it is flagged and positive. A zero from a view not yet laid
     * out falls back to the configuration size.
     */
    @JvmStatic
    fun frameSizeDp(measuredDp: Int, configDp: Int, measured: Boolean): Int =
        if (measured && measuredDp > 0) measuredDp else configDp

    /** Колонка категорий закреплена, если рядом с ней каталог вмещает [MIN_COLUMNS] постеров. */
    @JvmStatic
    fun columnPinned(frameWidthDp: Int): Boolean =
        postersFit(catalogWidthDp(frameWidthDp, columnPinned = true)) >= MIN_COLUMNS

    /**
     * The category column sits one gutter from the left edge.
     */
    @JvmStatic
    fun columnLeftDp(): Int = GUTTER_DP

    /**
     * Leaves a gutter above and below, so 800 gives 776.
     */
    @JvmStatic
    fun columnHeightDp(frameHeightDp: Int): Int = frameHeightDp - GUTTER_DP * 2

    /**
     * Pinned: 12 + 232 + 12 = 256. Unpinned: the catalog starts one gutter in.
     */
    @JvmStatic
    fun catalogLeftDp(columnPinned: Boolean): Int =
        if (columnPinned) GUTTER_DP + CATEGORIES_WIDTH_DP + GUTTER_DP else GUTTER_DP

    /**
     * Pinned at 1280 the catalog is 1280 - 256 - 12 = 1012 wide.
     */
    @JvmStatic
    fun catalogWidthDp(frameWidthDp: Int, columnPinned: Boolean): Int =
        frameWidthDp - catalogLeftDp(columnPinned) - GUTTER_DP

    @JvmStatic
    fun postersFit(catalogWidthDp: Int): Int = postersFitBy(catalogWidthDp, POSTER_WIDTH_DP)

    /**
     * A zero or negative width yields 0 columns instead of dividing by zero or going negative.
     * Otherwise this is floor division: 1012 / 158 = 6.
     */
    @JvmStatic
    fun postersFitBy(catalogWidthDp: Int, posterWidthDp: Int): Int = when {
        catalogWidthDp <= 0 || posterWidthDp <= 0 -> 0
        else -> catalogWidthDp / posterWidthDp
    }

    /**
     * Never below MIN_COLUMNS, even when fewer posters fit. At 1280 this gives 6.
     */
    @JvmStatic
    fun posterColumns(frameWidthDp: Int): Int =
        maxOf(MIN_COLUMNS, postersFit(catalogWidthDp(frameWidthDp, columnPinned(frameWidthDp))))

    /** [phoneTopDp] в dp экрана. */
    @JvmStatic
    fun headerTopDp(phoneTopDp: Int, portrait: Boolean): Int =
        phoneTopDp + if (portrait) PORTRAIT_HEADER_DROP_DP else HEADER_DROP_DP

    /**
     * The divider and the pinned title both start 14 dp into the catalog, 270 at 1280.
     */
    @JvmStatic
    fun headerDividerLeftDp(columnPinned: Boolean): Int =
        catalogLeftDp(columnPinned) + HEADER_SIDE_PAD_DP

    @JvmStatic
    fun headerMenuLeftDp(columnPinned: Boolean): Int =
        catalogLeftDp(columnPinned) + HEADER_MENU_PAD_DP

    /**
     * Unpinned, the title is pushed past the menu icon: 12 + 10 + 24 + 14 = 60.
     */
    @JvmStatic
    fun headerTitleLeftDp(columnPinned: Boolean): Int = if (columnPinned) {
        headerDividerLeftDp(columnPinned)
    } else {
        headerMenuLeftDp(columnPinned) + HEADER_ICON_DP + HEADER_SIDE_PAD_DP
    }

    /**
     * The view icon is rightmost, 1280 - 26 - 24 = 1230. Search sits one icon and gap to its left,
     * at 1194.
     */
    @JvmStatic
    fun headerViewLeftDp(frameWidthDp: Int): Int =
        frameWidthDp - HEADER_END_PAD_DP - HEADER_ICON_DP

    @JvmStatic
    fun headerSearchLeftDp(frameWidthDp: Int): Int =
        headerViewLeftDp(frameWidthDp) - HEADER_ICON_DP - HEADER_ICON_GAP_DP

    /**
     * Pinned at 1280: 1194 - 12 - 270 = 912. This goes negative if the frame is too narrow.
     */
    @JvmStatic
    fun headerTitleWidthDp(frameWidthDp: Int, columnPinned: Boolean): Int =
        headerSearchLeftDp(frameWidthDp) - HEADER_TITLE_GAP_DP -
            headerTitleLeftDp(columnPinned)

    /**
     * Spans to the same right pad as the view icon: 1280 - 26 - 270 = 984.
     */
    @JvmStatic
    fun headerDividerWidthDp(frameWidthDp: Int, columnPinned: Boolean): Int =
        frameWidthDp - HEADER_END_PAD_DP - headerDividerLeftDp(columnPinned)

    /** Высота панели под [contentHeightDp] содержимого; считает [TabletLandscapeChrome]. */
    @JvmStatic
    fun panelHeightForContentDp(contentHeightDp: Int): Int =
        TabletLandscapeChrome.panelHeightForContentDp(contentHeightDp)

    /**
     * Height and top both come from TabletLandscapeChrome, so they stay consistent.
     */
    @JvmStatic
    fun panelTopDp(frameHeightDp: Int, contentHeightDp: Int): Int =
        TabletLandscapeChrome.panelTopDp(frameHeightDp, contentHeightDp)

    /** Левый край панели у правого края кадра. */
    @JvmStatic
    fun panelLeftDp(frameWidthDp: Int): Int =
        frameWidthDp - GUTTER_DP - PANEL_WIDTH_DP

    /** Вуаль начинается у левого края каталога. */
    @JvmStatic
    fun scrimLeftDp(columnPinned: Boolean): Int = catalogLeftDp(columnPinned)

    /** Под [rows] строк меню и, при [hasAction], кнопку действия. */
    @JvmStatic
    fun panelHeightForRowsDp(rows: Int, hasAction: Boolean): Int = panelHeightForContentDp(
        rows * PANEL_ROW_HEIGHT_DP + PANEL_DIVIDER_GAP_DP +
            (if (hasAction) PANEL_ACTION_HEIGHT_DP + PANEL_ACTION_GAP_DP else 0),
    )

    /** Потолок высоты панели. */
    @JvmStatic
    fun maxPanelHeightDp(frameHeightDp: Int): Int =
        frameHeightDp - GUTTER_DP * 2

    /** Панель активити, ужатая вслед за своими строками. */
    @JvmStatic
    fun panelHeightDp(frameHeightDp: Int, rows: Int, hasAction: Boolean): Int =
        minOf(panelHeightForRowsDp(rows, hasAction), maxPanelHeightDp(frameHeightDp))

    /** Список сезонов занимает всю доступную высоту. */
    @JvmStatic
    fun seriesPanelHeightDp(frameHeightDp: Int): Int = maxPanelHeightDp(frameHeightDp)

    /** Верх тела панели: под разделителем заголовка. */
    @JvmStatic
    fun panelBodyTopDp(): Int = PANEL_DIVIDER_TOP_DP + PANEL_DIVIDER_GAP_DP
}
