package com.velmevik.ui.theme

import com.velmevik.main.lang.AnyPlayer2Languages
import java.util.Locale

/**
 * The pure rules behind [AnyPlayer2Locale], with nothing android-specific in
 * them.
 */
object AnyPlayer2LocalePolicy {

    /**
     * The locale for a saved language code, or null when the code is not a
     * supported language.
     */
    @JvmStatic
    fun configured(code: String?): Locale? =
        if (AnyPlayer2Languages.isSupported(code)) Locale(code!!) else null

    /** The saved language when supported, else the system locale. */
    @JvmStatic
    fun resolve(savedCode: String?, systemLocale: Locale): Locale =
        configured(savedCode) ?: systemLocale

    /**
     * The language code in effect, for display: the saved code when
     * supported, else the one derived from the device language.
     */
    @JvmStatic
    fun effective(savedCode: String?, systemLanguage: String?): String =
        (if (AnyPlayer2Languages.isSupported(savedCode)) savedCode else null)
            ?: AnyPlayer2Languages.fromDevice(systemLanguage)
}
