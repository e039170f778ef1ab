package com.velmevik.ui.activities.main.library;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.access.LibraryLockSession;
import com.velmevik.main.dto.CategoryItem;
import com.velmevik.main.dto.FilterItem;
import com.velmevik.main.dto.SortingItem;
import com.velmevik.main.library.content.IptvCatalogNavigation;
import com.velmevik.main.managers.UIControlManager;
import com.velmevik.main.managers.library.objects.Categories;
import com.velmevik.main.managers.library.objects.Category;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.library.adapters.CategoriesAdapter;
import com.velmevik.ui.activities.main.library.adapters.FiltersAdapter;
import com.velmevik.ui.activities.main.passwords.AnyPlayer2PinDlgFragment;
import com.velmevik.ui.activities.main.settings.AccessSettings;
import com.velmevik.ui.controls.LiveScrollIndicator;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.controls.recycler.layouts.FastLinearLayoutManager;
import com.velmevik.ui.theme.AnyPlayer2LocaleReload;
import com.velmevik.ui.theme.AnyPlayer2Theme;
import java.util.ArrayList;
import java.util.List;

/**
 * Category column and filter column of the library. The chosen category is kept across restarts as
 * the string list "library_category_info", holding id, name and type in that order.
 */
public class LibraryFragment extends BaseFragment implements AnyPlayer2Theme.Listener, AnyPlayer2LocaleReload.Listener {

    UIControlManager uiControlManager;

    @BindView(R.id.groupsScrollIndicatorV_GroupsCategoriesView)
    LiveScrollIndicator categoriesScrollIndicatorV;
    @BindView(R.id.itemsRv_GroupsCategoriesView)
    FastRecyclerView categoriesRv;
    @BindView(R.id.nothingFoundTv_GroupsCategoriesView)
    TextView nothingFoundCategoriesTv;
    @BindView(R.id.filtersRv_LibraryFiltersView)
    FastRecyclerView filtersRv;

    CategoriesAdapter categoriesAdapter;
    FiltersAdapter filtersAdapter;

    CategoryItem categoryItem;

    Categories categories;
    List<FilterItem> filters;

    SortingItem sortingItem;

    int activeUI;
    int currentCheckedRow;

    String currentCategoryName;
    String age;

    boolean startFromMainFlag;
    int filterMode;

    boolean restriction;

    boolean searchDataFlag;

    /**
     * Runs on the main looper, so the delayed apply can touch the adapter and views. Only one
     * apply is pending at a time, tracked by categoryApplyRunnable.
     */
    private final Handler categoryApplyHandler = new Handler(Looper.getMainLooper());
    private Runnable categoryApplyRunnable;

    private List<NestedLibraryColumns.Row> nestedCategoryRows = new ArrayList<>();
    /**
     * -1 means no locked folder is waiting for the password. Both indexes are reset when the
     * password is rejected.
     */
    private int nestedLockedFolderIndex = -1;
    private int nestedLockedCategoryRow = -1;
    private IptvCatalogNavigation.Request nestedRequest;
    private boolean nestedKeepCategoryFocus;

