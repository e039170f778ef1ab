/*
 * Checks that percent treats 0 and negative values as an unset 100 and keeps 115, and that
 * multiplier divides by 100, so 0 gives 1 and 115 gives 1.15.
 */
package com.velmevik.ui.theme;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AnyPlayer2ScalePolicyTest {

    @Test
    public void anUnsetTextScaleReadsAsOneHundredPercent() {
        assertEquals(100, AnyPlayer2ScalePolicy.percent(0));
        assertEquals(100, AnyPlayer2ScalePolicy.percent(-5));
        assertEquals(1f, AnyPlayer2ScalePolicy.multiplier(0), 0f);
        assertEquals(115, AnyPlayer2ScalePolicy.percent(115));
        assertEquals(1.15f, AnyPlayer2ScalePolicy.multiplier(115), 1e-6f);
    }
}
