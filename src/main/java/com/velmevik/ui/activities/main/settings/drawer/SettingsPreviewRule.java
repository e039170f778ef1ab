/*
 * Decides, for screens under the theme root, which preview a screen shows and whether its value is
 * applied as the cursor moves. Both tables are built once when the class loads and are wrapped as
 * unmodifiable, so callers cannot change them. previewOf lets the table override the catalog's
 * declared preview, and appliesOnCursor answers set membership.
 */
package com.velmevik.ui.activities.main.settings.drawer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Правила превью экранов темы: какое превью показывает экран и какие
 * экраны применяют значение на курсоре.
 */
final class SettingsPreviewRule {

	/** Идентификатор корневого экрана темы. */
	static final String THEME = "application/theme";

	/**
	 * Превью экранов темы; перекрывает превью, заявленное каталогом.
	 */
	private static final Map<String, SettingsCatalog.Screen.Preview>
			THEME_PREVIEWS = themePreviews();

	/**
	 * Экраны, значение которых применяется на курсоре.
	 */
	private static final Set<String> LIVE_ON_CURSOR = liveOnCursor();

	private SettingsPreviewRule() {
	}

	private static Map<String, SettingsCatalog.Screen.Preview> themePreviews() {
		final Map<String, SettingsCatalog.Screen.Preview> previews =
				new HashMap<>();
		// NONE entries still override the declared preview, because only a missing entry falls
		// back; previewOf(THEME + "/motion", THEME_SWATCHES) returns NONE.
		previews.put(THEME, SettingsCatalog.Screen.Preview.NONE);
		previews.put(THEME + "/scheme",
				SettingsCatalog.Screen.Preview.THEME_SWATCHES);
		previews.put(THEME + "/ui_scale",
				SettingsCatalog.Screen.Preview.THEME_SWATCHES);
		previews.put(THEME + "/text_scale",
				SettingsCatalog.Screen.Preview.THEME_SWATCHES);
		previews.put(THEME + "/panel",
				SettingsCatalog.Screen.Preview.THEME_SWATCHES);
		previews.put(THEME + "/font",
				SettingsCatalog.Screen.Preview.THEME_SWATCHES);
		previews.put(THEME + "/caps",
				SettingsCatalog.Screen.Preview.THEME_SWATCHES);
		previews.put(THEME + "/motion",
				SettingsCatalog.Screen.Preview.NONE);
		return Collections.unmodifiableMap(previews);
	}

	/**
	 * The scheme and motion screens are left out, so appliesOnCursor is false for them even though
	 * scheme shows swatches.
	 */
	private static Set<String> liveOnCursor() {
		final Set<String> live = new HashSet<>();
		live.add(THEME + "/ui_scale");
		live.add(THEME + "/text_scale");
		live.add(THEME + "/panel");
		live.add(THEME + "/font");
		live.add(THEME + "/caps");
		return Collections.unmodifiableSet(live);
	}

	/** Превью экрана: правило побеждает заявку каталога. */
	static SettingsCatalog.Screen.Preview previewOf(String screenId,
			SettingsCatalog.Screen.Preview declared) {
		// A null id skips the lookup and is treated like an unlisted screen.
		final SettingsCatalog.Screen.Preview affected =
				screenId == null ? null : THEME_PREVIEWS.get(screenId);
		// For an unlisted id such as "application/other", the catalog's declared preview is
		// returned unchanged, including a null one.
		return affected != null ? affected : declared;
	}

	/**
	 * Значение экрана применяется на курсоре.
	 */
	static boolean appliesOnCursor(String screenId) {
		return screenId != null && LIVE_ON_CURSOR.contains(screenId);
	}
}
