/*
 * Computes the rectangles of the channel-layout preview as plain numbers. tiles() divides the
 * frame into a padded grid, with one focused tile and a logo and name bar inside each tile. list()
 * stacks fixed-height rows at a 12dp step, each with a left and a right block. No Android types
 * are involved; SettingsChannelPreview turns the returned Part list into views.
 */
package com.velmevik.ui.activities.main.settings.drawer;

import java.util.ArrayList;
import java.util.List;

/** Pure geometry for the channel-layout preview, in dp of a 220x124 frame. */
final class SettingsChannelPreviewLayout {
    /**
     * Reference frame size. list() scales horizontal values by width / MINI_W, and tiles() fits
     * the grid to the width and height it is given.
     */
    static final float MINI_W = 220f;
    static final float MINI_H = 124f;
    static final float MINI_RADIUS = 8f;
    static final float MINI_STROKE = 1f;
    static final float PAD = 6f;
    static final float ROW_H = 9f;
    static final float ROW_STEP = 12f;
    static final float TILE_GAP = 2.95f;
    static final float TILE_RADIUS = 3f;
    static final float ROW_RADIUS = 3f;
    static final float MARK_X = 8f;
    static final float MARK_TOP = 1.5f;
    static final float MARK_SIDE = 6f;
    static final float MARK_RADIUS = 2f;
    static final float TEXT_TOP = 3.5f;
    static final float LEFT_W = 89.8f;
    static final float LEFT_TEXT_X = 17f;
    static final float LEFT_TEXT_W = 59.8f;
    static final float RIGHT_X = 99.8f;
    static final float RIGHT_W = 114.2f;
    static final float RIGHT_TEXT_X = 102.8f;
    static final float RIGHT_TEXT_W = 82.3f;
    /**
     * Logo and name sizes and offsets are these fractions of the tile's width or height, so they
     * grow and shrink with the tile.
     */
    static final float LOGO_W_RATIO = 0.51863354f;
    static final float LOGO_H_RATIO = 0.41860467f;
    static final float LOGO_TOP_RATIO = 0.13953489f;
    static final float NAME_W_RATIO = 0.79813665f;
    static final float NAME_TOP_RATIO = 0.65891474f;
    static final float NAME_H = 3f;
    /**
     * Upper bound applied by rowsInFrame to the tile grid.
     */
    static final int MAX_ROWS = 8;

    /**
     * Row-major index 0, so the top-left tile is drawn focused.
     */
    static final int TILE_FOCUS_INDEX = 0;
    static final int LIST_ROWS = 9;
    /**
     * The second list row, index 1, is the one drawn focused.
     */
    static final int LIST_FOCUS_ROW = 1;

    /**
     * One rectangle in dp, relative to the frame's top-left corner.
     */
    static final class Part {
        final Piece piece;
        final float left;
        final float top;
        final float width;
        final float height;
        final boolean focused;

        Part(Piece piece, float left, float top, float width, float height, boolean focused) {
            this.piece = piece;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.focused = focused;
        }
    }

    enum Piece {
        TILE,
        LOGO,
        NAME,
        ROW,
        MARK,
        TEXT,
    }

    private SettingsChannelPreviewLayout() { }

    /**
     * Clamps to the range 1..8: 0 becomes 1 and 12 becomes 8, so a tile height is never computed
     * for zero rows.
     */
    static int rowsInFrame(int rows) {
        return Math.max(1, Math.min(rows, MAX_ROWS));
    }

    static float tileWidth(int columns) {
        return tileWidth(columns, MINI_W);
    }

    /**
     * Subtracts both side pads and the gaps between columns, then splits the rest evenly. For
     * example, 4 columns at width 220 gives (220 - 12 - 3 * 2.95) / 4 ≈ 49.79. columns must be at
     * least 1; 0 gives a non-finite width.
     */
    static float tileWidth(int columns, float width) {
        return (width - PAD * 2f - (columns - 1) * TILE_GAP) / columns;
    }

