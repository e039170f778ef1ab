/*
 * A RecyclerView subclass that moves a keyboard or remote cursor (mCheckedPos) over its rows and
 * columns and reports every cursor change to a FastRecyclerViewDelegate rather than drawing the
 * highlight itself. Key input enters through dispatchKeyEvent. Vertical D-pad keys in normal mode
 * with standardDpadNavigation on go to a separate state machine: one step, then a continuous pixel
 * scroll with a speed ramp, then paging after a long hold, then a settle and finish, all run by a
 * main-looper Handler and animation callbacks. Other keys use a java.util.Timer repeat chain
 * (start, startTimer, scrollNextItem, scrollNextItemDone) or, with newScrollMode, a single long
 * smooth scroll. Wheel, hover and select calls from a pointer move the cursor directly. Timer
 * threads hand UI work back through m_deferred, whose queue posts to the main-looper handler, and
 * an optional reverse_indexes table turns the list into a ring that reverseCorrection translates
 * on the older paths.
 */
package com.velmevik.ui.controls.recycler;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.ui.pointer.AnyPlayer2Pointer;
import com.velmevik.ui.pointer.PointerInputPolicy;

import java.util.Timer;
import java.util.TimerTask;

/**
 * State is shared between the UI thread and java.util.Timer threads: timer tasks read
 * m_startFastScroll and m_isStopping, and write m_isBusy, m_count_steps, m_isShowFastScroll and
 * m_start directly, while list and delegate work is posted back through m_deferred.
 */
public class FastRecyclerView extends RecyclerView {
    /**
     * In normal mode up and down move between rows and left and right move between columns. In
     * horizontal mode dispatchKeyEvent treats DPAD_RIGHT as down and DPAD_LEFT as up, and the
     * column step on DPAD_RIGHT is disabled.
     */
    public static final int FR_CONTROL_MODE_NORMAL = 0;
    public static final int FR_CONTROL_MODE_HORIZONTAL = 1;
    /**
     * Passed as the notifyItemChanged payload on the standard D-pad and standard-mode pointer
     * paths, so onBindViewHolder receives it in its payload list instead of a plain rebind
     * request.
     */
    public static final String PAYLOAD_STANDARD_DPAD_SELECTION = "fast_recycler_standard_dpad_selection";
    /**
     * Quiet time after the last pointer hover before stopScrolling is sent. For example, hovers at
     * 0, 50 and 100 ms produce one stopScrolling at 220 ms.
     */
    private static final long POINTER_SETTLE_MS = 120;
    /**
     * Used by wheelStepPx only when no child is laid out and the view has no size yet.
     */
    private static final int WHEEL_STEP_FALLBACK_DP = 80;

    /**
     * Positions reach the delegate through reverseCorrection on the timer, pointer-legacy and
     * selection paths, but the standard D-pad paths pass raw mCheckedPos values.
     */
    public interface FastRecyclerViewDelegate
    {
        /**
         * Called in pairs, first with isCheck false for the old cell and then with true for the
         * new one. The last argument carries the hideFs or showFastScroll flag of the move that
         * caused it.
         */
        void checkItem(int position, int column, boolean isCheck, boolean fast);
        /**
         * The progress argument is always mCheckedPos divided by the adapter item count, so it
         * lies in [0, 1) for a valid cursor. For example, cursor 50 of 200 items gives 0.25.
         */
        void showFastScroll(boolean flag, double progress);
        /**
         * selectCheckedItem calls this twice: with false for the previously committed selectedPos,
         * then with true for the new one.
         */
        void selectItem(int position, int column, boolean fast);
        /**
         * Sent when a key-driven movement begins or a pointer hover burst starts, and matched by
         * stopScrolling when it ends or settles.
         */
        void startScrolling();
        void stopScrolling();
        /**
         * Sent only when DPAD_LEFT is pressed in column 0 with m_leftDownEnable set, instead of
         * moving the cursor.
         */
        void leftDown();
        void setItemsUpDownPos(int position, int column);
        void navigateFastCursor(double progress, boolean fromController);
    }

    public static final String LOG_TAG = "FRV";

    //---------------------------------------------------
    Boolean       fastMode             = true;
    /**
     * When true, holding up or down starts the delayed single long smooth scroll (startNewScroll)
     * instead of the repeat timer, and releasing calls stopNewScroll.
     */
    Boolean       newScrollMode        = false;
    /**
     * Routes DPAD_UP and DPAD_DOWN in normal mode to dispatchStandardVerticalDpad. It also
     * controls whether the bottom padding is trimmed to whole rows.
     */
    Boolean       standardDpadNavigation = false;
    /**
     * Set by startScrollLoop. stopNewScroll reads it to choose between settling a running loop and
     * doing a single step for a short press.
     */
    Boolean       isNewScrollStarted   = false;
    /**
     * Set after every vertical step in scrollNextItemDone, which then returns at once without
     * moving until responseDone clears it. This makes repeat steps wait for the consumer.
     */
    Boolean       isWaitResponse       = false;
    /**
     * The committed selection, which only changes in selectCheckedItem. mCheckedPos is the moving
     * cursor that is only highlighted.
     */
    int           selectedPos          = 0;
    /**
     * When true, notifySelectionChanged rebinds only the old and new rows. When false, every
     * cursor move calls notifyDataSetChanged.
     */
    private boolean m_selectionOnlyUpdates = false;
    /**
     * Makes scrollCheckedIntoView pin a computed first row at offset 0 instead of the minimal
     * scrollToPosition.
     */
    private boolean m_alignToItems = false;
    int           mCheckedPos          = 0;
    /**
     * Snapshot of the cursor taken in start().
     */
    int           mStartCheckedPos     = 0;
    /**
     * Total number of grid cells across all rows. The column step rejects a column whose cell
     * index m_cols*row+col reaches this count, and that check only runs when the count is
     * positive.
     */
    int           mAllItems            = 0;
    /**
     * Signed step for the next move. It is ±1 for rows, ±m_page for media keys, ±1 for column
     * moves, and it is also used as the direction in point jumps and slow-mode scrolls.
     */
    int           m_offset             = 0;
    int           controlMode          = FR_CONTROL_MODE_NORMAL;
    //---------------------------------------------------
    // Логика следующего элемента вверх или вниз
    Boolean       directionUp          = true;
    /**
     * When true and standard navigation is not handling the key, dispatchKeyEvent returns false
     * for vertical D-pad keys so a parent can take them.
     */
    Boolean       ignoreUpDown         = false;
    //---------------------------------------------------
    // Количество колонок. По умолчанию = 1
    int           m_cols               = 1;
    int           m_col                = 0;
    //---------------------------------------------------
    // Сколько пунктов перепрыгиваем при постраничном переключении
    int           m_page               = 1;
    //---------------------------------------------------
    int           reverse_indexes[];
    //---------------------------------------------------
    float         m_speed              = 1;
    /**
     * Only feeds m_speed in start().
     */
    float m_def_speed = 5f;
    long m_start_period_fs_ms          = 300;    // период переключения при быстром скроллинге
    long m_start_period_ms             = 400;    // период повторения при непрерывном скроллинге
    long m_start_period_slow_ms        = 500;    // ПОСТОЯННЫЙ период повторения при непрерывном скроллинге в медленном режиме
    /**
     * Lower bound of the repeat period in the accelerating fast-mode curve of startTimer.
     */
    long m_min_period_ms               = 50;
    /**
     * Both the delay after m_start_time_ms before fast-scroll progress may appear, and half the
     * time the fast-mode repeat curve takes to reach its shortest period.
     */
    long m_duration_ms                 = 2000;
    /**
     * Delay after stop() before the fast-scroll progress is hidden.
     */
    long m_hide_fs_ms                  = 2000;
    /**
     * Period planned for the previous timer tick. startTimer subtracts the amount by which the
     * real interval overran it from the next period.
     */
    long m_previos_period_ms           = 0;
    long m_tmp_ms                      = -1;
    long m_start_time_ms               = 0;
    /**
     * Wall-clock time of the last timer tick, used with m_previos_period_ms for drift correction.
     * start() sets it one period ahead.
     */
    long m_start_time_ms_tmp           = 0;
    /**
     * Number of ticks since start(). Drift correction is skipped on the first tick, when it is 0.
     */
    int  m_count_steps                 = 0;
    //---------------------------------------------------
    int           m_tempH              = 0;
    ///////////////////////////////////////////////////////
    boolean       m_leftDownEnable     = false;
    /**
     * True while a key is held. It swallows further key downs, keeps standard continuous and page
     * motion running, and lets the slow-mode idle listener chain the next row.
     */
    boolean       m_isDown             = false;
    boolean       m_isLockSc           = false;
    /**
     * Viewport y at which the selected row's top is held during standard navigation. -1 means not
     * chosen yet, and each finish resets it to -1.
     */
    int m_standardDpadAnchorTop        = -1;
    /**
     * +1 for DPAD_DOWN and -1 for DPAD_UP. It is 0 only before the first standard press.
     */
    int m_standardDpadDirection        = 0;
    /**
     * Base time for the hold duration that drives the speed ramp and the switch to paging. For a
     * synthesized hold it is the start of the press stream rather than the event's down time.
     */
    long m_standardDpadDownTime        = 0;
    long m_standardDpadPhysicalDownTime = 0;
    /**
     * After a release from page mode this is set to now plus 1000 ms. A new press before that time
     * goes straight back to paging.
     */
    long m_standardDpadPageModeExpiresAt = 0;
    /**
     * Start of the current page animation. completeStandardDpadRelease uses it to work out how
     * long that animation still has to run.
     */
    long m_standardDpadPageScrollStartTime = 0;
    long m_standardDpadLastFrameTime   = 0;
    long m_standardDpadDecelerationStartTime = 0;
    /**
     * Current continuous speed, eased toward a target every frame. The deceleration decays it from
     * m_standardDpadDecelerationStartVelocityPxPerMs.
     */
    float m_standardDpadVelocityPxPerMs = 0;
    float m_standardDpadDecelerationStartVelocityPxPerMs = 0;
    /**
     * Pixels scrolled since the cursor last moved. Each time it reaches one stride the cursor
     * advances a row and the stride is subtracted.
     */
    float m_standardDpadDistanceSinceSelectionPx = 0;
    /**
     * Sub-pixel part left when a frame's distance is cut to whole pixels, carried into the next
     * frame so slow speeds still add up.
     */
    float m_standardDpadPixelRemainder = 0;
    /**
     * Distance between the tops of adjacent rows, fixed when continuous scrolling starts. 0 means
     * no continuous scroll is set up.
     */
    int m_standardDpadItemStride       = 0;
    boolean m_standardDpadContinuousRunning = false;
    boolean m_standardDpadDecelerating = false;
    boolean m_standardDpadFinishing    = false;
    boolean m_standardDpadPageModeActive = false;
    boolean m_standardDpadPageModeRunning = false;
    /**
     * True while a series of injected presses is being treated as one held key. The key-up of such
     * a stream is then deferred instead of stopping at once.
     */
    boolean m_standardDpadPressStreamHold = false;
    long m_standardDpadLastPressTime   = 0;
    long m_standardDpadStreamStartTime = 0;
    /**
     * Bottom padding captured the first time standard navigation is enabled. -1 means it has not
     * been captured yet.
     */
    int m_standardDpadBasePaddingBottom = -1;
    boolean m_standardDpadLayoutListenerAttached = false;