    /**
     * With isStart, the service rows are appended into the list returned by categories.getItems()
     * itself, and that list is then handed to the adapter.
     */
    private void displayDataCategories(boolean isStart) {
        if (categoriesAdapter == null || categoriesRv == null) { return; }

        // An empty or missing category list shows the "nothing found" text instead of the list.
        if (categories == null || categories.getCount() == 0) {
            L.log("Library", "displayDataCategories(): Error! : categories = null || categories.getCount() = 0 : -> return", "Library", 4);

            categoriesRv.setVisibility(View.GONE);
            nothingFoundCategoriesTv.setVisibility(View.VISIBLE);
            return;
        }

        if (isStart) {
            LibraryCategoryRows.appendServiceRows(categories.getItems(), filtersSummaryUI());
            L.log("Library", "displayDataCategories(): собрано строк = " + categories.getItems().size()
                    + " : restriction = " + restriction + " : FILTERS_GROUP = "
                    + LibraryCategoryRows.indexOfFiltersRow(categories.getItems()), "Library", 1);
        }

        categoriesAdapter.setCategories(categories);
        // Must run before reselectCategoryRow, which matches rows against categoryItem and
        // currentCategoryName as loaded here. It can also switch straight to the items view and
        // start loading content.
        getCategoryInfo();

        int pos = reselectCategoryRow();
        currentCheckedRow = pos;

        // The adapter and the recycler are given the same row as both checked and selected, so
        // focus and highlight start on the active category.
        categoriesAdapter.selectCheckItem(pos, true);
        categoriesRv.setCheckedPos(pos);
        categoriesRv.setSelectedPos(pos);
        categoriesRv.scrollToPosition(pos);

        nothingFoundCategoriesTv.setVisibility(View.GONE);
        categoriesRv.setVisibility(View.VISIBLE);

        renderCategoriesHeader();

        L.log("Library", "displayDataCategories(): pos = " + pos
                + " : currentCategoryName = " + currentCategoryName
                + " : age = " + age + " : size = " + categories.getCount()
                + " : currentCheckedRow = " + currentCheckedRow, "Library", 3);

        // Notified last, after every selection flag and the visibility have been set.
        categoriesAdapter.notifyDataSetChanged();
    }

    /**
     * Builds id and name lists parallel to the rows, keeping null entries so that indexes match
     * adapter positions. With no match it falls back to row 0.
     */
    private int reselectCategoryRow() {
        List<Category> categoryList = categories.getItems();

        List<String> idList = new ArrayList<>();
        List<String> nameList = new ArrayList<>();
        for (Category category : categoryList) {
            idList.add(category == null ? null : category.getIdStr());
            nameList.add(category == null ? null : category.getName());
        }

        String categoryId = categoryItem != null ? categoryItem.getId() : null;
        int pos = LibraryCategoryReselect.indexOf(categoryId, currentCategoryName, idList, nameList);
        if (pos < 0) return 0;
        // A match by id can carry a newer name, so that name is taken over.
        adoptCategoryName(nameList.get(pos));
        return pos;
    }

    /**
     * Stores the new name only when it differs and belongs to a real category. Service names and
     * "category_to_main" never replace the stored name here. The stored id and type stay as they
     * were.
     */
    private void adoptCategoryName(String fresh) {
        if (isEmpty(fresh) || categoryItem == null) return;
        if (currentCategoryName != null && currentCategoryName.contentEquals(fresh)) return;
        if (isServiceCategoryName(fresh) || fresh.contentEquals("category_to_main")) return;

        L.log("Library", "adoptCategoryName(): " + currentCategoryName + " -> " + fresh, "Library", 1);
        currentCategoryName = fresh;
        saveCategoryInfo(categoryItem.getId(), categoryItem.getType());
        renderCatalogHeader();
    }

    private void setDefaultRestrictionCategory() {
        L.log("Library", "setDefaultRestrictionCategory(): ## : CATEGORY_TO_MAIN", "Library", 4);
        categoryItem = new CategoryItem("0", "category_to_main", "0");
        currentCategoryName = categoryItem.getName();
        saveCategoryInfo("0", "0");
    }

