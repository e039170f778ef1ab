package com.velmevik.main.access

/**
 * Извлечение возрастного метра с приоритетом источников.
 * Карточка эпизода > строка эпизода списка > карточка сериала > строка каталога.
 */
object EpisodeAge {

    /**
     * NONE means all four inputs were null or blank.
     */
    enum class Source { EPISODE_CARD, EPISODE_ROW, SERIAL_CARD, CATALOG_ROW, NONE }

    /** Ключ тега провайдера возрастного рейтинга. */
    @JvmStatic
    fun providerTag(): String = "age-mpaa"

    /**
     * The tag is trimmed and compared ignoring case. A null tag never matches.
     */
    @JvmStatic
    fun isProviderTag(tag: String?): Boolean = providerTag().equals(tag?.trim(), ignoreCase = true)

    /** Первый непустой источник в порядке приоритета. `null` → пустая строка. */
    @JvmStatic
    fun of(
        episodeCard: String?,
        episodeRow: String?,
        serialCard: String?,
        catalogRow: String?,
    ): String = sources(episodeCard, episodeRow, serialCard, catalogRow)
        .firstOrNull { !it.second.isNullOrBlank() }?.second?.trim().orEmpty()

    /** Откуда взят метр. */
    @JvmStatic
    fun sourceOf(
        episodeCard: String?,
        episodeRow: String?,
        serialCard: String?,
        catalogRow: String?,
    ): Source = sources(episodeCard, episodeRow, serialCard, catalogRow)
        .firstOrNull { !it.second.isNullOrBlank() }?.first ?: Source.NONE

    /**
     * The list order is the priority, so reordering changes both of() and sourceOf(). Values that
     * are only whitespace are skipped, and the chosen value is trimmed. For example, (" ", "16+ ",
     * null, "18+") gives "16+" from EPISODE_ROW.
     */
    private fun sources(
        episodeCard: String?,
        episodeRow: String?,
        serialCard: String?,
        catalogRow: String?,
    ): List<Pair<Source, String?>> = listOf(
        Source.EPISODE_CARD to episodeCard,
        Source.EPISODE_ROW to episodeRow,
        Source.SERIAL_CARD to serialCard,
        Source.CATALOG_ROW to catalogRow,
    )
}
