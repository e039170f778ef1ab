package com.velmevik.ui.mobile

import android.content.res.Configuration

/**
 * Классификация устройства.
 *
 * Классифицируем по **smallestWidth**: `sw600dp` и шире — планшет, уже — телефон.
 * Вызывающий берёт значение из `Configuration.smallestScreenWidthDp` или передаёт `Configuration`.
 */
object DeviceClass {

    /** Минимальный `smallestWidth` в dp, при котором считаем экран планшетом. */
    const val TABLET_SMALLEST_WIDTH_DP = 600

    /**
     * Only two kinds: every Int, including zero and negative values, below 600 maps to PHONE.
     */
    enum class Kind {
        /** `smallestWidth < 600dp` — телефон. */
        PHONE,

        /** `smallestWidth ≥ 600dp` — планшет. */
        TABLET,
    }

    /** Классифицировать устройство по его `smallestWidth` в dp. */
    @JvmStatic
    fun of(smallestWidthDp: Int): Kind =
        if (smallestWidthDp >= TABLET_SMALLEST_WIDTH_DP) Kind.TABLET else Kind.PHONE

    /** Классифицировать по конфигурации — берёт `smallestScreenWidthDp` за нас. */
    @JvmStatic
    fun of(configuration: Configuration): Kind = of(configuration.smallestScreenWidthDp)

    /** `true` на планшете. Удобная обёртка для вызывающих, которым нужна только эта ветка. */
    @JvmStatic
    fun isTablet(smallestWidthDp: Int): Boolean = of(smallestWidthDp) == Kind.TABLET

    /**
     * Goes through of(), so both overloads share the inclusive boundary: 600 gives TABLET, 599
     * gives PHONE.
     */
    @JvmStatic
    fun isTablet(configuration: Configuration): Boolean = of(configuration) == Kind.TABLET
}