    /**
     * Fewer than three stored entries leave no remembered category, and categoryItem becomes null.
     */
    private void getCategoryInfo() {
        List<String> list = Utils.getStringsList("library_category_info");
        if (list.isEmpty() || list.size() < 3) {
            categoryItem = null;
            return;
        }

        currentCategoryName = list.get(1);
        // Once the stored value reaches 120000, it is reset to 0 first, so the jump below happens
        // only once per stored value. Unless "category_to_main" is already chosen, the items view
        // opens on it and content loads at once, skipping the stored id.
        if (Utils.getLongPref("library_start_from_main_time") >= 120000L) {
            Utils.putLongPref("library_start_from_main_time", 0L);
            if (!currentCategoryName.contentEquals("category_to_main")) {
                setCategoriesUI(false);
                setItemsUI(true);
                uiControlManager.setCurrentControl(1);
                categoryItem = new CategoryItem("0", "category_to_main", "0");
                currentCategoryName = categoryItem.getName();
                saveCategoryInfo("0", "0");
                startFromMainFlag = true;
                getContentData();
                L.log("Library", "getCategoryInfo(): ! : " + categoryItem.getName() + " : "
                        + categoryItem.getId() + " : " + categoryItem.getType(), "Library", 4);
                return;
            }
        }

        categoryItem = new CategoryItem(list.get(0), list.get(1), list.get(2));
        currentCategoryName = categoryItem.getName();
        L.log("Library", "getCategoryInfo(): " + categoryItem.getName() + " : "
                + categoryItem.getId() + " : " + categoryItem.getType(), "Library");
    }

    /**
     * The name comes from currentCategoryName, so set that before calling. An empty id or type is
     * stored as "0". For example, ("", "3") with name "Films" stores ["0", "Films", "3"].
     * categoryItem is rebuilt from the same list so memory matches what was saved.
     */
    private void saveCategoryInfo(String idStr, String type) {
        List<String> list = new ArrayList<>();
        list.add(isEmpty(idStr) ? "0" : idStr);
        list.add(currentCategoryName);
        list.add(isEmpty(type) ? "0" : type);
        Utils.updateStringsList("library_category_info", list);
        categoryItem = new CategoryItem(list.get(0), list.get(1), list.get(2));
    }

