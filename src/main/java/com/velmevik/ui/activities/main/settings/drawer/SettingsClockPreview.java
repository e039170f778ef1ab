/*
 * Draws a mock TV screen into a FrameLayout and, unless the resolved corner is off, a sample clock
 * in one of four corners. render clears the frame and adds the screen shapes. It then picks the
 * corner, size and background from the cursor's section and focused index, or from saved
 * ClockSettings, and adds the clock last so it draws on top. All geometry is in design dp for a
 * 420 dp-wide canvas, shrunk to the frame by canvasScale.
 */
package com.velmevik.ui.activities.main.settings.drawer;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velmevik.R;
import com.velmevik.ui.activities.main.settings.ClockAppearanceRule;
import com.velmevik.ui.activities.main.settings.ClockSettings;
import com.velmevik.ui.controls.AnyPlayer2Accessibility;

/** Schematic TV screen with a real corner-positioned clock. */
final class SettingsClockPreview {
    private static final float FRAME_LEFT = 14f, FRAME_TOP = 40f, FRAME_W = 392f, FRAME_H = 220f;
    /**
     * Clock box and text size at multiplier 1; addClock scales all three by
     * ClockAppearanceRule.sizeMultiplier.
     */
    private static final float BASE_W = 38f, BASE_H = 14f, BASE_TEXT_SP = 10f;
    private SettingsClockPreview() { }

    static void render(
            FrameLayout frame, int selectedSection, int focusedIndex
    ) {
        // Clearing first lets render be called on every cursor move: each call rebuilds the whole
        // mockup instead of stacking views.
        AnyPlayer2Accessibility.removeAllViewsSafely(frame);
        add(frame, FRAME_LEFT, FRAME_TOP, FRAME_W, FRAME_H,
                fill(frame, 8f, R.color.anyplayer2_bg));
        add(frame, 24f, 208f, 372f, 42f,
                fill(frame, 6f, R.color.anyplayer2_surface_2));
        add(frame, 32f, 216f, 196f, 7f,
                fill(frame, 3f, R.color.anyplayer2_text_secondary));
        add(frame, 32f, 229f, 352f, 4f,
                fill(frame, 2f, R.color.anyplayer2_outline_subtle));
        // Sections: 0 corner, 1 library corner, 2 library size, 3 library background.
        int corner = SettingsClockPreviewRule.previewCorner(
                selectedSection, focusedIndex,
                ClockSettings.selectedIndex(
                        0
                ),
                0,
                1
        );
        // On size or background (sections 2 or 3) an off corner (4 or more) falls back to the
        // saved library corner if it is 0..3, else corner 3, so appearance changes stay visible.
        int sampleCorner = SettingsClockPreviewRule.sampleCorner(corner,
                ClockSettings.selectedIndex(
                        1
                ),
                selectedSection == 2
                        || selectedSection
                        == 3
        );
        if (sampleCorner < SettingsClockPreviewRule.CORNER_OFF) {
            String size = valueUnderCursor(
                    2,
                    selectedSection, focusedIndex
            );
            String background = valueUnderCursor(
                    3,
                    selectedSection, focusedIndex
            );
            addClock(frame, sampleCorner, size, background);
        }
    }

    /**
     * Uses the focused index when the cursor sits in this group's section, otherwise the saved
     * index; an out-of-range index falls back to option 0, so the group needs at least one option.
     */
    private static String valueUnderCursor(
            int group, int section, int index
    ) {
        ClockSettings.Option[] options = ClockSettings.options(group);
        int selected = section == group ? index : ClockSettings.selectedIndex(group);
        if (selected < 0 || selected >= options.length) selected = 0;
        return options[selected].getValue();
    }

    private static void addClock(
            FrameLayout frame, int corner, String size, String background
    ) {
        float scale = ClockAppearanceRule.sizeMultiplier(size);
        TextView clock = new TextView(frame.getContext());
        clock.setText("19:42");
        clock.setTextColor(textColor(frame, background));
        // Text shrinks with the canvas scale as well as the size multiplier, matching the box,
        // whose dp() call applies the same canvas scale.
        clock.setTextSize(BASE_TEXT_SP * scale * canvasScale(frame));
        clock.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        clock.setGravity(Gravity.CENTER);
        clock.setBackground(ClockAppearanceRule.hasPlate(background)
                ? frame.getContext().getDrawable(plateDrawable(background))
                : null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                dp(frame, BASE_W * scale),
                dp(frame, BASE_H * scale)
        );
        // Corner codes: 0 top-left, 1 bottom-left, 2 top-right, 3 bottom-right.
        boolean left = corner == 0 || corner == 1;
        boolean top = corner == 0 || corner == 2;
        // Keeps the right edge at 398 design dp for any scale: at 1.5 the box is 57 wide and
        // starts at 360 - 19 = 341.
        float anchorLeft = 360f - (scale - 1f) * BASE_W;
        params.leftMargin = dp(frame, left ? 20f : anchorLeft);
        params.topMargin = dp(frame, top ? 50f : 194f);
        frame.addView(clock, params);
    }

    /**
     * Styles 2 and 3 get their own text colours; every other style uses clock_white1.
     */
    private static int textColor(FrameLayout frame, String background) {
        int colorRes;
        switch (ClockAppearanceRule.background(background)) {
            case 2: colorRes = R.color.clock_white3; break;
            case 3: colorRes = R.color.clock_white4; break;
            default: colorRes = R.color.clock_white1; break;
        }
        return frame.getContext().getColor(colorRes);
    }

    private static int plateDrawable(String background) {
        return ClockAppearanceRule.background(background) == 1
                ? R.drawable.bg_clock2
                : R.drawable.bg_clock1;
    }

    private static void add(
            FrameLayout frame, float leftDp, float topDp, float widthDp, float heightDp,
            GradientDrawable background
    ) {
        View view = new View(frame.getContext());
        view.setBackground(background);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(frame, widthDp),
                dp(frame, heightDp));
        params.leftMargin = dp(frame, leftDp);
        params.topMargin = dp(frame, topDp);
        frame.addView(view, params);
    }

    private static GradientDrawable fill(View view, float radiusDp, int colorRes) {
        return fillColor(view, radiusDp, view.getContext().getColor(colorRes));
    }

    private static GradientDrawable fillColor(View view, float radiusDp, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(view, radiusDp));
        return drawable;
    }

    /**
     * Converts design dp to pixels including the canvas shrink; at density 2 with a 630 px frame
     * the factor is 2 * 0.75, so 20 dp gives 30 px.
     */
    private static int dp(View view, float value) {
        return Math.round(view.getResources().getDisplayMetrics().density * value
                * canvasScale(view));
    }

    /**
     * Frame width over the 420 dp design width, capped at 1 so the mockup never grows; before
     * layout the width is 0 and the scale stays 1.
     */
    private static float canvasScale(View view) {
        return view.getWidth() > 0 ? Math.min(1f, view.getWidth()
                / (420f * view.getResources().getDisplayMetrics().density)) : 1f;
    }
}
