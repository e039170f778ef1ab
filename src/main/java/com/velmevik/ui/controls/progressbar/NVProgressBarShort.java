package com.velmevik.ui.controls.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin rounded progress bar. Colours come as "#AARRGGBB". A started progress is drawn no shorter
 * than minRadius and an unfinished one no longer than maxRadius (fractions of the width), so a
 * rounded fill never vanishes at the start nor reads as done before the end.
 */
public class NVProgressBarShort extends View {
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float progress = 0f;
    private float minRadius = 0f;
    private float maxRadius = 1f;

    public NVProgressBarShort(Context context) {
        this(context, null);
    }

    public NVProgressBarShort(Context context, AttributeSet attrs) {
        super(context, attrs);
        bgPaint.setColor(0x33FFFFFF);
        progressPaint.setColor(Color.WHITE);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public float getMinRadius() {
        return minRadius;
    }

    public void setMinRadius(float minRadius) {
        this.minRadius = minRadius;
        invalidate();
    }

    public float getMaxRadius() {
        return maxRadius;
    }

    public void setMaxRadius(float maxRadius) {
        this.maxRadius = maxRadius;
        invalidate();
    }

    public void setBgColor(String color) {
        bgPaint.setColor(Color.parseColor(color));
        invalidate();
    }

    public void setProgressColor(String color) {
        progressPaint.setColor(Color.parseColor(color));
        invalidate();
    }

    /** The drawn share of the width. */
    float shown() {
        if (progress <= 0f || progress >= 1f) return progress;
        return Math.max(minRadius, Math.min(maxRadius, progress));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) return;
        float radius = h / 2f;
        rect.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h);
        canvas.drawRoundRect(rect, radius, radius, bgPaint);
        float shown = shown();
        if (shown <= 0f) return;
        rect.right = getPaddingLeft() + Math.max(h, w * shown);
        canvas.drawRoundRect(rect, radius, radius, progressPaint);
    }
}
