package com.velmevik.ui.theme

import android.content.Context
import android.content.res.Configuration
import com.velmevik.main.Utils
import java.util.Locale

/**
 * App-wide UI language.
 *
 * The saved language wins when it is supported; otherwise the system locale
 * is used - [AnyPlayer2LocalePolicy.resolve] is the whole rule.
 */
object AnyPlayer2Locale {

    /**
     * Wrap a context so its resources resolve in AnyPlayer2's language.
     * Identity when there is nothing to override.
     */
    @JvmStatic
    fun wrap(base: Context): Context {
        val current = base.resources.configuration
        // The fallback is this context's own locale, not Locale.getDefault().
        val target = target(current.locale)
        // Only the language is compared, so en-US against en-GB counts as the same and no wrapper
        // is made.
        if (sameLanguage(current, target)) return base
        return base.createConfigurationContext(AnyPlayer2ConfigOverride.locale(target))
    }

    /**
     * Re-apply the chosen UI language to {@code context}'s {@link
     * android.content.res.Resources}.
     *
     * <p>No-op when the resources already resolve the target language
     * (avoids redundant {@code updateConfiguration} calls).
     *
     * <p>Returns {@code true} when it actually rewrote the resources.
     */
    @JvmStatic
    fun reapply(context: Context?): Boolean {
        val res = context?.resources ?: return false
        // The configuration is copied, so the live one is not changed before updateConfiguration.
        val current = Configuration(res.configuration)
        val target = target(current.locale)
        if (sameLanguage(current, target)) return false
        current.setLocale(target)
        @Suppress("DEPRECATION")
        res.updateConfiguration(current, res.displayMetrics)
        return true
    }

    /** [reapply], notifying [AnyPlayer2LocaleReload] listeners when something changed. */
    @JvmStatic
    fun refresh(context: Context?) {
        // Listeners fire only when the resources were actually rewritten, so repeat calls cause no
        // rebuilds.
        if (reapply(context)) AnyPlayer2LocaleReload.notifyLanguageChanged()
    }

    /** The UI language - the saved pick, else the default locale. */
    @JvmStatic
    fun current(): Locale = target(Locale.getDefault())

    /**
     * Treat a missing or unsupported selection as "follow the device".
     */
    private fun target(systemLocale: Locale): Locale = AnyPlayer2LocalePolicy.resolve(
        savedCode = Utils.getLanguage(),
        systemLocale = systemLocale,
    )

    private fun sameLanguage(current: Configuration, target: Locale): Boolean {
        @Suppress("DEPRECATION")
        val currentLocale = current.locale ?: return false
        return currentLocale.language == target.language
    }
}
