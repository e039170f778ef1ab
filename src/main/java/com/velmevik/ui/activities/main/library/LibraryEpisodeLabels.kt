package com.velmevik.ui.activities.main.library

/**
 * Подписи серий в карточке библиотеки.
 */
object LibraryEpisodeLabels {

    /** Заглушки провайдера вместо названия серии (в нижнем регистре). */
    private val PROVIDER_PLACEHOLDERS = setOf("unknown name", "unknown")

    /** true, если текст пустой или является заглушкой провайдера. */
    @JvmStatic
    fun isProviderPlaceholder(value: String?): Boolean {
        // Null and whitespace-only text count as placeholders, and the check ignores case after
        // trimming.
        val text = value?.trim().orEmpty()
        return text.isEmpty() || PROVIDER_PLACEHOLDERS.contains(text.lowercase())
    }

    /** Обрезанный текст; заглушка провайдера превращается в пустую строку. */
    @JvmStatic
    fun realText(value: String?): String {
        val text = value?.trim().orEmpty()
        return if (isProviderPlaceholder(text)) "" else text
    }

    /**
     * Подпись серии: "S<n> · <title>" для 2+ сезонов, просто "<title>" для единственного
     * сезона. Вместо заглушек провайдера подставляем "<Серия> <номер>".
     */
    @JvmStatic
    fun label(
        seasonCount: Int, seasonNumber: Int, episodeNumber: Int,
        episodeTitle: String?, seriesWord: String
    ): String {
        // Example: title "Unknown", seriesWord "Episode", episode 3 gives "Episode 3". With
        // seasonCount 2 and season 1 it becomes "S1 · Episode 3".
        val title = realText(episodeTitle).ifEmpty { "${seriesWord.trim()} $episodeNumber".trim() }
        if (seasonCount <= 1) return title
        return "S" + seasonNumber + " · " + title
    }
}
