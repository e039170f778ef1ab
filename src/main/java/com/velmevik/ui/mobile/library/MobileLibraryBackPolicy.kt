package com.velmevik.ui.mobile.library

/**
 * Решает, что делать по кнопке "Назад" на экране каталога VOD: закрыть верхний поднятый слой
 * или уйти на Live.
 *
 * Какой слой сверху, задаёт порядок объявления [Layer]: объявленный раньше лежит выше, см. [topLayer].
 */
object MobileLibraryBackPolicy
{
/**
 * Слой, поднятый над каталогом. Порядок объявления - порядок сверху вниз.
 */
   enum class Layer
   {
      // Reordering entries changes which layer Back closes first. PIN comes first, so it is always
      // closed before anything else.
      PIN,
      DIALOG,
      FILTER_VALUES,
      FILTERS,
      CARD,
      EPISODES,
      CATEGORIES,
      SECTIONS,
      SEARCH
   }

/**
 * Итог нажатия "Назад".
 *
 * [CLOSE_LAYER] - закрыть [topLayer]. [GO_LIVE] - покинуть экран: ничего не поднято.
 */
   enum class Action
   {
      // Returned whenever the set is non-empty, so topLayer is never null in that case.
      CLOSE_LAYER,
      GO_LIVE
   }

/**
 * Верхний поднятый слой или null.
 *
 * @param open поднятые слои.
 *
 * Порядок решается порядком объявления [Layer], а не порядком в наборе.
 */
   @JvmStatic
   fun topLayer(open: Set<Layer>): Layer? = Layer.values().firstOrNull { it in open }

   /**
    * Итог нажатия "Назад".
    *
    * @param open поднятые слои; пустой набор означает уход на Live.
    */
   @JvmStatic
   fun action(open: Set<Layer>): Action =
      if (open.isEmpty()) Action.GO_LIVE else Action.CLOSE_LAYER

   // То же, что topLayer.
   @JvmStatic
   fun visibleLayer(open: Set<Layer>): Layer? = topLayer(open)
}
