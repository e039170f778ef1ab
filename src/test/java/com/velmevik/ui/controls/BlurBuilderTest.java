/*
 * Checks BlurBuilder.blur on a view that was never laid out and on a laid-out row whose left half
 * is black and right half is white. The second test measures and lays out a 400x100 LinearLayout
 * by hand, with no window, then reads single pixels from the returned bitmap to check its size,
 * the pure colours far from the seam and a mixed colour at the seam.
 */
package com.velmevik.ui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode lets the test read real pixel values from the bitmap rather than stubbed
 * ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurBuilderTest {

    @Test
    public void aViewNotLaidOutGivesNoBackdrop() {
        // A fresh View has zero width and height, and the expected result for it is null rather
        // than an empty bitmap.
        assertNull(BlurBuilder.blur(new View(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void theBackdropIsAQuarterSizeAndSoftensEdges() {
        LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
        View black = new View(root.getContext());
        black.setBackgroundColor(Color.BLACK);
        View white = new View(root.getContext());
        white.setBackgroundColor(Color.WHITE);
        root.addView(black, new LinearLayout.LayoutParams(0, 100, 1f));
        root.addView(white, new LinearLayout.LayoutParams(0, 100, 1f));
        // The equal weights split the exact 400 px width, so each child gets 200x100.
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 100);

        Bitmap image = BlurBuilder.blur(root);

        assertNotNull(image);
        // A quarter of each side of 400x100 gives 100x25.
        assertEquals(100, image.getWidth());
        assertEquals(25, image.getHeight());
        // Pixels at x=2 and x=97 lie far enough from the seam at x=50 that the blur leaves them
        // pure.
        assertEquals(Color.BLACK, image.getPixel(2, 12));
        assertEquals(Color.WHITE, image.getPixel(97, 12));
        int edge = Color.red(image.getPixel(50, 12));
        // The band 40..215 of the red channel rules out both pure black (0) and pure white (255),
        // so the seam must have been softened; the message carries the measured value.
        assertTrue("edge " + edge, edge > 40 && edge < 215);
    }
}
