/*
 * Resolves the app's theme values from shared preferences and resources: the accent, on-accent and
 * container colors for the chosen scheme, UI and text scale, font and panel opacity. The three
 * scheme colors are cached in static fields and loaded lazily on first read; every other value is
 * read from preferences on each call, with out-of-range values replaced by defaults. Each setter
 * writes a preference and then calls invalidate, which clears the color cache and notifies
 * registered listeners. Reading the scheme first runs the legacy hue migration, so a stored legacy
 * custom scheme is remapped before use.
 */
package com.velmevik.ui.theme;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.Utils;
import com.velmevik.ui.activities.main.settings.drawer.ThemeColorChoices;

import java.util.concurrent.CopyOnWriteArrayList;

/** Single source of truth for AnyPlayer2 UI colors, scale, font and panel opacity. */
public final class AnyPlayer2Theme {

    public static final int FONT_ROBOTO = 0;
    public static final int FONT_MANROPE = 1;
    public static final int FONT_SYSTEM = 2;
    public static final int SCHEME_ANYPLAYER2 = 0;
    public static final int SCHEME_PURPLE = 1;
    public static final int SCHEME_BLUE = 2;
    public static final int SCHEME_EMERALD = 3;
    public static final int SCHEME_AMBER = 4;
    public static final int SCHEME_PINK = 5;
    public static final int COLOR_COUNT = ThemeColorChoices.COUNT;
    public static final String PREF_SCHEME = "anyplayer2_scheme";
    public static final String PREF_PANEL_TRANSPARENCY = "anyplayer2_panel_transparency";
    public static final String PREF_TEXT_SCALE = "anyplayer2_text_scale";
    public static final String PREF_UI_SCALE = "anyplayer2_ui_scale";
    public static final String PREF_FONT = "anyplayer2_font";
    private static final String PREF_COLOR_LIST_VERSION =
            "anyplayer2_color_list_version";
    private static final int DEFAULT_PANEL_TRANSPARENCY = 30;
    private static final int MAX_PANEL_TRANSPARENCY = 90;
    private static final int DEFAULT_SCALE_PERCENT = 100;

    /**
     * Colors of the current scheme, valid only while loaded is true.
     */
    private static int accent;
    private static int onAccent;
    private static int container;
    private static boolean loaded;
    /**
     * Copy-on-write so invalidate iterates a snapshot and a listener may add or remove listeners
     * while being notified.
     */
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Observer for theme changes that affect static-resource lookups. */
    public interface Listener {
        void onAnyPlayer2ThemeChanged();
    }

    private AnyPlayer2Theme() {
    }

    public static int accent() {
        ensureLoaded();
        return accent;
    }

    public static int onAccent() {
        ensureLoaded();
        return onAccent;
    }

    public static int container() {
        ensureLoaded();
        return container;
    }

    /**
     * Not tied to the scheme, so it is read from resources on every call instead of cached.
     */
    public static int onContainer() {
        return res().getColor(R.color.anyplayer2_on_container, null);
    }

    /**
     * Any stored value below 0 or at least COLOR_COUNT reads as SCHEME_ANYPLAYER2.
     */
    public static int scheme() {
        migrateCustomHueIfNeeded();
        int saved = Utils.getIntPref(PREF_SCHEME);
        return saved >= 0 && saved < COLOR_COUNT ? saved : SCHEME_ANYPLAYER2;
    }

    public static void setScheme(int scheme) {
        Utils.putIntPref(PREF_SCHEME,
                scheme >= 0 && scheme < COLOR_COUNT ? scheme : SCHEME_ANYPLAYER2);
        invalidate();
    }

    /**
     * A stored 150 gives 1.5; zero or a negative value gives the default 1.0.
     */
    public static float uiScale() {
        return percentPref(PREF_UI_SCALE) / 100f;
    }

    public static int uiScalePercent() {
        return percentPref(PREF_UI_SCALE);
    }

    /**
     * Stored without a range check; percentPref maps values of zero or less to 100 on read.
     */
    public static void setUiScalePercent(int percent) {
        Utils.putIntPref(PREF_UI_SCALE, percent);
        invalidate();
    }

    public static float textScale() {
        return AnyPlayer2ScalePolicy.multiplier(Utils.getIntPref(PREF_TEXT_SCALE));
    }

    public static int textScalePercent() {
        return AnyPlayer2ScalePolicy.percent(Utils.getIntPref(PREF_TEXT_SCALE));
    }

    public static void setTextScalePercent(int percent) {
        Utils.putIntPref(PREF_TEXT_SCALE, percent);
        invalidate();
    }

    /**
     * Values outside FONT_ROBOTO to FONT_SYSTEM read as Roboto, so setFont may store any int.
     */
    public static int font() {
        int saved = Utils.getIntPref(PREF_FONT);
        return saved < FONT_ROBOTO || saved > FONT_SYSTEM ? FONT_ROBOTO : saved;
    }

    public static void setFont(int font) {
        Utils.putIntPref(PREF_FONT, font);
        invalidate();
    }

    public static int fontResId() {
        return fontResId(font());
    }

    /**
     * Zero for FONT_SYSTEM means no font resource, which typeface turns into sans-serif; unknown
     * values fall to Roboto.
     */
    public static int fontResId(int font) {
        switch (font) {
            case FONT_MANROPE:
                return R.font.manrope;
            case FONT_SYSTEM:
                return 0;
            case FONT_ROBOTO:
            default:
                return R.font.roboto_regular;
        }
    }

