package com.velmevik.ui.activities.main.library;

import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.DimenRes;
import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import com.velmevik.R;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.SortingItem;
import com.velmevik.main.library.content.NestedCatalogItem;
import com.velmevik.main.managers.library.objects.Item;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.library.adapters.CategoriesAdapter;
import com.velmevik.ui.activities.main.library.adapters.LibraryItemsAdapter;
import com.velmevik.ui.controls.LiveBlockHeader;
import com.velmevik.ui.controls.RemoteHintBar;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.theme.AnyPlayer2LocaleReload;
import com.velmevik.ui.theme.AnyPlayer2Theme;
import java.util.ArrayList;
import java.util.List;

public class LibraryFragment extends BaseFragment implements AnyPlayer2Theme.Listener, AnyPlayer2LocaleReload.Listener {

    @BindView(R.id.headerInc_GroupsCategoriesView) View categoriesHeaderInc;
    @BindView(R.id.headerInc_LibraryFiltersView) View filtersHeaderInc;
    @BindView(R.id.catalogHeaderInc_LibraryFrag) View catalogHeaderInc;
    @BindView(R.id.detailsHeaderInc_LibraryFrag) View detailsHeaderInc;
    @BindView(R.id.episodeHeaderInc_LibraryFrag) View episodeHeaderInc;
    @BindView(R.id.categoriesRailFl_LibraryFrag) View categoriesRail;
    @BindView(R.id.itemsRv_LibraryFrag) FastRecyclerView itemsRv;
    @BindView(R.id.categoriesV_LibraryFrag) ConstraintLayout categoriesV;
    @BindView(R.id.nothingFoundCl_LibraryFrag) ConstraintLayout nothingFoundCl;
    @BindView(R.id.categoriesSlotFl_LibraryFrag) FrameLayout categoriesSlotFl;
    @BindView(R.id.catalogSlotFl_LibraryFrag) FrameLayout catalogSlotFl;
    @BindView(R.id.librarySeasonsSlotFl_LibraryFrag) FrameLayout librarySeasonsSlotFl;
    @BindView(R.id.episodesPageHeaderLl_LibraryFrag) View episodesPageHeaderLl;
    @BindView(R.id.episodesPageEyebrowTv_LibraryFrag) TextView episodesPageEyebrowTv;
    @BindView(R.id.episodesPageTitleTv_LibraryFrag) TextView episodesPageTitleTv;
    @BindView(R.id.libPanelLl_LibraryFrag) FrameLayout libPanelLl;
    @BindView(R.id.libEpisodeSlotLl_LibraryFrag) LinearLayout libEpisodeSlotLl;
    @BindView(R.id.hintBar_LibraryFrag) RemoteHintBar hintBar;
    LibraryItemsAdapter adapter;
    CategoriesAdapter categoriesAdapter;
    List<Item> currentItems;
    private Item panelItem;
    private LibraryTitleDetails shownDetails;
    private boolean episodesLayout;
    /**
     * Selects the hint set in renderHint and the hint start margin, where 5 uses the layer start.
     */
    int activeUI;
    /**
     * The checked and selected row/column pairs are grid cursors; both are remapped together when
     * the column count changes.
     */
    int checkedCol;
    int checkedRow;
    int selectedCol;
    int selectedRow;
    int filterMode;
    int searchZone;
    List<String> genresList;
    List<String> languagesList;
    List<String> yearsList;
    SortingItem sortingItem;
    private TextView catalogHeaderLeftTv;
    private TextView catalogHeaderRightTv;
    private TextView categoriesHeaderLeftTv;
    private TextView categoriesHeaderRightTv;
    private TextView detailsHeaderLeftTv;
    private TextView detailsHeaderRightTv;
    private TextView episodeHeaderLeftTv;
    private TextView episodeHeaderRightTv;
    private TextView filtersHeaderLeftTv;
    private TextView filtersHeaderRightTv;

