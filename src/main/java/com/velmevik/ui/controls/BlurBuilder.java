package com.velmevik.ui.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/** Blurred, downscaled snapshot of a view, shown behind dialogs. */
public final class BlurBuilder {
    private static final float SCALE = 0.25f;
    private static final float RADIUS = 6f;

    private BlurBuilder() {
    }

    /** Null while the view has no size yet. */
    public static Bitmap blur(View view) {
        BlurParamsPolicy.Params params = BlurParamsPolicy.params(view.getWidth(), view.getHeight(), SCALE, RADIUS);
        if (params.getWidth() <= 0 || params.getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(params.getWidth(), params.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(params.getWidth() / (float) view.getWidth(), params.getHeight() / (float) view.getHeight());
        view.draw(canvas);
        int w = params.getWidth();
        int h = params.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int r = Math.round(params.getRadius());
        // Two box passes each way come close to a gaussian blur.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, w, h, r, true);
            boxBlur(pixels, w, h, r, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void boxBlur(int[] pixels, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) line[i] = pixels[horizontal ? l * w + i : i * w + l];
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                    int c = line[k];
                    a += c >>> 24;
                    red += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    n++;
                }
                pixels[horizontal ? l * w + i : i * w + l] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
