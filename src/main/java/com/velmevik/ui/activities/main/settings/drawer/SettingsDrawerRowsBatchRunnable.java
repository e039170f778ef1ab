/*
 * Holds a controller, the screen being built, a typeface, an inflater and a row/column pair, and
 * on run() passes them unchanged to the controller's renderRowsBatch. One part of the row build
 * can therefore be posted and run later.
 */
package com.velmevik.ui.activities.main.settings.drawer;

import android.graphics.Typeface;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;

/** One deferred batch of the drawer's row build. */
public final class SettingsDrawerRowsBatchRunnable implements Runnable {
    @NonNull private final SettingsDrawerController controller;
    @NonNull private final SettingsCatalog.Screen screen;
    @NonNull private final Typeface typeface;
    @NonNull private final LayoutInflater inflater;
    /**
     * Row and column are fixed at construction, so running the same instance again repeats the
     * same batch.
     */
    private final int row;
    private final int column;

    public SettingsDrawerRowsBatchRunnable(
            @NonNull final SettingsDrawerController controller,
            @NonNull final SettingsCatalog.Screen screen,
            @NonNull final Typeface typeface,
            @NonNull final LayoutInflater inflater,
            final int row, final int column) {
        this.controller = controller;
        this.screen = screen;
        this.typeface = typeface;
        this.inflater = inflater;
        this.row = row;
        this.column = column;
    }

    @Override
    public void run() {
        controller.renderRowsBatch(
                screen, typeface, inflater, row, column);
    }
}
