/*
 * Checks under Robolectric, with a plain Application, that the generated resources link: the theme
 * style keeps a fixed id and the app name string resolves.
 */
package com.velmevik;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesLinkTest {
    @Test
    public void resourcesKeepTheHandWrittenIds() {
        assertEquals(0x7f130036, R.style.AppTheme);
        // The name is read through the running application, so the string table must load as well.
        assertEquals("Velmevik", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
