package com.velmevik.ui.activities.main.library;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.RecentFilmItem;
import com.velmevik.main.managers.RecentsAfterMergePlan;
import com.velmevik.main.managers.RecentsUpdateManager;
import com.velmevik.main.managers.library.LibraryPrefetcher;
import com.velmevik.main.managers.library.objects.Item;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.library.adapters.LibraryEpisodesAdapter;
import com.velmevik.ui.activities.main.library.adapters.LibraryItemsAdapter;
import com.velmevik.ui.activities.main.library.adapters.LibrarySeasonsAdapter;
import com.velmevik.ui.activities.main.settings.LibraryView;
import com.velmevik.ui.controls.LiveScrollIndicator;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.controls.recycler.ScrollWindow;
import com.velmevik.ui.controls.recycler.layouts.FastLinearLayoutManager;
import com.velmevik.ui.controls.recycler.layouts.SlowLinearLayoutManager;
import com.velmevik.ui.theme.AnyPlayer2LocaleReload;
import com.velmevik.ui.theme.AnyPlayer2Theme;
import java.util.ArrayList;
import java.util.List;

public class LibraryFragment extends BaseFragment implements AnyPlayer2Theme.Listener, AnyPlayer2LocaleReload.Listener {

    int activeUI;

    // definitions of the dimensions and coordinates of cursor
    int selectedRow;
    int selectedCol;
    // define position for initial loading, if different from initial position
    int selectedStartRow;
    int selectedStartCol;
    // checked (cursor) item position
    int checkedRow;
    int checkedCol;
    // define position for initial loading, if different from initial position
    int checkedStartRow;
    int checkedStartCol;

    // left movement in page - save selection for column = 0
    int colLeft;

    @BindView(R.id.itemsRv_LibraryFrag)
    FastRecyclerView itemsRv;
    LibraryItemsAdapter adapter;
    List<Item> currentItems;
    List<RecentFilmItem> recentItems;
    String currentCategoryName;
    @BindView(R.id.catalogScrollIndicatorV_LibraryFrag)
    LiveScrollIndicator catalogScrollIndicatorV;

    // scroll indicators for the two details panels
    @BindView(R.id.detailsScrollIndicatorV_LibraryFrag)
    LiveScrollIndicator detailsScrollIndicatorV;
    @BindView(R.id.episodeScrollIndicatorV_LibraryFrag)
    LiveScrollIndicator episodeScrollIndicatorV;

    // age limit applied to recent items when restricted
    String age;
    // content language
    String locale;

    boolean restriction;
    boolean searchMode;

    boolean categoryFlag;

    /* library details panel */
    @BindView(R.id.libPanelLl_LibraryFrag)
    FrameLayout libPanelLl;
    @BindView(R.id.libFilmSv_LibraryFrag)
    NestedScrollView libFilmSv;
    @BindView(R.id.libEpisodeSv_LibraryFrag)
    NestedScrollView libEpisodeSv;
    @BindView(R.id.libEpisodesRv_LibraryFrag)
    FastRecyclerView libEpisodesRv;
    @BindView(R.id.librarySeasonsRv_LibraryFrag)
    FastRecyclerView librarySeasonsRv;
    private int currentSeasonIndex;
    private TextView detailsHeaderLeftTv, detailsHeaderRightTv;
    private LibraryDetailsLoader detailsLoader;
    private Item panelItem;
    private LibraryTitleDetails shownDetails;
    private int currentEpisodePosition;
    private LibraryEpisodesAdapter episodesAdapter;
    /** Whether the episodes layout (narrow catalog grid) is active. */
    private boolean episodesLayout;
    /** Enter has been pressed in the season rail and the episodes panel is to take over. */
    private boolean pendingEnterEpisodes;

