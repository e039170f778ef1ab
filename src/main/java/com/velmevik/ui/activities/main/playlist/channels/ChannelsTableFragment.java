/*
 * Shows live channels as a grid of tiles, with a groups column that slides in from the left and a
 * programme overlay that slides in from the right holding a programme list and a details slot,
 * plus a date rail. The integer activeUI, shared with the base class, records which layer owns
 * input. Keys, pointer taps and swipes all branch on it and move it between 1 (groups column), 2
 * (table), 3 (programme list), 6 (details) and 7 (date rail), while dispatchKeyEvent hands 10, 11
 * and 12 to the search field, the section menu and live search. The grid is a list of rows, one
 * adapter item per row holding cols tiles, so channel position p sits at row p / cols and column p
 * % cols. Tuning goes through ChannelsManager's selected and current channel, an optional channel
 * password dialog, and the player, after which the channels page is left.
 */
package com.velmevik.ui.activities.main.playlist.channels;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.access.ChannelActionsPolicy;
import com.velmevik.main.access.PasswordLogStatus;
import com.velmevik.main.channellists.EmptyActiveListHint;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.GroupItem;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.main.passwords.FavoritesDlgFragment;
import com.velmevik.ui.activities.main.playlist.adapters.ChannelsTableAdapter;
import com.velmevik.ui.activities.main.playlist.channels.base.ChannelsBaseFragment;
import com.velmevik.ui.activities.main.settings.ChannelsView;
import com.velmevik.ui.controls.LiveBlockHeader;
import com.velmevik.ui.controls.LiveScrollIndicator;
import com.velmevik.ui.controls.NicePlayerGuideCommandBar;
import com.velmevik.ui.controls.TimeTextView;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.controls.recycler.layouts.SlowLinearLayoutManager;
import com.velmevik.ui.pointer.AnyPlayer2Pointer;
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge;
import com.velmevik.ui.theme.AnyPlayer2Motion;

public class ChannelsTableFragment extends ChannelsBaseFragment {

    public static final String N = "ChannelsTable";

    /** Column count of the channel grid (a user setting). */
    private final int cols = ChannelsView.columns();

    /**
     * Created in initChannelsTableAdapter; until then it is null, which is why most methods below
     * return early when it is missing.
     */
    ChannelsTableAdapter adapter;

    @BindView(R.id.channelsTableRv_ChannelsTableFrag)
    FastRecyclerView channelsTableRv;

    @BindView(R.id.clockCl_ChannelsTableFrag)
    ConstraintLayout clockCl;
    @BindView(R.id.clock1Tv_ClockView)
    TimeTextView clock1Tv;
    @BindView(R.id.clock2Tv_ClockView)
    TimeTextView clock2Tv;
    @BindView(R.id.clock3Tv_ClockView)
    TimeTextView clock3Tv;
    @BindView(R.id.clock4Tv_ClockView)
    TimeTextView clock4Tv;

    @BindView(R.id.liveHintTv_ChannelsTableFrag)
    NicePlayerGuideCommandBar liveHintTv;

    @BindView(R.id.nothingFoundTv_ChannelsTableFrag)
    TextView nothingFoundTv;

    /** Hint shown when the active channel list is empty. */
    @BindView(R.id.emptyHintTv_ChannelsTableFrag)
    TextView emptyHintTv;

    @BindView(R.id.tableScrollIndicatorV_ChannelsTableFrag)
    LiveScrollIndicator tableScrollIndicatorV;

    @BindView(R.id.mainLl_ChannelsTableFrag)
    LinearLayout mainLl;

    @BindView(R.id.tableHeaderInc_ChannelsTableFrag)
    ConstraintLayout tableHeaderInc;

    /** Filled in {@link #onViewCreated} from the header include. */
    TextView tableHeaderLeftTv;
    TextView tableHeaderRightTv;

    @BindView(R.id.programsOverlayLl_ChannelsTableFrag)
    LinearLayout programsOverlay;
    /**
     * Running slide of the programme overlay; cancelled before a new slide starts so two animators
     * never write translationX at the same time.
     */
    private ValueAnimator panelAnimator;
    /**
     * Running slide of the groups column, cancelled the same way before each new slide.
     */
    private ValueAnimator groupsOverlayAnimator;
    /** True for the press that opened the groups overlay: swallow its key-up so it doesn't
     *  also open the section menu. */
    private boolean groupsOpenedByThisPress;
    // Slide geometry (pixels) for the programmes overlay; computed in setupProgramsOverlay().
    private int panelW = 0;
    private int detailsW = 0;
    private int panelGap = 0;
    /**
     * Whether the overlay's open position includes the details slot; overlayTarget reads it, and
     * only setupProgramsOverlay and the details shown/hidden callbacks change it.
     */
    private boolean detailsShown;
    /**
     * True only while closeProgramsPanel hides the details, so onProgramDetailsHidden does not
     * slide the overlay back to its list-only position in the middle of a close.
     */
    private boolean closingProgramsPanel;


    /**
     * Argument-less constructor for framework re-creation; the player-based methods below check
     * player for null before using it.
     */
    public ChannelsTableFragment() {
    }

    /** Used to create fragment on player instance. */
    public ChannelsTableFragment(APPlayerImpl player) {
        super(player);
    }


    public static ChannelsTableFragment newInstance() {
        return new ChannelsTableFragment();
    }

    /** Used to create fragment on player instance. */
    public static ChannelsTableFragment newInstance(APPlayerImpl player) {
        return new ChannelsTableFragment(player);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channels_table, container, false);
        // Binds every @BindView field; they stay null until this runs, and the unbinder is kept
        // for the base class.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setWindowFlagNoLimits();
        // Runs first so the overlay is measured and parked hidden before any hint or programme
        // code asks whether it is open.
        setupProgramsOverlay();
        tableHeaderLeftTv = tableHeaderInc.findViewById(R.id.liveHeaderLeftTv);
        tableHeaderRightTv = tableHeaderInc.findViewById(R.id.liveHeaderRightTv);
        LiveBlockHeader.setSpacing(tableHeaderInc, 3);
        LiveBlockHeader.setGuideTitleSize(tableHeaderInc);

        // The table owns input on first show; this must be set before renderLiveHint and before
        // the adapter is created, because the adapter copies activeUI when it is built.
        activeUI = 2;
        renderLiveHint();
        Utils.setClock(clockCl, clock1Tv, clock2Tv, clock3Tv, clock4Tv, true, getActivity());

        channelsTableRv.setFastMode(true);
        channelsTableRv.setNewScrollMode(false);
        channelsTableRv.setIsChannelTable(true);
        channelsTableRv.setReverseOn(false);

        // Let the sliding panels draw outside their clipping parents.
        AnyPlayer2Motion.allowOverflow((View) channelsTableRv.getParent(), view.findViewById(R.id.mainLl_ChannelsTableFrag));
        channelsTableRv.setClipChildren(true);
        channelsTableRv.setClipToPadding(true);
        AnyPlayer2Motion.allowOverflow(groupsRv, view);

