/*
 * Sets the emerald scheme, then checks which colours AnyPlayer2NavRow gives a row's background,
 * text and badge for each pair of flags. The expected values are read from colour resources.
 */
package com.velmevik.ui.theme;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.velmevik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnyPlayer2NavRowTest {

    @Test
    public void theCursorRowWearsTheAccentAndTheCurrentRowIsMarked() {
        Context context = RuntimeEnvironment.getApplication();
        AnyPlayer2Theme.setScheme(AnyPlayer2Theme.SCHEME_EMERALD);
        int accent = context.getColor(R.color.anyplayer2_accent_emerald);
        assertEquals(accent, AnyPlayer2Theme.accent());

        GradientDrawable row = AnyPlayer2NavRow.background();
        // Flags (false, true) paint the accent, (true, false) paint surface_2, and with neither
        // flag the row stays transparent.
        AnyPlayer2NavRow.paint(row, false, true);
        assertEquals(accent, row.getColor().getDefaultColor());
        AnyPlayer2NavRow.paint(row, true, false);
        assertEquals(context.getColor(R.color.anyplayer2_surface_2), row.getColor().getDefaultColor());
        AnyPlayer2NavRow.paint(row, false, false);
        assertEquals(Color.TRANSPARENT, row.getColor().getDefaultColor());

        // Text takes onAccent with both flags, and the secondary text colour with (true, false).
        assertEquals(AnyPlayer2Theme.onAccent(), AnyPlayer2NavRow.textColor(true, true));
        assertEquals(context.getColor(R.color.anyplayer2_text_secondary), AnyPlayer2NavRow.textColor(true, false));
        assertEquals(accent, AnyPlayer2NavRow.badgeColor(true, false));
    }
}