    /**
     * The preference holds the percent plus one, so a chosen 0 percent is stored as 1 and kept
     * apart from a stored 0. Stored 31 gives 30; stored 95 gives 94, above the 90 limit, so the
     * default 30 is returned.
     */
    public static int panelTransparencyPercent() {
        int saved = Utils.getIntPref(PREF_PANEL_TRANSPARENCY);
        if (saved <= 0) return DEFAULT_PANEL_TRANSPARENCY;
        int percent = saved - 1;
        return percent <= MAX_PANEL_TRANSPARENCY ? percent : DEFAULT_PANEL_TRANSPARENCY;
    }

    /**
     * Values outside 0 to 90 are stored as the default 30, then offset by one.
     */
    public static void setPanelTransparencyPercent(int percent) {
        int safePercent = percent >= 0 && percent <= MAX_PANEL_TRANSPARENCY
                ? percent : DEFAULT_PANEL_TRANSPARENCY;
        Utils.putIntPref(PREF_PANEL_TRANSPARENCY, safePercent + 1);
        invalidate();
    }

    /**
     * Only alpha changes: at 30 percent transparency the opacity is 0.7, so an alpha of 200
     * becomes 140 while red, green and blue stay the same.
     */
    public static int panelColor(int color) {
        int alpha = Math.round(Color.alpha(color) * panelOpacity());
        return Color.argb(Math.max(0, Math.min(255, alpha)),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    private static float panelOpacity() {
        float transparency = panelTransparencyPercent();
        return Math.max(0f, Math.min(1f, (100f - transparency) / 100f));
    }

    /**
     * The system font and a null result from the font loader both fall back to sans-serif.
     */
    public static Typeface typeface(Context context, int font) {
        int resId = fontResId(font);
        if (resId == 0) return Typeface.SANS_SERIF;
        Typeface typeface = ResourcesCompat.getFont(context, resId);
        return typeface != null ? typeface : Typeface.SANS_SERIF;
    }

    public static Typeface typeface(Context context) {
        return typeface(context, font());
    }

    public static int sidePanelWidthPx() {
        return Math.round(res().getDimension(R.dimen.anyplayer2_side_panel_w));
    }

    public static int settingsPanelWidthPx() {
        return Math.round(res().getDimension(R.dimen.anyplayer2_settings_panel_w));
    }

    /**
     * Null and already-registered listeners are ignored; the static list keeps each listener until
     * removeListener is called.
     */
    public static void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run synchronously on the caller's thread; the colors are reloaded lazily on the
     * next accent, onAccent or container call.
     */
    public static void invalidate() {
        loaded = false;
        for (Listener listener : listeners) listener.onAnyPlayer2ThemeChanged();
    }

    private static void ensureLoaded() {
        if (loaded) return;
        load();
    }

    /**
     * Rechecks loaded under the class lock so concurrent first reads load once. Reading scheme
     * here can also write the migrated scheme and version preferences.
     */
    private static synchronized void load() {
        if (loaded) return;
        Resources resources = res();
        int selectedScheme = scheme();
        accent = colorFromArray(resources, R.array.anyplayer2_scheme_accents,
                selectedScheme, R.color.anyplayer2_accent);
        onAccent = colorFromArray(resources, R.array.anyplayer2_scheme_on_accents,
                selectedScheme, R.color.anyplayer2_on_accent);
        container = colorFromArray(resources, R.array.anyplayer2_scheme_containers,
                selectedScheme, R.color.anyplayer2_container);
        loaded = true;
    }

    /**
     * An index outside the array uses entry 0, and an entry that holds no color yields the
     * fallback color resource. The finally block recycles the TypedArray even when a lookup
     * throws.
     */
    private static int colorFromArray(Resources resources, int arrayRes, int selected, int fallbackRes) {
        TypedArray colors = resources.obtainTypedArray(arrayRes);
        try {
            int safeSelected = selected >= 0 && selected < colors.length() ? selected : 0;
            return colors.getColor(safeSelected, resources.getColor(fallbackRes, null));
        } finally {
            colors.recycle();
        }
    }

    /**
     * Writes only the values that changed; once the version preference is current, migrate returns
     * the stored values and nothing is written.
     */
    private static void migrateCustomHueIfNeeded() {
        int version = Utils.getIntPref(PREF_COLOR_LIST_VERSION);
        int storedScheme = Utils.getIntPref(PREF_SCHEME);
        int legacyHue = Utils.getIntPref(LegacyCustomHueMigration.LEGACY_CUSTOM_HUE_PREFERENCE);
        LegacyCustomHueMigration.Result result = LegacyCustomHueMigration.migrate(
                version, storedScheme, legacyHue);
        if (result.scheme != storedScheme) {
            Utils.putIntPref(PREF_SCHEME, result.scheme);
        }
        if (result.version != version) {
            Utils.putIntPref(PREF_COLOR_LIST_VERSION, result.version);
        }
    }

    private static int percentPref(String preference) {
        int saved = Utils.getIntPref(preference);
        return saved <= 0 ? DEFAULT_SCALE_PERCENT : saved;
    }

    /**
     * Resources come from the application context, not an activity.
     */
    private static Resources res() {
        return IPTVApplication.getAppContext().getResources();
    }
}
