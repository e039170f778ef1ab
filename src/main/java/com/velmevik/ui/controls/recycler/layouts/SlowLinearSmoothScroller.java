/*
 * Drives a RecyclerView smooth scroll whose final deceleration lengthens with distance, using the
 * display density read once when the scroller is built. The approach speed is the base scroller's
 * own, while calculateTimeForDeceleration hands the distance and stored density to
 * ScrollTimingPolicy's slow mode. onStart records start flags, defers to the base class and logs
 * the start.
 */
package com.velmevik.ui.controls.recycler.layouts;

import android.content.Context;
import android.util.Log;
import android.view.animation.BaseInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

import androidx.recyclerview.widget.LinearSmoothScroller;

/** Smooth scroller with a slower, density-based deceleration. */
public class SlowLinearSmoothScroller extends LinearSmoothScroller
{
    private static final int TARGET_SEEK_SCROLL_DISTANCE_PX = 10000;
    private static final float TARGET_SEEK_EXTRA_SCROLL_RATIO = 1f;
    private static final float MILLISECONDS_PER_INCH_START = 8000f;
    private static final float MILLISECONDS_PER_INCH = 10f;

    int m_dy;
    int m_position;
    PathInterpolator pathInterpolator = new PathInterpolator(.95F, 0.1F, 0.75F, 0.18F);
    LinearInterpolator linearInterpolator = new LinearInterpolator();
    ChannelInterpolator interpolator = new ChannelInterpolator();

    int m_duration;
    Boolean m_firstStart = false;
    Boolean m_initLinearSpeed = m_firstStart;
    private final int densityDpi;

    public SlowLinearSmoothScroller(Context context) {
        super(context);
        // Density is captured here, so a later density change does not affect this instance.
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Follows the path curve while pathMode is set, storing the two latest outputs scaled by
     * duration and the two latest inputs; otherwise it passes time through linearly.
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

    /**
     * Example: dx 480 at 240 dpi gives ceil(480 × 25 / 240) = 50 ms, then ceil(50 / 0.3356) = 149
     * ms; the sign of dx does not matter.
     */
    @Override
    protected int calculateTimeForDeceleration(final int dx) {
        return ScrollTimingPolicy.timeForDeceleration(dx, densityDpi, true);
    }

    @Override
    public void setTargetPosition(int targetPosition) {
        super.setTargetPosition(targetPosition);
          m_position = targetPosition;
    }

    @Override
    protected void onStart() {

        m_firstStart = true;
        m_initLinearSpeed = false;
        super.onStart();

        Log.i("SCROLL", "onStart() ");
    }
}
