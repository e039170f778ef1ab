/*
 * Resolves settings catalog titles, labels and descriptions to display text, and prefers a
 * provider's label over the fixed string resource.
 */
package com.velmevik.ui.activities.main.settings.drawer

import com.velmevik.IPTVApplication

object SettingsDrawerLabels {
    @JvmStatic
    fun text(resId: Int): String = IPTVApplication.getStringUI(resId)

    @JvmStatic
    fun title(screen: SettingsCatalog.Screen): CharSequence = screen.titleProvider?.label() ?: text(screen.titleRes)

    @JvmStatic
    fun label(row: SettingsCatalog.Row): CharSequence = row.labelProvider?.label() ?: text(row.labelRes)

    @JvmStatic
    fun description(
        catalog: SettingsCatalog,
        row: SettingsCatalog.Row,
        fallback: CharSequence,
    ): CharSequence {
        // Rows whose command has no target screen keep the fallback text.
        val screenId = row.command?.targetScreen ?: return fallback

        // Joins the target screen's non-zero, non-empty hint strings with a blank line between
        // them. If both are zero or empty, it returns the fallback.
        return catalog.screen(screenId)
            .let { screen -> listOf(screen.hintRes, screen.secondaryHintRes) }
            .filter { it != 0 }
            .map(SettingsDrawerLabels::text)
            .filter { it.isNotEmpty() }
            .let { sections -> if (sections.isEmpty()) fallback else sections.joinToString(separator = "\n\n") }
    }

    @JvmStatic
    fun caption(row: SettingsCatalog.Row): String = label(row).toString()
        .uppercase(IPTVApplication.getLanguageResources().configuration.locale)
}
