/*
 * Lets a host object report how much bottom inset the player's chrome needs and whether its hint
 * row is visible. The static helpers treat any host that does not implement the interface as
 * inactive and return zero or false. A negative inset is clamped to zero.
 */
package com.velmevik.main.player;

import android.view.View;

import com.velmevik.main.managers.StatusPlateChromeGap;

public interface PlaybackSurface {

    int playerChromeBottomInsetPx();

    boolean playerHintRowVisible();

    static boolean active(Object host) {
        return host instanceof PlaybackSurface;
    }

    static boolean hintRowVisible(Object host) {
        return host instanceof PlaybackSurface && ((PlaybackSurface) host).playerHintRowVisible();
    }

    static int chromeBottomInsetPx(Object host) {
        if (!active(host)) {
            return 0;
        }
        return Math.max(0, ((PlaybackSurface) host).playerChromeBottomInsetPx());
    }

    static int chromeInsetOf(boolean chromeActive, View chromeHostable, View canvas) {
        if (!chromeActive || chromeHostable == null || canvas == null) {
            return 0;
        }
        // A hidden or not yet measured chrome view gives no inset.
        if (chromeHostable.getVisibility() != View.VISIBLE
            || chromeHostable.getHeight() <= 0) {
            return 0;
        }
        final int[] chromeOnScreen = new int[2];
        final int[] canvasOnScreen = new int[2];
        chromeHostable.getLocationInWindow(chromeOnScreen);
        canvas.getLocationInWindow(canvasOnScreen);
        // Both positions are in window coordinates, so the canvas bottom (top y plus height) and
        // the chrome's top y can be compared directly.
        final int canvasBottomOnScreen = canvasOnScreen[1] + canvas.getHeight();
        return StatusPlateChromeGap.chromeBottomInsetPx(
            canvasBottomOnScreen,
            chromeOnScreen[1]
        );
    }
}
