/*
 * Drives a RecyclerView smooth scroll with a fixed-length deceleration and a slow approach speed.
 * The base scroller asks calculateSpeedPerPixel for the per-pixel time of the approach and
 * calculateTimeForDeceleration for the final slow-down, which always comes from
 * ScrollTimingPolicy's fast mode. setTargetPosition and onStart also record the target and start
 * flags in fields of their own.
 */
package com.velmevik.ui.controls.recycler.layouts;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.animation.BaseInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

import androidx.recyclerview.widget.LinearSmoothScroller;

public class FastLinearSmoothScroller extends LinearSmoothScroller
{
    int m_dy;
    int m_position;
    PathInterpolator pathInterpolator = new PathInterpolator(.95F, 0.1F, 0.75F, 0.18F);
    LinearInterpolator linearInterpolator = new LinearInterpolator();
    ChannelInterpolator interpolator = new ChannelInterpolator();

    public FastLinearSmoothScroller(Context context) {
        super(context);
    }

    /**
     * Easing curve that follows the path interpolator while pathMode is set, keeping the last two
     * outputs scaled by duration and the last two inputs, and otherwise returns time linearly.
     */
    public class ChannelInterpolator extends BaseInterpolator
    {
        Boolean pathMode = true;
        int duration = 0;
        float last_point = 0;
        float last_point2 = 0;
        float last_time = 0;
        float last_time2 = 0;

        @Override
        public float getInterpolation(float input)
        {
            if (pathMode)
            {
                float retval = pathInterpolator.getInterpolation(input);
                last_point2 = last_point;
                last_point = duration * retval;
                last_time2 = last_time;
                last_time = input;
                return retval;
            } else
            {
                return linearInterpolator.getInterpolation(input);
            }
        }
    }

    @Override
    public void setTargetPosition(int targetPosition) {
        super.setTargetPosition(targetPosition);
          m_position = targetPosition;
    }

    /**
     * Fast mode ignores both the distance and the density, so every deceleration lasts 900 ms.
     */
    @Override
    protected int calculateTimeForDeceleration(final int dx)
    {
        return ScrollTimingPolicy.timeForDeceleration(dx, 1, false);
    }


    private static final int TARGET_SEEK_SCROLL_DISTANCE_PX = 10000;
    private static final float TARGET_SEEK_EXTRA_SCROLL_RATIO = 1f;
    private static final float MILLISECONDS_PER_INCH_START = 8000f;
    private static final float MILLISECONDS_PER_INCH = 10f;

    int m_duration;
    Boolean m_firstStart = false;
    Boolean m_initLinearSpeed = m_firstStart;

    @Override
    protected void onStart() {
        m_firstStart = true;
        m_initLinearSpeed = false;
    }


    @Override
    public PointF computeScrollVectorForPosition(int p) {
        return super.computeScrollVectorForPosition(p);
    }


    /**
     * 8000 ms per inch spread over the screen's dots per inch: at 320 dpi each pixel takes 25 ms.
     */
    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return (MILLISECONDS_PER_INCH_START / (float) displayMetrics.densityDpi) ;

    }
}