    /**
     * Does nothing while the fragment is detached.
     */
    public void showPasswordLibraryDlg() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        AnyPlayer2PinDlgFragment.IPasswordLibraryDlgFragment listener = this::onPasswordLibraryDlgResult;
        AnyPlayer2PinDlgFragment dialog = AnyPlayer2PinDlgFragment.newInstanceVerifyLibrary(listener);
        dialog.show(activity.getSupportFragmentManager(), "PasswordDlgFragment");
    }

    private void onPasswordLibraryDlgResult(String password) {
        L.log("Library", "onPasswordLibraryDlgResult(): password "
                + (isEmpty(password) ? "не принят" : "принят"), "Library");
        // On rejection, any locked folder that was waiting to open is forgotten.
        if (!LibraryLockSession.accepted(password)) {
            nestedLockedFolderIndex = -1;
            nestedLockedCategoryRow = -1;
            return;
        }

        restriction = false;
        Project.getProject().getDBManager().setLibraryLockTime();
        // A nested locked folder waiting for this password opens instead of reloading the whole
        // catalog.
        if (openNestedLockedFolder()) return;

        showProgress(true);
        setEmptyCatalog(false);
        getContentData();
        refreshFiltersSummary();

        // After unlocking, the check moves back to row 0.
        if (categoriesAdapter != null && categoriesRv != null && categories != null && categories.getItems() != null) {
            categoriesAdapter.checkItem(0, true);
            categoriesRv.setCheckedPos(0);
            categoriesRv.scrollToPosition(0);
            categoriesAdapter.notifyDataSetChanged();
        }
    }

    private void refreshFiltersSummary() {
        if (categoriesAdapter == null) return;
        categoriesAdapter.setFilter("library_filters_group", filtersSummaryUI());
        categoriesAdapter.notifyDataSetChanged();
    }

    /**
     * Fixed order: sorting, years, genres, languages, age. Each part appears only when that filter
     * is applied.
     */
    private String filtersSummaryUI() {
        return LibraryFiltersSummary.text(
                LibraryFiltersSummary.nameIfApplied(getSortingCategoryUI(), filterGroupTitle("sorting_filter")),
                LibraryFiltersSummary.nameIfApplied(getYearsCategoryUI(), filterGroupTitle("years_filter")),
                LibraryFiltersSummary.nameIfApplied(getGenresCategoryUI(), filterGroupTitle("genres_filter")),
                LibraryFiltersSummary.nameIfApplied(getLibraryLanguagesCategoryUI(), filterGroupTitle("languages_filter")),
                LibraryFiltersSummary.nameIfApplied(getAgeCategoryUI(), filterGroupTitle("age_filter")));
    }

    /**
     * Age counts only while restriction is on and an age index other than 0 is set.
     */
    private String getAgeCategoryUI() {
        if (!restriction) return "";
        return AccessSettings.ageIndex() != 0 ? AccessSettings.ageLabel() : "";
    }

    private void initCategoriesAdapter() {
        categoriesAdapter = new CategoriesAdapter(getActivity());
        categoriesRv.setLayoutManager(new FastLinearLayoutManager(IPTVApplication.getAppContext()));
        categoriesRv.setItemAnimator(null);
        categoriesRv.setAdapter(categoriesAdapter);
        categoriesRv.setDelegate(new FastRecyclerView.FastRecyclerViewDelegate() {
            // In nested mode, only an actual selection opens a folder, with category focus kept.
            @Override
            public void selectItem(int pos, int coll, boolean selected) {
                if (categoriesAdapter == null) return;
                if (nestedActive()) {
                    if (selected) {
                        openNestedCategory(pos, true);
                    }
                    return;
                }

                Category category = categoriesAdapter.checkItem(pos, selected);
                if (category == null) return;
                currentCheckedRow = pos;

                boolean isFilter = category.getTitle() != null && category.getTitle().contentEquals("library_filters_group");
                // On deselect, only filter rows drop their selection mark. An ordinary row keeps
                // it, so the active category stays highlighted.
                if (!selected) {
                    if (isFilter) {
                        categoriesAdapter.selectItem(pos, false);
                    }
                    return;
                }

                category.setChecked(true);
                // Filter rows are checked but never marked selected, because that mark belongs to
                // the category whose content is shown.
                if (!isFilter) {
                    category.setSelected(true);
                }
                searchDataFlag = false;

                if (isFilter) {
                    L.log("Library", "selectItem(): ^ : Categories : pos = " + pos + " : " + category.getTitle()
                            + " : -> displayDataFilters()", "Library", 4);
                    switch (category.getTitle()) {
                        case "library_filters_group":
                            filterMode = 5;
                            break;
                        case "years_filter":
                            filterMode = 1;
                            break;
                        case "genres_filter":
                            filterMode = 2;
                            break;
                        case "sorting_filter":
                            filterMode = 4;
                            break;
                        case "languages_filter":
                            filterMode = 3;
                            break;
                        default:
                            break;
                    }
                    displayDataFilters(false);
                    setCategoriesUI(false);
                    setFiltersUI(true);
                    // Control 3 goes with the filters column, and control 1 with the items view,
                    // as in the branch below.
                    uiControlManager.setCurrentControl(3);
                    return;
                }

                category = categoriesAdapter.selectCheckItem(pos, true);
                currentCategoryName = category.getName();
                L.log("Library", "selectItem(): ^ : Categories : pos = " + pos + " : " + category.getName()
                        + " : currentCategoryName = " + currentCategoryName, "Library", 4);
                setCategoriesUI(false);
                setItemsUI(true);
                uiControlManager.setCurrentControl(1);
                // Reset so that getCategoryInfo does not redirect to "category_to_main" after an
                // explicit choice.
                Utils.putLongPref("library_start_from_main_time", 0L);
                showProgress(true);
                setEmptyCatalog(false);
                // Saved after currentCategoryName is set, because that name is what gets stored.
                saveCategoryInfo(category.getIdStr(), category.getType());
                getContentData();
            }

            // Hover only. A checked row refreshes the header and hint and schedules a delayed
            // apply.
            @Override
            public void checkItem(int pos, int coll, boolean checked, boolean byTimer) {
                categoriesAdapter.checkItem(pos, checked);
                if (!checked) return;
                currentCheckedRow = pos;
                renderCategoriesHeader();
                renderHint();
                applyCheckedCategory();
            }

            @Override
            public void showFastScroll(boolean show, double delta) {
                if (categoriesScrollIndicatorV != null) {
                    categoriesScrollIndicatorV.render(show, delta, LiveScrollIndicator.visibleFraction(categoriesRv));
                }
            }

            @Override
            public void navigateFastCursor(double delta, boolean cast_to_page) {}

            @Override
            public void setItemsUpDownPos(int channelUpPos, int channelDownPos) {}

            @Override
            public void startScrolling() {}

            @Override
            public void stopScrolling() {}

            @Override
            public void leftDown() {}
        });
    }

    /**
     * Debounce. Each hover cancels the pending apply and schedules a new one 350 ms later, so
     * moving quickly over ten rows loads only the last one.
     */
    void applyCheckedCategory() {
        cancelCategoryApply();
        if (nestedActive()) {
            // Если пользователь навёлся на другую папку, запрос к прежней отменяется.
            if (activeUI == 2 && nestedRequest != null && categoriesAdapter != null) {
                int row = categoriesAdapter.getCheckedPos();
                // The checked position can lie outside the nested rows, so it is bounds-checked
                // before reading a folder URL.
                if (row >= 0 && row < nestedCategoryRows.size()) {
                    String checked = nestedCategoryRows.get(row).getEntry().getFolderUrl();
                    if (!nestedRequest.getUrl().equals(checked)) {
                        cancelNestedRequest();
                        nestedKeepCategoryFocus = false;
                        showProgress(false);
                    }
                }
            }
        }
        categoryApplyRunnable = this::applyCheckedCategoryNow;
        categoryApplyHandler.postDelayed(categoryApplyRunnable, 350L);
    }

    void cancelCategoryApply() {
        if (categoryApplyRunnable == null) return;
        categoryApplyHandler.removeCallbacks(categoryApplyRunnable);
        categoryApplyRunnable = null;
    }

    /**
     * Cleared first, so a later cancel does not act on a callback that has already run. The apply
     * is dropped if activeUI has changed from 2 during the delay.
     */
    private void applyCheckedCategoryNow() {
        categoryApplyRunnable = null;
        if (categoriesAdapter == null || activeUI != 2) return;
        if (nestedActive()) {
            openNestedCategory(categoriesAdapter.getCheckedPos(), false);
            return;
        }

        Category category = categoriesAdapter.checkedItem();
        // Rows whose title does not apply on hover wait for an explicit select.
        if (category == null || !LibraryCategoryRows.appliesOnHover(category.getTitle())) return;
        int pos = categoriesAdapter.getCheckedPos();
        // Hovering over the category already shown does not reload it.
        if (category.getName() != null && category.getName().equals(currentCategoryName)) return;

        categoriesAdapter.selectCheckItem(pos, true);
        categoriesAdapter.notifyDataSetChanged();

        currentCategoryName = category.getName();
        L.log("Library", "applyCheckedCategoryNow(): " + category.getName(), "Library");
        Utils.putLongPref("library_start_from_main_time", 0L);
        searchDataFlag = false;
        setEmptyCatalog(false);
        saveCategoryInfo(category.getIdStr(), category.getType());
        getContentData();
    }

    /**
     * filterMode 1 is years, 2 genres, 3 languages, 4 sorting and 5 the filter groups. Each getter
     * replaces filters. Any other mode leaves the previous list and an empty title.
     */
    private void displayDataFilters(boolean isStart) {
        if (nestedActive()) return;
        if (filtersAdapter == null || filtersRv == null) { return; }

        String title = "";
        if (filterMode == 4) {
            title = getStringUI(R.string.sorting);
            getSortingData();
        }
        if (filterMode == 5) {
            title = getStringUI(R.string.anyplayer2_library_filters);
            getFilterGroupsData();
        }
        if (filterMode == 1) {
            title = getStringUI(R.string.year);
            getYearsData();
        }
        if (filterMode == 2) {
            title = getStringUI(R.string.genre);
            getGenresData();
        }
        if (filterMode == 3) {
            title = getStringUI(R.string.languages);
            getLanguagesData();
        }

        if (filters == null || filters.isEmpty()) {
            L.log("Library", "displayDataFilters(): filters == null || filters.size() = 0 : -> return", "Library", 4);
            hideFilters();

            return;
        }

        filtersRv.setCheckedPos(filtersAdapter.getCheckedPos());
        filtersRv.setSelectedPos(filtersAdapter.getSelectedPos());
        // The languages list scrolls to the checked row. The other lists scroll to the selected
        // row.
        if (filterMode == 3) {
            filtersRv.scrollToPosition(filtersAdapter.getCheckedPos());
        } else {
            filtersRv.scrollToPosition(filtersAdapter.getSelectedPos());
        }

        // With isStart the list is filled but the filter column is not shown.
        if (!isStart) {
            showFilters(title);
        }

        filtersAdapter.notifyDataSetChanged();
    }

    /**
     * Flips reverse on every checked item. filters must already be filled.
     */
    public void changeReverse() {
        for (int i = 0; i < filters.size(); i++) {
            FilterItem item = filters.get(i);
            if (item.isChecked()) {
                L.log("Library", "changeReverse(): " + item.getName() + " : " +
                        item.getValue() + " : " + item.getReverse() + " -> " + !item.getReverse(), "Library");
                item.setReverse(!item.getReverse());
            }
        }
    }

    /**
     * Only the option matching the stored sorting takes its reverse flag from storage; the others
     * use their default. If nothing matches, row 0 is selected. If several match, the last one
     * wins.
     */
    private void getSortingData() {
        L.log("Library", "getSortingData()", "Library");
        filters = new ArrayList<>();

        getSortingInfo();

        int pos = 0;
        List<LibrarySortingOptions.Option> options = LibrarySortingOptions.options();
        for (int i = 0; i < options.size(); i++) {
            LibrarySortingOptions.Option option = options.get(i);
            boolean selected = sortingItem != null && sortingItem.getValue().contentEquals(option.value);
            boolean reverse = selected ? sortingItem.getReverse().contentEquals("true") : option.reverseByDefault;
            if (selected) {
                pos = i;
            }

            filters.add(new FilterItem(getStringUI(option.titleRes), option.value, reverse, 0, false, false, 4, null));
        }

        filtersAdapter.setFilters(filters);
        filtersAdapter.selectItem(pos, true);
    }

    private void getFilterGroupsData() {
        filters = new ArrayList<>();

        // Which group rows appear depends on restriction, and the first row starts selected.
        for (String value : LibraryFilterRows.rows(restriction)) {
            filters.add(new FilterItem(filterGroupTitle(value), value, false, 0, false, false, 5, null));
        }

        filtersAdapter.setFilters(filters);
        filtersAdapter.selectItem(0, true);
    }

    /**
     * An unknown value gives an empty title.
     */
    private String filterGroupTitle(String value) {
        if ("sorting_filter".equals(value)) return getStringUI(R.string.sort_filter);
        if ("years_filter".equals(value)) return getStringUI(R.string.year_filter);
        if ("genres_filter".equals(value)) return getStringUI(R.string.genre_filter);
        if ("languages_filter".equals(value)) return getStringUI(R.string.language);
        if ("age_filter".equals(value)) return getStringUI(R.string.anyplayer2_library_filter_age);
        if ("clear_filters".equals(value)) return getStringUI(R.string.clear_filters);
        return "";
    }

    private String getSortingCategoryUI() {
        // Reloads sortingItem from storage on every call, so the summary reflects the saved
        // sorting.
        getSortingInfo();

        return sortingItem == null ? "" : sortingItem.getName();
    }

}