        // Only a change in width or height re-sizes the tiles; a move with the same size is
        // ignored. The 200 ms debounce in scheduleAdjustRowHeight merges a burst of layout passes
        // into one measurement.
        channelsTableRv.addOnLayoutChangeListener((View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) -> {
            if (r - l != or - ol || b - t != ob - ot) {
                scheduleAdjustRowHeight();
            }
        });

        // Search mode is restored only when a saved search string exists and the "searching_fail"
        // setting is empty; otherwise the screen starts out of search mode.
        searchStr = Project.getProject().getPreferences().getString("current_search");
        if (!Utils.isEmpty(searchStr) && Utils.isEmpty(Project.getProject().getDBManager()
                .getSettingsValue("searching_fail"))) {
            isSearchMode = true;
            searchEt.setText(searchStr);
        } else {
            isSearchMode = false;
        }

        // The adapters must exist before displayDataChannelsTable, which returns without doing
        // anything while the table adapter is null.
        initChannelsTableAdapter();
        initGroupsAdapter();
        initTVProgramsAdapter();
        bindPointer();
        bindChannelNumberEntry();
        applyPanelTransparency();

        // Logo images for the current channel list are prefetched only when the logos setting is
        // on.
        if (ChannelsView.logosEnabled()) {
            Project.getProject().getImageManager().prefetchChannelLogos(
                    ChannelsManager.shared().getCurrentChannels(), 48, 210, 210);
        }

        // The first render places the cursor on the channel ChannelsManager already has selected.
        displayDataChannelsTable(ChannelsManager.shared().getSelectedPos());

