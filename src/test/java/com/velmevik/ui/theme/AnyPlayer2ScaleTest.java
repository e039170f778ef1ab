/*
 * Sets UI and text scale percents on AnyPlayer2Theme and reads the resulting Configuration. It
 * reads it either from the context that AnyPlayer2Scale.wrap returns or from an activity rescaled
 * by refresh.
 */
package com.velmevik.ui.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnyPlayer2ScaleTest {

    @Test
    public void theChosenUiAndTextScaleReachTheResources() {
        Context app = RuntimeEnvironment.getApplication();
        Configuration base = app.getResources().getConfiguration();
        // At this point wrap is expected to return the very same context object.
        assertSame(app, AnyPlayer2Scale.wrap(app));

        AnyPlayer2Theme.setUiScalePercent(125);
        AnyPlayer2Theme.setTextScalePercent(115);
        Configuration scaled = AnyPlayer2Scale.wrap(app).getResources().getConfiguration();

        // densityDpi is scaled by 1.25 and rounded, so 160 becomes 200, while fontScale is
        // multiplied by 1.15.
        assertEquals(Math.round(base.densityDpi * 1.25f), scaled.densityDpi);
        assertEquals(base.fontScale * 1.15f, scaled.fontScale, 1e-4f);
    }

    @Test
    public void refreshRescalesARunningActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int density = activity.getResources().getConfiguration().densityDpi;
        AnyPlayer2Theme.setUiScalePercent(150);
        AnyPlayer2Scale.refresh(activity);
        assertEquals(Math.round(density * 1.5f), activity.getResources().getConfiguration().densityDpi);
        // density is densityDpi over 160, so a 1.5 times scale of 160 dpi gives 240 dpi and a
        // density of 1.5.
        assertEquals(density * 1.5f / 160f, activity.getResources().getDisplayMetrics().density, 1e-3f);
    }
}