    /**
     * Asks the remote service only for the recents that RecentsAfterMergePlan says still need data
     * for this locale. When there are none, nothing is repainted here; onRecentsMerged() is the
     * variant that repaints at once.
     */
    private void recentsRemoteUpdate() {
        List<RecentFilmItem> dbItems = Project.getProject().getDBManager().getRecentItems(null);
        List<RecentFilmItem> toResolve = com.velmevik.main.managers.RecentsAfterMergePlan.toResolve(dbItems, locale);
        if (toResolve.isEmpty()) {
            return;
        }

        RecentsUpdateManager.shared().getRecentsData(toResolve, () -> {
            // The callback may arrive after the fragment has left its activity or lost its views.
            // Either case ends the update without touching the UI.
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            if (adapter == null || itemsRv == null) return;

            // The views are checked again on the UI thread because they can be released between
            // posting and running.
            activity.runOnUiThread(() -> {
                if (adapter == null || itemsRv == null) return;
                L.log("Library", "recentsRemoteUpdate(): DONE : -> getRecentsData()", "Library");
                getRecentsData();
            });

        });
    }

    /**
     * Called after recents were merged. It repaints right away when nothing is left to resolve;
     * otherwise it repaints only once the remote data for the pending items has arrived.
     */
    public void onRecentsMerged() {
        if (adapter == null || itemsRv == null) return;

        List<RecentFilmItem> dbItems = Project.getProject().getDBManager().getRecentItems(null);
        List<RecentFilmItem> toResolve = RecentsAfterMergePlan.toResolve(dbItems, locale);

        // nothing to resolve -> repaint now
        if (toResolve.isEmpty()) {
            L.log("Library", "onRecentsMerged(): -> getRecentsData()", "Library");
            getRecentsData();
            return;
        }

        L.log("Library", "onRecentsMerged(): дотянуть " + toResolve.size() + " : -> getRecentsData(pending)", "Library");
        RecentsUpdateManager.shared().getRecentsData(toResolve, () -> {
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            if (adapter == null || itemsRv == null) return;

            activity.runOnUiThread(() -> {
                if (adapter == null || itemsRv == null) return;
                L.log("Library", "onRecentsMerged(): DONE : -> getRecentsData()", "Library");
                getRecentsData();
            });
        });
    }