    /**
     * Margin added to every scheduled finish so that it runs after the smoothScrollBy it waits for
     * has ended.
     */
    static final long STANDARD_DPAD_FINISH_SAFETY_DELAY_MS = 24;
    /**
     * Used twice: a hold of this length switches continuous scrolling to paging, and in page mode
     * one page is scrolled per interval.
     */
    static final long STANDARD_DPAD_PAGE_MODE_INTERVAL_MS = 3000;
    static final long STANDARD_DPAD_PAGE_MODE_ARM_WINDOW_MS = 1000;
    /**
     * Injected presses in the same direction that arrive within this gap belong to one press
     * stream.
     */
    static final long STANDARD_DPAD_PRESS_STREAM_GAP_MS = 350;
    /**
     * A press stream must last this long before it counts as a real hold that may start or keep
     * continuous motion.
     */
    static final long STANDARD_DPAD_STREAM_HOLD_MIN_MS = 1200;
    static final long STANDARD_DPAD_CONTINUOUS_START_DELAY_MS = 400;
    static final long STANDARD_DPAD_FAST_STEP_MS = 3000;
    static final long STANDARD_DPAD_DECELERATION_DURATION_MS = 160;
    /**
     * The speed ramps from 5 to 13 rows per second as the hold goes from 400 ms to 3000 ms.
     */
    static final float STANDARD_DPAD_START_ITEMS_PER_SECOND = 5;
    static final float STANDARD_DPAD_FAST_ITEMS_PER_SECOND = 13;
    /**
     * Time constant of the exponential easing of velocity toward its target speed.
     */
    static final float STANDARD_DPAD_VELOCITY_RESPONSE_MS = 220f;
    static final int STANDARD_DPAD_PAGE_SCROLL_DURATION_MS = 320;
    static final int STANDARD_DPAD_TAP_SCROLL_DURATION_MS = 105;
    static final int STANDARD_DPAD_SETTLE_DURATION_MS = 90;
    /**
     * Re-runs the whole-row bottom-padding alignment after every layout while it is attached by
     * setStandardDpadNavigation.
     */
    final View.OnLayoutChangeListener m_standardDpadLayoutChangeListener =
            (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    alignStandardDpadViewportToWholeItems();
    /**
     * All standard D-pad runnables and the pointer settle runnable go through this main-looper
     * handler, so they run on the UI thread.
     */
    final Handler m_standardDpadHandler = new Handler(Looper.getMainLooper());
    /**
     * Wraps the runnables below and carries posts from timer threads. Its cancelAll clears every
     * message on the handler and also the three runnables that can be queued on the view itself
     * through postOnAnimation.
     */
    final DeferredWork m_deferred = new DeferredWork(new DeferredWork.Queue() {
        @Override public void post(Runnable task) { m_standardDpadHandler.post(task); }
        @Override public void cancelAll() {
            m_standardDpadHandler.removeCallbacksAndMessages(null);
            removeCallbacks(m_standardDpadFrameRunnable);
            removeCallbacks(m_standardDpadStartContinuousRunnable);
            removeCallbacks(m_standardDpadFinishRunnable);
        }
    });
    /**
     * Runs 400 ms after a press, or sooner for a synthesized hold, so it checks again that the key
     * is still down and the mode is still on.
     */
    final Runnable m_standardDpadStartContinuousRunnable = m_deferred.wrap(() -> {
        if (isStandardDpadMotionRequested() && standardDpadNavigation) startStandardDpadContinuousScroll();
    });
    final Runnable m_standardDpadFrameRunnable = m_deferred.wrap(this::runStandardDpadAnimationFrame);
    final Runnable m_standardDpadFinishRunnable = m_deferred.wrap(this::finishStandardDpadNavigation);
    final Runnable m_standardDpadStreamReleaseRunnable = m_deferred.wrap(this::finishStandardDpadPressStream);
    /**
     * Not wrapped, so it checks m_deferred.isAlive() itself. It reschedules itself every page
     * interval while the key is held, and stops once moveStandardDpadOnePage reports that no page
     * could be moved.
     */
    final Runnable m_standardDpadPageModeStepRunnable = new Runnable() {
        @Override public void run() {
            if (!m_deferred.isAlive()) return;
            if (m_isDown && m_standardDpadPageModeActive && m_standardDpadPageModeRunning) {
                m_standardDpadPageScrollStartTime = SystemClock.uptimeMillis();
                if (moveStandardDpadOnePage()) m_standardDpadHandler.postDelayed(this, STANDARD_DPAD_PAGE_MODE_INTERVAL_MS);
            }
        }
    };
    /**
     * Enables the ring behaviour: a step past either end rebuilds reverse_indexes through
     * setupReverce instead of clamping.
     */
    boolean       m_reverseOn          = false;
    int           reverseDelta         = 0;
    /**
     * The single repeat or one-shot timer. startTimer, startSmoothScrollToPositionAfterDelay and
     * startNewScroll each replace it, and stopTimer cancels whichever is current.
     */
    Timer         m_timer              = null;
    Timer         m_timerHideFastScroll= null;
    Timer         m_timer2             = null;
    Boolean       m_start              = false;
    Boolean       m_startFastScroll    = false;
    Boolean       m_isShowFastScroll   = false;
    Boolean       m_isStopping         = false;
    Boolean       m_isMoving           = false;
    /**
     * Set before a step is posted to the main thread and cleared when that step runs, so timer
     * ticks do not queue a second step while one is pending.
     */
    Boolean       m_isBusy             = false;
    Boolean       m_hideFastScroll     = false;
    /**
     * For a channel table the slow-mode scroll distances use row bottoms instead of heights, and
     * the whole-row padding alignment is turned off.
     */
    Boolean       m_bIsChannelTable    = false;
    /**
     * Positions that FAST_FORWARD, REWIND and fast-scroll steps jump between. The segment search
     * in scrollNextItemDone reads them as ascending.
     */
    int[]         points               = null;
    //---------------------------------------------------
    // Делегат для отметки, выбора и отображения элементов
    FastRecyclerViewDelegate delegate  = null;
    /**
     * Ease-out curve shared by all standard D-pad animations, the fast-mode repeat acceleration,
     * and the settle in stopScrollLoop.
     */
    PathInterpolator pathInterpolator = new PathInterpolator(0.12f, 0.64f, 0.03f, 0.99f);
    LinearInterpolator linearInterpolator = new LinearInterpolator();

    public FastRecyclerView(Context context) {
        super(context);
    }

    public FastRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Timer threads keep running after the view goes away, so both timers are cancelled here.
     * m_deferred is told the view is detached, and the page-mode step checks m_deferred.isAlive()
     * before doing anything.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        stopTimer();
        cancelHideFastScrollWithTimer();
        m_deferred.detached();
        m_isShowFastScroll = m_isBusy = false;
        m_pointerMoving = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        m_deferred.attached();
    }

    void printScrollToPosition(int position)
    {
        long delta_ms = System.currentTimeMillis() - m_tmp_ms;
        m_tmp_ms = System.currentTimeMillis();
    }

    public void setIsChannelTable(Boolean bIsChannelTable)
    {
        m_bIsChannelTable = bIsChannelTable;
    }

    public void setIgnoreUpDown(Boolean ignoreUpDown) {
        this.ignoreUpDown = ignoreUpDown;
    }

    public void setNewScrollMode(Boolean newScrollMode) {
        this.newScrollMode = newScrollMode;
    }

    public void setFastMode(Boolean fastMode) {
        this.fastMode = fastMode;
    }

    /**
     * Enabling captures the bottom padding once so it can be restored later, and clips children to
     * the padding. It attaches the layout listener once and posts an alignment, because the view
     * may not have a size yet. For a channel table, or when disabling, page-mode state is dropped
     * and the captured padding is restored.
     */
    public void setStandardDpadNavigation(Boolean standardDpadNavigation) {
        this.standardDpadNavigation = standardDpadNavigation;
        if (standardDpadNavigation && !m_bIsChannelTable) {
            if (m_standardDpadBasePaddingBottom == -1) {
                m_standardDpadBasePaddingBottom = getPaddingBottom();
            }
            setClipToPadding(true);
            if (!m_standardDpadLayoutListenerAttached) {
                addOnLayoutChangeListener(m_standardDpadLayoutChangeListener);
                m_standardDpadLayoutListenerAttached = true;
            }
            post(this::alignStandardDpadViewportToWholeItems);
        } else {
            resetStandardDpadPageMode();
            if (m_standardDpadLayoutListenerAttached) {
                removeOnLayoutChangeListener(m_standardDpadLayoutChangeListener);
                m_standardDpadLayoutListenerAttached = false;
                if (m_standardDpadBasePaddingBottom != -1) {
                    setPadding(
                            getPaddingLeft(),
                            getPaddingTop(),
                            getPaddingRight(),
                            m_standardDpadBasePaddingBottom
                    );
                }
            }
        }
    }

    /**
     * read Left Down Enable
     * @param enable boolean
     */
    public void setLeftDownEnable(boolean enable) {
        m_leftDownEnable = enable;
    }

    //---------------------------------------------------
    // Устанавливаем массив точек на шкале прогресса.
    public void setPoints(int[] points)
    {
        this.points = points;
    }

    public void setReverseOn(Boolean flag)
    {
        // Turning the ring off discards the mapping, so display and data positions become the same
        // again.
        this.m_reverseOn = flag;
        if (!m_reverseOn) reverse_indexes = null;
    }

    public void setDelegate(FastRecyclerViewDelegate delegate)
    {
        this.delegate = delegate;
    }

    public void setSelectedPos(int position, int col)
    {
        selectedPos = position;
        m_col = col;
    }

    public void setPage(int page) {
        m_page = page;
    }

    public void setCheckedPos(int position, int col) {
        mCheckedPos = position;
        m_col = col;
    }

    public int getCheckedPos() {
        return mCheckedPos;
    }

    public void setControlMode(int controlMode)
    {
        this.controlMode = controlMode;
    }
    //---------------------------------------------------

    /**
     * Устанавливаем выбранную позицию
     * @param position int
     */
    public void setSelectedPos(int position)
    {
        this.selectedPos = position;
    }

    /**
     * Устанавливаем отмеченную позицию с учетом реверса
     * @param position int
     */
    public void setCheckedPos(int position)
    {
        // With a mapping, the argument is a data index and the loop looks for the display index
        // that maps to it. If none does, the raw value is kept. For example, with mapping
        // [5,6,7,8,9,0,1,2,3,4] and position 0, mCheckedPos becomes 5.
        if (reverse_indexes != null) {
            mCheckedPos = position;
            for (int i = 0; i < getItemCount(); i++) {
                if (reverse_indexes[i] == position) {
                    mCheckedPos = i;
                    break;
                }
            }
        } else {
            mCheckedPos = position;
        }
    }

    /**
     * read HideFastScroll
     * @param hidden Boolean
     */
    public void setHideFastScroll(Boolean hidden)
    {
        this.m_hideFastScroll = hidden;
    }

    /**
     * Устанавливаем количество колонок
     * @param colls int
     */
    public void setColls(int colls)
    {
        m_cols = colls;
    }

    //---------------------------------------------------
    // Ответ получен, можно переходить к следующему элементу
    public void responseDone()
    {
        // Clears the gate that scrollNextItemDone sets after each vertical step, which lets the
        // next step run.
        isWaitResponse = false;
    }

    /**
     * Returns 0 without an adapter, so every guard that tests for a count of 0 also covers a
     * missing adapter.
     */
    int getItemCount() {
        if (getAdapter() == null) return 0;
        return getAdapter().getItemCount();
    }

    int getAllItemCount() {
        return mAllItems;
    }

    /**
     * установим количество всего элементов
     * @param allItems int
     */
    public void setAllItems(int allItems)
    {
        this.mAllItems = allItems;
    }

    //---------------------------------------------------
    // Start scrolling
    public void start() {
        //-----------------------------------------------
        // Пока идет плавное движение в медленном режиме, повторный запуск не нужен.
        if (m_isMoving) if (!fastMode) return;
        // Resets the start times and step counter that startTimer uses for drift correction and
        // its acceleration curve. m_start must be true before startTimer is called, because
        // startTimer schedules nothing unless m_start or m_startFastScroll is set.
        m_isStopping = false;
        m_start = true;
        m_start_time_ms = System.currentTimeMillis();
        m_start_time_ms_tmp = System.currentTimeMillis() + m_start_period_ms;
        m_count_steps = 0;
        m_speed = getItemCount() / 2000 * m_def_speed;
        //
        mStartCheckedPos = mCheckedPos;
        //
        if (fastMode) {
            // In fast mode the first repeat comes one full start period after the press, which has
            // already made its own step.
            startTimer(m_start_period_ms, m_start_period_ms);
        } else {
            startTimer(m_start_period_slow_ms, m_start_period_slow_ms);
        }
        //
        if (delegate!=null) delegate.startScrolling();
        //-----------------------------------------------
        // Init for first listener
        setListeners();
        //-----------------------------------------------
    }