    static float tileHeight(int rows) {
        return tileHeight(rows, MINI_H);
    }

    /**
     * Same split applied vertically: 3 rows at height 124 gives (124 - 12 - 5.9) / 3 ≈ 35.37.
     */
    static float tileHeight(int rows, float height) {
        return (height - PAD * 2f - (rows - 1) * TILE_GAP) / rows;
    }

    /**
     * Counts how many 12dp steps fit inside the padding, with a minimum of 1. Height 124 gives
     * floor(112 / 12) = 9.
     */
    static int listRows(float height) {
        return Math.max(1, (int) Math.floor((height - PAD * 2f) / ROW_STEP));
    }

    static List<Part> tiles(int columns, int visibleRows) {
        return tiles(columns, visibleRows, MINI_W, MINI_H);
    }

    /**
     * Only the row count is clamped; columns are used as given. Each cell adds three parts (TILE,
     * then LOGO, then NAME), so the list holds 3 * rows * columns parts. The logo and name bar are
     * centred horizontally within the tile.
     */
    static List<Part> tiles(int columns, int visibleRows, float width, float height) {
        int rows = rowsInFrame(visibleRows);
        float tileW = tileWidth(columns, width);
        float tileH = tileHeight(rows, height);
        float logoW = tileW * LOGO_W_RATIO;
        float logoH = tileH * LOGO_H_RATIO;
        float nameW = tileW * NAME_W_RATIO;
        List<Part> parts = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            float top = PAD + row * (tileH + TILE_GAP);
            for (int col = 0; col < columns; col++) {
                // For 4 columns at width 220, column 1 starts at 6 + 49.79 + 2.95 ≈ 58.74.
                float left = PAD + col * (tileW + TILE_GAP);
                boolean focused = row * columns + col == TILE_FOCUS_INDEX;
                parts.add(new Part(Piece.TILE, left, top, tileW, tileH, focused));
                parts.add(new Part(Piece.LOGO, left + (tileW - logoW) / 2f,
                        top + LOGO_TOP_RATIO * tileH, logoW, logoH, false));
                parts.add(new Part(Piece.NAME, left + (tileW - nameW) / 2f,
                        top + NAME_TOP_RATIO * tileH, nameW, NAME_H, false));
            }
        }
        return parts;
    }

    static List<Part> list() {
        return list(MINI_W, MINI_H);
    }

    static List<Part> list(float width, float height) {
        // Only x positions and most widths are scaled. Tops, ROW_H, NAME_H and the square
        // MARK_SIDE stay in reference dp, so a wider frame stretches the rows sideways but keeps
        // their height and spacing.
        float scale = width / MINI_W;
        int rows = listRows(height);
        List<Part> parts = new ArrayList<>();
        // Each row adds five parts: the left block, its mark, its text, the right block and its
        // text. At width 440 the scale is 2, so the left block starts at x = 12 and is 179.6 wide.
        for (int i = 0; i < rows; i++) {
            float top = PAD + i * ROW_STEP;
            parts.add(new Part(Piece.ROW, PAD * scale, top, LEFT_W * scale, ROW_H,
                    i == LIST_FOCUS_ROW));
            parts.add(new Part(Piece.MARK, MARK_X * scale, top + MARK_TOP,
                    MARK_SIDE, MARK_SIDE, false));
            parts.add(new Part(Piece.TEXT, LEFT_TEXT_X * scale, top + TEXT_TOP,
                    LEFT_TEXT_W * scale, NAME_H, false));
            parts.add(new Part(Piece.ROW, RIGHT_X * scale, top, RIGHT_W * scale, ROW_H, false));
            parts.add(new Part(Piece.TEXT, RIGHT_TEXT_X * scale, top + TEXT_TOP,
                    RIGHT_TEXT_W * scale, NAME_H, false));
        }
        return parts;
    }
}
