/*
 * Renders a small, non-interactive picture of the channel layout into a FrameLayout. It clears the
 * existing children, asks SettingsChannelPreviewLayout for a list of rectangles, and adds one view
 * per rectangle through SettingsPreviewCanvas. Mode 1 produces a tile grid; every other mode
 * produces a list. Each rectangle gets a drawable chosen by its piece type and focus flag.
 */
package com.velmevik.ui.activities.main.settings.drawer;

import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import com.velmevik.R;
import com.velmevik.ui.activities.main.settings.ChannelsView;
import com.velmevik.ui.controls.AnyPlayer2Accessibility;

import java.util.List;

/**
 * Scaled, non-interactive channel-layout preview.
 *
 * <p>Mode 1 draws a tile grid; any other mode draws a list.
 */
public final class SettingsChannelPreview {

    /**
     * Static helpers only; the class cannot be instantiated.
     */
    private SettingsChannelPreview() {
    }

    /**
     * Applies the canvas decoration, which the six-argument overload does not. Draws at the
     * 220x124 reference size. The row count is estimated only in tile mode; the 1 passed in list
     * mode is ignored by list().
     */
    public static void render(FrameLayout parent, int mode, int columns) {
        SettingsPreviewCanvas.decorate(parent);
        int rows = mode == 1
                ? ChannelsView.estimatedRows(parent.getContext(), columns) : 1;
        render(parent, mode, columns, rows,
                SettingsChannelPreviewLayout.MINI_W,
                SettingsChannelPreviewLayout.MINI_H);
    }

    public static void render(FrameLayout parent, int mode, int columns, int rowsPerPage,
            float width, float height) {
        // Old children are removed first so that repeated renders do not stack views on top of
        // each other.
        AnyPlayer2Accessibility.removeAllViewsSafely(parent);
        if (mode == 1) {
            draw(parent, SettingsChannelPreviewLayout.tiles(
                    columns, rowsPerPage, width, height));
        } else {
            draw(parent, SettingsChannelPreviewLayout.list(width, height));
        }
    }

    /**
     * Adds views in the order the layout returns its parts.
     */
    private static void draw(FrameLayout parent,
            List<SettingsChannelPreviewLayout.Part> parts) {
        for (SettingsChannelPreviewLayout.Part part : parts) {
            SettingsPreviewCanvas.add(parent, part.left, part.top, part.width, part.height,
                    background(parent, part));
        }
    }

    /**
     * Only TILE and ROW parts can show the focus drawable. Tiles use surface_3 and rows surface_2;
     * marks, logos and text use a fixed 2dp radius.
     */
    private static GradientDrawable background(FrameLayout parent,
            SettingsChannelPreviewLayout.Part part) {
        switch (part.piece) {
            case TILE:
                return part.focused
                        ? SettingsPreviewCanvas.focus(
                                parent, SettingsChannelPreviewLayout.TILE_RADIUS)
                        : SettingsPreviewCanvas.fill(
                                parent, SettingsChannelPreviewLayout.TILE_RADIUS,
                                R.color.anyplayer2_surface_3);
            case ROW:
                return part.focused
                        ? SettingsPreviewCanvas.focus(
                                parent, SettingsChannelPreviewLayout.ROW_RADIUS)
                        : SettingsPreviewCanvas.fill(
                                parent, SettingsChannelPreviewLayout.ROW_RADIUS,
                                R.color.anyplayer2_surface_2);
            case MARK:
            case LOGO:
                return SettingsPreviewCanvas.fill(parent, 2f, R.color.anyplayer2_text_secondary);
            case NAME:
            case TEXT:
            // NAME, TEXT and any other piece share the disabled text colour.
            default:
                return SettingsPreviewCanvas.fill(parent, 2f, R.color.anyplayer2_text_disabled);
        }
    }

}
