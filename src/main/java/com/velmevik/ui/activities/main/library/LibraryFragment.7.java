package com.velmevik.ui.activities.main.library;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.access.LibraryLock;
import com.velmevik.main.dto.RecentFilmItem;
import com.velmevik.main.library.content.IptvCatalogErrorText;
import com.velmevik.main.library.content.IptvCatalogLoader;
import com.velmevik.main.library.content.IptvCatalogNavigation;
import com.velmevik.main.library.content.IptvXmlCatalog;
import com.velmevik.main.library.content.NestedCatalogHistory;
import com.velmevik.main.library.content.NestedCatalogItem;
import com.velmevik.main.library.content.NestedCatalogProgress;
import com.velmevik.main.managers.UIControlManager;
import com.velmevik.main.managers.library.objects.Item;
import com.velmevik.main.playlist.PlaylistSource;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.library.adapters.CategoriesAdapter;
import com.velmevik.ui.activities.main.library.adapters.LibraryItemsAdapter;
import com.velmevik.ui.controls.keyboard.DrawnKeyboardView;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.theme.AnyPlayer2Focus;
import com.velmevik.ui.theme.AnyPlayer2LocaleReload;
import com.velmevik.ui.theme.AnyPlayer2Theme;
import java.util.ArrayList;
import java.util.List;

public class LibraryFragment extends BaseFragment implements AnyPlayer2Theme.Listener, AnyPlayer2LocaleReload.Listener {

    UIControlManager uiControlManager;

    //Переменные
    int currentCheckedRow;

    int checkedRow;
    int checkedCol;

    int selectedRow;
    int selectedCol;

    boolean searchMode;
    boolean filterDataFlag;
    boolean searchDataFlag;
    boolean categoryFlag;

    boolean restriction;

    String baseUrl;

    String locale;

    @BindView(R.id.libraryErrorGroupCl_LibraryFrag)
    ConstraintLayout libraryErrorGroupCl;
    @BindView(R.id.mainLl_LibraryFrag)
    LinearLayout mainLl;

    @BindView(R.id.itemsRv_LibraryFrag)
    FastRecyclerView itemsRv;
    @BindView(R.id.itemsRv_GroupsCategoriesView)
    FastRecyclerView categoriesRv;
    @BindView(R.id.nothingFoundTv_GroupsCategoriesView)
    TextView nothingFoundCategoriesTv;
    @BindView(R.id.searchKbdKv_LibraryFrag)
    DrawnKeyboardView searchKbdKv;
    @BindView(R.id.searchDiaLl_LibraryFrag)
    LinearLayout searchDiaLl;

    //Списки
    List<RecentFilmItem> recentItems;

    //Адаптеры
    CategoriesAdapter categoriesAdapter;
    LibraryItemsAdapter adapter;

    Item markItem;

    String age;

    /** Варианты с диакритикой для нажатой клавиши и индекс выбранного из них. */
    int searchDiaIndex;
    List<Character> searchDiaVariants = new ArrayList<>();

    private IptvCatalogNavigation.Request nestedRequest;
    private IptvCatalogLoader.Cancellation nestedCancellation;

