package com.velmevik.ui.activities.main.library

/**
 * Picks how the next episode is described: by name and length, by one of them,
 * or only by its number when neither is known.
 */
object VodNextEpisodeMeta {

  enum class Shape { FULL, NAME, LENGTH, NUMBER }

  @JvmStatic
  fun shape(hasName: Boolean, hasLength: Boolean): Shape = when {
    // Both-known is checked first, so the name-only and length-only cases are reached only when
    // one is missing.
    hasName && hasLength -> Shape.FULL
    hasName -> Shape.NAME
    hasLength -> Shape.LENGTH
    else -> Shape.NUMBER
  }
}
