/*
 * Applies a language chosen by list index: it stores the code in settings, reloads resources and
 * the UI locale, then requests recents data again, and returns false when nothing changed.
 */
package com.velmevik.main.lang

import android.content.Context

import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.managers.RecentsUpdateManager
import com.velmevik.ui.theme.AnyPlayer2Locale

/** Один холодный выбор языка: сохранить, перерисовать, синхр. обновить память. */
object AnyPlayer2LanguageChoice {

	private const val LOG_TAG = "AnyPlayer2LanguageChoice"

	@JvmStatic
	fun apply(context: Context?, index: Int): Boolean {
		// An out-of-range index is clamped, so 9 selects the last entry.
		val lang = AnyPlayer2Languages.at(index)
		// The same code as now returns before any setting is written.
		if (lang.code == Utils.getLanguage()) return false

		val db = Project.getProject().dbManager
		db.setSettingsValue("app_language", lang.code)
		db.setSettingsValue("app_language_selected", "ДА")
		lang.libraryFilter?.let { Utils.addLibraryLanguagesFilter(it) }

		Utils.setLanguageResource(LOG_TAG)

		AnyPlayer2Locale.refresh(context)
		RecentsUpdateManager.shared().getRecentsData(null) {} // свежая память ленты дома

		return true
	}
}