    /**
     * Switches the panel between the details layout and the episodes page:
     * slot visibility, widths and gaps, and the episodes page header.
     */
    private void applyPanelSlots(boolean episodes) {
        episodesLayout = episodes;
        // Seasons are counted only on the episodes page, and the seasons column needs more than
        // one season. A single-season title or details mode gives 0 or 1, which hides the column.
        int seasons = episodes ? seasonCountFor(shownDetails) : 0;
        boolean multiSeason = seasons > 1;
        // The categories and catalog slots give way to the episodes page and come back when it
        // closes.
        if (categoriesSlotFl != null) categoriesSlotFl.setVisibility(episodes ? View.GONE : View.VISIBLE);
        if (catalogSlotFl != null) catalogSlotFl.setVisibility(episodes ? View.GONE : View.VISIBLE);

        if (librarySeasonsSlotFl != null) {
            librarySeasonsSlotFl.setVisibility(multiSeason ? View.VISIBLE : View.GONE);
        }
        if (episodesPageHeaderLl != null) {
            episodesPageHeaderLl.setVisibility(episodes ? View.VISIBLE : View.GONE);
        }
        if (episodesPageEyebrowTv != null) {
            // The eyebrow is blank outside the episodes page or when no panel item is set, so it
            // never keeps a stale name.
            episodesPageEyebrowTv.setText(
                    episodes && panelItem != null ? Utils.gvs(panelItem.getName()) : "");
        }
        applyEpisodesPageHeaderLocale();
        if (detailsHeaderInc != null) {
            detailsHeaderInc.setVisibility(episodes ? View.GONE : View.VISIBLE);
        }
        // On the episodes page the panel stretches over the leftover row width; otherwise it goes
        // back to the fixed details width.
        setSlotFlexWidth(libPanelLl, episodes, R.dimen.anyplayer2_library_details_w);
        // The gap before the panel exists only when something sits to its left. On the episodes
        // page that is the seasons column, so a single-season title gets zero.
        setSlotMarginStart(libPanelLl, episodes
                ? (multiSeason ? R.dimen.niceplayer_library_episodes_page_col_gap : R.dimen.zero)
                : R.dimen.anyplayer2_library_details_gap);
        // The episode slot grows to the details width on the episodes page and shrinks back to the
        // episode details width otherwise.
        setSlotWidth(libEpisodeSlotLl, !episodes
                ? R.dimen.anyplayer2_library_episode_details_w
                : R.dimen.anyplayer2_library_details_w);
        setSlotMarginStart(libEpisodeSlotLl, !episodes
                ? R.dimen.anyplayer2_library_episode_gap
                : R.dimen.niceplayer_library_episodes_page_col_gap);
        if (categoriesV != null) {
            categoriesV.setVisibility(episodes ? View.GONE : View.VISIBLE);
        }
        // The categories rail stays hidden in both modes.
        if (categoriesRail != null) {
            categoriesRail.setVisibility(View.GONE);
        }
        // The column count is rechecked after each mode switch; the method returns early when it
        // is unchanged.
        refreshTileColumnsIfNeeded();
    }

    private void applyEpisodesPageHeaderLocale() {
        if (episodesPageTitleTv == null) {
            return;
        }
        episodesPageTitleTv.setText(getStringUI(R.string.niceplayer_library_seasons_page_title));
        Typeface tf = AnyPlayer2Theme.typeface(getActivity());
        episodesPageTitleTv.setTypeface(tf);
        if (episodesPageEyebrowTv != null) {
            episodesPageEyebrowTv.setTypeface(tf);
        }
    }

    /**
     * Null details or a null season list count as no seasons.
     */
    private int seasonCountFor(LibraryTitleDetails d) {
        if (d == null || d.seasons == null) {
            return 0;
        }
        return d.seasons.size();
    }

