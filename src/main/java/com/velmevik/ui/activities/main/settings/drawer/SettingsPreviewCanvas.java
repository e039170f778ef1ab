package com.velmevik.ui.activities.main.settings.drawer;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.velmevik.R;
import com.velmevik.ui.theme.AnyPlayer2Theme;

/**
 * Общие фигуры превью настроек: фон холста, скруглённые прямоугольники
 * и обводка фокуса акцентом темы.
 */
final class SettingsPreviewCanvas {

    /** Радиус экрана-холста, dp. */
    private static final float MINI_RADIUS = 8f;

    /** Окантовка экрана-холста, dp. */
    private static final float MINI_STROKE = 1f;

    /** Окантовка фокуса любого превью, dp. */
    private static final float FOCUS_STROKE = 1.5f;

    /** Полупрозрачность акцентной заливки под окантовкой фокуса. */
    private static final int FOCUS_ALPHA = 77;

    private SettingsPreviewCanvas() {
    }

    /**
     * Кладёт фон экрана-холста: карточка закруглена, окантовка тонкая.
     */
    static void decorate(FrameLayout frame) {
        // Builds a new drawable on every call, so frames never share one background.
        final GradientDrawable mini = new GradientDrawable();
        mini.setColor(frame.getContext().getColor(R.color.anyplayer2_bg));
        mini.setCornerRadius(px(frame, MINI_RADIUS));
        mini.setStroke(Math.round(px(frame, MINI_STROKE)),
                frame.getContext().getColor(R.color.anyplayer2_outline_subtle));
        frame.setBackground(mini);
    }

    /** Добавляет фигуру на холст; координаты и размеры в dp. */
    static void add(FrameLayout frame, float leftDp, float topDp,
            float widthDp, float heightDp, GradientDrawable background) {
        final View shape = new View(frame.getContext());
        shape.setBackground(background);
        // Width and height are clamped to at least 1 px, so a shape that rounds below half a pixel
        // still shows; margins are not clamped and may round to 0.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.max(1, Math.round(px(frame, widthDp))),
                Math.max(1, Math.round(px(frame, heightDp))));
        params.leftMargin = Math.round(px(frame, leftDp));
        params.topMargin = Math.round(px(frame, topDp));
        frame.addView(shape, params);
    }

    /**
     * Скруглённая заливка одним цветом.
     *
     * @param colorRes ресурс цвета заливки
     */
    static GradientDrawable fill(View view, float radiusDp, int colorRes) {
        final GradientDrawable shape = new GradientDrawable();
        shape.setColor(view.getContext().getColor(colorRes));
        shape.setCornerRadius(px(view, radiusDp));
        return shape;
    }

    /**
     * Заливка + обводка акцентом текущей темы.
     */
    static GradientDrawable focus(View view, float radiusDp) {
        final int accent = AnyPlayer2Theme.accent();
        final GradientDrawable shape = new GradientDrawable();
        // Keeps the accent's RGB and replaces its alpha with 77 of 255, about 30%; for example,
        // 0xFF2196F3 becomes 0x4D2196F3.
        shape.setColor((accent & 0x00FFFFFF) | (FOCUS_ALPHA << 24));
        shape.setCornerRadius(px(view, radiusDp));
        // At density 1.0, 1.5 dp rounds to 2 px; the clamp keeps the outline at least 1 px on low
        // densities.
        shape.setStroke(Math.max(1, Math.round(px(view, FOCUS_STROKE))), accent);
        return shape;
    }

    /** Переводит dp в пиксели плотности дисплея. */
    static float px(View view, float dp) {
        // Returns unrounded pixels and callers round; for example, 8 dp at density 2.0 gives 16
        // px.
        return dp * view.getResources().getDisplayMetrics().density;
    }
}
