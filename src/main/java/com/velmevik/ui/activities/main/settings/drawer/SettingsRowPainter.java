package com.velmevik.ui.activities.main.settings.drawer;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.velmevik.R;
import com.velmevik.main.Utils;
import com.velmevik.ui.theme.AnyPlayer2Motion;
import com.velmevik.ui.theme.AnyPlayer2Theme;

/**
 * Покраска строки выезжающей панели по состоянию фокуса и выбора.
 */
final class SettingsRowPainter {

    /** Радиус фона строки, dp. */
    private static final int RADIUS_DP = 12;

    /** Толщина контура выбранной строки, dp. */
    private static final int STROKE_DP = 2;

    private SettingsRowPainter() {
    }

    static void paint(View view, boolean focused) {
        paint(view, focused, false);
    }

    /**
     * @param selected строка выбрана: без фокуса она получает заливку
     * контейнера и контур акцентом
     */
    static void paint(View view, boolean focused, boolean selected) {
        // A null view is a no-op.
        if (view == null) {
            return;
        }

        final GradientDrawable background = new GradientDrawable();
        // Focus wins over selection. A selected row without focus gets the container fill and a 2
        // dp accent outline, and any other row stays transparent.
        background.setColor(focused ? AnyPlayer2Theme.accent()
                : selected ? AnyPlayer2Theme.container() : Color.TRANSPARENT);
        if (!focused && selected) {
            background.setStroke(dp(STROKE_DP), AnyPlayer2Theme.accent());
        }
        background.setCornerRadius(dp(RADIUS_DP));
        view.setBackground(background);

        // В фокусе текст читается цветом onAccent поверх акцентной заливки.
        final int primary = focused ? AnyPlayer2Theme.onAccent()
                : Utils.getColor(R.color.anyplayer2_text_primary);
        final int secondary = focused ? AnyPlayer2Theme.onAccent()
                : Utils.getColor(R.color.anyplayer2_text_tertiary);

        // Icon and chevron never scroll; only label and value may run as a marquee.
        tint(view, R.id.iconTv_SettingsDrawerRow, primary, false, false);
        tint(view, R.id.labelTv_SettingsDrawerRow, primary, true, focused);
        tint(view, R.id.valueTv_SettingsDrawerRow, secondary, true, focused);
        tint(view, R.id.chevronTv_SettingsDrawerRow, primary, false, false);
    }

    /**
     * Цвет отметки выбора по состоянию строки.
     */
    static int markColor(boolean focused, boolean selected, int onAccent,
            int accent, int primary) {
        // Uses the same precedence as paint: focus, then selection, then plain.
        return focused ? onAccent : selected ? accent : primary;
    }

    private static void tint(View root, int subViewId, int color,
            boolean marquee, boolean focused) {
        // A missing or non-TextView child is skipped, so rows without an icon or chevron still
        // paint.
        final View candidate = root.findViewById(subViewId);
        if (!(candidate instanceof TextView)) {
            return;
        }

        ((TextView) candidate).setTextColor(color);
        // Бегущая строка только в фокусе и при включённой анимации.
        if (marquee) {
            // TextView runs its marquee only while selected; the flag is cleared whenever the row
            // loses focus or motion is off.
            candidate.setSelected(focused && AnyPlayer2Motion.isEnabled());
        }
    }

    private static int dp(int value) {
        return Utils.dpToPixels(value);
    }
}
