package com.velmevik.main.managers

// Решения ChannelLogoTone без зависимостей от Android

object ChannelLogoTonePolicy {

    // Меньше непрозрачных точек — знака нет
    const val MIN_INK: Int = 24

    // Доля точек, слившихся с белой подложкой, после которой нужна тёмная
    const val DROWN_SHARE: Float = 0.45f

    // Доля непрозрачных точек, при которой лого само задаёт карточку
    const val SELF_CARD_SHARE: Float = 0.8f

    // Непустые имена, которые ещё не измерены
    @JvmStatic
    fun namesToMeasure(
        names: Collection<String>,
        measured: Set<String>,
        dark: Set<String>,
        self: Set<String>,
    ): List<String> {
        // A name found in the dark or self set counts as measured even if the measured set lacks
        // it.
        return names
            .filter { !it.isBlank() && it !in measured && it !in dark && it !in self }
    }

    enum class Card { LIGHT, DARK, SELF, EMPTY }

    @JvmStatic
    fun cardFor(ink: Int, seen: Int, drownDark: Int, drownWhite: Int): Card =
        when {
            ink < MIN_INK -> Card.EMPTY
            // This is checked before DARK. For example, 90 opaque samples out of 100 gives 0.9 >
            // 0.8, so SELF.
            seen > 0 && ink / seen.toFloat() > SELF_CARD_SHARE -> Card.SELF
            // For example, with ink 100, drownWhite 50 and drownDark 10: 0.5 > 0.45 and 0.1 < 0.5,
            // so DARK.
            drownWhite / ink.toFloat() > DROWN_SHARE && drownDark / ink.toFloat() < drownWhite / ink.toFloat() ->
                Card.DARK
            else -> Card.LIGHT
        }
}
