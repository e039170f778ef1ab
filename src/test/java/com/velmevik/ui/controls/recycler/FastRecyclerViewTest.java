/*
 * Lays out a FastRecyclerView of 50 rows, each 50 px high, in a 300x400 box and tests its cursor
 * movement by page, by step and by fast-scroll points. The delegate records each position reported
 * with isCheck true, so tests can see which row the list checked. setUp attaches the list to an
 * activity, then measures and lays it out by hand so child views exist before any test runs.
 */
package com.velmevik.ui.controls.recycler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velmevik.ui.controls.recycler.layouts.FastLinearLayoutManager;
import com.velmevik.ui.controls.recycler.viewholder.FastRecyclerViewAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FastRecyclerViewTest {

    /**
     * Fixed 50 rows at full width and 50 px height, so how many rows fit on screen depends only on
     * the list's 400 px height.
     */
    private static final class Rows extends FastRecyclerViewAdapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = new View(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public int getItemCount() {
            return 50;
        }
    }

    /**
     * Positions passed to checkItem with isCheck true, in call order.
     */
    private final List<Integer> checked = new ArrayList<>();
    private FastRecyclerView list;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new FastRecyclerView(activity);
        list.setLayoutManager(new FastLinearLayoutManager(activity));
        list.setAdapter(new Rows());
        // Only checkItem records anything; the other callbacks are left empty.
        list.setDelegate(new FastRecyclerView.FastRecyclerViewDelegate() {
            @Override public void checkItem(int position, int column, boolean isCheck, boolean fast) {
                if (isCheck) checked.add(position);
            }
            @Override public void showFastScroll(boolean flag, double progress) { }
            @Override public void selectItem(int position, int column, boolean fast) { }
            @Override public void startScrolling() { }
            @Override public void stopScrolling() { }
            @Override public void leftDown() { }
            @Override public void setItemsUpDownPos(int position, int column) { }
            @Override public void navigateFastCursor(double progress, boolean fromController) { }
        });
        // After setting the content view the list is measured and laid out directly, so rows are
        // created without waiting for a frame.
        activity.setContentView(list, new ViewGroup.LayoutParams(300, 400));
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 400);
    }

    @Test
    public void pageKeysMoveTheCursorByAScreenLessOneRow() {
        // 400 px over 50 px rows gives 8 visible rows, so a page step moves 8 - 1 = 7 rows: from 0
        // to 7, then back to 0.
        assertEquals(8, list.getChildCount());
        assertTrue(list.pageStep(true));
        assertEquals(7, list.getCheckedPos());
        // The delegate was told about the new position too.
        assertEquals(Integer.valueOf(7), checked.get(checked.size() - 1));
        assertTrue(list.pageStep(false));
        assertEquals(0, list.getCheckedPos());
    }

    @Test
    public void stepsStopAtTheEnds() {
        // Stepping before row 0 returns false; a step of 100 from row 0 returns true and clamps to
        // the last row, 49; stepping past it then returns false.
        assertFalse(list.stepBy(-10));
        assertTrue(list.stepBy(100));
        assertEquals(49, list.getCheckedPos());
        assertFalse(list.stepBy(1));
    }

    @Test
    public void fastScrollPagesLandOnTheNearestPointInTheDirectionOfTravel() {
        // Fast-scroll points at rows 0, 20 and 40.
        list.setPoints(new int[]{0, 20, 40});
        list.setCheckedPos(25);
        list.directionUp = true;
        // With m_offset 1 from row 25, the list lands on the next point after it, 40.
        list.m_offset = 1;
        list.scrollNextItemDone(true, false);
        assertEquals(40, list.getCheckedPos());

        list.responseDone();
        list.setCheckedPos(45);
        // From row 45 with m_offset -1 the nearest point behind it is 40.
        list.m_offset = -1;
        list.scrollNextItemDone(true, false);
        assertEquals(40, list.getCheckedPos());
    }
}