    //---------------------------------------------------
    public void stop() {
        // Ends movement on every path at once: the press stream, standard D-pad motion and page
        // mode, the repeat timer and the fast-scroll flags. The progress overlay is hidden
        // m_hide_fs_ms later rather than right away.
        m_isStopping = true;
        m_isDown = false;
        m_standardDpadPressStreamHold = false;
        m_standardDpadLastPressTime = 0;
        m_standardDpadStreamStartTime = 0;
        cancelStandardDpadMotion();
        resetStandardDpadPageMode();
        // Lifts the pause that dispatchKeyEvent sets on long or repeated presses.
        Project.getProject().getImageManager().setIsPause(false);
        stopTimer();
        hideFastScrollWithTimer();
        m_start = false;
        m_startFastScroll = false;
        if (delegate!=null) delegate.stopScrolling();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only wheel scrolls from pointer devices are handled here. Everything else goes to
        // RecyclerView.
        if (event.getAction() == MotionEvent.ACTION_SCROLL && AnyPlayer2Pointer.isPointerEvent(event)) {
            AnyPlayer2Pointer.onPointerEvent();
            RecyclerView.LayoutManager layoutManager = getLayoutManager();
            if (layoutManager == null) return false;

            boolean verticalScroll = layoutManager.canScrollVertically();
            float scrollValue = event.getAxisValue(verticalScroll
                    ? MotionEvent.AXIS_VSCROLL
                    : MotionEvent.AXIS_HSCROLL);
            if (scrollValue == 0) return false;

            // A positive wheel value means scrolling toward the start, so the sign is flipped. One
            // notch moves one item's height, so a value of 1.0 with 120 px rows gives -120 px.
            int scrollAmount = (int) (-scrollValue * wheelStepPx());
            if (scrollAmount == 0) return false;

            L.log(LOG_TAG, "onGenericMotionEvent(): колесо : " + scrollAmount + " px", "Pointer", false);

            int currentOffset = verticalScroll
                    ? computeVerticalScrollOffset()
                    : computeHorizontalScrollOffset();
            int maxOffset = verticalScroll
                    ? computeVerticalScrollRange() - computeVerticalScrollExtent()
                    : computeHorizontalScrollRange() - computeHorizontalScrollExtent();
            // scrollBy is given the difference between the target from
            // PointerInputPolicy.boundedScrollTarget and the current offset, not the raw amount,
            // so the move stays within whatever that method allows for this offset range.
            int targetOffset = PointerInputPolicy.boundedScrollTarget(currentOffset, scrollAmount, maxOffset);
            int boundedScrollAmount = targetOffset - currentOffset;

            if (verticalScroll) {
                scrollBy(0, boundedScrollAmount);
            } else {
                scrollBy(boundedScrollAmount, 0);
            }
            // The event is consumed even when the bounded move comes out as 0.
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * True from the first hover of a burst until the settle runnable fires, so startScrolling is
     * sent once per burst.
     */
    private boolean m_pointerMoving = false;

    /**
     * Pointer input takes over from keys: any key-driven movement is stopped first. The method
     * only moves the cursor and notifies; moveCursorTo does the scrolling.
     */
    public void pointerHover(int position, int col) {
        if (delegate == null || position < 0 || position >= getItemCount()) return;
        
        if (m_isDown || m_start) {
            releaseStandardDpadHold();
            stop();
        }
        
        int oldPos = mCheckedPos;
        
        // A hover over the cell that is already current sends nothing and does not extend the
        // settle timer.
        if (oldPos == position && col == m_col) return;
        
        m_col = col;
        androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter = getAdapter();

        // The standard path passes raw positions and rebinds with the selection payload. The
        // legacy path below converts through reverseCorrection and rebinds through
        // notifySelectionChanged.
        if (standardDpadNavigation) {
            delegate.checkItem(oldPos, m_col, false, false);
            mCheckedPos = position;
            delegate.checkItem(mCheckedPos, m_col, true, false);
            if (adapter != null) {
                if (oldPos >= 0 && oldPos < adapter.getItemCount()) {
                    adapter.notifyItemChanged(oldPos, PAYLOAD_STANDARD_DPAD_SELECTION);
                }
                adapter.notifyItemChanged(mCheckedPos, PAYLOAD_STANDARD_DPAD_SELECTION);
            }
            notifyPointerMoving();
            return;
        }

        delegate.checkItem(reverseCorrection(oldPos), m_col, false, false);
        mCheckedPos = position;
        delegate.checkItem(reverseCorrection(mCheckedPos), m_col, true, false);

        notifySelectionChanged(oldPos, mCheckedPos);

        notifyPointerMoving();
    }

    public void pointerHover(int position) {
        pointerHover(position, m_col);
    }

    /**
     * Debounces hover bursts. Each call pushes stopScrolling back by POINTER_SETTLE_MS.
     */
    private void notifyPointerMoving() {
        if (delegate == null) return;
        if (!m_pointerMoving) {
            m_pointerMoving = true;
            delegate.startScrolling();
        }
        m_standardDpadHandler.removeCallbacks(m_pointerSettleRunnable);
        m_standardDpadHandler.postDelayed(m_pointerSettleRunnable, POINTER_SETTLE_MS);
    }

    private final Runnable m_pointerSettleRunnable = m_deferred.wrap(() -> {
        m_pointerMoving = false;
        if (delegate != null) delegate.stopScrolling();
    });

    /**
     * Runs the settle step synchronously after the hover, so the delegate sees stopScrolling
     * before selectItem.
     */
    public void pointerSelect(int position, int col) {
        if (delegate == null || position < 0 || position >= getItemCount()) return;
        pointerHover(position, col);
        m_standardDpadHandler.removeCallbacks(m_pointerSettleRunnable);
        m_pointerSettleRunnable.run();
        selectCheckedItem();
    }

    public void pointerSelect(int position) {
        pointerSelect(position, m_col);
    }

    /**
     * Moves by one screenful less one row, so a row stays shared between pages. With 8 laid-out
     * children in one column the step is 7. Because getChildCount also counts partly visible rows,
     * the step can be larger than the fully visible count.
     */
    public boolean pageStep(boolean down) {
        if (delegate == null) return false;
        int itemCount = getItemCount();
        if (itemCount <= 0) return false;
        int visibleRows = visibleRows();
        int step = Math.max(1, visibleRows - 1);
        return stepBy(down ? step : -step);
    }

    /**
     * The target is clamped to [0, count-1], and a negative cursor is treated as 0. For example,
     * with 20 items, cursor 18 and delta 7, the target is 19.
     */
    public boolean stepBy(int delta) {
        int itemCount = getItemCount();
        if (delegate == null || itemCount <= 0 || delta == 0) return false;
        int base = mCheckedPos >= 0 ? mCheckedPos : 0;
        int target = Math.max(0, Math.min(itemCount - 1, base + delta));
        return moveCursorTo(target);
    }

    /**
     * Returns false when the cursor is already on the target. Moving up pins the target to the top
     * edge, while moving down uses RecyclerView.scrollToPosition, which only brings it into view.
     */
    public boolean moveCursorTo(int target) {
        int itemCount = getItemCount();
        if (delegate == null || target < 0 || target >= itemCount) return false;
        int base = mCheckedPos >= 0 ? mCheckedPos : 0;
        if (target == base) return false;
        boolean down = target > base;
        pointerHover(target);
        scrollToPosition(target, !down);
        return true;
    }

    /**
     * Laid-out children divided by columns, at least 1. This includes rows that are only partly on
     * screen.
     */
    private int visibleRows() {
        int columnCount = Math.max(1, m_cols);
        return Math.max(1, getChildCount() / columnCount);
    }

    /**
     * The wheel step is the first child's height, or width for horizontal lists. With no child it
     * is a quarter of the viewport, and with no size 80 dp, which is 160 px at density 2.
     */
    private int wheelStepPx() {
        View firstChild = getChildCount() > 0 ? getChildAt(0) : null;
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        boolean vertical = layoutManager == null || layoutManager.canScrollVertically();
        if (firstChild != null) {
            int childExtent = vertical ? firstChild.getHeight() : firstChild.getWidth();
            if (childExtent > 0) return childExtent;
        }
        int viewportExtent = vertical ? getHeight() : getWidth();
        return viewportExtent > 0 ? viewportExtent / 4 : dpToPx(WHEEL_STEP_FALLBACK_DP);
    }

    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    //---------------------------------------------------
    // Key press. Starting scroll
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // A down event arriving more than 200 ms after its down time, or a repeat, sets the image
        // manager pause. An up event lifts it, except for standard vertical keys, whose pause is
        // lifted in finishStandardDpadNavigation once the motion settles.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            long delta = SystemClock.uptimeMillis() - event.getDownTime();
            if (delta > 200 || event.getRepeatCount() > 0) {
                Project.getProject().getImageManager().setIsPause(true);
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            boolean isStandardVerticalDpadKeyUp = standardDpadNavigation &&
                    controlMode == FR_CONTROL_MODE_NORMAL &&
                    (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ||
                            event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN);
            if (!isStandardVerticalDpadKeyUp && Project.getProject().getImageManager().getIsPause()) {
                Project.getProject().getImageManager().setIsPause(false);
            }
        }

        int keyCode = event.getKeyCode();
        // Standard vertical keys skip everything below, including ignoreUpDown, the held-key
        // filter and the repeat-count filter.
        if (standardDpadNavigation &&
                controlMode == FR_CONTROL_MODE_NORMAL &&
                (keyCode== KeyEvent.KEYCODE_DPAD_UP || keyCode==KeyEvent.KEYCODE_DPAD_DOWN)) {
            return dispatchStandardVerticalDpad(event);
        }
        // Any other key ends a synthesized press-stream hold, so a stream cannot stay active
        // behind a different key.
        if (m_standardDpadPressStreamHold) {
            releaseStandardDpadHold();
        }
        // While a key is held, every further down of any key is swallowed so it cannot start a
        // second movement.
        if (m_isDown && event.getAction() == KeyEvent.ACTION_DOWN) return true;
        if (ignoreUpDown && (keyCode==KeyEvent.KEYCODE_DPAD_DOWN || keyCode==KeyEvent.KEYCODE_DPAD_UP)) {
            return false;
        }

        // Only first events are acted on. System auto-repeats fall through to return false,
        // because the Timer chain produces the repetition.
        if (event.getRepeatCount()==0) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                cancelHideFastScrollWithTimer();
                //-----------------------------------------------
                // Есть два режима скроллинга: по нажатию на клавишу или по удержанию клавиши,
                // переключаются флагом newScrollMode
                if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT && m_cols>1 && m_col+1<m_cols && controlMode==0) {
                    // Column moves set directionUp to false, so scrollNextItemDone changes m_col
                    // instead of the row. start() also arms the repeat timer, so holding the key
                    // keeps stepping columns.
                    m_offset = 1;
                    directionUp = false;
                    start();
                    return scrollNextItem(false, false);
                }
                //--------------------------------------------------------------------
                else if (keyCode==KeyEvent.KEYCODE_DPAD_LEFT && m_cols>1 && m_col>0) {
                    m_offset = -1;
                    directionUp = false;
                    start();
                    return scrollNextItem(false, false);
                } else if (keyCode==KeyEvent.KEYCODE_DPAD_LEFT && m_cols>0 && m_col==0 && m_leftDownEnable)
                {
                    // In column 0 this takes priority over nothing else, because the column-move
                    // branch above requires m_col > 0.
                    if (delegate!=null) delegate.leftDown();
                    return true;
                }
                //--------------------------------------------------------------------
                else if (keyCode==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                    // With the fast-scroll overlay shown, the key jumps between points on the 300
                    // ms fast timer. Otherwise it behaves like a held DPAD_DOWN that moves m_page
                    // items per step.
                    if (m_isShowFastScroll) {
                        if (!m_start) {
                            m_offset = m_page;
                            startFastScroll();
                            return scrollNextItem(true, false);
                        }
                    } else {
                        if (!m_start && !m_startFastScroll) {
                            m_isDown = true;
                            m_offset = m_page;
                            directionUp = true;
                            start();
                            return scrollNextItem(false, false);
                        }
                    }
                    return false;
                }
                //--------------------------------------------------------------------
                else if ((keyCode==KeyEvent.KEYCODE_DPAD_DOWN || keyCode==KeyEvent.KEYCODE_DPAD_DOWN_LEFT || keyCode==KeyEvent.KEYCODE_DPAD_DOWN_RIGHT)
                        && controlMode==FR_CONTROL_MODE_NORMAL
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && controlMode==FR_CONTROL_MODE_HORIZONTAL) {
                    // Returns false without acting when a movement is already running, so the
                    // key-down is passed on.
                    if (m_isShowFastScroll) {
                        if (!m_start) {
                            m_offset = 1;
                            startFastScroll();
                            return scrollNextItem(true, false);
                        }
                    } else {
                        if (!m_start && !m_startFastScroll) {
                            // In newScrollMode nothing moves on press. startNewScroll only arms a
                            // 500 ms timer, and a release before then becomes a single step in
                            // stopNewScroll.
                            if (newScrollMode) {
                                m_isDown = true;
                                m_offset = 1;
                                directionUp = true;
                                return startNewScroll();
                            } else {
                                m_isDown = true;
                                m_offset = 1;
                                directionUp = true;
                                start();
                                return scrollNextItem(false, false);
                            }
                        }
                    }
                    return false;
                }
                //--------------------------------------------------------------------
                else if (keyCode==KeyEvent.KEYCODE_MEDIA_REWIND) {
                    // Mirrors FAST_FORWARD with -m_page, moving backwards by points or pages.
                    if (m_isShowFastScroll) {
                        if (!m_start) {
                            m_offset = -m_page;
                            startFastScroll();
                            return scrollNextItem(true, false);
                        }
                    } else {
                        if (!m_start && !m_startFastScroll) {
                            m_isDown = true;
                            m_offset = -m_page;
                            directionUp = true;
                            start();
                            return scrollNextItem(false, false);
                        }
                    }
                    return false;
                }
                //--------------------------------------------------------------------
                else if ((keyCode==KeyEvent.KEYCODE_DPAD_UP || keyCode==KeyEvent.KEYCODE_DPAD_UP_LEFT || keyCode==KeyEvent.KEYCODE_DPAD_UP_RIGHT)
                        && controlMode==FR_CONTROL_MODE_NORMAL
                        || controlMode==FR_CONTROL_MODE_HORIZONTAL && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {

                    // Same three cases as the downward branch with the offset negated.
                    if (m_isShowFastScroll) {
                        if (!m_start) {
                            m_offset = -1;
                            startFastScroll();
                            return scrollNextItem(true, false);
                        }
                    } else {
                        if (!m_start && !m_startFastScroll) {
                            if (newScrollMode) {
                                m_isDown = true;
                                m_offset = -1;
                                directionUp = true;
                                return startNewScroll();
                            } else {
                                m_isDown = true;
                                m_offset = -1;
                                directionUp = true;
                                start();
                                return scrollNextItem(false, false);
                            }
                        }
                    }
                    return false;
                }
            }
            //-----------------------------------------------
            // button up
            else if (event.getAction() == KeyEvent.ACTION_UP) {
                // Every handled key-up ends the movement through stop(), and this branch returns
                // true so the up is consumed.
                if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT
                        || keyCode==KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                        || keyCode==KeyEvent.KEYCODE_MEDIA_REWIND) {
                    stop();
                    return true;
                } else if (keyCode==KeyEvent.KEYCODE_DPAD_DOWN || keyCode==KeyEvent.KEYCODE_DPAD_DOWN_LEFT || keyCode==KeyEvent.KEYCODE_DPAD_DOWN_RIGHT) {
                    stop();
                    if (newScrollMode) stopNewScroll();
                    return true;
                } else if (keyCode==KeyEvent.KEYCODE_DPAD_UP || keyCode==KeyEvent.KEYCODE_DPAD_UP_LEFT || keyCode==KeyEvent.KEYCODE_DPAD_UP_RIGHT) {
                    stop();
                    if (newScrollMode) stopNewScroll();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    stop();
                    selectCheckedItem();
                    return true;
                }
            }
        }
        return false;
    }

    private boolean dispatchStandardVerticalDpad(KeyEvent event) {
        // An injected remote sends an up after each press of a stream, so during a stream hold the
        // stop is deferred until the gap has passed with no new press.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (m_standardDpadPressStreamHold) {
                scheduleStandardDpadStreamRelease();
            } else {
                stopStandardDpadNavigation();
            }
            return true;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN || getItemCount() == 0 || delegate == null)
            return false;
        // Auto-repeats are consumed and ignored, because holding is timed from the first down.
        if (event.getRepeatCount() != 0) return true;

        int direction = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
        long now = SystemClock.uptimeMillis();
        // previousPressPending is true only for injected presses in the same direction within 350
        // ms of the last one. Any other press starts a new stream at now.
        boolean injectedEvent = isInjectedRemoteKey(event);
        boolean previousPressPending = injectedEvent &&
                m_standardDpadLastPressTime != 0 &&
                direction == m_standardDpadDirection &&
                now - m_standardDpadLastPressTime <= STANDARD_DPAD_PRESS_STREAM_GAP_MS;
        if (!previousPressPending) m_standardDpadStreamStartTime = now;
        // A stream becomes a real hold after 1200 ms. For example, injected presses every 100 ms
        // from t=0 become a real hold at the press at t=1200.
        boolean realHold = previousPressPending &&
                now - m_standardDpadStreamStartTime >= STANDARD_DPAD_STREAM_HOLD_MIN_MS;
        m_standardDpadLastPressTime = now;
        m_standardDpadHandler.removeCallbacks(m_standardDpadStreamReleaseRunnable);

        // A real hold that arrives while continuous or page motion is running just keeps that
        // motion alive and does not restart it.
        if (realHold && (m_standardDpadContinuousRunning || m_standardDpadPageModeRunning)) {
            m_standardDpadPressStreamHold = true;
            m_isDown = true;
            return true;
        }
        // A new press during a page animation first jumps that page to its final place, so the
        // next move starts from a laid-out row.
        if (m_standardDpadPageModeActive && m_standardDpadPageModeRunning) {
            finishPendingStandardDpadPageImmediately();
        }

        // Everything below restarts motion from a clean state, and the anchor is chosen again by
        // the next move.
        cancelStandardDpadMotion();
        cancelHideFastScrollWithTimer();
        Project.getProject().getImageManager().setIsPause(true);
        m_isDown = true;
        m_standardDpadAnchorTop = -1;
        m_standardDpadDirection = direction;
        // The page-mode re-arm window applies to physical presses and to real holds, but never to
        // a lone injected press.
        boolean rearmPageMode = now <= m_standardDpadPageModeExpiresAt &&
                (!injectedEvent || realHold);
        if (!rearmPageMode) {
            m_standardDpadPageModeExpiresAt = 0;
            m_standardDpadPageModeActive = false;
        }
        m_standardDpadPhysicalDownTime = event.getDownTime();
        m_standardDpadPressStreamHold = realHold;
        // For a synthesized hold the speed ramp is timed from the start of the stream, so it
        // continues instead of starting over.
        m_standardDpadDownTime = realHold ?
                m_standardDpadStreamStartTime : event.getDownTime();
        m_start_time_ms = System.currentTimeMillis();
        delegate.startScrolling();
        if (rearmPageMode) {
            m_standardDpadPageModeActive = true;
            startStandardDpadPageMode();
        } else {
            // Otherwise one row moves at once. Continuous scrolling is scheduled 400 ms after the
            // down. For a real hold that started at 0 and is checked at 1250, max(0, 400-1250)
            // gives 0, so it starts immediately. A lone injected press never starts continuous
            // scrolling.
            moveStandardDpadOneItem(false, 0);
            if (!injectedEvent || realHold) {
                long continuousDelay = realHold ?
                        Math.max(0, m_standardDpadDownTime + STANDARD_DPAD_CONTINUOUS_START_DELAY_MS - now) :
                        STANDARD_DPAD_CONTINUOUS_START_DELAY_MS;
                m_standardDpadHandler.postDelayed(m_standardDpadStartContinuousRunnable, continuousDelay);
            }
        }
        return true;
    }

    /**
     * A negative device id or the HDMI source bit marks the key as injected or sent over HDMI.
     * Such keys arrive as separate presses instead of a hold.
     */
    private boolean isInjectedRemoteKey(KeyEvent event) {
        return event.getDeviceId() < 0 ||
                (event.getSource() & InputDevice.SOURCE_HDMI) == InputDevice.SOURCE_HDMI;
    }

    /**
     * Fires 350 ms after the last press. For example, a last press at 1000 and an up at 1040 give
     * a delay of 310 ms. A new press before then removes it in dispatchStandardVerticalDpad.
     */
    private void scheduleStandardDpadStreamRelease() {
        long delay = Math.max(0, m_standardDpadLastPressTime +
                STANDARD_DPAD_PRESS_STREAM_GAP_MS - SystemClock.uptimeMillis());
        m_standardDpadHandler.removeCallbacks(m_standardDpadStreamReleaseRunnable);
        m_standardDpadHandler.postDelayed(m_standardDpadStreamReleaseRunnable, delay);
    }

    /**
     * Stops navigation only if the key still counts as down, so a release that arrives after
     * another path already stopped does nothing more.
     */
    private void finishStandardDpadPressStream() {
        m_standardDpadPressStreamHold = false;
        m_standardDpadLastPressTime = 0;
        m_standardDpadStreamStartTime = 0;
        if (m_isDown) stopStandardDpadNavigation();
    }

    /**
     * Немедленно завершает удержание, собранное из потока повторных нажатий,
     * и останавливает навигацию, если кнопка еще считается нажатой.
     */
    public void releaseStandardDpadHold() {
        m_standardDpadHandler.removeCallbacks(m_standardDpadStreamReleaseRunnable);
        finishStandardDpadPressStream();
    }

    /**
     * ScrollWindow.moveSelection gives the one-row target. If it equals the start, nothing is
     * notified and false is returned. The delegate is updated first, then the view scrolls, then
     * both rows rebind with the selection payload.
     */
    private boolean moveStandardDpadOneItem(boolean showFastScroll, long holdDurationMs) {
        int start = mCheckedPos;
        int target = ScrollWindow.moveSelection(getItemCount(), start, m_standardDpadDirection, 1);
        if (target == start) return false;
        delegate.checkItem(start, m_col, false, showFastScroll);
        mCheckedPos = target;
        delegate.checkItem(mCheckedPos, m_col, true, showFastScroll);
        keepStandardSelectionVisible(start, target);
        androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyItemChanged(start, PAYLOAD_STANDARD_DPAD_SELECTION);
            adapter.notifyItemChanged(mCheckedPos, PAYLOAD_STANDARD_DPAD_SELECTION);
        }
        return true;
    }

    /**
     * The selected row's current top becomes the anchor, clamped inside the padded viewport. With
     * limits 0 and 600 and a 100 px row at top 550, min(550, 500) gives 500. The first page moves
     * at once, and later pages come from the step runnable every 3000 ms.
     */
    private void startStandardDpadPageMode() {
        if (!m_isDown || !m_standardDpadPageModeActive || getItemCount() == 0) return;
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) return;
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        View selectedView = linearLayoutManager.findViewByPosition(mCheckedPos);
        if (selectedView != null) {
            Rect bounds = new Rect();
            layoutManager.getDecoratedBoundsWithMargins(selectedView, bounds);
            int topLimit = getPaddingTop();
            int bottomLimit = getHeight() - getPaddingBottom();
            m_standardDpadAnchorTop =
                    Math.max(topLimit, Math.min(bounds.top, bottomLimit - bounds.height()));
        }
        stopScroll();
        m_standardDpadPageModeRunning = true;
        m_standardDpadContinuousRunning = false;
        m_standardDpadDecelerating = false;
        removeCallbacks(m_standardDpadFrameRunnable);
        m_standardDpadPageScrollStartTime = SystemClock.uptimeMillis();
        if (moveStandardDpadOnePage()) {
            m_standardDpadHandler.removeCallbacks(m_standardDpadPageModeStepRunnable);
            m_standardDpadHandler.postDelayed(
                    m_standardDpadPageModeStepRunnable,
                    STANDARD_DPAD_PAGE_MODE_INTERVAL_MS);
        } else {
            m_standardDpadPageModeRunning = false;
            m_standardDpadPageScrollStartTime = 0;
        }
    }

    private boolean moveStandardDpadOnePage() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) return false;
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        // The page size is the count of fully visible rows. It falls back to partly visible rows
        // when no row fits completely, and returns false when nothing is laid out.
        int first = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        int last = linearLayoutManager.findLastCompletelyVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
            first = linearLayoutManager.findFirstVisibleItemPosition();
            last = linearLayoutManager.findLastVisibleItemPosition();
        }
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION)
            return false;
        int visibleItems = Math.max(1, last - first + 1);
        int start = mCheckedPos;
        int target = ScrollWindow.moveSelection(
                getItemCount(),
                start,
                m_standardDpadDirection,
                visibleItems);
        if (target == start) return false;
        // A page is refused when no row spacing can be measured, so the cursor and the list cannot
        // get out of step.
        int gap = getStandardDpadItemStride(linearLayoutManager, first);
        if (gap <= 0) return false;
        delegate.checkItem(start, m_col, false, true);
        mCheckedPos = target;
        delegate.checkItem(mCheckedPos, m_col, true, true);
        androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyItemChanged(start, PAYLOAD_STANDARD_DPAD_SELECTION);
            adapter.notifyItemChanged(mCheckedPos, PAYLOAD_STANDARD_DPAD_SELECTION);
        }
        // Список сдвигается ровно на столько рядов, на сколько переместился выбор.
        int delta = Math.abs(target - start) * m_standardDpadDirection * gap;
        stopScroll();
        smoothScrollBy(0, delta, pathInterpolator, STANDARD_DPAD_PAGE_SCROLL_DURATION_MS);
        updateStandardDpadFastScroll();
        return true;
    }

    /**
     * If page mode was active, this opens the 1000 ms window in which the next press resumes
     * paging.
     */
    private void stopStandardDpadNavigation() {
        m_standardDpadHandler.removeCallbacks(m_standardDpadStartContinuousRunnable);
        m_standardDpadHandler.removeCallbacks(m_standardDpadPageModeStepRunnable);
        m_isDown = false;
        m_isStopping = true;
        m_start = false;
        m_startFastScroll = false;
        stopTimer();
        long now = SystemClock.uptimeMillis();
        if (m_standardDpadPageModeActive) {
            m_standardDpadPageModeExpiresAt = now +
                    STANDARD_DPAD_PAGE_MODE_ARM_WINDOW_MS;
        }
        completeStandardDpadRelease();
    }

    private void completeStandardDpadRelease() {
        if (m_standardDpadPageModeRunning) {
            // For example, a page that started 200 ms ago has 120 ms left, so the finish runs at
            // 120 + 24 ms.
            long elapsed = Math.max(0,
                    SystemClock.uptimeMillis() - m_standardDpadPageScrollStartTime);
            long remaining = Math.max(0, STANDARD_DPAD_PAGE_SCROLL_DURATION_MS - elapsed);
            // Кнопка отпущена, но постраничная анимация еще идет:
            // завершаем после оставшегося времени анимации.
            scheduleStandardDpadFinish(remaining);
        } else if (m_standardDpadContinuousRunning) {
            startStandardDpadDeceleration();
        } else if (!m_standardDpadFinishing) {
            // Короткое нажатие: доводим выбранный ряд и завершаем по таймеру.
            settleStandardDpadSelection();
            scheduleStandardDpadFinish(STANDARD_DPAD_SETTLE_DURATION_MS);
        }
    }

    /**
     * Places the selected row at the anchor, or at the top padding if no anchor is set, and clears
     * the page-running state without waiting for the animation.
     */
    private void finishPendingStandardDpadPageImmediately() {
        stopScroll();
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            int topOffset = m_standardDpadAnchorTop != -1 ?
                    m_standardDpadAnchorTop : getPaddingTop();
            ((LinearLayoutManager) layoutManager)
                    .scrollToPositionWithOffset(mCheckedPos, topOffset);
        }
        m_standardDpadPageModeRunning = false;
        m_standardDpadPageScrollStartTime = 0;
    }

    private boolean isStandardDpadMotionRequested() {
        return m_isDown;
    }

    /**
     * The list scrolls only when the target leaves the fully visible range in the direction of
     * travel. If no row is fully visible, it jumps straight to the cursor.
     */
    private void keepStandardSelectionVisible(int start, int target) {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) return;
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int visibleFirst = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        int visibleLast = linearLayoutManager.findLastCompletelyVisibleItemPosition();
        if (visibleFirst == RecyclerView.NO_POSITION || visibleLast == RecyclerView.NO_POSITION) {
            linearLayoutManager.scrollToPosition(mCheckedPos);
            return;
        }
        int direction = Integer.compare(target, start);
        if ((direction > 0 && target <= visibleLast) || (direction < 0 && target >= visibleFirst))
            return;

        int anchorPosition = linearLayoutManager.findFirstVisibleItemPosition();
        View anchorItem = linearLayoutManager.findViewByPosition(anchorPosition);
        if (anchorPosition == RecyclerView.NO_POSITION || anchorItem == null) {
            linearLayoutManager.scrollToPositionWithOffset(target, getPaddingTop());
            return;
        }

        int gap = getStandardDpadItemStride(linearLayoutManager, anchorPosition);
        if (gap <= 0) {
            linearLayoutManager.scrollToPositionWithOffset(target, getPaddingTop());
            return;
        }

        // The anchor is chosen on the first step of a press: the bottom edge when moving down, the
        // top edge when moving up. Following steps keep the target row on it.
        if (m_standardDpadAnchorTop == -1) {
            Rect bounds = new Rect();
            layoutManager.getDecoratedBoundsWithMargins(anchorItem, bounds);
            int itemHeight = bounds.height();
            int topLimit = getPaddingTop();
            int bottomLimit = getHeight() - getPaddingBottom();
            m_standardDpadAnchorTop = direction > 0
                    ? Math.max(topLimit, bottomLimit - itemHeight)
                    : topLimit;
        }
        int anchorTop = layoutManager.getDecoratedTop(anchorItem);
        // The target's top is worked out from the first visible row and the stride, because the
        // target row may not be laid out yet. For example, with the first visible position 3 at
        // -20, a stride of 100 and target 9, the top is 580. With anchor 500 the scroll is 80 px.
        int targetTop = anchorTop + (target - anchorPosition) * gap;
        int delta = targetTop - m_standardDpadAnchorTop;
        if (delta == 0) return;

        // Короткая анимация сдвига на один шаг; точное выравнивание
        // ряда выполняется отдельно после отпускания кнопки.
        stopScroll();
        smoothScrollBy(0, delta, pathInterpolator, STANDARD_DPAD_TAP_SCROLL_DURATION_MS);
    }

    private void startStandardDpadContinuousScroll() {
        if (!isStandardDpadMotionRequested() || m_standardDpadDirection == 0 || getItemCount() == 0)
            return;
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) return;
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        // The selected row must be laid out to measure the anchor, so the start is retried each
        // animation frame while the key stays down.
        View selectedView = linearLayoutManager.findViewByPosition(mCheckedPos);
        if (selectedView == null) {
            // Выбранный ряд еще не разложен — повторяем попытку на следующем кадре.
            if (isStandardDpadMotionRequested())
                postOnAnimation(m_standardDpadStartContinuousRunnable);
            return;
        }
        int first = linearLayoutManager.findFirstVisibleItemPosition();
        int stride = getStandardDpadItemStride(linearLayoutManager, first);
        if (stride <= 0) return;

        Rect bounds = new Rect();
        layoutManager.getDecoratedBoundsWithMargins(selectedView, bounds);
        int topLimit = getPaddingTop();
        int bottomLimit = getHeight() - getPaddingBottom();
        m_standardDpadAnchorTop =
                Math.max(topLimit, Math.min(bounds.top, bottomLimit - bounds.height()));
        stopScroll();
        m_standardDpadItemStride = stride;
        m_standardDpadLastFrameTime = SystemClock.uptimeMillis();
        // Velocity starts from 0, so the easing ramps speed up smoothly from the first frame.
        m_standardDpadVelocityPxPerMs = 0;
        m_standardDpadDecelerationStartVelocityPxPerMs = 0;
        m_standardDpadDistanceSinceSelectionPx = 0;
        m_standardDpadPixelRemainder = 0;
        m_standardDpadContinuousRunning = true;
        m_standardDpadDecelerating = false;
        m_standardDpadFinishing = false;
        postOnAnimation(m_standardDpadFrameRunnable);
    }

    private void runStandardDpadAnimationFrame() {
        if (!m_standardDpadContinuousRunning || m_standardDpadItemStride <= 0) return;
        long now = SystemClock.uptimeMillis();
        // Frame time is clamped to 1 to 40 ms, so a stalled frame cannot produce one large jump.
        float deltaMs = Math.min(40, Math.max(1, now - m_standardDpadLastFrameTime));
        m_standardDpadLastFrameTime = now;

        // Releasing the key during continuous motion changes it into a deceleration on the next
        // frame.
        if (!m_isDown && !m_standardDpadDecelerating) {
            startStandardDpadDeceleration();
        }

        if (m_standardDpadDecelerating) {
            float progress = Math.min(1, (float) (now - m_standardDpadDecelerationStartTime) /
                    STANDARD_DPAD_DECELERATION_DURATION_MS);
            float remainingSpeed = 1 - progress;
            // Speed falls as v0 times (1-p) squared over 160 ms. At p = 0.5 a quarter of the
            // starting speed remains.
            m_standardDpadVelocityPxPerMs =
                    m_standardDpadDecelerationStartVelocityPxPerMs * remainingSpeed * remainingSpeed;
            if (progress >= 1f) {
                finishStandardDpadContinuousScroll();
                return;
            }
        } else {
            long holdDuration = Math.max(0, now - m_standardDpadDownTime);
            // After 3000 ms of holding, continuous motion stops, the selected row is snapped to
            // the anchor and paging takes over.
            if (m_isDown && holdDuration >= STANDARD_DPAD_PAGE_MODE_INTERVAL_MS) {
                m_standardDpadPageModeActive = true;
                m_standardDpadContinuousRunning = false;
                m_standardDpadVelocityPxPerMs = 0;
                stopScroll();
                alignSelectedStandardDpadItemExactly();
                startStandardDpadPageMode();
                return;
            }

            float targetPxPerMs =
                    m_standardDpadItemStride * getStandardDpadTargetItemsPerSecond(holdDuration) / 1000f;
            // With a 100 px stride at 5 rows per second the target is 0.5 px/ms. A 16 ms frame
            // gives a smoothing of about 0.070, so the first frame reaches about 0.035 px/ms.
            float smoothing = 1 - (float) Math.exp(-deltaMs / STANDARD_DPAD_VELOCITY_RESPONSE_MS);
            m_standardDpadVelocityPxPerMs += (targetPxPerMs - m_standardDpadVelocityPxPerMs) * smoothing;
        }

        float distancePx = m_standardDpadVelocityPxPerMs * deltaMs;
        // false means the list boundary was reached, so continuous motion ends with a settle.
        if (!scrollStandardDpadByDistance(distancePx)) {
            finishStandardDpadContinuousScroll();
            return;
        }
        updateStandardDpadFastScroll();
        postOnAnimation(m_standardDpadFrameRunnable);
    }

    /**
     * Progress stays hidden until canShowFastScroll allows it. After that it is updated on every
     * call until the finish hides it.
     */
    private void updateStandardDpadFastScroll() {
        if (delegate == null || getItemCount() == 0) return;
        if (!m_isShowFastScroll) {
            if (!canShowFastScroll()) return;
            m_isShowFastScroll = true;
        }
        delegate.showFastScroll(true, (double) mCheckedPos / getItemCount());
    }

    private float getStandardDpadTargetItemsPerSecond(long holdDuration) {
        return interpolateStandardDpadSpeed(
                holdDuration,
                STANDARD_DPAD_CONTINUOUS_START_DELAY_MS,
                STANDARD_DPAD_FAST_STEP_MS,
                STANDARD_DPAD_START_ITEMS_PER_SECOND,
                STANDARD_DPAD_FAST_ITEMS_PER_SECOND);
    }

    private float interpolateStandardDpadSpeed(
            long duration,
            long startDelayMs,
            long finalDelayMs,
            float startItemsPerSecond,
            float finalItemsPerSecond) {
        // Returns the final speed when the ramp has no length, which also avoids dividing by zero.
        if (finalDelayMs <= startDelayMs) return finalItemsPerSecond;
        float progress = Math.max(0, Math.min(1,
                (float) (duration - startDelayMs) / (finalDelayMs - startDelayMs)));
        // Smoothstep easing. For a hold of 1700 ms, progress is (1700-400)/2600 = 0.5, the eased
        // value is 0.5, and the speed is 9 rows per second.
        float eased = progress * progress * (3 - 2 * progress);
        return startItemsPerSecond + (finalItemsPerSecond - startItemsPerSecond) * eased;
    }

    private boolean scrollStandardDpadByDistance(float distancePx) {
        int remainingItems = ScrollWindow.itemsUntilBoundary(
                getItemCount(),
                mCheckedPos,
                m_standardDpadDirection);
        // Limits travel to the rows still left before the boundary. If
        // ScrollWindow.itemsUntilBoundary returns 2, with a 100 px stride and 30 px already
        // scrolled, at most 170 px remain.
        float maximumDistance = (float) remainingItems * m_standardDpadItemStride -
                m_standardDpadDistanceSinceSelectionPx;
        if (maximumDistance <= 0) return false;

        float clampedDistance = Math.min(distancePx, maximumDistance);
        float exactPixels = m_standardDpadDirection * clampedDistance + m_standardDpadPixelRemainder;
        // Rounds toward zero and carries the rest. 2.7 scrolls 2 and carries 0.7, while -2.7
        // scrolls -2 and carries -0.7.
        int wholePixels = exactPixels >= 0 ? (int) Math.floor(exactPixels) : (int) Math.ceil(exactPixels);
        m_standardDpadPixelRemainder = exactPixels - wholePixels;
        if (wholePixels != 0) {
            scrollBy(0, wholePixels);
            m_standardDpadDistanceSinceSelectionPx += Math.abs(wholePixels);
        }

        // Список прокручивается непрерывно, а выбор переходит на следующий
        // элемент только после прохождения полной высоты ряда.
        while (m_standardDpadDistanceSinceSelectionPx >= m_standardDpadItemStride) {
            m_standardDpadDistanceSinceSelectionPx -= m_standardDpadItemStride;
            if (!advanceStandardDpadSelectionOnly()) return false;
        }

        // Returns false once the clamp has used up all remaining distance, which tells the frame
        // loop to finish.
        return clampedDistance < maximumDistance;
    }

    /**
     * Moves only the cursor. The list is already being scrolled pixel by pixel by the frame loop.
     */
    private boolean advanceStandardDpadSelectionOnly() {
        int start = mCheckedPos;
        int target = ScrollWindow.moveSelection(getItemCount(), start, m_standardDpadDirection, 1);
        if (target == start) return false;
        delegate.checkItem(start, m_col, false, true);
        mCheckedPos = target;
        delegate.checkItem(mCheckedPos, m_col, true, true);
        androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyItemChanged(start, PAYLOAD_STANDARD_DPAD_SELECTION);
            adapter.notifyItemChanged(mCheckedPos, PAYLOAD_STANDARD_DPAD_SELECTION);
        }
        return true;
    }

    /**
     * Runs once per continuous run and records the speed at the moment of release as the starting
     * point of the decay.
     */
    private void startStandardDpadDeceleration() {
        if (!m_standardDpadContinuousRunning || m_standardDpadDecelerating) return;
        m_standardDpadDecelerating = true;
        m_standardDpadDecelerationStartTime = SystemClock.uptimeMillis();
        m_standardDpadDecelerationStartVelocityPxPerMs = m_standardDpadVelocityPxPerMs;
    }

    private void finishStandardDpadContinuousScroll() {
        m_standardDpadContinuousRunning = false;
        m_standardDpadDecelerating = false;
        removeCallbacks(m_standardDpadFrameRunnable);
        float currentFractionPx = Math.min(
                m_standardDpadDistanceSinceSelectionPx,
                m_standardDpadItemStride);
        // Rounds to the nearest row. With a 100 px stride and 70 px scrolled downward, the cursor
        // advances and 30 more px are scrolled. With 30 px the list scrolls back 30 px. At the
        // boundary it always scrolls back.
        boolean shouldSelectNextItem = currentFractionPx >= m_standardDpadItemStride / 2f
                && canAdvanceStandardDpadSelection();
        float settleDistancePx;
        if (shouldSelectNextItem) {
            advanceStandardDpadSelectionOnly();
            settleDistancePx = m_standardDpadDirection *
                    (m_standardDpadItemStride - currentFractionPx);
        } else settleDistancePx = -m_standardDpadDirection * currentFractionPx;
        m_standardDpadDistanceSinceSelectionPx = 0;
        m_standardDpadPixelRemainder = 0;
        m_standardDpadFinishing = true;
        stopScroll();
        // A distance of 0 skips the animation and finishes on the next frame.
        int settleDistance = Math.round(settleDistancePx);
        if (settleDistance != 0) {
            smoothScrollBy(0, settleDistance, pathInterpolator, STANDARD_DPAD_SETTLE_DURATION_MS);
            scheduleStandardDpadFinish(STANDARD_DPAD_SETTLE_DURATION_MS);
        } else postOnAnimation(m_standardDpadFinishRunnable);
    }

    private boolean canAdvanceStandardDpadSelection() {
        return ScrollWindow.moveSelection(
                getItemCount(),
                mCheckedPos,
                m_standardDpadDirection,
                1) != mCheckedPos;
    }

    /**
     * Marks the finish as pending. finishStandardDpadNavigation does nothing unless this flag is
     * still set when it runs.
     */
    private void scheduleStandardDpadFinish(long animationDurationMs) {
        m_standardDpadFinishing = true;
        m_standardDpadHandler.removeCallbacks(m_standardDpadFinishRunnable);
        m_standardDpadHandler.postDelayed(m_standardDpadFinishRunnable,
                animationDurationMs + STANDARD_DPAD_FINISH_SAFETY_DELAY_MS);
    }

    private void finishStandardDpadNavigation() {
        // A finish that is still queued after cancelStandardDpadMotion cleared the flag does
        // nothing.
        if (!m_standardDpadFinishing) return;
        // An exact snap before the reset, because smooth scrolls can stop a pixel short of the
        // anchor.
        alignSelectedStandardDpadItemExactly();
        m_standardDpadFinishing = false;
        m_standardDpadAnchorTop = -1;
        m_standardDpadItemStride = 0;
        m_standardDpadVelocityPxPerMs = 0;
        m_standardDpadDecelerationStartVelocityPxPerMs = 0;
        m_standardDpadDistanceSinceSelectionPx = 0;
        m_standardDpadPixelRemainder = 0;
        m_standardDpadPhysicalDownTime = 0;
        m_standardDpadPageScrollStartTime = 0;
        m_standardDpadPageModeRunning = false;
        Project.getProject().getImageManager().setIsPause(false);
        if (m_isShowFastScroll && delegate != null) {
            m_isShowFastScroll = false;
            delegate.showFastScroll(false, (double) mCheckedPos / getItemCount());
        }
        if (delegate != null) delegate.stopScrolling();
    }

    private void alignSelectedStandardDpadItemExactly() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) return;
        View selectedItem = ((LinearLayoutManager) layoutManager).findViewByPosition(mCheckedPos);
        if (selectedItem == null) return;

        Rect bounds = new Rect();
        layoutManager.getDecoratedBoundsWithMargins(selectedItem, bounds);
        int topLimit = getPaddingTop();
        int bottomLimit = getHeight() - getPaddingBottom();
        int anchorTop;
        if (m_standardDpadAnchorTop != -1) anchorTop = m_standardDpadAnchorTop;
        else anchorTop = Math.max(topLimit, Math.min(bounds.top, bottomLimit - bounds.height()));

        // An instant scroll by the difference. It uses the anchor, or if none is set the nearest
        // position at which the row is fully inside the padding.
        int delta = bounds.top - anchorTop;
        if (delta != 0) scrollBy(0, delta);
    }

    /**
     * Clears only the running motion. The anchor, the direction, m_isDown and the page-mode active
     * flag and expiry are kept, so the caller decides what continues.
     */
    private void cancelStandardDpadMotion() {
        m_standardDpadHandler.removeCallbacks(m_standardDpadStreamReleaseRunnable);
        m_standardDpadHandler.removeCallbacks(m_standardDpadStartContinuousRunnable);
        m_standardDpadHandler.removeCallbacks(m_standardDpadPageModeStepRunnable);
        m_standardDpadHandler.removeCallbacks(m_standardDpadFinishRunnable);
        removeCallbacks(m_standardDpadFrameRunnable);
        stopScroll();
        m_standardDpadContinuousRunning = false;
        m_standardDpadDecelerating = false;
        m_standardDpadFinishing = false;
        m_standardDpadVelocityPxPerMs = 0;
        m_standardDpadDecelerationStartVelocityPxPerMs = 0;
        m_standardDpadDistanceSinceSelectionPx = 0;
        m_standardDpadPixelRemainder = 0;
        m_standardDpadItemStride = 0;
        m_standardDpadPageScrollStartTime = 0;
        m_standardDpadPageModeRunning = false;
    }

    private void resetStandardDpadPageMode() {
        m_standardDpadHandler.removeCallbacks(m_standardDpadPageModeStepRunnable);
        m_standardDpadPhysicalDownTime = 0;
        m_standardDpadPageModeExpiresAt = 0;
        m_standardDpadPageScrollStartTime = 0;
        m_standardDpadPageModeActive = false;
        m_standardDpadPageModeRunning = false;
    }

    /**
     * The distance between decorated tops includes decorations and spacing between rows. It falls
     * back to the first row's decorated height when the next row is not laid out or the measured
     * value is not positive. It is 0 when the first row is not laid out, and callers treat 0 as
     * unable to move.
     */
    private int getStandardDpadItemStride(
            LinearLayoutManager layoutManager,
            int firstVisiblePosition) {
        View firstItem = layoutManager.findViewByPosition(firstVisiblePosition);
        View secondItem = layoutManager.findViewByPosition(firstVisiblePosition + 1);
        if (firstItem != null && secondItem != null) {
            int measuredStride = layoutManager.getDecoratedTop(secondItem)
                    - layoutManager.getDecoratedTop(firstItem);
            if (measuredStride > 0) return measuredStride;
        }
        if (firstItem == null) return 0;
        Rect bounds = new Rect();
        layoutManager.getDecoratedBoundsWithMargins(firstItem, bounds);
        return bounds.height();
    }

    /**
     * Returns the captured padding once it exists, so callers get the bottom padding from before
     * any whole-row trimming.
     */
    public int getStandardDpadBasePaddingBottom() {
        return m_standardDpadBasePaddingBottom == -1 ? getPaddingBottom() :
                Math.max(0, m_standardDpadBasePaddingBottom);
    }

    private void alignStandardDpadViewportToWholeItems() {
        if (!standardDpadNavigation || m_bIsChannelTable || getHeight() <= 0) return;
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) return;
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int first = linearLayoutManager.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) return;
        int gap = getStandardDpadItemStride(linearLayoutManager, first);
        if (gap <= 0) return;

        // Works from the captured base padding, so repeated layouts do not trim a padding that was
        // already trimmed.
        int basePaddingBottom = Math.max(0, m_standardDpadBasePaddingBottom);
        int availableViewport = getHeight() - getPaddingTop() - basePaddingBottom;
        if (availableViewport <= 0) return;
        // ScrollWindow.bottomPaddingForWholeItems works out the new bottom padding from the
        // height, the top padding, the base bottom padding and the row stride.
        int adjustedBottom = ScrollWindow.bottomPaddingForWholeItems(
                getHeight(), getPaddingTop(), basePaddingBottom, gap);

        // When the padding already has this value it is not set again, so the layout pass started
        // by this listener stops here.
        if (getPaddingBottom() == adjustedBottom) return;
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), adjustedBottom);
    }

    private void settleStandardDpadSelection() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) return;
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        View checkedView = linearLayoutManager.findViewByPosition(mCheckedPos);
        // If the cursor row is off screen, the list jumps it to the anchor or to the top padding
        // without animating.
        if (checkedView == null) {
            int offset = m_standardDpadAnchorTop != -1 ?
                    m_standardDpadAnchorTop : getPaddingTop();
            linearLayoutManager.scrollToPositionWithOffset(mCheckedPos, offset);
            return;
        }
        Rect bounds = new Rect();
        layoutManager.getDecoratedBoundsWithMargins(checkedView, bounds);
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        int targetTop = bounds.top;
        // An anchor takes priority. Otherwise the row moves only as far as needed to be fully
        // inside the padding.
        if (m_standardDpadAnchorTop != -1) {
            targetTop = m_standardDpadAnchorTop;
        } else if (bounds.top < top) {
            targetTop = top;
        } else if (bounds.bottom > bottom) {
            targetTop = bottom - bounds.height();
        }
        int delta = bounds.top - targetTop;
        stopScroll();
        if (delta != 0) {
            // Плавно доводим выбранный ряд до целой позиции короткой анимацией.
            smoothScrollBy(0, delta, pathInterpolator, STANDARD_DPAD_SETTLE_DURATION_MS);
        }
    }

    //---------------------------------------------------
    // EVENT
    //---------------------------------------------------
    // Передаем выбор отмеченного элемента делегату.
    public void selectCheckedItem() {
        if (delegate==null) return;
        // The old selection is released first, using its display-to-data mapping, then the cursor
        // is committed and selected. If mCheckedPos is negative, the old selection stays and is
        // selected again.
        delegate.selectItem(reverseCorrection(selectedPos), m_col, false);
        if(mCheckedPos >= 0)
        {
            selectedPos = mCheckedPos;
        }

        delegate.selectItem(reverseCorrection(selectedPos), m_col, true);
        // A full rebind, because the selection styling of both rows has changed.
        notifyDataSetChanged();
    }

    public void scrollToPosition(int position, boolean scrollUp)
    {
        // Moving up pins the row to the top edge, while moving down only scrolls until the row is
        // visible.
        if (scrollUp)
        {
            RecyclerView.LayoutManager lm = getLayoutManager();
            if (lm != null)
            {
                ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
            }
        }
        else
        {
            super.scrollToPosition(position);
        }
    }

    //---------------------------------------------------
    // Можно ли показать прогресс быстрого скроллинга
    Boolean canShowFastScroll()
    {
        // Progress appears only after m_duration_ms of continuous movement and with at least 10
        // items. For example, a hold that started 2500 ms ago over 50 items is allowed.
        if (m_hideFastScroll) return false;

        long delta_ms = System.currentTimeMillis() - m_start_time_ms;
        if (delta_ms > m_duration_ms && getItemCount()>=10)
        {
            return true;
        }
        return false;
    }

    //---------------------------------------------------
    // Останавливаем таймер повторения переключения
    synchronized void stopTimer()
    {
        // synchronized because timer threads also call this, from the one-shot tasks of
        // startSmoothScrollToPositionAfterDelay and startNewScroll.
        if(m_timer != null)
        {
            m_timer.cancel();
            m_timer = null;
        }
    }

    //---------------------------------------------------
    // Начинаем быстрое переключение по точкам
    void startFastScroll()
    {
        // Needs at least one point. The flag is set before startTimer, because startTimer
        // schedules nothing unless a movement flag is set.
        if (points==null || points.length<=0) return;
        m_isStopping = false;
        m_startFastScroll = true;
        m_start_time_ms = System.currentTimeMillis();
        startTimer(m_start_period_fs_ms, m_start_period_fs_ms);
    }

    //---------------------------------------------------
    // Если таймер еще жив, то убиваем его
    synchronized void cancelHideFastScrollWithTimer()
    {
        if(m_timerHideFastScroll != null)
        {
            m_timerHideFastScroll.cancel();
            m_timerHideFastScroll = null;
        }
    }

    //---------------------------------------------------
    // Сброс время скрытия прогресса "быстрого скроллинга"
    synchronized void hideFastScrollWithTimer()
    {
        // Restarts the hide delay each time, so only the last stop() before the delay runs out
        // takes effect.
        cancelHideFastScrollWithTimer();
        m_timerHideFastScroll = new Timer();
        m_timerHideFastScroll.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                // The delegate call is posted to the main thread, while the two flags below are
                // cleared on the timer thread.
                m_deferred.post(() -> {
                    if (delegate != null)
                        delegate.showFastScroll(false, (double) mCheckedPos / getItemCount());
                });
                // Clearing m_start here lets the next press start a new movement even though
                // stop() already cleared it.
                m_isShowFastScroll = false;
                m_start = false;
                cancelHideFastScrollWithTimer();
            }
        }, m_hide_fs_ms, 1);
    }

    //---------------------------------------------------
    // Обновляем весь список
    void notifyDataSetChanged()
    {
        RecyclerView.Adapter<?> adapter = getAdapter();
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
    }

    public void setSelectionOnlyUpdates(boolean selectionOnly)
    {
        m_selectionOnlyUpdates = selectionOnly;
    }

    public void setAlignToItems(boolean alignToItems)
    {
        m_alignToItems = alignToItems;
    }

    private int m_widthSpecSize = 0;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Stores the measured width so rowWidthHint has a value before the first layout gives the
        // view a real width.
        m_widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public int rowWidthHint()
    {
        int width = getWidth();
        return width > 0 ? width : m_widthSpecSize;
    }

    private void scrollCheckedIntoView(int first, int last)
    {
        LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();
        // With alignment on, ScrollWindow.alignedFirstVisible picks the row to place at the top
        // from the current range and the cursor.
        if (m_alignToItems && first != RecyclerView.NO_POSITION && last != RecyclerView.NO_POSITION && last >= first)
        {
            int alignedFirst = ScrollWindow.alignedFirstVisible(first, last, mCheckedPos);
            lm.scrollToPositionWithOffset(Math.max(alignedFirst, 0), 0);
            return;
        }
        lm.scrollToPosition(mCheckedPos);
    }

    private void notifySelectionChanged(int oldPos, int newPos)
    {
        androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter = getAdapter();
        if (adapter == null) return;
        if (!m_selectionOnlyUpdates)
        {
            adapter.notifyDataSetChanged();
            return;
        }
        // The adapter is notified at data positions, so the cursor's display positions go through
        // reverseCorrection first. If both map to the same row it is rebound once.
        int rOld = reverseCorrection(oldPos);
        int rNew = reverseCorrection(newPos);
        int count = adapter.getItemCount();
        if (rOld >= 0 && rOld < count) adapter.notifyItemChanged(rOld);
        if (rNew != rOld && rNew >= 0 && rNew < count) adapter.notifyItemChanged(rNew);
    }

    //---------------------------------------------------
    // Start repeat timer
    synchronized void startTimer(long delay_ms, long period_ms)
    {
        // Returns at once outside fast mode.
        if (!fastMode) return;

        // Only one timer exists. Each fast tick cancels it and schedules a new one with a new
        // period, so the repeating schedule acts as a chain of single ticks.
        if(m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }

        // Checked after the cancel, so calling this after stop() only clears the timer.
        if (!m_start && !m_startFastScroll) return;

        try
        {
            m_timer = new Timer();
            m_timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Fast scroll repeats at a fixed 300 ms and is never rescheduled. m_isBusy
                    // drops ticks while a posted step is still waiting to run.
                    if (m_startFastScroll) {
                        if (!m_isBusy) {
                            m_isBusy = true;
                            m_deferred.post(() -> {
                                if (!m_isStopping)
                                    scrollNextItem(true, true);
                                m_isBusy = false;
                            });
                        }
                    }
                    else
                    {
                        if (!fastMode) {
                            m_deferred.post(() -> {
                                if (!m_isStopping)
                                    scrollNextItem(false, true);
                                m_isBusy = false;
                            });
                            long new_time = m_start_period_slow_ms;

                            if (m_count_steps > 0) {
                                long current_period_ms = System.currentTimeMillis() - m_start_time_ms_tmp;
                                long delta_ms = (current_period_ms - m_previos_period_ms);
                                new_time -= delta_ms;
                                if (new_time <= 0) new_time = 1;
                                m_start_time_ms_tmp = System.currentTimeMillis();
                            }

                            m_count_steps += 1;
                            m_previos_period_ms = new_time;

                            if (!m_isStopping)
                                startTimer(new_time, new_time);
                        } else {
                            if (!m_isBusy) {
                                m_isBusy = true;
                                long delta_ms = System.currentTimeMillis() - m_start_time_ms;
                                float time_from_start = (float) delta_ms / (float) (m_duration_ms * (fastMode?2:5));
                                //----------------------------------------------------------------
                                // Период сокращается по интерполяции — переключение ускоряется
                                double c = pathInterpolator.getInterpolation(time_from_start);
                                // The period shrinks from 400 ms at the start toward 50 ms as the
                                // eased curve approaches 1, which it does after about 4000 ms of
                                // holding.
                                long new_time = m_min_period_ms + (long) ((double)(m_start_period_ms-m_min_period_ms)*(1.0-c));
                                // Drift correction: if the last real interval overran the planned
                                // one, the next period is cut by the overrun. For example, planned
                                // 300 and measured 320 gives a 20 ms cut, never below 1 ms.
                                if (m_count_steps > 0) {
                                    long current_period_ms = System.currentTimeMillis() - m_start_time_ms_tmp;
                                    delta_ms = (current_period_ms - (m_previos_period_ms));
                                    new_time -= delta_ms;
                                    if (new_time <= 0) new_time = 1;
                                    m_start_time_ms_tmp = System.currentTimeMillis();
                                }

                                m_count_steps += 1;
                                m_previos_period_ms = new_time;
                                //---------------------------------------------------------------
                                // Выполняет переключение по таймеру. Идет по интерполяции, ускоряется
                                m_deferred.post(() -> {
                                    if (!m_isStopping)
                                        scrollNextItem(false, true);
                                    m_isBusy = false;
                                });
                                // The next tick is scheduled on the timer thread before the posted
                                // step has run on the UI thread.
                                if (!m_isStopping) startTimer(new_time, new_time);
                            }
                        }
                    }
                }
            }, delay_ms, period_ms);
        }
        catch (Exception e)
        {
        }
    }

    //---------------------------------------------------
    // Переключение на следующий элемент.
    // Работает для двух режимов (непрерывно scrollNextItem и по нажатию smoothScrollBy)
    Boolean scrollNextItem(final Boolean pageDown, final Boolean hideFs)
    {
        // In slow normal mode a new vertical step is refused while the previous row's smooth
        // scroll is still running.
        if (m_isMoving && !fastMode && directionUp && controlMode == FR_CONTROL_MODE_NORMAL)
        {
            return false;
        }
        return scrollNextItemDone(pageDown, hideFs);
    }

    void startSmoothScrollToPosition(final int pos, int offset)
    {
        int next = mCheckedPos + 1;
        if (next >= getItemCount())
        {
            m_isMoving = false;
            return;
        }

        // m_tempH holds the distance of the previous slow scroll and is used as the default when
        // the previous row is not among the laid-out children.
        int count = getLayoutManager().getChildCount();
        int scroll_height = 0;
        int duration = 1200;

        if (!m_bIsChannelTable) scroll_height = m_tempH;

        for (int i=0; i<count; i++)
        {
            View v = getLayoutManager().getChildAt(i);
            int position = getLayoutManager().getPosition(v);

            if (position == pos)
            {
                // Moving up: if the row above is still partly below the top edge, the step is
                // retried after 500 ms instead of scrolling.
                if (offset<0)
                {
                    int offset_pos = 0;

                    for (int j=0; j<count; j++)
                    {
                        View t = getLayoutManager().getChildAt(j);
                        int t_pos = getLayoutManager().getPosition(t);

                        if (t_pos == pos-1)
                        {
                            int t_top = t.getTop();
                            int t_bottom = t.getBottom();
                            if (t_top>0)
                            {
                                m_isMoving = false;
                                startSmoothScrollToPositionAfterDelay();
                                return;
                            }

                            if (t_bottom>0)
                            {
                                offset_pos = t_bottom;
                            }
                        }
                    }

                    // For a channel table the scroll brings the row to the bottom edge of the row
                    // above. Otherwise it scrolls by one row height.
                    if (m_bIsChannelTable)
                    {
                        scroll_height = -(v.getBottom()-offset_pos);
                    }
                    else
                    {
                        scroll_height = -v.getHeight();
                    }
                }
                else
                {
                    if (m_bIsChannelTable)
                    {
                        scroll_height = v.getBottom();
                    }
                    else
                    {
                        scroll_height = v.getHeight();
                    }
                }

                break;
            }
        }

        if (scroll_height!=0)
        {
            m_isMoving = true;
            m_tempH = scroll_height;

            // Linear, 1200 ms per row, so a held key scrolls at an even pace from row to row.
            smoothScrollBy(0, scroll_height, new Interpolator(){

                @Override
                public float getInterpolation(float input) {
                    return linearInterpolator.getInterpolation(input);
                }
            }, duration);

            OnScrollListener listener = new OnScrollListener() {
                @Override
                public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView recyclerView, int newState) {
                    switch (newState)
                    {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            recyclerView.removeOnScrollListener(this);
                            // On idle, a held key chains the next step from here. Releasing lets
                            // the final scroll end and clears m_isMoving.
                            if (m_isDown)
                            {
                                m_isLockSc = true;
                                scrollNextItemDone(false, false);
                            }
                            else
                            {
                                m_isMoving = false;
                            }
                            break;
                    }
                }
            };

            removeOnScrollListener(listener);
            addOnScrollListener(listener);
        }
        else
        {
            m_isMoving = false;
        }
    }

    void startSmoothScrollToPositionAfterDelay()
    {
        stopTimer();
        m_timer = new Timer();
        // The task cancels its own timer after its first run, so the step runs once, 500 ms later.
        m_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run()
            {
                m_deferred.post(() -> scrollNextItemDone(false, true));
                stopTimer();
            }
        }, 500, 500);
    }

    @Override
    public void scrollToPosition(int position)
    {
        super.scrollToPosition(position);
    }

    /**
     * Settles the list after a newScrollMode loop is released. The cursor is taken from what is on
     * screen, because the loop does not move it while scrolling.
     */
    void stopScrollLoop ()
    {
        stopScroll();
        int min_position = -1;
        int scroll_height = 0;
        float delta_t = 1.0f;

        if (m_offset>0)
        {
            for (int i = 0; i < getLayoutManager().getChildCount(); i++) {
                View v = getLayoutManager().getChildAt(i);
                int position = getLayoutManager().getPosition(v);
                int top = v.getTop();

                // Moving down: the settle row is the lowest-position child whose top is below the
                // top edge. It is scrolled to the top over 500 ms times the fraction of a row that
                // is left, so a top of 40 on a 100 px row takes 200 ms.
                if (top>0)
                {
                    if (position < min_position || min_position == -1) {
                        min_position = position;

                        scroll_height = top;
                        delta_t = (float)top/(float)v.getHeight();
                    }
                }
            }
        }
        else
        {
            for (int i = 0; i < getLayoutManager().getChildCount(); i++) {
                View v = getLayoutManager().getChildAt(i);
                int position = getLayoutManager().getPosition(v);
                int bottom = v.getBottom();
                int top = v.getTop();

                // Moving up: the settle row is the lowest position whose top is at most 100 px. If
                // none qualifies, the first laid-out child is used.
                if (top<=100)
                {
                    if (position < min_position || min_position == -1) {
                        min_position = position;

                        scroll_height = top;
                        delta_t = (float)scroll_height/(float)v.getHeight();
                        if (delta_t<0)
                        {
                            delta_t = -delta_t;
                        }
                    }
                }
            }

            if (min_position<0)
            {
                if (getLayoutManager().getChildCount() > 0) {
                    View v = getLayoutManager().getChildAt(0);
                    int position = getLayoutManager().getPosition(v);
                    int bottom = v.getBottom();
                    int top = v.getTop();

                    min_position = position;

                    scroll_height = top;
                    delta_t = (float)scroll_height/(float)v.getHeight();
                    if (delta_t<0)
                    {
                        delta_t = -delta_t;
                    }
                }
            }
        }

        // The delegate gets the uncheck and check around the cursor change, the same as a normal
        // step.
        if (delegate!=null) delegate.checkItem(reverseCorrection(mCheckedPos), m_col, false,false);

        mCheckedPos = min_position;

        if (mCheckedPos>getItemCount())
        {
            mCheckedPos = getItemCount()-1;
        }
        else if (mCheckedPos<0)
        {
            mCheckedPos = 0;
        }

        if (delegate!=null) delegate.checkItem(reverseCorrection(mCheckedPos), m_col, true,false);

        smoothScrollBy(0, scroll_height, new Interpolator(){

            @Override
            public float getInterpolation(float input) {
                return pathInterpolator.getInterpolation(input);
            }
        }, (int)(500*(delta_t)));
        notifyDataSetChanged();
    }

    void startScrollLoop()
    {
        isNewScrollStarted = true;
        int count = getLayoutManager().getChildCount();
        int scroll_height = 0;
        int duration;

        if (count > 0)
        {
            View v = getLayoutManager().getChildAt(0);
            scroll_height = v.getHeight();
        }

        if (m_offset>0)
        {
            // One scroll covers the rest of the list at 1200 ms per row, measured with the first
            // child's height. For example, 50 items, cursor 10 and 100 px rows give 4000 px over
            // 48000 ms.
            scroll_height *= (getItemCount()-mCheckedPos);
            duration = (getItemCount()-mCheckedPos) * 1200;
        }
        else
        {
            scroll_height *= -mCheckedPos;
            duration = mCheckedPos * 1200;
        }

        // This listener only logs scroll deltas and removes itself when idle.
        OnScrollListener listener = new OnScrollListener() {
            @Override
            public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView recyclerView, int newState) {

                switch (newState)
                {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        recyclerView.removeOnScrollListener(this);
                        break;
                }
            }

            @Override
            public void onScrolled(androidx.recyclerview.widget.RecyclerView recyclerView, int dx, int dy) {

                L.log("Utils", "scroller: " + dy, true, true, "Scroller");
            }
        };

        removeOnScrollListener(listener);
        addOnScrollListener(listener);

        smoothScrollBy(0, scroll_height, new Interpolator(){

            @Override
            public float getInterpolation(float input) {
                return linearInterpolator.getInterpolation(input);
            }
        }, duration);
    }

    /**
     * The loop starts 500 ms after the press. A release sooner calls stop(), which cancels this
     * timer, and stopNewScroll then makes a single step.
     */
    boolean startNewScroll()
    {
        isNewScrollStarted = false;
        stopTimer();
        m_timer = new Timer();
        m_timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run()
            {
                m_deferred.post(() -> startScrollLoop());
                stopTimer();
            }
        }, 500, 500);
        return true;
    }

    void stopNewScroll()
    {
        // Chooses between settling a loop that started and doing a single step for a short press.
        if (isNewScrollStarted)
        {
            stopScrollLoop();
        }
        else
        {
            scrollNextItem(false, false);
        }
    }

    void setListeners() {

    }

    Boolean scrollNextItemDone(final Boolean pageDown, final Boolean hideFs) {
        // Returns true without moving while the last vertical step waits for responseDone. Column
        // steps set no wait but are still blocked by it.
        if(isWaitResponse) return true;
        //-----------------------------------------------
        int previos_checkedPos = mCheckedPos;

        if (delegate!=null) {
            //-------------------------------------------------------------------------------------------------
            // uncheck
            delegate.checkItem(reverseCorrection(mCheckedPos), m_col, false, hideFs);
            //-------------------------------------------------------------------------------------------------
            // 1. При вертикальном движении сдвигаем выбор вверх или вниз.
            // 2. Иначе сдвигаем колонку на m_offset вперед или назад.
            if (directionUp)
            {
                // Kept so the ring branch can undo a repeat step that crossed the seam.
                int prevCheckedPos = mCheckedPos;

                if (pageDown && points != null && points.length > 0)
                {
                    int page = 0;
                    int jump_pos = -1;

                    // Finds which point segment the cursor is in: either the index of a point
                    // equal to mCheckedPos, or, when it sits strictly between two points or past
                    // the last one, an index from which the jump lands on the nearest point in the
                    // direction of travel. Example with points {0,20,40} and the
                    // cursor on 20: page 1, so forward goes to 40 and back goes to 0.
                    for (int i=0; i<points.length; i++)
                    {
                        if (mCheckedPos==points[i])
                        {
                            page = i;
                            break;
                        }
                        if (jump_pos >= 0 && mCheckedPos>jump_pos && mCheckedPos<points[i])
                        {
                            page = m_offset>0 ? i-1 : i;
                            break;
                        }

                        jump_pos = points[i];
                    }
                    // Beyond the last point the segment is the one after it. With points {0,20,40}
                    // and cursor 45, backward goes to 40 and forward goes to the last item.
                    if (mCheckedPos > points[points.length-1]) page = points.length;

                    if (m_offset>0)
                    {
                        if(page+1<points.length)
                        {
                            mCheckedPos = points[page+1];
                        }
                        else
                        {
                            mCheckedPos = getItemCount()-1;
                        }
                    }
                    else
                    {
                        if(page-1>=0)
                        {
                            mCheckedPos = points[page-1];
                        }
                        else
                        {
                            mCheckedPos = 0;
                        }
                    }

                }
                else
                {
                    mCheckedPos += m_offset;
                }

                Boolean pageOverUp = false, pageOverDown = false;
                //-------------------------------------------------------------------------------------------------
                // Если используется реверс
                if (m_reverseOn)
                {
                    // In ring mode a step past either end rebuilds the mapping, and the cursor is
                    // placed where the far-end item now appears.
                    if (mCheckedPos<0)
                    {
                        mCheckedPos = setupReverce(false);
                        pageOverUp = true;
                    }
                    else if (mCheckedPos>getItemCount()-1)
                    {
                        mCheckedPos = setupReverce(true);
                        pageOverDown = true;
                    }

                    // Timer-driven steps (hideFs) stop at the seam. If a step ends on the last
                    // data item moving back, or on item 0 moving forward, it is undone and false
                    // is returned. So only single presses wrap.
                    if (hideFs)
                    {
                        int _chekedPost = reverseCorrection(mCheckedPos);

                        if (m_offset<0)
                        {
                            if (_chekedPost==getItemCount()-1)
                            {
                                mCheckedPos = prevCheckedPos;
                                return false;
                            }
                        }
                        else
                        {
                            if (_chekedPost==0)
                            {
                                mCheckedPos = prevCheckedPos;
                                return false;
                            }
                        }
                    }
                }
                else
                {
                    // Without the ring the cursor is clamped to the item range.
                    if (mCheckedPos<0) mCheckedPos = 0;
                    if (mCheckedPos>getItemCount()-1) mCheckedPos = getItemCount()-1;
                }
                //-------------------------------------------------------------------------------------------------
                // check

                delegate.checkItem(reverseCorrection(mCheckedPos), m_col, true, hideFs);

                // In fast mode, a wrap past the bottom jumps the list to position 0 and a wrap
                // past the top jumps it to the last position. Otherwise the list scrolls only if
                // the cursor left the fully visible range.
                int firstVisibleItem = ((LinearLayoutManager) getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                int lastVisibleItem = ((LinearLayoutManager) getLayoutManager()).findLastCompletelyVisibleItemPosition();
                //-------------------------------------------------------------------------------------------------
                if (fastMode)
                {
                    // Если позиция не входит в видимый диапазон, то перескролливаем
                    if (pageOverDown)
                    {
                        ((LinearLayoutManager) getLayoutManager()).scrollToPosition(0);
                    }
                    else if (pageOverUp)
                    {
                        ((LinearLayoutManager) getLayoutManager()).scrollToPosition(getItemCount()-1);
                    }
                    else
                    {
                        if (mCheckedPos < firstVisibleItem || mCheckedPos > lastVisibleItem)
                        {
                            scrollCheckedIntoView(firstVisibleItem, lastVisibleItem);
                        }
                    }
                }
                else
                {
                    // Slow normal mode scrolls one row from the previous position. Slow horizontal
                    // mode uses RecyclerView's own smooth scroll to the new cursor.
                    if (controlMode==FR_CONTROL_MODE_NORMAL)
                    {
                        startSmoothScrollToPosition(previos_checkedPos, m_offset);
                    }
                    else
                    {
                        smoothScrollToPosition(mCheckedPos);
                    }
                }
                //-------------------------------------------------------------------------------------------------
                // Ждем ответа (responseDone) перед следующим переходом
                isWaitResponse = true;

                notifySelectionChanged(previos_checkedPos, mCheckedPos);

                //-------------------------------------------------------------------------------------------------
                // FAST SCROLL
                if (!m_isShowFastScroll)
                {
                    // Sends the first progress of a movement only once the delay and item-count
                    // check passes. Later progress for this path comes from elsewhere.
                    if(canShowFastScroll()) {
                        m_isShowFastScroll = true;
                        delegate.showFastScroll(true, (double)mCheckedPos/ getItemCount());
                    }
                }
            }
            else
            {
                // Column move: m_col is clamped to [0, m_cols-1]. Only when it stayed in range is
                // the grid end checked. With 3 columns, 10 cells and row 3, column 1 gives cell
                // 10, which is not below 10, so the move back to column 0 is undone.
                m_col += m_offset;

                int checkedPos = (reverseCorrection(mCheckedPos));

                Log.i("TAG_BUG", "m_col " + m_col + ", row "+checkedPos+" count " + getAllItemCount() + ", c " + (m_cols*checkedPos + m_col)   );

                if (m_col<0)
                {
                    m_col = 0;
                }
                else if (m_col>=m_cols)
                {
                    m_col = m_cols-1;
                }
                else if (getAllItemCount()>0)
                {
                    int c = m_cols*checkedPos + m_col;

                    if (c>=getAllItemCount())
                    {
                        m_col -= m_offset;
                    }
                }

                delegate.checkItem(reverseCorrection(mCheckedPos), m_col, true, hideFs);
                notifySelectionChanged(previos_checkedPos, mCheckedPos);
            }

        }
        //-------------------------------------------------------------------------------------------------
        if (previos_checkedPos != mCheckedPos) return true;
        //-------------------------------------------------------------------------------------------------
        return true;
    }

    /**
     * Maps a display index to a data index. Indices outside the table, such as -1, are returned
     * unchanged, and without a table every index maps to itself.
     */
    public int reverseCorrection(int sign_pos) {
        if(reverse_indexes != null) {
             if (sign_pos < 0 || sign_pos >= reverse_indexes.length) {
                 return sign_pos;
             } else {
                 return reverse_indexes[sign_pos];
             }
        } else {
            return sign_pos;
        }
    }

    /**
     * Rebuilds reverse_indexes so the list wraps without a visible seam. The display index at the
     * cursor shows the item that was at the far end, and five neighbours stay on the side the
     * cursor came from. Example with 10 items and no mapping: wrapping in either direction gives
     * [5,6,7,8,9,0,1,2,3,4]. Passing the bottom (up == true) returns display 4, which shows item 0
     * after items 5..9. Passing the top returns display 4, which shows item 9 before items 0..4.
     * With six or fewer items, no mapping is built and the cursor wraps to the first or last item.
     */
    int setupReverce(Boolean up) {
        int max_items = getItemCount();
        int last_position = 0, max_firsts = 6;

        if(max_items > max_firsts) {
            // No table, or one starting at 0, counts as unwrapped, so the far-end item is 0 or the
            // last item. Otherwise the next item in the ring beyond the edge being crossed is read
            // from the table's first or last entry.
            if (reverse_indexes == null ||
                (reverse_indexes != null && reverse_indexes[0] == 0)
            ) {
                last_position = up ? 0 : max_items - 1;
            } else {
                int correct = up ? 0 : reverse_indexes.length > max_items - 1 ? (max_items - 1) : (reverse_indexes.length - 1);
                last_position = reverse_indexes[correct];
            }

            // A fresh table of the current item count is built each time, so the old mapping does
            // not carry over.
            reverse_indexes = new int[max_items];

            if(up) {
                int counter = 0;
                // Passing the bottom: displays 0 to 4 get the five items before last_position,
                // wrapping modulo the count, and display 5 onward continues from last_position.
                for(int i=max_firsts-2; i>=0; i--) {
                    int d = last_position - max_firsts + i + 1;
                    if(d >= 0) {
                        reverse_indexes[i] = d;
                    } else {
                        reverse_indexes[i] = max_items + d;
                    }
                    counter++;
                }

                counter = 0;
                for(int i=max_firsts-1; i<max_items; i++) {
                    int d = counter + last_position;
                    if (d >= max_items) {
                        d -= max_items;
                    }
                    reverse_indexes[i] = d;
                    counter++;
                }
            } else {
                // Passing the top: the last five displays get the five items ending at
                // last_position, and the front is filled with the items that follow the last
                // display.
                for(int i=0; i<max_firsts-1; i++) {
                    int d = max_firsts-i-1+last_position;
                    if (d >= max_items) {
                        d -= max_items;
                    }
                    reverse_indexes[max_items-i-1] = d;
                }

                int tail_position = reverse_indexes[max_items-1];
                for(int i=0; i<max_items-max_firsts+1; i++) {
                    int d = tail_position + i + 1;
                    if (d >= max_items) {
                        d -= max_items;
                    }
                    reverse_indexes[i] = d;
                }
            }

            // Returns the display that now shows last_position. For ten items, passing the bottom
            // finds item 0 at display 5, and passing the top finds item 9 at display 4.
            for(int i=0; i<max_items; i++) {
                if(reverse_indexes[i] == last_position) {
                    return i;
                }
            }

            return 0;
        }

        return up ? 0 : max_items - 1;
    }

    /**
     * Drops the mapping so display and data positions match again until the next wrap.
     */
    public void updateIndexes() {
        reverse_indexes = null;
    }
}
