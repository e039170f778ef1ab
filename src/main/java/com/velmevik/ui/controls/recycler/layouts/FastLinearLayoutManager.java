/*
 * Vertical LinearLayoutManager whose smoothScrollToPosition builds a new FastLinearSmoothScroller
 * from the stored context, aims it at the requested position and starts it; nothing else of the
 * default layout behaviour changes.
 */
package com.velmevik.ui.controls.recycler.layouts;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Vertical list whose smooth scrolls run on {@link FastLinearSmoothScroller}. */
public class FastLinearLayoutManager extends LinearLayoutManager {
    /**
     * Kept from construction so each smooth scroll can build its own scroller.
     */
    private final Context context;

    public FastLinearLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        FastLinearSmoothScroller scroller = new FastLinearSmoothScroller(context);
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