    private void setSlotFlexWidth(View slot, boolean episodes, @DimenRes int panelW) {
        if (slot == null) return;
        ViewGroup.LayoutParams raw = slot.getLayoutParams();
        // Only LinearLayout params carry a weight; a slot under any other parent is left as is.
        if (!(raw instanceof LinearLayout.LayoutParams)) return;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) raw;
        if (episodes) {
            // Width 0 with weight 1 makes the LinearLayout give this slot all remaining space.
            lp.width = 0;
            lp.weight = 1f;
        } else {
            lp.width = getResources().getDimensionPixelSize(panelW);
            lp.weight = 0f;
        }
        slot.setLayoutParams(lp);
    }

    /** Rebuilds the tile grid when its column count changes, remapping the cursors to the new columns. */
    private void refreshTileColumnsIfNeeded() {
        if (adapter == null || itemsRv == null) return;
        // Only mode 1, the tiled grid, has columns to rebuild; the hint code treats the same mode
        // as tiled.
        if (adapter.mode() != 1) return;
        int want = currentGridColumns();
        if (adapter.cols() == want) return;
        // With no items the total is 0 for the remap.
        int total = currentItems == null ? 0 : currentItems.size();
        // Both cursors are remapped with the old column count before initLibraryAdapter replaces
        // the adapter, since adapter.cols() would then report the new value.
        LibraryCatalogPosition.Cursor southCell =
                LibraryCatalogPosition.remap(checkedRow, checkedCol, adapter.cols(), want, total);
        LibraryCatalogPosition.Cursor focusCell =
                LibraryCatalogPosition.remap(selectedRow, selectedCol, adapter.cols(), want, total);
        checkedRow = southCell.getRow();
        checkedCol = southCell.getCol();
        selectedRow = focusCell.getRow();
        selectedCol = focusCell.getCol();
        // The adapter is rebuilt and refilled only after the cursors hold their remapped cells.
        initLibraryAdapter();
        displayData(currentItems, false);
    }

    private void setSlotWidth(View slot, @DimenRes int widthDp) {
        if (slot == null) return;
        ViewGroup.LayoutParams lp = slot.getLayoutParams();
        int w = getResources().getDimensionPixelSize(widthDp);
        // Layout params are written only when the width differs, because setLayoutParams requests
        // a new layout.
        if (lp != null && lp.width != w) {
            lp.width = w;
            slot.setLayoutParams(lp);
        }
    }

    private void setSlotMarginStart(View slot, @DimenRes int marginDp) {
        if (slot == null) return;
        ViewGroup.LayoutParams lp = slot.getLayoutParams();
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
        int m = getResources().getDimensionPixelSize(marginDp);
        // An unchanged margin skips setLayoutParams and the relayout it requests.
        if (mlp.getMarginStart() == m) return;
        mlp.setMarginStart(m);
        slot.setLayoutParams(mlp);
    }

    /**
     * Binds the left/right labels of each block header include, renders the titles small,
     * sets the categories title and clears the details and episode headers.
     */
    private void bindBlockHeaders() {
        // headerCell returns null for a missing include, and every later setter accepts null.
        categoriesHeaderLeftTv = headerCell(categoriesHeaderInc, R.id.liveHeaderLeftTv);
        categoriesHeaderRightTv = headerCell(categoriesHeaderInc, R.id.liveHeaderRightTv);
        catalogHeaderLeftTv = headerCell(catalogHeaderInc, R.id.liveHeaderLeftTv);
        catalogHeaderRightTv = headerCell(catalogHeaderInc, R.id.liveHeaderRightTv);
        filtersHeaderLeftTv = headerCell(filtersHeaderInc, R.id.liveHeaderLeftTv);
        filtersHeaderRightTv = headerCell(filtersHeaderInc, R.id.liveHeaderRightTv);
        detailsHeaderLeftTv = headerCell(detailsHeaderInc, R.id.liveHeaderLeftTv);
        detailsHeaderRightTv = headerCell(detailsHeaderInc, R.id.liveHeaderRightTv);
        episodeHeaderLeftTv = headerCell(episodeHeaderInc, R.id.liveHeaderLeftTv);
        episodeHeaderRightTv = headerCell(episodeHeaderInc, R.id.liveHeaderRightTv);

        setSmallHeader(categoriesHeaderInc);
        setSmallHeader(catalogHeaderInc);
        setSmallHeader(filtersHeaderInc);
        setSmallHeader(detailsHeaderInc);
        setSmallHeader(episodeHeaderInc);
        if (categoriesHeaderLeftTv != null) {
            categoriesHeaderLeftTv.setText(getStringUI(R.string.anyplayer2_live_categories));
        }
        // The details and episode headers start blank until something fills them.
        setHeader(detailsHeaderLeftTv, detailsHeaderRightTv, "", "");
        setHeader(episodeHeaderLeftTv, episodeHeaderRightTv, "", "");
    }

    private TextView headerCell(View headerInc, @IdRes int id) {
        return headerInc == null ? null : (TextView) headerInc.findViewById(id);
    }

    private void setSmallHeader(View headerInc) {
        if (headerInc == null) return;
        LiveBlockHeader.setSmallTitle(headerInc, true);
    }

    private void setHeader(TextView left, TextView right, String leftText, String rightText) {
        if (left != null) {
            // A null text is shown as empty rather than passed on.
            left.setText(leftText == null ? "" : leftText);
        }
        if (right != null) {
            right.setText(rightText == null ? "" : rightText);
        }
    }

    private String headerPosition(int current, int total) {
        // A zero or negative total gives an empty label rather than a "0 of 0" position.
        if (total <= 0) {
            return "";
        }
        // Converts a 0-based index into a 1-based position clamped to 1..total. For total 5:
        // current 2 shows 3, current -1 shows 1, current 9 shows 5.
        int visible = Math.min(Math.max(current, 0) + 1, total);
        return String.format(getStringUI(R.string.anyplayer2_live_header_position), visible, total);
    }

    /** Switch the sidebar UI and re-render its hint cells. */
    private void setActiveUI(int ui) {
        activeUI = ui;
        renderHint();
        // If the empty-catalog view is up, it is redrawn for the new UI as well.
        if (isEmptyCatalogShown()) {
            renderEmptyCatalog();
        }
    }

    @Override
    public void setRemoteHintSuppressed(boolean suppressed) {
        if (hintBar == null) return;
        // INVISIBLE keeps the bar's space, so the views around it do not move when hints are
        // suppressed.
        hintBar.setVisibility(suppressed ? View.INVISIBLE : View.VISIBLE);
    }

    /** Renders the hint cells for the active UI; key cells dispatch the matching remote key. */
    private void renderHint() {
        if (hintBar == null) return;
        // Cases 2, 3, 4, 5, 6, 7, 9 and 10 have their own hints; every other value falls through
        // to the catalog hints.
        switch (activeUI) {
            case 2:
                renderCategoriesHint();
                break;
            case 3:
                renderFiltersHint();
                break;
            case 4:
                renderSearchHint();
                break;
            case 5:
                hintBar.render(
                        hint(R.string.anyplayer2_library_hint_nav_column, null),
                        hint(R.string.anyplayer2_library_hint_ok_open, hintKey(KeyEvent.KEYCODE_DPAD_CENTER)),
                        hint(R.string.anyplayer2_library_hint_back_close, this::consumeSystemBack));
                break;
            case 6:
                hintBar.render(
                        hint(R.string.anyplayer2_library_hint_nav_episode, null),
                        hint(R.string.anyplayer2_library_hint_ok_watch, hintKey(KeyEvent.KEYCODE_DPAD_CENTER)),
                        hint(canEnterSeasons()
                                ? R.string.niceplayer_library_hint_left_seasons
                                : R.string.anyplayer2_library_hint_left_titles,
                                hintKey(KeyEvent.KEYCODE_DPAD_LEFT)),
                        hint(R.string.anyplayer2_library_hint_back_close, this::consumeSystemBack));
                break;
            case 7:
                hintBar.render(
                        hint(R.string.anyplayer2_library_hint_nav_episode, null),
                        hint(R.string.anyplayer2_library_hint_ok_watch, hintKey(KeyEvent.KEYCODE_DPAD_CENTER)),
                        hint(R.string.niceplayer_library_hint_left_episodes, hintKey(KeyEvent.KEYCODE_DPAD_LEFT)),
                        hint(R.string.anyplayer2_library_hint_back_close, this::consumeSystemBack));
                break;
            case 9:
                hintBar.render(
                        hint(R.string.anyplayer2_library_hint_nav_buttons, null),
                        hint(R.string.anyplayer2_library_hint_ok_confirm, hintKey(KeyEvent.KEYCODE_DPAD_CENTER)));
                break;
            case 10:
                hintBar.render(
                        hint(R.string.niceplayer_library_hint_nav_season, null),
                        hint(R.string.niceplayer_library_hint_right_episodes, hintKey(KeyEvent.KEYCODE_DPAD_RIGHT)),
                        hint(R.string.anyplayer2_library_hint_back_close, this::consumeSystemBack));
                break;
            default:
                renderCatalogHint();
                break;
        }
        // Only UI 5 uses the layer start margin; all other UIs share the standard hint start.
        setHintStart(activeUI == 5 ? R.dimen.anyplayer2_library_hint_layer_start : R.dimen.anyplayer2_library_hint_start);
    }

    private void renderSearchHint() {
        // Zone 2 gets column navigation and apply; every other zone gets the keyboard hints.
        if (searchZone == 2) {
            hintBar.render(
                    hint(R.string.anyplayer2_library_hint_nav_column, null),
                    hint(R.string.anyplayer2_library_hint_ok_apply, hintKey(KeyEvent.KEYCODE_DPAD_CENTER)),
                    hint(R.string.anyplayer2_library_hint_back_close, this::consumeSystemBack));
            return;
        }
        hintBar.render(
                hint(R.string.anyplayer2_library_hint_nav_key, null),
                hint(R.string.anyplayer2_library_hint_ok_type, hintKey(KeyEvent.KEYCODE_DPAD_CENTER)),
                hint(R.string.anyplayer2_library_hint_globe_language, this::openSearchLanguages),
                hint(R.string.anyplayer2_library_hint_up_to_field, null));
    }

    private void renderFiltersHint() {
        // Mode 3 is the sort list: OK only marks a value, and back applies the choice instead of
        // just closing.
        final boolean sortList = filterMode == 3;
        hintBar.render(
                hint(R.string.anyplayer2_library_hint_nav_value, null),
                hint(sortList ? R.string.anyplayer2_library_hint_ok_mark
                                : R.string.anyplayer2_library_hint_ok_apply,
                        hintKey(KeyEvent.KEYCODE_DPAD_CENTER)),
                hint(R.string.anyplayer2_library_hint_left_back_list, hintKey(KeyEvent.KEYCODE_DPAD_LEFT)),
                hint(sortList ? R.string.anyplayer2_library_hint_back_apply
                                : R.string.anyplayer2_library_hint_back_close,
                        this::consumeSystemBack));
    }

    private void renderCategoriesHint() {
        int okLabel = R.string.anyplayer2_library_hint_ok_show;
        String item = categoriesAdapter == null ? null : categoriesAdapter.checkedTitle();
        // A null or unrecognised checked title keeps the default "show" label. Only the filter
        // keys listed here switch OK to the filters label.
        if (item != null) {
            if (item.contentEquals("clear_filters")) {
                okLabel = R.string.anyplayer2_library_hint_ok_clear_filters;
            } else if (item.contentEquals("library_filters_group")
                    || item.contentEquals("years_filter")
                    || item.contentEquals("genres_filter")
                    || item.contentEquals("languages_filter")
                    || item.contentEquals("sorting_filter")) {
                okLabel = R.string.anyplayer2_library_hint_ok_filters;
            }
        }
        hintBar.render(
                hint(R.string.anyplayer2_library_hint_nav_category, null),
                hint(okLabel, hintKey(KeyEvent.KEYCODE_DPAD_CENTER)),
                hint(R.string.anyplayer2_library_hint_right_catalog, hintKey(KeyEvent.KEYCODE_DPAD_RIGHT)),
                hint(R.string.anyplayer2_library_hint_left_sections, hintKey(KeyEvent.KEYCODE_DPAD_LEFT)));
    }

    private void renderCatalogHint() {
        final boolean emptyCatalog = isEmptyCatalogShown();
        if (emptyCatalog) {
            List<RemoteHintBar.Segment> segs = new ArrayList<>();
            // "Clear filters" is offered only when some filter or sorting is set.
            if (hasActiveFilters()) {
                segs.add(hint(R.string.anyplayer2_library_hint_ok_clear_filters, this::clearFiltersAndReload));
            }
            segs.add(hint(R.string.anyplayer2_library_hint_left_categories, hintKey(KeyEvent.KEYCODE_DPAD_LEFT)));
            segs.add(hint(R.string.anyplayer2_library_hint_back_live, this::consumeSystemBack));
            hintBar.render(segs);
            return;
        }
        // With no adapter the catalog counts as tiled, and an all-false state with a zero value
        // builds the segments.
        final boolean tiled = adapter == null || adapter.mode() == 1;
        LibraryTileState state = adapter == null
                ? LibraryTileState.of(false, false, 0L)
                : adapter.getCheckedState();
        List<RemoteHintBar.Segment> segs = new ArrayList<>();
        Item item = adapter == null ? null : adapter.getCheckedItem();

        // instanceof is false for null, so no checked item means no folder.
        boolean segFolder = item instanceof NestedCatalogItem && ((NestedCatalogItem) item).isFolder();
        for (LibraryCatalogHint.Segment s : LibraryCatalogHint.segments(
                state, tiled, rightOpensSomething(), segFolder)) {
            segs.add(hintSegment(s));
        }
        hintBar.render(segs);
    }

    private RemoteHintBar.Segment hintSegment(LibraryCatalogHint.Segment s) {
        switch (s) {
            case NAV_TITLE:
                return hint(R.string.anyplayer2_library_hint_nav_title, null);
            case OK_WATCH:
                return hint(R.string.anyplayer2_library_hint_ok_watch, hintKey(KeyEvent.KEYCODE_DPAD_CENTER));
            case OK_OPEN:
                return hint(R.string.anyplayer2_library_hint_ok_open, hintKey(KeyEvent.KEYCODE_DPAD_CENTER));
            case OK_RESUME:
                return hint(R.string.anyplayer2_library_hint_ok_resume, hintKey(KeyEvent.KEYCODE_DPAD_CENTER));
            case HOLD_MARK:
                return hint(R.string.anyplayer2_library_hint_hold_mark, this::openHintRecentMenu);
            case RIGHT_DETAILS:
                return hint(R.string.anyplayer2_library_hint_right_details, hintKey(KeyEvent.KEYCODE_DPAD_RIGHT));
            case LEFT_CATEGORIES:
                return hint(R.string.anyplayer2_library_hint_left_categories, hintKey(KeyEvent.KEYCODE_DPAD_LEFT));
            case BACK_LIVE:
                return hint(R.string.anyplayer2_library_hint_back_live, this::consumeSystemBack);
            // NAV_GRID and any other segment not listed above get the grid navigation label.
            default:
                return hint(R.string.anyplayer2_library_hint_nav_grid, null);
        }
    }

    private RemoteHintBar.Segment hint(@StringRes int label, @Nullable Runnable action) {
        return new RemoteHintBar.Segment(getStringUI(label), action);
    }

    /** Dispatch a real key event so the click behaves exactly like pressing that key. */
    private Runnable hintKey(final int key) {
        return () -> {
            // Down and up share one timestamp and have repeat 0, so the pair reads as a single
            // fresh key press.
            long now = SystemClock.uptimeMillis();
            dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0));
            dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, key, 0));
        };
    }

    private void openHintRecentMenu() {
        if (adapter == null) return;
        showMarkDlg(adapter.getCheckedItem());
    }

    private boolean hasActiveFilters() {
        // Inside a nested view no filters are reported, so its empty state never offers clearing
        // them.
        if (nestedActive()) {
            return false;
        }
        return (yearsList != null && !yearsList.isEmpty())
                || (genresList != null && !genresList.isEmpty())
                || (languagesList != null && !languagesList.isEmpty())
                || sortingItem != null;
    }

    private void clearFiltersAndReload() {
        Utils.putLongPref("library_start_from_main_time", 0L);
        showProgress(true);
        // The empty view is hidden before the refetch so it does not stay up under the progress
        // indicator.
        setEmptyCatalog(false);
        clearFilters();
        getContentData();
    }

    private void setHintStart(@DimenRes int marginDp) {
        // This relies on hintBar's params being MarginLayoutParams, and the cast is unchecked.
        // renderHint calls this only after confirming hintBar is non-null.
        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams) hintBar.getLayoutParams();
        int m = getResources().getDimensionPixelSize(marginDp);
        if (lp != null && lp.getMarginStart() != m) {
            lp.setMarginStart(m);
            hintBar.setLayoutParams(lp);
        }
    }

    private void setEmptyCatalog(boolean show) {
        if (nothingFoundCl == null) return;
        nothingFoundCl.setVisibility(show ? View.VISIBLE : View.GONE);
        // Hiding only changes visibility; the empty-catalog content is rendered only when it is
        // shown.
        if (show) {
            renderEmptyCatalog();
        }
    }

    private boolean isEmptyCatalogShown() {
        return nothingFoundCl != null && nothingFoundCl.getVisibility() == View.VISIBLE;
    }

}
