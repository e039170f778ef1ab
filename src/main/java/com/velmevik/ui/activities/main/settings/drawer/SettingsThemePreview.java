/*
 * Redraws a mock panel into the given frame: it clears the frame, draws a panel in the theme's
 * panel colour, then draws the four ROWS entries with the first in the accent colour. Row height
 * and spacing grow with AnyPlayer2Theme.uiScale and label size with textScale. Labels follow the
 * theme typeface and are upper-cased when caps is on. Sizes pass through SettingsPreviewCanvas.px
 * before use.
 */
package com.velmevik.ui.activities.main.settings.drawer;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velmevik.R;
import com.velmevik.ui.controls.AnyPlayer2Accessibility;
import com.velmevik.ui.theme.AnyPlayer2Caps;
import com.velmevik.ui.theme.AnyPlayer2Theme;

/** Side preview of the Appearance page: a mock panel in the current scheme, font, scale and transparency. */
final class SettingsThemePreview {
    /**
     * Sizes in the units SettingsPreviewCanvas.px converts; only row height and step are
     * multiplied by the UI scale.
     */
    private static final float PAD = 12f, PANEL_W = 228f, ROW_H = 30f, ROW_STEP = 38f;
    private static final int[] ROWS = {R.string.anyplayer2_theme_row_color,
            R.string.anyplayer2_theme_row_ui_scale, R.string.anyplayer2_theme_row_text_scale,
            R.string.anyplayer2_theme_row_panel};
    private static final int FOCUS_ROW = 0;

    private SettingsThemePreview() { }

    static void render(FrameLayout frame) {
        // Clearing first keeps repeated renders from stacking views.
        AnyPlayer2Accessibility.removeAllViewsSafely(frame);
        SettingsPreviewCanvas.decorate(frame);
        float scale = AnyPlayer2Theme.uiScale();
        GradientDrawable panel = SettingsPreviewCanvas.fill(frame, 10f, R.color.anyplayer2_surface_1);
        panel.setColor(AnyPlayer2Theme.panelColor(frame.getContext().getColor(R.color.anyplayer2_surface_1)));
        // Example: scale 1 gives a height of 12 + 4 × 38 = 164; scale 1.25 gives 12 + 190 = 202.
        SettingsPreviewCanvas.add(frame, PAD, PAD, PANEL_W, PAD + ROWS.length * ROW_STEP * scale, panel);
        for (int row = 0; row < ROWS.length; row++) {
            boolean focused = row == FOCUS_ROW;
            // Example: row 2 at scale 1 starts at 12 + 6 + 76 = 94.
            float top = PAD + PAD / 2f + row * ROW_STEP * scale;
            GradientDrawable fill = SettingsPreviewCanvas.fill(frame, 6f, R.color.anyplayer2_surface_2);
            if (focused) {
                fill.setColor(AnyPlayer2Theme.accent());
            }
            // The fill starts at 18 and spans 216, while the label starts at 24 and spans 204, so
            // the text sits inset within its fill.
            SettingsPreviewCanvas.add(frame, PAD * 1.5f, top, PANEL_W - PAD, ROW_H * scale, fill);
            TextView label = new TextView(frame.getContext());
            String text = SettingsDrawerLabels.text(ROWS[row]);
            // toUpperCase without arguments uses the default locale.
            label.setText(AnyPlayer2Caps.isEnabled() ? text.toUpperCase() : text);
            label.setTypeface(AnyPlayer2Theme.typeface(frame.getContext()));
            // Example: a text scale of 1.2 gives 15.6 sp labels.
            label.setTextSize(13f * AnyPlayer2Theme.textScale());
            label.setTextColor(focused ? AnyPlayer2Theme.onAccent()
                    : frame.getContext().getColor(R.color.anyplayer2_text_primary));
            label.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    Math.round(SettingsPreviewCanvas.px(frame, PANEL_W - PAD * 2)),
                    Math.round(SettingsPreviewCanvas.px(frame, ROW_H * scale)));
            params.leftMargin = Math.round(SettingsPreviewCanvas.px(frame, PAD * 2));
            params.topMargin = Math.round(SettingsPreviewCanvas.px(frame, top));
            frame.addView(label, params);
        }
    }
}