    /**
     * Runs the action on the UI thread only while the load generation is still current for the
     * present library link and the fragment is still added. If there is no activity, the action is
     * dropped.
     */
    private void runOwnedOnUi(long generation, Runnable action) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (libraryDataOwner.isCurrent(generation, PlaylistSource.libraryLink()) && isAdded()) {
                action.run();
            }
        });
    }


    /**
     * RESET puts the cursor back to the start. FROM_PAGE takes the cursor from the page's selected
     * index. KEEP leaves the cursor where it is and re-announces the checked item.
     */
    private enum NestedCursor {RESET, FROM_PAGE, KEEP}

    /**
     * Rebuilds the accent chip row from scratch on every call. Shift is read here, so the chips
     * follow the keyboard case. The chosen variant is drawn on the accent colour.
     */
    private void renderSearchDiacritics() {
        if (searchDiaLl == null) return;
        searchDiaLl.removeAllViews();
        boolean shift = searchKbdKv.isShifted();
        int accent = AnyPlayer2Theme.accent();
        int onAccent = AnyPlayer2Theme.onAccent();
        int p = Utils.dpToPixels(8);
        for (int i = 0; i < searchDiaVariants.size(); i++) {
            boolean sel = (i == searchDiaIndex);
            char c = searchDiaVariants.get(i);
            TextView tv = new TextView(requireContext());
            tv.setText(String.valueOf(shift ? Character.toUpperCase(c) : c));
            tv.setTextSize(17);
            tv.setGravity(android.view.Gravity.CENTER);
            tv.setIncludeFontPadding(false);
            tv.setTextColor(sel ? onAccent : getColor(R.color.anyplayer2_text_primary));
            tv.setPadding(p, p / 2, p, p / 2);
            tv.setBackground(AnyPlayer2Focus.fill(tv.getContext(), 9.0F,
                    sel ? accent : getColor(R.color.anyplayer2_surface_2)));
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 6dp margin goes only between chips, never before the first one.
            if (i > 0) lp.leftMargin = Utils.dpToPixels(6);
            tv.setLayoutParams(lp);
            searchDiaLl.addView(tv);
        }
        searchDiaLl.setVisibility(View.VISIBLE);
    }

    /** Закрыть панель категорий и вернуть фокус на список. */
    private void closeCategoriesUI() {
        L.log("Library", "closeCategoriesUI()", "Library", 4);
        setCategoriesUI(false);
        setItemsUI(true);
        uiControlManager.setCurrentControl(1);
    }

    /** Элементы текущего уровня вложенного каталога. */
    private List<Item> nestedLevelItems;
    private List<NestedLibraryColumns.Row> nestedCategoryRows = new ArrayList<>();
    private String nestedCatalogKey;
    private IptvCatalogLoader.Failure nestedFailure;
    private boolean nestedMode;
    private int nestedLockedCategoryRow = -1;
    private int nestedLockedFolderIndex = -1;
    private final LibraryDataOwner libraryDataOwner = new LibraryDataOwner();

    private final IptvCatalogNavigation nestedNav = new IptvCatalogNavigation();
    private final IptvCatalogLoader nestedLoader = new IptvCatalogLoader();
    private String nestedIdentity;
    private boolean nestedCategoriesFromParent;
    /** Оставить фокус на категориях после загрузки следующего уровня. */
    private boolean nestedKeepCategoryFocus;

    private boolean nestedActive() {
        return nestedMode;
    }

    /**
     * Resuming is allowed only if a page is loaded and the library link still names the same
     * catalog that was opened.
     */
    private boolean nestedResumable() {
        return nestedMode && nestedNav.getPage() != null
                && NestedRoute.sameCatalog(nestedIdentity, PlaylistSource.libraryLink());
    }

    /**
     * Returns false only when the link is not a nested route, so the caller can take the normal
     * path. A refused root still counts as handled and shows the unavailable screen.
     */
    private boolean beginNestedProbe() {
        String requested = PlaylistSource.libraryLink();
        if (!NestedRoute.probes(requested, requested)) return false;
        baseUrl = requested;
        // The data owner generation is advanced before the old state is cleared, so callbacks from
        // the previous load are ignored.
        libraryDataOwner.begin(PlaylistSource.libraryLink());
        nestedMode = false;
        nestedLevelItems = null;
        nestedFailure = null;
        nestedCatalogKey = null;
        nestedIdentity = requested;
        cancelNestedRequest();
        try { nestedRequest = nestedNav.beginRoot(baseUrl); }
        catch (IptvCatalogNavigation.Refused refused) {
            L.log("Library",
                    "beginNestedProbe(): Refused : " + refused.getReason(),
                    "Library", 4);
            nestedFailure = IptvCatalogLoader.Failure.INVALID_NODE;
            showLibraryUnavailable();
            return true;
        }
        showProgress(true);
        loadNestedRequest(nestedRequest, true);
        return true;
    }

    private void loadNestedRequest(IptvCatalogNavigation.Request request, boolean rootProbe) {
        nestedCancellation = nestedLoader.load(request.getUrl(),
                (catalog, failure) -> onNestedResult(request, rootProbe, catalog, failure));
    }

    private void onNestedResult(IptvCatalogNavigation.Request request, boolean rootProbe,
                                IptvXmlCatalog.Catalog catalog,
                                IptvCatalogLoader.Failure failure) {
        // Requests are compared by reference. A reply to any request that is no longer the pending
        // one is dropped.
        if (request != nestedRequest) {
            return;
        }
        nestedCancellation = null;
        // The source changed while the request was in flight. The nested state is dropped and the
        // library reloads from the start.
        if (!NestedRoute.sameCatalog(nestedIdentity, PlaylistSource.libraryLink())) {
            L.log("Library",
                    "onNestedResult(): источник сменился, пока шёл запрос — ответ не наш",
                    "Library", 1);
            releaseNested();
            showProgress(false);
            getStartData();
            return;
        }
        if (catalog != null) {
            // A false result from the navigator means it did not accept this completion, and the
            // reply is ignored.
            if (!nestedNav.complete(request, catalog)) {
                return;
            }
            nestedRequest = null;
            nestedMode = true;
            nestedFailure = null;
            showNestedLevel(NestedCursor.RESET);
            return;
        }
        if (!nestedNav.fail(request)) {
            return;
        }
        nestedRequest = null;
        L.log("Library", "onNestedResult(): failure = " + failure
                + " : rootProbe = " + rootProbe, "Library", 4);
        // A root probe that failed can fall back to provider categories. nestedFailure is kept for
        // that path.
        if (NestedRoute.fallsBackToProvider(rootProbe, failure)) {
            nestedMode = false;
            nestedFailure = failure;
            requestProviderCategories(true);
            return;
        }
        // A level is already on screen, so it stays and the folder failure is shown as a dialog.
        if (nestedNav.getPage() != null) {
            showProgress(false);
            showNestedFolderFailure(failure);
            return;
        }
        nestedFailure = failure;
        showLibraryUnavailable();
    }

    private void showNestedLevel(NestedCursor cursor) {
        if (!isAdded() || itemsRv == null || adapter == null) return;
        IptvCatalogNavigation.Page page = nestedNav.getPage();
        if (page == null) return;
        List<Item> levelItems = new ArrayList<>(page.getCatalog().getEntries().size());
        for (IptvXmlCatalog.Entry entry : page.getCatalog().getEntries()) {
            NestedCatalogItem nested = new NestedCatalogItem(entry, nestedCatalogIdentity(), page.getUrl());
            // The catalog key is taken from the first entry of the first level built after it was
            // cleared.
            if (nestedCatalogKey == null) nestedCatalogKey = nested.getCatalogKey();
            levelItems.add(nested);
        }
        nestedLevelItems = levelItems;

        NestedLibraryColumns.Columns columns = NestedLibraryColumns.split(page.getCatalog());
        IptvCatalogNavigation.Page categoryPage = page;
        // A level with no category entries of its own shows its parent's categories instead. Those
        // rows then point at sibling folders.
        nestedCategoriesFromParent = columns.getCategories().isEmpty()
                && nestedNav.getParentPage() != null;
        if (nestedCategoriesFromParent) categoryPage = nestedNav.getParentPage();
        nestedCategoryRows = NestedLibraryColumns.split(categoryPage.getCatalog()).getCategories();

        List<Item> titles = new ArrayList<>();
        for (NestedLibraryColumns.Row row : columns.getTitles()) {
            // Title rows keep their document index, so they map back into levelItems, which holds
            // every entry.
            titles.add(levelItems.get(row.getDocumentIndex()));
        }
        if (categoriesAdapter != null && categoriesRv != null) {
            categoriesAdapter.setCategories(NestedLibraryColumns.categoryRows(nestedCategoryRows));
            int categoryPos = 0;
            // The last category row whose document index matches the selected index wins. If none
            // match, the cursor stays on row 0.
            for (int i = 0; i < nestedCategoryRows.size(); i++) {
                if (nestedCategoryRows.get(i).getDocumentIndex() == categoryPage.getSelectedIndex()) {
                    categoryPos = i;
                }
            }
            currentCheckedRow = categoryPos;
            categoriesAdapter.selectCheckItem(categoryPos, true);
            categoriesAdapter.notifyDataSetChanged();
            categoriesRv.setAllItems(nestedCategoryRows.size());
            categoriesRv.setCheckedPos(categoryPos);
            categoriesRv.setSelectedPos(categoryPos);
            categoriesRv.scrollToPosition(categoryPos);
            categoriesRv.setVisibility(View.VISIBLE);
            if (nothingFoundCategoriesTv != null) nothingFoundCategoriesTv.setVisibility(View.GONE);
            renderCategoriesHeader();
        }
        if (cursor == NestedCursor.FROM_PAGE) {
            checkedRow = NestedRoute.row(page.getSelectedIndex(), nestedColumns());
            checkedCol = NestedRoute.column(page.getSelectedIndex(), nestedColumns());
            selectedRow = checkedRow;
            selectedCol = checkedCol;
        }
        searchDataFlag = false;
        filterDataFlag = false;
        categoryFlag = false;
        setFiltersUI(false);
        setCategoriesUI(false);
        setLibraryErrorUI(false);
        if (libraryErrorGroupCl != null) libraryErrorGroupCl.setVisibility(View.GONE);
        if (mainLl != null) mainLl.setVisibility(View.VISIBLE);
        if (itemsRv != null) itemsRv.setVisibility(View.VISIBLE);
        setItemsUI(true);
        if (uiControlManager != null) uiControlManager.setCurrentControl(1);
        displayData(titles, cursor == NestedCursor.RESET);
        if (cursor != NestedCursor.RESET) onCatalogCursor(adapter == null ? null : adapter.getCheckedItem());
        // Focus moves to the categories when there are no titles, when a category was only
        // browsed, or when returning to a stored page.
        if (!nestedCategoryRows.isEmpty() && (titles.isEmpty() || nestedKeepCategoryFocus || cursor == NestedCursor.FROM_PAGE)) {
            setCategoriesUI(true);
            if (uiControlManager != null) uiControlManager.setCurrentControl(2);
        }
        // The keep-focus flag applies to a single level load only.
        nestedKeepCategoryFocus = false;
    }

    private void openNestedCategory(int row, boolean enterTitles) {
        if (!nestedActive() || row < 0 || row >= nestedCategoryRows.size()) return;
        if (!nestedResumable()) { releaseNested(); getStartData(); return; }
        NestedLibraryColumns.Row category = nestedCategoryRows.get(row);
        IptvCatalogNavigation.Page current = nestedNav.getPage();
        // The category is the page already shown. No load is needed, only a focus move when
        // entering.
        if (nestedCategoriesFromParent && current != null
                && current.getUrl().equals(category.getEntry().getFolderUrl())) {
            if (enterTitles) {
                setCategoriesUI(false);
                setItemsUI(true);
                uiControlManager.setCurrentControl(1);
            }
            return;
        }
        // The same folder is already loading, so the request is not restarted.
        if (nestedRequest != null && nestedRequest.getUrl().equals(category.getEntry().getFolderUrl())) {
            if (enterTitles) nestedKeepCategoryFocus = false;
            return;
        }
        // Restriction is recomputed on each open, so a changed lock setting or age takes effect.
        restriction = LibraryLock.restricted(
                Project.getProject().getDBManager().isNeedLibraryLock(), age);
        cancelNestedRequest();
        showProgress(false);
        try {
            nestedRequest = nestedCategoriesFromParent
                    ? nestedNav.beginSiblingFolder(category.getDocumentIndex(), !restriction)
                    : nestedNav.beginFolder(category.getDocumentIndex(),
                        row,
                        !restriction);
        } catch (IptvCatalogNavigation.Refused refused) {
            if (refused.getReason() == IptvCatalogNavigation.Reason.PROTECTED) {
                // The password prompt appears only when the category is entered, not when the
                // cursor just moves over it.
                if (enterTitles) { nestedLockedCategoryRow = row; showPasswordLibraryDlg(); }
            } else showNestedFolderFailure(IptvCatalogLoader.Failure.INVALID_NODE);
            return;
        }
        // Browsing categories without entering keeps focus on the category list after the load.
        nestedKeepCategoryFocus = !enterTitles;
        showProgress(true);
        loadNestedRequest(nestedRequest, false);
    }

    /**
     * Never returns less than 1, so the row and column split always has a divisor.
     */
    private int nestedColumns() { int columns = adapter == null ? 0 : adapter.cols(); return columns > 0 ? columns : 1; }

    private boolean nestedFolderLevel() {
        // True only when the level is non-empty and every entry is a folder.
        if (!nestedActive() || nestedLevelItems == null || nestedLevelItems.isEmpty()) return false;
        for (Item item : nestedLevelItems) {
            if (!(item instanceof NestedCatalogItem) || !((NestedCatalogItem) item).isFolder()) return false;
        }
        return true;
    }

    private String nestedCatalogIdentity() {
        return baseUrl == null ? "" : baseUrl;
    }

    private void showNestedFolderFailure(IptvCatalogLoader.Failure failure) {
        showWrongDlg(getStringUI(R.string.anyplayer2_library_folder_failed_title),
                getStringUI(IptvCatalogErrorText.hintRes(failure)),
                "Library: nested folder", () -> {});
    }

    /**
     * Returns false only for items that are not nested catalog items, leaving them to the normal
     * handler. Every nested item counts as handled, even when nothing opens.
     */
    private boolean openNestedItem(Item item) {
        if (!nestedActive() || !(item instanceof NestedCatalogItem)) return false;
        if (!nestedResumable()) { releaseNested(); getStartData(); return true; }
        restriction = LibraryLock.restricted(
                Project.getProject().getDBManager().isNeedLibraryLock(), age);
        NestedCatalogItem nestedItem = (NestedCatalogItem) item;
        if (!nestedItem.isFolder()) {
            LibraryTileState state = adapter == null
                    ? LibraryTileState.of(false, false, 0L)
                    : adapter.getCheckedState();
            boolean explicit = LibraryTileMenus.ok(state, false)
                    == LibraryTileMenus.Ok.ASK;
            // Search is closed before playback or the start dialog, and the list cursor is moved
            // onto the film.
            int leaveIndex = nestedIndexOf(item);
            leaveNestedSearch(leaveIndex);
            if (explicit) showStartDlg(item);
            else playCatalogFilm(item, 0L);
            return true;
        }
        int index = nestedIndexOf(item);
        if (index < 0) return true;
        IptvCatalogNavigation.Request request;
        try {
            // beginFolder runs before the pending request is cancelled, so a refused folder leaves
            // the current load running.
            request = nestedNav.beginFolder(index,
                    itemsRv == null ? 0 : selectedRow,
                    !restriction);
        } catch (IptvCatalogNavigation.Refused refused) {
            if (refused.getReason() == IptvCatalogNavigation.Reason.PROTECTED) {
                nestedLockedFolderIndex = index;
                showPasswordLibraryDlg();
            } else {
                L.log("Library",
                        "openNestedItem(): Refused : " + refused.getReason(),
                        "Library", 4);
                showNestedFolderFailure(IptvCatalogLoader.Failure.INVALID_NODE);
            }
            return true;
        }
        leaveNestedSearch(index);
        cancelNestedRequest();
        nestedRequest = request;
        showProgress(true);
        loadNestedRequest(request, false);
        return true;
    }

    private void leaveNestedSearch(int documentIndex) {
        // Outside search mode nothing changes. A negative index closes the search without moving
        // the cursor.
        if (!searchMode) return;
        closeLibrarySearch();
        if (documentIndex < 0) return;
        // Выбор из поиска переносит курсор обычного списка на выбранный элемент.
        checkedRow = NestedRoute.row(documentIndex, nestedColumns());
        checkedCol = NestedRoute.column(documentIndex, nestedColumns());
        selectedRow = checkedRow;
        selectedCol = checkedCol;
        if (adapter != null) adapter.setCheckedPos(checkedRow, checkedCol);
        if (itemsRv != null) itemsRv.setCheckedPos(checkedRow, checkedCol);
    }

    private boolean openNestedLockedFolder() {
        // A locked category takes precedence over a locked folder. Both slots are cleared before
        // the retry, so a second refusal does not loop.
        if (nestedLockedCategoryRow >= 0) {
            int row = nestedLockedCategoryRow;
            nestedLockedCategoryRow = -1;
            openNestedCategory(row, true);
            return true;
        }
        int index = nestedLockedFolderIndex;
        nestedLockedFolderIndex = -1;
        // The stored index refers to the current level. If the level changed or the index is out
        // of range, the retry is dropped.
        if (!nestedActive() || index < 0 || nestedLevelItems == null || index >= nestedLevelItems.size()) return false;
        return openNestedItem(nestedLevelItems.get(index));
    }

    private NestedCatalogHistory nestedHistory() {
        return new NestedCatalogHistory(Project.getProject().getDatabase().getDB());
    }

    private void getNestedRecentsData() {
        // The list is replaced even when there is no catalog key or adapter, so stale recents from
        // another catalog do not remain.
        recentItems = new ArrayList<>();
        if (nestedCatalogKey != null) {
            for (NestedCatalogHistory.Record record : nestedHistory().list(nestedCatalogKey, locale)) {
                // Records above the allowed age are skipped while restriction is on.
                if (NestedRoute.hidesRestrictedRecord(restriction, record.getAge())) continue;
                recentItems.add(NestedCatalogProgress.asRecent(record));
            }
        }
        if (adapter == null) return;
        adapter.setRecentItems(recentItems);
        adapter.notifyDataSetChanged();
    }

    private boolean applyNestedMark(boolean viewed) {
        // Returns false only when the marked item is not nested. Folders and non-resumable
        // catalogs are consumed without a change.
        if (!nestedActive() || !(markItem instanceof NestedCatalogItem)) return false;
        if (!nestedResumable()) return true;
        NestedCatalogItem item = (NestedCatalogItem) markItem;
        if (item.isFolder()) return true;
        String id = item.getId();
        NestedCatalogHistory history = nestedHistory();
        long now = AnyPlayer2Time.nowMs();
        if (history.find(id) == null) {
            // Clearing the viewed mark on an item with no record is a no-op.
            if (!viewed) return true;
            L.log("Library",
                    "applyNestedMark(): записи нет : завожу строку",
                    "Library");
            // A new record starts with zero position, duration and progress, so markViewed has a
            // row to update.
            history.save(new NestedCatalogHistory.Record(
                    id,
                    item.getCatalogKey(),
                    item.getName(),
                    item.getUrl(),
                    item.getPoster(),
                    0L,
                    0L,
                    0f,
                    false,
                    now,
                    item.getAgeMpaa(),
                    locale));
        }
        history.markViewed(id, viewed, now);
        return true;
    }

    private int nestedIndexOf(Item item) {
        if (nestedLevelItems == null) return -1;
        for (int i = 0; i < nestedLevelItems.size(); i++) {
            // Matches by reference, so only items from the current nestedLevelItems are found.
            if (nestedLevelItems.get(i) == item) return i;
        }
        return -1;
    }

}