    /**
     * Rebuilds the recents row from the database. Nested sections have their own source. The age
     * limit applies only while restriction is on, and only items whose locale matches the library
     * locale are kept, so locale must be set before this runs.
     */
    private void getRecentsData() {
        if (nestedActive()) {
            getNestedRecentsData();
            return;
        }
        recentItems = new ArrayList<>();

        List<RecentFilmItem> dbRecentItems = Project.getProject().getDBManager().getRecentItems(restriction ? age : null);
        for (RecentFilmItem item : dbRecentItems) {
            if (!locale.contentEquals(item.getLocale())) continue;
            recentItems.add(item);
        }

        // recentItems is rebuilt even without an adapter, so a later setRecentItems() can use it.
        if (adapter == null) return;
        adapter.setRecentItems(recentItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Resets all eight cursor coordinates, including the start positions remembered for
     * category_to_main, so the next load opens at row 0, column 0.
     */
    private void clearItemsPos() {
        L.log("Library", "clearItemsPos()", "Library");

        checkedRow = 0;
        checkedCol = 0;

        selectedRow = 0;
        selectedCol = 0;

        checkedStartRow = 0;
        checkedStartCol = 0;

        selectedStartRow = 0;
        selectedStartCol = 0;
    }

    /**
     * Renders a loaded page into the grid. The progress indicator is cleared first, so it is gone
     * on every return path, including the early ones. A null list is logged and treated as size 0.
     */
    private void displayData(List<Item> items, boolean isStart) {
        showProgress(false);

        // nothing to render into
        if (adapter == null || itemsRv == null) return;

        int size = 0;
        if (items == null)
            L.log("Library", "displayData(): Error! : isStart = " + isStart + " : items = " + "null" + " : currentCategoryName = " + currentCategoryName, "Library", 4);
        else
            size = items.size();
        adapter.clear();

        // Recents are set before the page items, so the adapter count read below already includes
        // them.
        getRecentsData();
        currentItems = startedFirst(items);
        adapter.setItems(currentItems);
        itemsRv.setAllItems(adapter.loadedCount());
        int sizeA = adapter.getItemCount();

        // An empty grid hides the list and the details panel. The empty-status text appears only
        // at the top folder level or in search mode; a nested folder that is empty shows just the
        // header and hint.
        if (sizeA == 0) {
            if (items != null)
                L.log("Library", "displayData(): isStart = " + isStart + " : currentCategoryName = " + currentCategoryName + " : items size = " + items.size() + " : adapter items size = " + 0 + " : -> return", "Library", 4);
            else
                L.log("Library", "displayData(): isStart = " + isStart + " : currentCategoryName = " + currentCategoryName + " : items is null, : adapter items size = " + 0 + " : -> return", "Library", 4);
            itemsRv.setVisibility(View.GONE);
            setEmptyCatalog(true);
            // blank grid means blank panel
            hideDetailsPanel();
            if (!nestedFolderLevel() || searchMode) {
                showEmptyCatalogStatus();
            }
            renderCatalogHeader();
            renderHint();
            return;
        }

        // A fresh start puts the cursor at the top-left cell.
        if (isStart) {
            checkedRow = 0;
            checkedCol = 0;
            selectedRow = 0;
            selectedCol = 0;
        }

        // categoryFlag is one-shot: for this load only the checked position is restored, without
        // selecting, and the flag is then cleared.
        if (categoryFlag) {
            adapter.setCheckedPos(checkedRow, checkedCol);
            categoryFlag = false;
        } else {
            adapter.checkAndSelectItem(checkedRow, checkedCol, selectedRow, selectedCol);
            itemsRv.setSelectedPos(selectedRow, selectedCol);
        }
        itemsRv.setCheckedPos(selectedRow, selectedCol);
        itemsRv.scrollToPosition(selectedRow);
        L.log("Library", "displayData(): isStart = " + isStart + " : items size = " + size + " : adapter items size = " + sizeA + " : currentCategoryName = " + currentCategoryName, "Library", 3);

        itemsNotifyDataSetChanged();

        // Prefetching is done only for catalog pages, never for nested sections.
        if (!nestedActive()) {
            LibraryPrefetcher.onCatalogPage(items, locale);
        }
    }

    /**
     * The active UI is passed before notifying so rows bind with it. The row-height pass is queued
     * after the notify, because it needs the new layout.
     */
    private void itemsNotifyDataSetChanged() {
        adapter.setActiveUI(activeUI);
        setEmptyCatalog(false);
        itemsRv.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        adjustRowHeightBeforeDraw();
        // paint the checked item's details panel
        onCatalogCursor(adapter.getCheckedItem());
        renderHint();
    }

    /**
     * Grid mode (mode 1) only. Rows keep their natural tile height plus gap, and the space left
     * below the last full row becomes bottom padding. Returns true only when the adapter's row
     * height changed and it was notified.
     */
    private boolean adjustRowHeight() {
        if (adapter == null || itemsRv == null) return false;
        if (adapter.mode() != 1) return false;
        int naturalHeight = getResources().getDimensionPixelSize(R.dimen.anyplayer2_library_tile_h)
                + getResources().getDimensionPixelSize(R.dimen.anyplayer2_library_tile_row_gap);
        int availableHeight = itemsRv.getHeight() - itemsRv.getPaddingTop();
        if (availableHeight <= 0 || naturalHeight <= 0) return false;
        // rows keep their natural height, the leftover becomes bottom padding
        int rows = Math.max(1, availableHeight / naturalHeight);
        int padding = Math.max(0, availableHeight - rows * naturalHeight);
        if (itemsRv.getPaddingBottom() != padding)
            itemsRv.setPadding(itemsRv.getPaddingLeft(), itemsRv.getPaddingTop(),
                    itemsRv.getPaddingRight(), padding);
        if (adapter.setRowHeight(naturalHeight)) {
            adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /** Runs adjustRowHeight() once the list has been laid out with a real height; the frame is
     * skipped when the row height changed. */
    private void adjustRowHeightBeforeDraw() {
        // Does nothing outside grid mode, matching adjustRowHeight().
        if (itemsRv == null || adapter == null) return;
        if (adapter.mode() != 1) return;
        ViewTreeObserver treeObserver = itemsRv.getViewTreeObserver();
        treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (itemsRv == null) return true;
                // Keeps listening, and lets the frame draw, until the list has a real height.
                if (itemsRv.getHeight() <= 0) return true;
                // Removed before adjusting, so the adjustment runs once per data change.
                itemsRv.getViewTreeObserver().removeOnPreDrawListener(this);
                // Returning false cancels this frame when the row height changed, so rows with the
                // old height are never drawn.
                return !adjustRowHeight();
            }
        });
    }

    private int currentGridColumns() {
        // episode layout: columns fitting the narrow catalog width; otherwise by the library view mode
        if (episodesLayout)
            return LibraryView.gridColumns(getResources().getDimensionPixelSize(R.dimen.anyplayer2_library_catalog_w_episodes));
        // Grid mode gives 3 columns, and every other mode gives a single-column list.
        return LibraryView.mode() == 1 ? 3 : 1;
    }

    /**
     * The catalog's top row counts only while activeUI is 1.
     */
    private boolean isCatalogTopRow() {
        return activeUI == 1 && checkedRow <= 0;
    }

    private void initLibraryAdapter() {
        adapter = new LibraryItemsAdapter(getActivity());
        // Columns are set before the adapter is attached, because setColls() reads cols() from it.
        adapter.setColumns(currentGridColumns());
        adapter.setStartParameters(activeUI);
        itemsRv.setLayoutManager(new SlowLinearLayoutManager(IPTVApplication.getAppContext()));
        itemsRv.setItemAnimator(null);
        itemsRv.setAdapter(adapter);
        itemsRv.setColls(adapter.cols());
        // The bottom inset is left at 0 here; adjustRowHeight() later replaces only the bottom
        // padding.
        applyCatalogInsets();
        itemsRv.setIsChannelTable(adapter.mode() == 1);
        itemsRv.setClipToPadding(true);
        itemsRv.setStandardDpadNavigation(true);

        itemsRv.setDelegate(new FastRecyclerView.FastRecyclerViewDelegate() {
            // Only Enter opens an item; cursor moves arrive in checkItem(). In category_to_main
            // the start positions are recorded too, so a return restores this cell.
            @Override
            public void selectItem(int row, int col, boolean isEnter) {
                if (adapter == null) return;
                if (!isEnter) return;
                adapter.setCheckedPos(row, col);
                adapter.setSelectedPos(row, col);

                selectedRow = row;
                selectedCol = col;
                if (currentCategoryName.contentEquals("category_to_main")) {
                    checkedStartRow = row;
                    checkedStartCol = col;
                    selectedStartRow = row;
                    selectedStartCol = col;
                }

                Item item = adapter.getSelectedItem();
                if (item == null) {
                    L.log("Library", "selectItem(): Library : item = null" + " : row = " + row + " : col = " + col + " : -> return", "Library", 4);
                    return;
                }

                L.log("Library", "selectItem(): Library : row = " + row + " : col = " + col + " : " + item.getName() + " : -> openCatalogItem()", "Library");
                openCatalogItem(item);
            }

            // Runs on cursor moves only. colLeft stays -1 while the cursor sits in column 0 after
            // being -1; otherwise it takes the column. Example: -1 and column 0 gives -1, column 2
            // gives 2, then column 0 gives 0. The next page is requested once the row reaches the
            // end of the scroll window.
            @Override
            public void checkItem(int row, int col, boolean isFasUnselect, boolean looped) {
                if (!isFasUnselect) return;
                checkedRow = row;
                checkedCol = col;
                adapter.setCheckedPos(row, col);
                if (currentCategoryName.contentEquals("category_to_main")) {
                    checkedStartRow = row;
                    checkedStartCol = col;
                }
                // save selection for column = 0
                colLeft = col == 0 && colLeft == -1 ? -1 : col;
                adapter.downloadImagesForRow(row);
                // details panel + hint follow the cursor
                onCatalogCursor(adapter.getCheckedItem());
                renderHint();

                if (ScrollWindow.isAtEnd(adapter.getItemCount(), row)) {
                    downloadNextPage();
                }
            }

            @Override
            public void showFastScroll(boolean show, double position) {
                if (catalogScrollIndicatorV != null)
                    catalogScrollIndicatorV.render(show, position, LiveScrollIndicator.visibleFraction(itemsRv));
            }

            @Override
            public void navigateFastCursor(double position, boolean isCastToPage) {
            }

            @Override
            public void setItemsUpDownPos(int up, int down) {
            }

            @Override
            public void startScrolling() {
            }

            @Override
            public void leftDown() {
            }

            @Override
            public void stopScrolling() {
            }
        });
    }

    /** Side and top inset of the catalog list. */
    private void applyCatalogInsets() {
        // Sides use the panel inset and the top gets 4 dp.
        if (itemsRv == null) return;
        int side = getResources().getDimensionPixelSize(R.dimen.anyplayer2_library_panel_inset);
        int top = Utils.dpToPixels(4);
        itemsRv.setPadding(side, top, side, 0);
    }

    // ── page details panel ─────────────

    /** Content locale a details fetch is keyed by: the app language setting, else the library locale. */
    private String contentLocale() {
        // A non-empty app language setting overrides the library locale for details fetches.
        String setting = Project.getProject().getDBManager().getSettingsValue("app_language");
        return isEmpty(setting) ? locale : setting;
    }

    /** Wires the details panel: loader, episodes list, season rail and the scroll indicators. */
    private void initDetailsPanel() {
        // Without these views the loader stays null, and onCatalogCursor() then leaves the panel
        // untouched.
        if (libPanelLl == null || libEpisodesRv == null) return;

        detailsLoader = new LibraryDetailsLoader(this::contentLocale);
        detailsLoader.setListener(this::onDetailsLoaded);

        episodesAdapter = new LibraryEpisodesAdapter(getActivity());
        libEpisodesRv.setLayoutManager(new FastLinearLayoutManager(getActivity()));
        libEpisodesRv.setItemAnimator(null);
        libEpisodesRv.setHasFixedSize(true);
        libEpisodesRv.setSelectionOnlyUpdates(true);
        libEpisodesRv.setAdapter(episodesAdapter);
        libEpisodesRv.setDelegate(new FastRecyclerView.FastRecyclerViewDelegate() {
            @Override
            public void selectItem(int pos, int poster, boolean isEnter) {
                if (!isEnter) return;
                openEpisode(pos);
            }

            @Override
            public void checkItem(int pos, int poster, boolean isFasUnselect, boolean looped) {
                if (!isFasUnselect || episodesAdapter == null) return;
                episodesAdapter.setChecked(pos);
                // the current episode is only tracked in the episodes layout
                if (episodesLayout) currentEpisodePosition = pos;
                renderEpisodesCount();
                refreshEpisodeDetails();
            }

            @Override
            public void showFastScroll(boolean show, double position) {
                if (detailsScrollIndicatorV != null)
                    detailsScrollIndicatorV.render(show, position, LiveScrollIndicator.visibleFraction(libEpisodesRv));
            }

            @Override
            public void navigateFastCursor(double position, boolean isCastToPage) {
            }

            @Override
            public void setItemsUpDownPos(int up, int down) {
            }

            @Override
            public void startScrolling() {
            }

            @Override
            public void stopScrolling() {
            }

            @Override
            public void leftDown() {
            }
        });

        // season rail: a cursor move selects the season
        if (librarySeasonsRv != null) {
            seasonsAdapter = new LibrarySeasonsAdapter(getActivity());
            librarySeasonsRv.setLayoutManager(new FastLinearLayoutManager(getActivity()));
            librarySeasonsRv.setItemAnimator(null);
            librarySeasonsRv.setHasFixedSize(true);
            librarySeasonsRv.setSelectionOnlyUpdates(true);
            librarySeasonsRv.setAdapter(seasonsAdapter);
            librarySeasonsRv.setStandardDpadNavigation(true);
            librarySeasonsRv.setDelegate(new FastRecyclerView.FastRecyclerViewDelegate() {
                @Override
                public void selectItem(int pos, int poster, boolean isEnter) {
                }

                @Override
                public void checkItem(int pos, int poster, boolean isFasUnselect, boolean looped) {
                    // The season follows the cursor, so Enter in the rail does nothing in
                    // selectItem().
                    if (!isFasUnselect) return;
                    selectSeason(pos);
                }

                @Override
                public void showFastScroll(boolean show, double position) {
                }

                @Override
                public void navigateFastCursor(double position, boolean isCastToPage) {
                }

                @Override
                public void setItemsUpDownPos(int up, int down) {
                }

                @Override
                public void startScrolling() {
                }

                @Override
                public void stopScrolling() {
                }

                @Override
                public void leftDown() {
                }
            });
        }

        // scroll indicators follow the film and episode detail pages
        if (detailsScrollIndicatorV != null && libFilmSv != null)
            detailsScrollIndicatorV.follow(libFilmSv);
        if (episodeScrollIndicatorV != null && libEpisodeSv != null)
            episodeScrollIndicatorV.follow(libEpisodeSv);

        libPanelLl.setVisibility(View.VISIBLE);
        showPanelStatus("");
    }

    /** The panel shows the details of the cursor's item. */
    private void onCatalogCursor(Item item) {
        // The header is redrawn even when the panel is not wired.
        renderCatalogHeader();
        if (detailsLoader == null || libPanelLl == null) return;
        // All per-item panel state is reset before the new item is shown, so no season, episode or
        // pending Enter carries over from the previous item.
        panelItem = item;
        shownDetails = null;
        hideEpisodeDetails();
        pendingEnterEpisodes = false;
        currentSeasonIndex = 0;
        currentEpisodePosition = 0;
        // the previous item's episode table must not linger beside the new one
        if (episodesAdapter != null) {
            episodesAdapter.setRows(null);
            episodesAdapter.setMarks(null);
            episodesAdapter.setChecked(0);
            episodesAdapter.notifyDataSetChanged();
            libEpisodesRv.setCheckedPos(0);
            libEpisodesRv.setSelectedPos(0);
        }
        if (seasonsAdapter != null) {
            seasonsAdapter.setSeasonCount(0);
            seasonsAdapter.setChecked(0);
            seasonsAdapter.notifyDataSetChanged();
        }
        libPanelLl.setVisibility(View.VISIBLE);
        // With no item under the cursor, the panel stays visible but blank.
        if (item == null) {
            setHeader(detailsHeaderLeftTv, detailsHeaderRightTv, "", "");
            showPanelStatus("");
            return;
        }
        if (showNestedDetails(item)) return;
        setHeader(detailsHeaderLeftTv, detailsHeaderRightTv, Utils.gvs(item.getName()),
                LibraryItemsAdapter.typeName(item));
        // On a cache hit the details are rendered at once; otherwise a loading status is shown and
        // onDetailsLoaded() finishes the job.
        LibraryTitleDetails cached = detailsLoader.request(item);
        if (cached == null) {
            // details arrive later through onDetailsLoaded()
            showPanelStatus(getStringUI(R.string.anyplayer2_library_panel_loading));
            return;
        }
        renderDetails(cached);
    }

    /** Catalog pages get the started items first; nested sections keep their order. */
    private List<Item> startedFirst(List<Item> items) {
        // A null list or a missing adapter passes through unchanged.
        if (items == null || adapter == null) return items;
        if (nestedActive()) return items;
        return LibraryStartedFirstOrder.order(items, adapter::startedAt);
    }

    private void onDetailsLoaded(LibraryTitleDetails details) {
        if (details == null || panelItem == null || libPanelLl == null) return;
        // ignore details for an item the cursor has already left
        if (!details.url.equals(panelItem.getUrl())) return;
        renderDetails(details);
    }
}
