/*
 * Gives a non-instantiable entry point to ImageRViewPolicy.hasChanged, passing all six arguments
 * through in the same order and returning its result.
 */
package com.velmevik.ui.controls.imageview;

public final class ImageRequestRule {

    private ImageRequestRule() {}

    public static boolean hasChanged(String previousUrl, int previousWidth, int previousHeight,
                                     String nextUrl, int nextWidth, int nextHeight) {
        return ImageRViewPolicy.hasChanged(
                previousUrl,
                previousWidth,
                previousHeight,
                nextUrl,
                nextWidth,
                nextHeight);
    }
}