        // Posted so live search opens after this view has been attached and laid out; consuming
        // the flag keeps it from reopening on a later start.
        if (consumeOpenLiveSearchOnStart()) {
            view.post(this::openLiveSearch);
        }
    }

    @Override
    public void onStop() {
        // The clock is stopped and the pointer listener removed here, and onStart restores both,
        // so they stay paired across stop/start cycles.
        Utils.stopClock(clock1Tv, clock2Tv, clock3Tv, clock4Tv);
        super.onStop();
        AnyPlayer2Pointer.removeListener(inputModeListener);
        stopTimerShowTVPrograms();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the programme data, passing true only when the programme list, details or date
        // rail (3, 6 or 7) had the focus.
        displayDataTVPrograms(activeUI == 3 || activeUI == 6 || activeUI == 7);
        Utils.setClock(clockCl, clock1Tv, clock2Tv, clock3Tv, clock4Tv, true, getActivity());
        AnyPlayer2Pointer.addListener(inputModeListener);
        updateGroupsHandle();
    }

    @Override
    protected NicePlayerGuideCommandBar liveHintView() {
        return liveHintTv;
    }

    @Override
    protected View liveContentView() {
        return mainLl;
    }

    @Override
    protected void renderLiveHint() {
        // Skips rendering when the view is gone or when another layer owns the command bar.
        if (liveHintTv == null) return;
        if (layerOwnsHint()) return;
        renderGuideCommands(true, isProgramsPanelOpen());
    }

    @Override
    protected void openProgrammeFromHint() {
        goToPrograms();
    }

    @Override
    public void onReleasePlayer() {
        super.onReleasePlayer();
        // Releasing is done only when a player instance was supplied.
        if (player != null) {
            player.releasePlayer(true);
        }
    }

    @Override
    public void onStopPlayer() {
        super.onStopPlayer();
        if (player != null) {
            // The wrapped player is stopped first, then the wrapper releases it, so playback halts
            // before its resources are freed.
            if (player.getPlayer() != null) {
                player.getPlayer().stop();
            }
            player.releasePlayer(true);
        }
    }

    @Override
    protected void displayGroupChannels() {
        super.displayGroupChannels();
        // After the base class loads the new group, the table takes the focus back, the column
        // slides away and the grid redraws at the selected channel.
        if (adapter == null || groupsV == null) return;
        activeUI = 2;
        adapter.setActiveUI(activeUI);
        slideGroupsColumn(false);
        displayDataChannelsTable(ChannelsManager.shared().getSelectedPos());
    }

    @Override
    public void channelsNotifyDataSetChanged(Boolean scrollToSelected) {
        if (adapter == null) return;
        // Rebind every visible tile with the current UI state.
        adapter.setActiveUI(activeUI);
        // Every visible row is rebound, so tiles pick up the new activeUI as well as any data
        // change; the scroll argument is not used here.
        adapter.notifyDataSetChanged();
    }

    /** Slide the groups column away and put focus back on the selected channel tile. */
    private void closeGroupsColumn() {
        // Any pending group apply is cancelled before the focus returns to the table.
        cancelGroupApply();
        activeUI = 2;
        adapter.setActiveUI(activeUI);
        slideGroupsColumn(false);
        // A selected position of -1 (nothing selected) is clamped to 0, so the cursor lands on the
        // first tile.
        int pos = Math.max(ChannelsManager.shared().getSelectedPos(), 0);
        ChannelsManager.shared().setSelectedChannelByPos(pos);
        notifyCursorRow();
        renderLiveHint();
    }

    @Override
    protected void closeGroupsToChannels() {
        closeGroupsColumn();
    }

    /** Repaint only the row holding the cursor instead of the whole table. */
    private void notifyCursorRow() {
        if (adapter == null) return;
        // Only the row holding the cursor is redrawn; with cols 5 and selected position 13 that is
        // row 13 / 5 = 2.
        int pos = Math.max(ChannelsManager.shared().getSelectedPos(), 0);
        adapter.notifyItemChanged(pos / cols);
    }

    @Override
    protected void applyGroupChannelsKeepFocus() {
        // The grid is re-placed at the selected channel (clamped to 0) and fully rebound after the
        // base class applies the group without moving the focus.
        super.applyGroupChannelsKeepFocus();
        if (adapter == null) return;
        displayDataChannelsTable(Math.max(ChannelsManager.shared().getSelectedPos(), 0));
        adapter.notifyDataSetChanged();
    }

    /**
     * Sizes the tiles from the measured list width and pads the bottom so whole rows fill the
     * viewport. Returns true when the tile side or row height changed (adapter notified).
     */
    private boolean adjustRowHeight() {
        // The inner width excludes the horizontal padding. The height excludes only the top
        // padding, because this method sets the bottom padding itself and measuring it would feed
        // the last pass into the next one.
        if (adapter == null || channelsTableRv == null) return false;
        int cellW = channelsTableRv.getWidth() - channelsTableRv.getPaddingLeft() - channelsTableRv.getPaddingRight();
        int gridH = channelsTableRv.getHeight() - channelsTableRv.getPaddingTop();
        // Before the first layout, width or height is 0 and nothing is changed.
        if (cellW <= 0 || gridH <= 0) return false;
        int gap = Utils.dpToPixels(12);
        // The tile side, row step, visible row count and bottom inset all come from LiveTileFrame,
        // using a 12 dp gap between tiles.
        int side = LiveTileFrame.tileSide(cellW, cols, gap);
        if (side <= 0) return false;
        int rowH = LiveTileFrame.rowStep(side, gap);
        int visibleRows = LiveTileFrame.visibleRows(gridH, side, gap);
        int bottomPad = LiveTileFrame.bottomInset(gridH, visibleRows, rowH);
        // The padding is written only when it differs, which avoids triggering another layout pass
        // for nothing.
        if (channelsTableRv.getPaddingBottom() != bottomPad) {
            channelsTableRv.setPadding(channelsTableRv.getPaddingLeft(), channelsTableRv.getPaddingTop(),
                    channelsTableRv.getPaddingRight(), bottomPad);
        }
        // Both setters run because the non-short-circuit | is used, so the row height is stored
        // even when the side also changed; the table is rebound only if at least one of them
        // reports a change.
        boolean sideChanged = adapter.setTileSide(side);
        boolean heightChanged = adapter.setRowHeight(rowH);
        if (!(sideChanged | heightChanged)) return false;
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Re-measures the tiles once, right before the next draw, instead of after a delay.
     * If the geometry changed, that draw is skipped so the corrected layout is drawn.
     */
    private void adjustRowHeightBeforeDraw() {
        // Any delayed re-measure still pending is dropped, so this pre-draw pass is the only one.
        if (channelsTableRv == null) return;
        channelsTableRv.removeCallbacks(adjustRowHeightRunnable);
        channelsTableRv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (channelsTableRv == null) return true;
                // The listener removes itself on its first call, so it fires exactly once per call
                // of this method.
                channelsTableRv.getViewTreeObserver().removeOnPreDrawListener(this);
                return !adjustRowHeight(); // unchanged → proceed; changed → draw the corrected pass
            }
        });
    }

    private void scheduleAdjustRowHeight() {
        if (channelsTableRv == null) return;
        // Each call restarts the 200 ms delay, so only the last of several quick resizes runs
        // adjustRowHeight.
        channelsTableRv.removeCallbacks(adjustRowHeightRunnable);
        channelsTableRv.postDelayed(adjustRowHeightRunnable, 200L);
    }

    /**
     * One stored instance is needed so removeCallbacks can find the posted runnable and cancel it.
     */
    private final Runnable adjustRowHeightRunnable = this::adjustRowHeight;

    private void displayDataChannelsTable(int selectedChannelPos) {
        if (adapter == null) return;
        // Syncs the checked and current positions before the count is read, so the grid is placed
        // on up-to-date data.
        ChannelsManager.shared().syncCurrentPosWithChecked();
        int channelsQty = ChannelsManager.shared().getChannelsQty();

        // Grid mode: the list places checked/selected by row (pos / cols) and column (pos % cols).
        if (channelsQty > 0) {
            // With cols 5 and selected position 13, the cursor goes to row 2, column 3; a position
            // of -1 gives row 0, and -1 % 5 is -1, so column clamps to 0.
            int row = selectedChannelPos / cols;
            row = Math.max(row, 0);
            int col = selectedChannelPos % cols;
            col = Math.max(col, 0);
            // The list's row and column cursor is set before scrolling, so both the checked and
            // the selected marks point at the same tile.
            channelsTableRv.setAllItems(channelsQty);
            channelsTableRv.setCheckedPos(row, col);
            channelsTableRv.setSelectedPos(row, col);
            channelsTableRv.scrollToPosition(row);
            adapter.notifyDataSetChanged();
            channelsTableRv.setVisibility(View.VISIBLE);
            nothingFoundTv.setVisibility(View.GONE);
            renderEmptyActiveListHint(false);
            // The tiles are sized just before the next frame, so the first draw already uses the
            // measured geometry.
            adjustRowHeightBeforeDraw();
            // Programme data for the selected channel is loaded after a 250 ms delay, so fast
            // cursor moves do not reload it each time.
            startTimerShowTVPrograms(250L);
        } else {
            // With no channels, the table is hidden and the "nothing found" text plus the
            // empty-list hint are shown instead.
            channelsTableRv.setVisibility(View.GONE);
            nothingFoundTv.setVisibility(View.VISIBLE);
            renderEmptyActiveListHint(true);
        }
        // The header is updated in both branches, so it also shows the count when the list is
        // empty.
        renderTableHeader(selectedChannelPos, channelsQty);
    }

    /** Left = active group title, right = channel progress (pos/qty). */
    private void renderTableHeader(int selectedChannelPos, int channelsQty) {
        // The header views are looked up in onViewCreated; before that, this does nothing.
        if (tableHeaderLeftTv == null || tableHeaderRightTv == null) return;
        tableHeaderLeftTv.setText(ChannelsManager.groupTitle(liveHeaderGroup()));
        tableHeaderRightTv.setText(liveHeaderRight(selectedChannelPos, channelsQty));
    }

    private void initChannelsTableAdapter() {
        // The adapter is told the column count so each row item can lay out that many tiles.
        adapter = new ChannelsTableAdapter(getActivity(), cols);
        adapter.setActiveUI(activeUI);
        // One adapter item per table row; the row lays out its own tiles.
        channelsTableRv.setLayoutManager(new SlowLinearLayoutManager(getActivity()));
        // With no item animator, the full rebinds after a resize or a favourite change replace the
        // rows without animation.
        channelsTableRv.setItemAnimator(null);   // no item animations on rebinds / geometry notifies
        channelsTableRv.setAdapter(adapter);
        // Pre-create a few row holders so the first scroll doesn't inflate on the fly.
        channelsTableRv.post(() -> {
            if (adapter == null || channelsTableRv == null) return;
            RecyclerView.RecycledViewPool pool = channelsTableRv.getRecycledViewPool();
            pool.setMaxRecycledViews(0, 6);
            for (int i = 0; i < 3; i++) {
                pool.putRecycledView(adapter.createViewHolder(channelsTableRv, 0));
            }
        });

        channelsTableRv.setStandardDpadNavigation(true);
        // The list needs cols to turn D-pad moves into row and column steps.
        channelsTableRv.setColls(cols);
        channelsTableRv.setLeftDownEnable(true);   // D-pad LEFT reaches leftDown()
        channelsTableRv.setDelegate(new FastRecyclerView.FastRecyclerViewDelegate() {
            @Override
            public void selectItem(int row, int col, boolean selected) {
            }

            @Override
            public void checkItem(int row, int col, boolean checked, boolean byTimer) {
                // Only check events move the selection; uncheck events are ignored.
                if (!checked) return;

                // The row and column are turned back into a channel position, e.g. cols 5, row 2,
                // col 3 gives 5 * 2 + 3 = 13.
                int pos = cols * row + col;
                ChannelsManager.shared().setSelectedChannelByPos(pos);
                int qty = ChannelsManager.shared().getChannelsQty();
                renderTableHeader(pos, qty);
                startTimerShowTVPrograms(250L);
            }

            @Override
            public void navigateFastCursor(double currentOffset, boolean close) {
            }

            @Override
            public void leftDown() {
                // LEFT opens the groups panel.
                channelsTableRv.stop();
                openGroup();
                // Marks this LEFT press so that its key-up, handled later by dispatchKeyEvent in
                // the groups case, is swallowed instead of also opening the section menu.
                groupsOpenedByThisPress = true;
                adapter.setActiveUI(activeUI);
                // The tile row is redrawn so the cursor tile shows that the table has lost the
                // focus.
                notifyCursorRow();
            }

            @Override public void setItemsUpDownPos(int channelUpPos, int channelDownPos) {
            }
            @Override public void startScrolling() {
            }
            @Override
            public void stopScrolling() {
            }

            @Override
            public void showFastScroll(boolean show, double offset) {
                // The indicator is drawn only if its view is bound; its size comes from the
                // fraction of the table that is visible.
                if (tableScrollIndicatorV != null) {
                    tableScrollIndicatorV.render(show, offset,
                            LiveScrollIndicator.visibleFraction(channelsTableRv));
                }
            }
        });

    }

    private boolean atRowEnd() {
        // True on the last column or the last channel, e.g. cols 5: position 9 (9 % 5 = 4) is at
        // the end, and so is position 12 of 13 channels because 12 + 1 >= 13.
        int pos = Math.max(ChannelsManager.shared().getSelectedPos(), 0);
        return pos % cols == cols - 1 || pos + 1 >= ChannelsManager.shared().getChannelsQty();
    }

    protected boolean isProgramsPanelOpen() {
        // Only visibility counts as open, so an overlay still sliding closed stays "open" until
        // its animation finishes and hides it.
        return programsOverlay != null && programsOverlay.getVisibility() == View.VISIBLE;
    }

    @Override
    protected boolean programsUiVisible() {
        return isProgramsPanelOpen();
    }

    /** Sizes the programme list and details slots in pixels and parks the overlay hidden
     *  off to the right. */
    private void setupProgramsOverlay() {
        if (programsOverlay == null) return;
        // The three widths are pixel dimensions from resources; the overlay is made wide enough
        // for the list, the gap and the details.
        panelGap = getResources().getDimensionPixelSize(R.dimen.niceplayer_live_guide_gap);
        panelW = getResources().getDimensionPixelSize(R.dimen.anyplayer2_live_program_slot_w);
        detailsW = getResources().getDimensionPixelSize(R.dimen.anyplayer2_live_details_slot_w);
        // The list slot has no margins; the details slot starts after the gap.
        setOverlayChildSlot(tvProgramsLl, panelW, 0, 0);
        setOverlayChildSlot(tvProgramDetailsSv, detailsW, panelGap, 0);

        ViewGroup.LayoutParams lp = programsOverlay.getLayoutParams();
        lp.width = panelW + panelGap + detailsW;
        programsOverlay.setLayoutParams(lp);
        tvProgramsLl.setVisibility(View.VISIBLE);
        setProgramDetailsVisibility(View.GONE);
        detailsShown = false;
        // It is parked hidden and shifted right by its full width, which is the position
        // slideProgramsPanel starts from when the overlay is not visible.
        programsOverlay.setVisibility(View.GONE);
        programsOverlay.setTranslationX(panelW + panelGap + detailsW);
    }

    private void setOverlayChildSlot(View view, int slotPx, int startGapPx, int endGapPx) {
        if (view == null) return;
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) view.getLayoutParams();
        llp.setMarginStart(startGapPx);
        llp.setMarginEnd(endGapPx);
        // Both the relative and the absolute margins are set, so layout gives the same result in
        // either layout direction.
        llp.leftMargin = startGapPx;
        llp.rightMargin = endGapPx;
        // The margins come out of the slot, so margins plus width equal slotPx; e.g. a slot of 300
        // with a start gap of 20 gives a width of 280, and gaps larger than the slot give 0.
        llp.width = Math.max(0, slotPx - startGapPx - endGapPx);
        llp.weight = 0f;
        view.setLayoutParams(llp);
    }

    private float overlayTarget(boolean open) {
        // Closed means shifted right by the overlay's full width, the same offset
        // setupProgramsOverlay parks it at.
        if (!open) return panelW + panelGap + detailsW;
        // Two-step programme reveal: only the programme list until the details are shown.
        return detailsShown ? 0f : detailsW + panelGap;
    }

    private void openProgramsPanel() {
        // Programmes are loaded after the slide finishes, and only if the panel is still visible,
        // so a close during the slide does not load them.
        slideProgramsPanel(true, () -> {
            if (!isProgramsPanelOpen()) return;
            displayDataTVPrograms(true);
            setProgramsActiveUI();
        });
        // The programme UI state is applied at once as well, so the hint and focus change without
        // waiting for the animation.
        setProgramsActiveUI();
    }

    private void closeProgramsPanel() {
        stopTimerShowTVPrograms();
        // The flag is set only around the details hiding, so the slide that follows is the only
        // movement of the overlay.
        closingProgramsPanel = true;
        hideTVProgramDetails();
        closingProgramsPanel = false;
        slideProgramsPanel(false);
        // The table takes the input back and the row is redrawn, so the cursor tile shows the
        // table's focus again.
        activeUI = 2;
        setProgramsActiveUI();
        notifyCursorRow();
    }

    @Override
    protected void slideGroupsColumn(boolean open, Runnable onFinished) {
        // Group navigation is prepared before any early return, so it runs even when the column
        // view is missing.
        prepareGroupsNavigation(open);
        // A close from any path must also reset the swallowed-key-up flag.
        if (!open) groupsOpenedByThisPress = false;
        // Without the column view, the completion callback still runs at once, so callers that
        // wait for it never stall.
        if (groupsV == null) {
            if (onFinished != null) onFinished.run();
            return;
        }
        final float w = groupsSlideDistance();
        if (groupsOverlayAnimator != null) groupsOverlayAnimator.cancel();
        // A visible column starts from its current offset, so a reverse in the middle of a slide
        // continues smoothly; a hidden one starts fully off-screen at -w.
        float from = groupsV.getVisibility() == View.VISIBLE ? groupsV.getTranslationX() : -w;
        if (open) {
            groupsV.setTranslationX(from);
            groupsV.setVisibility(View.VISIBLE);
        }
        groupsOverlayAnimator = AnyPlayer2Motion.slide(from, open ? 0f : -w,
                v -> { if (groupsV != null) groupsV.setTranslationX(v); },
                () -> {
                    // The column is hidden only when a close completes, so an open that interrupts
                    // the close keeps it visible.
                    if (!open && groupsV != null) {
                        groupsV.setVisibility(View.GONE);
                    }
                    if (onFinished != null) onFinished.run();
                });
    }

    @Override
    protected void applyPanelTransparency() {
        super.applyPanelTransparency();
    }

    private void slideProgramsPanel(boolean open) {
        slideProgramsPanel(open, null);
    }

    private void slideProgramsPanel(boolean open, Runnable onFinished) {
        if (programsOverlay == null) return;
        // The running slide is cancelled before reading translationX, so the new slide starts from
        // where the old one stopped.
        if (panelAnimator != null) panelAnimator.cancel();

        final float hidden = panelW + panelGap + detailsW;
        // A hidden overlay starts from its parked position; a visible one continues from its
        // current offset.
        float from = programsOverlay.getVisibility() == View.VISIBLE
                ? programsOverlay.getTranslationX() : hidden;
        if (open) {
            programsOverlay.setTranslationX(from);
            programsOverlay.setVisibility(View.VISIBLE);
        }
        panelAnimator = AnyPlayer2Motion.slide(from, overlayTarget(open),
                v -> { if (programsOverlay != null) programsOverlay.setTranslationX(v); },
                () -> {
                    // The overlay is set to GONE only at the end of a close, which is what makes
                    // isProgramsPanelOpen switch to false.
                    if (!open && programsOverlay != null) programsOverlay.setVisibility(View.GONE);
                    if (onFinished != null) onFinished.run();
                });
    }

    private void enterPrograms() {
        // Moves the focus into the programme list: the table stops scrolling and the delayed
        // programme load is replaced by an immediate one.
        channelsTableRv.stop();
        stopTimerShowTVPrograms();
        activeUI = 3;
        displayDataTVPrograms(true);
        setProgramsActiveUI();
    }

    @Override
    protected void onProgramDetailsShown() {
        // Repeated "shown" events do nothing; the first one re-slides the open overlay so the
        // details slot comes into view.
        if (detailsShown) return;
        detailsShown = true;
        slideProgramsPanel(true);
    }

    @Override
    protected void onProgramDetailsHidden() {
        if (!detailsShown) return;
        detailsShown = false;
        // When the details hide while the panel stays open, the overlay slides back so only the
        // list shows; during a close, the closing slide handles it.
        if (!closingProgramsPanel) slideProgramsPanel(true);
    }

    @Override
    protected void setChannelsActiveUI() {
        // The adapter gets the new activeUI first, then the groups handle and the hint are
        // refreshed.
        if (adapter != null) adapter.setActiveUI(activeUI);
        updateGroupsHandle();
        renderLiveHint();
    }

    /** Centre on the channel: with the programme panel closed, the press opens it; with it open,
     *  the press tunes the selected channel (asking for its password if one is set). */
    private void runChannelCenter() {
        // First press with the panel closed: open the panel and give the programme list the focus,
        // without tuning.
        if (!isProgramsPanelOpen()) { openProgramsPanel(); channelsTableRv.stop(); activeUI = 3;
            setProgramsActiveUI(); return; }
        ChannelItem channelItem = ChannelsManager.shared().getSelectedChannel();
        if (channelItem == null) return;
        // A password is asked for only when the channel has one stored and the main password
        // setting requires it; the table's scrolling is stopped before the dialog shows.
        String channelPassword = Project.getProject().getDBManager().getPasswordChannel(channelItem.getId());
        if (!Utils.isEmpty(channelPassword) && Project.getProject().getDBManager().isNeedPasswordMain()) {
            if (channelsTableRv != null) channelsTableRv.stop();
            showPasswordDlg(channelItem.getId(), channelItem.getTitle());
            return;
        }
        // The selected channel becomes the current one and the group is saved before playback, so
        // the player and the next visit see the same channel and group.
        ChannelsManager.shared().setCurrentChannelByPos(ChannelsManager.shared().getSelectedPos());
        groupsAdapter.saveCurrentGroup();
        playVideo();
        leaveChannels();
    }

    /** Bind the table to the shared pointer bridge; tiles are the list's children. */
    @Override
    protected void bindPointerChannels(AnyPlayer2PointerBridge bridge) {
        // Tapping a tile either pulls the focus back to the table or runs the same centre action
        // as the remote's CENTER key.
        bridge.bindList(channelsTableRv, this::enterChannelsByPointer, this::runChannelCenter,
                AnyPlayer2PointerBridge.CELLS_ARE_CHILDREN);
    }

    /** Focus the channels list: close whatever layer currently owns the focus. */
    private void enterChannelsByPointer() {
        // Does nothing when the table already has the focus; 11 closes the section menu, 1 closes
        // the groups column, and every other value closes the programme panel.
        if (activeUI == 2) return;
        if (activeUI == 11) { closeSectionMenuToChannels(); return; }
        if (activeUI == 1) {
            closeGroupsColumn();
        } else {
            closeProgramsPanel();
        }
    }

    /** Move the focus into the programme list from whatever layer currently owns it. */
    @Override
    protected void enterProgramsByPointer() {
        if (activeUI == 3) return;
        // From the section menu, the menu is hidden at once and the normal route below moves the
        // focus on.
        if (activeUI == 11 && sectionMenuV != null) sectionMenuV.hideNow();
        // The date rail and the details have their own way back to the list; other layers close
        // the groups column if it is open and then enter the list.
        if (activeUI == 7) {
            leaveDateRail(3);
            return;
        }
        if (activeUI == 6) {
            activeUI = 3;
            setProgramsActiveUI();
            return;
        }
        if (activeUI == 1) closeGroupsColumn();
        enterPrograms();
    }

    @Override
    protected void refreshChannelsAfterFavorite() {
        // Only the tiles are rebound, so the favourite badge follows the new state.
        if (adapter != null) adapter.notifyDataSetChanged();   // favorite badge
    }

    @Override
    protected FastRecyclerView pagedList() {
        // The base class list is used when it exists; otherwise the channel table serves as the
        // paged list.
        FastRecyclerView rv = super.pagedList();
        return rv != null ? rv : channelsTableRv;
    }

    @Override
    protected FastRecyclerView channelsList() {
        return channelsTableRv;
    }

    @Override
    protected void clickProgramByPointer() {
        // A programme tap plays only when the programme list has the focus.
        if (activeUI != 3) return;
        playArchiveProgram();
    }

    /** Open the programme panel if closed, else move into the programme list. */
    private void goToPrograms() {
        // With the panel closed, this opens it and hands the focus to the list; with it open,
        // enterPrograms reloads the list and gives it the focus.
        if (!isProgramsPanelOpen()) { openProgramsPanel(); channelsTableRv.stop(); activeUI = 3;
            setProgramsActiveUI(); return; }
        enterPrograms();
    }

    /** Bind swipes on the table to forward / back navigation. */
    @Override
    protected void bindSwipeChannels(AnyPlayer2PointerBridge bridge) {
        bridge.bindListSwipe(channelsTableRv, this::swipeForward, this::swipeBack);
    }

    @Override
    protected void swipeForward() {
        // Forward swipes are ignored while the search field or live search owns input, and close
        // the section menu.
        if (activeUI == 10 || activeUI == 12) return;
        if (activeUI == 11) { closeSectionMenu(); return; }
        if (activeUI == 1) {
            closeGroupsColumn();
        } else if (activeUI == 2) {
            goToPrograms();
        } else if (activeUI == 3) {
            // In the list, a first swipe opens the details of the selected programme; with the
            // details shown, the next goes to the date rail if that is visible.
            if (tvProgramDetailsSv.getVisibility() != View.VISIBLE) {
                TVProgramItem tvProgramItem = tvProgramsAdapter.getSelectedTVProgram();
                if (tvProgramItem == null) return;
                showTVProgramDetails(tvProgramItem);
            } else if (dateRailRv.getVisibility() == View.VISIBLE) {
                // From the details the date rail is next.
                enterDateRail();
            }
        }
    }

    @Override
    protected void swipeBack() {
        // Back swipes are ignored in search, in the section menu and in live search.
        if (activeUI == 10 || activeUI == 11 || activeUI == 12) return;
        if (activeUI == 2) {
            // Back steps out one layer at a time: table to groups, groups to section menu, details
            // to date rail or list, date rail to list, list to closing the panel.
            openGroupsBySwipe();
        } else if (activeUI == 1) {
            openSectionMenu();
        } else if (activeUI == 6) {
            if (dateRailRv.getVisibility() == View.VISIBLE) {
                enterDateRail();      // details → date rail
                return;
            }
            activeUI = 3;
            setProgramsActiveUI();
        } else if (activeUI == 7) {
            // From the date rail back to the programme list.
            leaveDateRail(3);
        } else if (activeUI == 3) {
            closeProgramsPanel();
        }
    }

    private void openGroupsBySwipe() {
        // Same as the table's LEFT handling, except that the key-up flag is not set, since no key
        // press is involved.
        channelsTableRv.stop();
        openGroup();
        adapter.setActiveUI(activeUI);
        notifyCursorRow();
    }

    @Override
    protected void openGroupsByHandle() {
        openGroupsBySwipe();
    }

    /**
     * Dispatch remote input to the section this screen currently drives.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        // While the search field owns input, ENTER only gives it the focus and every other key
        // goes to the field.
        if (activeUI == 10) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (searchEt != null) searchEt.requestFocus();
                return true;
            }
            return searchEt.dispatchKeyEvent(event);
        }

        // Layers with their own key handlers take every key before the shared remote, group and
        // table handling below.
        if (activeUI == 7) return onDateRailKey(event);
        if (activeUI == 11) return onSectionMenuKey(event);
        if (activeUI == 12) return onLiveSearchKey(event);

        if (onRemoteKey(event)) return true;

        if (onGroupsNavigationKey(event)) return true;

        // Keys for the programme layers never reach the table switch below.
        if (activeUI == 3 || activeUI == 6) return onProgramsKey(event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                // BACK acts on key-up only; key-down falls through to the active list.
                if (action == KeyEvent.ACTION_UP) return handleBack();
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                // In the groups column LEFT opens the section menu, except for the press
                // that opened the column.
                if (activeUI != 1) break;
                // Both DOWN and UP of this LEFT press are consumed, and the action happens on UP.
                if (action != KeyEvent.ACTION_UP) return true;   // swallow the whole DOWN+UP pair
                // The key-up of the press that opened the column only clears the flag, so one LEFT
                // press does not open both the column and the section menu.
                if (groupsOpenedByThisPress) {
                    groupsOpenedByThisPress = false;
                    return true;
                }
                openSectionMenu();
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // At the end of a row RIGHT moves onto the programme panel; in the groups
                // column it closes the column.
                if (activeUI == 2) {
                    // Not at the row end, RIGHT falls through so the table moves its own cursor
                    // one tile right.
                    if (!atRowEnd()) break;   // let the table move the cursor right
                    if (action != KeyEvent.ACTION_UP) return true;
                    goToPrograms();   // open if closed, else move onto a programme
                    return true;
                }
                if (activeUI != 1) break;
                if (action != KeyEvent.ACTION_UP) return true;
                closeGroupsColumn();
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (activeUI == 2) {
                    if (action == KeyEvent.ACTION_UP) {
                        // Key-up ends the long-press timing that the DOWN branch below starts.
                        centerKeyDownTime = 0L;
                        // While the favourites dialog is open, the CENTER key-up is swallowed so
                        // it does not also tune the channel.
                        if (favPswDlgFlag) {
                            L.log("ChannelsTable", "dispatchKeyEvent(): UP : CENTER : CHANNELS_UI : " +
                                    "favPswDlgFlag = true : -> return", "Passwords", 3);
                            return true;
                        }
                        ChannelItem channelItem = ChannelsManager.shared().getSelectedChannel();
                        if (channelItem == null) return returnDKE(event);

                        // The table sees the key-up first, then the centre action runs whether or
                        // not the table consumed it.
                        returnDKE(event);

                        runChannelCenter();   // tune, or open the panel first
                        return true;
                    } else if (action == KeyEvent.ACTION_DOWN) {
                        ChannelItem channelItem = ChannelsManager.shared().getSelectedChannel();
                        if (channelItem == null) return returnDKE(event);
                        // A long press opens the favorites / password dialog.
                        if (centerKeyDownTime != 0L && System.currentTimeMillis() - centerKeyDownTime > 600L) {
                            centerKeyDownTime = 0L;
                            channelItem = ChannelsManager.shared().getSelectedChannel();
                            showFavoritesDlg(channelItem);
                            return returnDKE(event);
                        }
                        if (centerKeyDownTime != 0L) return true;
                        // The first DOWN of a press records its time and goes on to the table.
                        centerKeyDownTime = System.currentTimeMillis();
                        return returnDKE(event);
                    }
                } else if (activeUI == 1) {
                    if (action == KeyEvent.ACTION_UP) {
                        centerKeyDownTime = 0L;
                        // The group centre action runs on key-up and is given a way to forward the
                        // event to the groups list.
                        runGroupCenter(() -> { if (groupsRv != null) groupsRv.dispatchKeyEvent(event); });
                        return true;
                    } else if (action == KeyEvent.ACTION_DOWN) {
                        // A long press in the groups column opens the group password dialog, but
                        // only for a checked group that the policy allows actions on; the fixed
                        // title literal and "favorites_channels" are passed to that check.
                        if (centerKeyDownTime != 0L && System.currentTimeMillis() - centerKeyDownTime > 600L) {
                            centerKeyDownTime = 0L;
                            GroupItem groupItem = groupsAdapter.getCheckedGroup();
                            if (groupItem == null) {
                                L.log("ChannelsTable", "dispatchKeyEvent(): DOWN : CENTER : GROUPS_UI : " +
                                        "Error! : group = null", "Passwords", 4);
                                return true;
                            }
                            if (!ChannelActionsPolicy.groupHasActions(groupItem.getTitle(),
                                    "\u0412\u0441\u0435 \u043a\u0430\u043d\u0430\u043b\u044b", "favorites_channels")) {
                                L.log("ChannelsTable", "dispatchKeyEvent(): DOWN : CENTER : " +
                                        "GROUPS_UI : no actions : -> return", "Passwords", 4);
                                return true;
                            }
                            L.log("ChannelsTable", "dispatchKeyEvent(): DOWN : CENTER : " +
                                    "centerKeyDownTime = " + centerKeyDownTime + " : GROUPS_UI : " +
                                    "-> showPasswordGroupsDlg()", "Passwords", 4);
                            showPasswordGroupsDlg(groupItem.getTitle());
                            return true;
                        }
                        if (centerKeyDownTime != 0L) return true;
                        centerKeyDownTime = System.currentTimeMillis();
                        // The first DOWN is forwarded to the groups list, so it can react to the
                        // press as it starts.
                        if (groupsRv != null) groupsRv.dispatchKeyEvent(event);
                        return true;
                    }
                }
                // For other UI values, CENTER and ENTER down and up are left unhandled so the
                // caller may process them.
                if (action == KeyEvent.ACTION_UP || action == KeyEvent.ACTION_DOWN) return false;
                break;
        }

        // Remaining keys go to the list of the active section.
        if (activeUI == 1) {
            if (groupsRv != null) {
                boolean res = false;
                if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // The checked group is recorded before the list moves on DOWN, so
                    // currentCheckedPos holds the position the cursor was on.
                    currentCheckedPos = groupsRv.getCheckedPos();
                }
                if (groupsRv.dispatchKeyEvent(event)) res = true;
                // UP is dispatched to the list first; if the list is then at its top, gotoSearch
                // may take the focus into search.
                if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (gotoSearch()) return true;
                }
                return res;
            }
        } else if (activeUI == 2) {
            // Any key left over in the table goes to the list, which moves the cursor and reports
            // through the delegate.
            if (channelsTableRv != null && channelsTableRv.dispatchKeyEvent(event)) return true;
        }

        return false;
        } finally {
            // Runs on every return path, so each key-up refreshes the hint for whatever layer now
            // owns input.
            if (event.getAction() == KeyEvent.ACTION_UP) renderLiveHint();
        }
    }

    /** Passes the key to the channel table; false when the table is gone. */
    private boolean returnDKE(KeyEvent event) {
        // The result says whether the table consumed the key.
        return channelsTableRv != null && channelsTableRv.dispatchKeyEvent(event);
    }

    /** Closes the given layer; returns false for layers this screen doesn't have. */
    @Override
    protected boolean closeLayer(Layer layer) {
        switch (layer) {
            case LIVE_SEARCH: return closeLiveSearchLayer();
            case MENU:        closeSectionMenu(); return true;
            case GROUPS:
                // Unlike closeGroupsColumn, this does not cancel a pending group apply or
                // re-select the channel; it only returns the focus and slides the column away.
                activeUI = 2;
                adapter.setActiveUI(activeUI);
                slideGroupsColumn(false);
                notifyCursorRow();
                return true;
            case PROGRAMS:    closeProgramsPanel(); return true;
            // Closing the details layer moves the focus back to the programme list, leaving the
            // details slot on screen.
            case DETAILS:
                activeUI = 3;
                setProgramsActiveUI();
                return true;
            case DATE_RAIL:   leaveDateRail(3); return true;
            default:          return false;
        }
    }

    /** BACK with no other layer open: close the programmes panel if open, else leave the
     *  channels page. The press is always consumed. */
    @Override
    protected boolean handleBackAtRoot() {
        // When the programme panel is open, BACK only closes it; otherwise ChannelsManager handles
        // the back step and the channels page is left.
        if (isProgramsPanelOpen()) { closeProgramsPanel(); return true; }
        ChannelsManager.shared().onBack();
        leaveChannels();
        return true;
    }

    /** Scrolls the details panel by a page, keeping a small overlap. */
    private void scrollProgramDetails(boolean up) {
        if (tvProgramDetailsSv == null) return;
        // A page scroll keeps 24 dp of the previous view, and ProgramDetailsScrollPolicy works out
        // the target position.
        int overlapPx = Utils.dpToPixels(24);
        tvProgramDetailsSv.scrollTo(0, ProgramDetailsScrollPolicy.scrollTarget(tvProgramDetailsSv, up, overlapPx));
    }

    /** Programmes-panel keys, reached once {@link #dispatchKeyEvent} has routed an open panel.
     *  ENTER can also toggle a reminder.
     */
    private boolean onProgramsKey(KeyEvent event) {
        boolean vertical = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN;
        // Key-down moves the list right away when the list has the focus, so holding UP or DOWN
        // keeps scrolling; every key-down is consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // UP/DOWN moves the programme list on key-down so holding the key scrolls.
            if (vertical && activeUI == 3 && smartProgramsRv != null) {
                smartProgramsRv.dispatchKeyEvent(event);
            }
            return true;
        }
        // Events that are neither down nor up are consumed without action.
        if (event.getAction() != KeyEvent.ACTION_UP) return true;   // swallow the whole pair

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                return handleBack();

            case KeyEvent.KEYCODE_DPAD_LEFT:
                // From the details, LEFT goes to the date rail if visible, else back to the list;
                // from the list, LEFT closes the panel.
                if (activeUI == 6) {
                    if (dateRailRv.getVisibility() == View.VISIBLE) {
                        enterDateRail();   // details → date rail
                        return true;
                    }
                    activeUI = 3;   // details back to the list
                    setProgramsActiveUI();
                } else {
                    closeProgramsPanel();
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (activeUI != 3) return true;
                // RIGHT steps list to details to date rail; with no date rail, it moves the focus
                // into the details only if they can scroll.
                if (tvProgramDetailsSv.getVisibility() != View.VISIBLE) {
                    TVProgramItem tvProgramItem = tvProgramsAdapter.getSelectedTVProgram();
                    if (tvProgramItem == null) return true;
                    showTVProgramDetails(tvProgramItem);
                } else if (dateRailRv.getVisibility() == View.VISIBLE) {
                    enterDateRail();   // list → details → date rail
                } else if (isDetailsScrollable()) {
                    activeUI = 6;   // focus the details panel to scroll it
                    renderLiveHint();
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // With the details focused, UP and DOWN scroll them one page at a time instead of
                // moving the list.
                if (activeUI == 6) {
                    scrollProgramDetails(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP);
                    return true;
                }
                if (smartProgramsRv != null) smartProgramsRv.dispatchKeyEvent(event);
                // Posted so the details and the date rail update after the list has moved its
                // cursor; the date rail follows when the cursor crosses into another day.
                tvProgramsLl.post(this::refreshTVProgramDetails);
                tvProgramsLl.post(this::syncDateRail);   // cursor crossed a day boundary?
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (activeUI != 3) return true;
                playArchiveProgram();
                return true;
        }
        // Every other key is consumed, so nothing outside the panel reacts while it owns input.
        return true;
    }

    private void playArchiveProgram() {
        TVProgramItem tvProgramItem = tvProgramsAdapter.getSelectedTVProgram();
        if (tvProgramItem == null || player == null) return;
        // If the programme's reminder is toggled, that is the whole action and nothing plays.
        if (toggleReminder(tvProgramItem)) return;
        // Programmes that have not started yet are not played.
        if (tvProgramItem.getStart() > AnyPlayer2Time.nowMs()) return;   // future programme
        ChannelItem channelItem = ChannelsManager.shared().getChannelById(tvProgramItem.getChannelId());
        if (channelItem == null) return;
        boolean isLive = tvProgramItem.isLive();
        // Past programmes play only when the channel has a non-zero recording value; a live
        // programme plays regardless.
        if (!isLive && channelItem.getTvgRec() == 0) return;

        // The programme's channel, which need not be the selected tile, becomes the current
        // channel and the group is saved before playing.
        ChannelsManager.shared().setCurrentChannel(channelItem);
        groupsAdapter.saveCurrentGroup();

        if (isLive) {
            player.playVideoLive("ChannelsTable programme live", true);
            leaveChannels();
        } else {
            // For a recording, the pause flag is cleared and the start, end and programme start
            // times are set before the archive stream is requested.
            player.setPauseFlag(false);
            player.setVideoTime(tvProgramItem.getStart(), "ChannelsTable playArchiveProgram()");
            player.setVideoTimeEnd(tvProgramItem.getStop());
            player.setTVProgramStart(tvProgramItem.getStart());
            player.playVideoArchive("ChannelsTable playArchiveProgram()", true);
            leaveChannels();
        }
    }

    @Override
    protected void onPasswordDlgResultDone() {
        // After a correct password, the same tune steps as runChannelCenter are taken for the
        // selected channel.
        ChannelsManager.shared().setCurrentChannelByPos(ChannelsManager.shared().getSelectedPos());
        groupsAdapter.saveCurrentGroup();
        playVideo();
        leaveChannels();
    }

    private void playVideo() {
        // Nothing plays without an adapter, channels or a player.
        if (adapter == null || ChannelsManager.shared().getChannelsQty() == 0 || player == null) {
            L.log("ChannelsTable", "playVideo(): #1 : -> return", "Channels List", 4);
            return;
        }
        ChannelItem currentChannel = ChannelsManager.shared().getCurrentChannel();
        if(currentChannel == null){
            L.log("ChannelsTable", "playVideo(): #2 : ChannelManager.shared().getCurrentChannel()" +
                    " = null : -> return", "Channels List", 4);
            return;
        } else if (isPlayingChannel(currentChannel)) {
            L.log("ChannelsTable", "playVideo(): #4 : currentChannel.getId() = " +
                    "channelLast.getId() = " + currentChannel.getId() + " : -> return",
                    "Channels List", 4);
            return;
        }
        L.log("ChannelsTable", "playVideo(): #5 : -> player.playVideoLive()", "Channels List");
        player.playVideoLive("channels table playVideo()", true);
    }

    // === Favorites / password actions ================================

    public void showFavoritesDlg(ChannelItem channelItem) {
        FragmentActivity act = getActivity();
        if (act == null) return;
        if (channelItem == null) return;
        // Set while the dialog is open so CENTER key-ups are swallowed; the result listener clears
        // it and resets the long-press timer.
        favPswDlgFlag = true;
        FavoritesDlgFragment.IFavoritesDlgFragment favoritesDlgListener =
                (result, isFavorite, resPassChanged, psw) -> {
                    L.log("ChannelsTable", "onFavoritesDlgResult(): channelId = " +
                            result + " : fav = " + isFavorite + " : psw changed = " + resPassChanged +
                            " : psw " + PasswordLogStatus.of(psw), "Passwords");
                    favPswDlgFlag = false;
                    centerKeyDownTime = 0L;
                    // A result of 0 means no channel id was returned, and nothing is changed.
                    if (result == 0) return;
                    int pswChannelPos;
                    ChannelItem channelItem2, channelItem3;
                    if (resPassChanged) {
                        // The password is stored on every copy ChannelsManager keeps; the copy in
                        // the current list gets it too when it is a different object.
                        channelItem2 = ChannelsManager.shared().setPasswordChannelAll(result, psw);
                        if (channelItem2 == null) return;
                        L.log("ChannelsTable", "onFavoritesDlgResult(): password " +
                                PasswordLogStatus.of(channelItem2.getPassword())
                                + " : channel = " + Utils.getCIN(channelItem2), "Passwords");
                        pswChannelPos = ChannelsManager.shared().getChannelPosById(result);
                        channelItem3 = pswChannelPos == -1 ? null : ChannelsManager.shared().getChannelByPos(pswChannelPos);
                        if (channelItem3 != null && channelItem3 != channelItem2) channelItem3.setPassword(psw);
                        if (adapter == null) return;
                        adapter.notifyDataSetChanged();
                    }
                    if (isFavorite) {
                        // Favourite state is switched on every copy, and the favourite groups are
                        // refreshed before the current list is checked.
                        channelItem2 = ChannelsManager.shared().setFavoriteChannelAll(result);
                        if (channelItem2 == null) return;
                        if (adapter == null) return;
                        L.log("ChannelsTable", "onFavoritesDlgResult(): isFavorite = "
                                + channelItem2.isFavorite() + " : " + Utils.getCIN(channelItem2), "Favorites");
                        if (groupsAdapter != null) groupsAdapter.refreshFavoriteGroups();
                        // While viewing the favourites group, a channel that is no longer a
                        // favourite is removed from the list at once.
                        if (groupsAdapter.currentGroup.contentEquals("favorites_channels")
                                && !channelItem2.isFavorite()) {
                            int pos = ChannelsManager.shared().getChannelPosById(result);
                            if (pos == -1) {
                                L.log("ChannelsTable", "onFavoritesDlgResult(): Error! : " +
                                        "pos = -1 : channelId = " + result, "Favorites");
                                return;
                            }
                            ChannelsManager.shared().removeChannelByPos(pos);
                            int qty = ChannelsManager.shared().getChannelsQty();
                            // The cursor stays on the same slot, clamped to the new end, e.g.
                            // removing position 7 of 8 leaves 7 channels and newPos 6; with 0
                            // channels, newPos is 0 and no selection is set.
                            int newPos = Math.max(Math.min(pos, qty - 1), 0);
                            if (qty > 0) ChannelsManager.shared().setSelectedChannelByPos(newPos);
                            adapter.notifyDataSetChanged();
                            displayDataChannelsTable(newPos);
                            showChannelsAdapter();
                            return;
                        }
                        adapter.notifyDataSetChanged();
                    }
                };
        FavoritesDlgFragment fragmentDlg = FavoritesDlgFragment.newInstance(channelItem.getId(), channelItem.getTitle(), favoritesDlgListener);
        fragmentDlg.show(act.getSupportFragmentManager(), "FavoritesDlgFragment");
    }

    /** Shows a hint naming the active channel list when it leaves the table empty. */
    private void renderEmptyActiveListHint(boolean isEmpty) {
        // titleOf can return null, in which case the hint stays hidden even when the list is
        // empty.
        String catalog = isEmpty
                ? EmptyActiveListHint.titleOf(ChannelsManager.shared().activeListView())
                : null;
        if (catalog == null) {
            emptyHintTv.setVisibility(View.GONE);
            return;
        }
        emptyHintTv.setText(getStringUI(R.string.anyplayer2_live_active_list_empty, catalog));
        emptyHintTv.setVisibility(View.VISIBLE);
    }

    private void showChannelsAdapter() {
        // Shows either the table or the "nothing found" text with the empty-list hint, based only
        // on the current channel count.
        if (ChannelsManager.shared().getChannelsQty() == 0) {
            channelsTableRv.setVisibility(View.GONE);
            nothingFoundTv.setVisibility(View.VISIBLE);
            renderEmptyActiveListHint(true);
        } else {
            channelsTableRv.setVisibility(View.VISIBLE);
            nothingFoundTv.setVisibility(View.GONE);
            renderEmptyActiveListHint(false);
        }
    }
}
