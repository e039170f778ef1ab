/*
 * Draws a small placeholder of the library layout into a FrameLayout: mode 1 gives a poster grid,
 * any other mode a two-column list. render clears the frame and lets SettingsPreviewCanvas
 * decorate it. It then adds one rounded rectangle view per shape through thin wrappers around
 * SettingsPreviewCanvas. One fixed element is drawn with the focus style so the preview shows a
 * selection.
 */
package com.velmevik.ui.activities.main.settings.drawer;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.velmevik.R;
import com.velmevik.ui.controls.AnyPlayer2Accessibility;

/** Schematic Posters/List mockup with real rounded shapes. */
final class SettingsLibraryPreview {
    /**
     * Each poster is centred in a 39.2 dp cell that repeats every 42.2 dp across and 58 dp down.
     */
    private static final float PAD = 6f, CELL_W = 39.2f, CELL_STEP_X = 42.2f, CELL_STEP_Y = 58f;
    private static final float POSTER_W = 28.066666f, POSTER_H = 42.1f, POSTER_RADIUS = 2f;
    // Poster title skeleton width relative to the poster width.
    private static final float NAME_RATIO = 0.8596939f;
    private static final float NAME_TOP = 45.4f, NAME_H = 3f;
    /**
     * Five columns by two rows gives ten posters; index 0, the top-left one, is drawn focused.
     */
    private static final int POSTER_COLUMNS = 5, POSTER_ROWS = 2, TILE_FOCUS_INDEX = 0;
    /**
     * The right column starts 10 dp after the left column's width, so with the 6 dp pad it begins
     * 4 dp past the left rows' end (95.8 to 99.8).
     */
    private static final float LEFT_W = 89.8f, RIGHT_W = 114.2f, ROW_H = 9f, ROW_STEP = 12f;
    private static final float LEFT_TEXT_X = 17f, LEFT_TEXT_W = 59.8f, RIGHT_X = LEFT_W + 10f;
    private static final float RIGHT_TEXT_X = RIGHT_X + 3f, RIGHT_TEXT_W = 82.3f;
    private static final float ROW_RADIUS = 3f, MARK_X = 8f, MARK_W = 4f, MARK_H = 6f;
    private static final float MARK_TOP = 1.5f, TEXT_TOP = 3.5f;
    private static final int LIST_ROWS = 9, LIST_FOCUS_ROW = 1;
    private SettingsLibraryPreview() { }

    static void render(FrameLayout frame, int mode) {
        AnyPlayer2Accessibility.removeAllViewsSafely(frame);
        SettingsPreviewCanvas.decorate(frame);
        if (mode == 1) addTiles(frame);
        else addList(frame);
    }

    private static void addTiles(FrameLayout frame) {
        // Title width is about 24.13 dp, leaving an inset of about 1.97 dp on each side.
        float nameW = POSTER_W * NAME_RATIO;
        // Centre the title skeleton under the poster.
        float nameInset = (POSTER_W - nameW) / 2f;
        for (int row = 0; row < POSTER_ROWS; row++) {
            float top = PAD + row * CELL_STEP_Y;
            for (int col = 0; col < POSTER_COLUMNS; col++) {
                // Column 4 starts at 6 + 168.8 + 5.57 = 180.37 dp and ends near 208.4 dp.
                float left = PAD + col * CELL_STEP_X + ((CELL_W - POSTER_W) / 2f);
                // Row-major index, so only row 0, column 0 matches the focus index.
                boolean focused = row * POSTER_COLUMNS + col == TILE_FOCUS_INDEX;
                add(frame, left, top, POSTER_W, POSTER_H, focused
                        ? focus(frame, POSTER_RADIUS)
                        : fill(frame, POSTER_RADIUS, R.color.anyplayer2_surface_3));
                add(frame, left + nameInset, top + NAME_TOP, nameW, NAME_H, fill(frame,
                        POSTER_RADIUS, R.color.anyplayer2_text_disabled));
            }
        }
    }

    private static void addList(FrameLayout frame) {
        // Nine rows spaced 12 dp apart; the last starts at 102 dp and ends at 111 dp.
        for (int row = 0; row < LIST_ROWS; row++) {
            float top = PAD + row * ROW_STEP;
            // Only the left cell of row 1 is focused; each row also gets a small mark and a text
            // bar inside that cell.
            add(frame, PAD, top, LEFT_W, ROW_H, row == LIST_FOCUS_ROW
                    ? focus(frame, ROW_RADIUS)
                    : fill(frame, ROW_RADIUS, R.color.anyplayer2_surface_2));
            add(frame, MARK_X, top + MARK_TOP, MARK_W, MARK_H, fill(frame, 2f,
                    R.color.anyplayer2_text_secondary));
            add(frame, LEFT_TEXT_X, top + TEXT_TOP, LEFT_TEXT_W, 3f, fill(frame, 2f,
                    R.color.anyplayer2_text_disabled));
            add(frame, RIGHT_X, top, RIGHT_W, ROW_H, fill(frame, ROW_RADIUS,
                    R.color.anyplayer2_surface_2));
            add(frame, RIGHT_TEXT_X, top + TEXT_TOP, RIGHT_TEXT_W, 3f, fill(frame, 2f,
                    R.color.anyplayer2_text_disabled));
        }
    }

    private static void add(FrameLayout frame, float leftDp, float topDp, float widthDp,
                            float heightDp, GradientDrawable background) {
        SettingsPreviewCanvas.add(frame, leftDp, topDp, widthDp, heightDp, background);
    }

    private static GradientDrawable fill(View view, float radiusDp, int colorRes) {
        return SettingsPreviewCanvas.fill(view, radiusDp, colorRes);
    }

    private static GradientDrawable focus(View view, float radiusDp) {
        return SettingsPreviewCanvas.focus(view, radiusDp);
    }
}
