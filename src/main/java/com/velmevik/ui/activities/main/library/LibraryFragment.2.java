package com.velmevik.ui.activities.main.library;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import com.velmevik.R;
import com.velmevik.config.IConstants;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.controls.LibraryFocusGraph;
import com.velmevik.main.library.content.IptvCatalogLoader;
import com.velmevik.main.library.content.LibraryContentRequestGate;
import com.velmevik.main.managers.UIControlManager;
import com.velmevik.main.managers.library.LibraryPrefetcher;
import com.velmevik.main.managers.library.objects.Categories;
import com.velmevik.main.managers.library.objects.Item;
import com.velmevik.main.playlistsettings.RecentsSync;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.library.adapters.FiltersAdapter;
import com.velmevik.ui.activities.main.library.adapters.LibraryItemsAdapter;
import com.velmevik.ui.activities.main.settings.LibraryView;
import com.velmevik.ui.controls.DateTextView;
import com.velmevik.ui.controls.HoldRepeat;
import com.velmevik.ui.controls.RemoteHintBar;
import com.velmevik.ui.controls.TimeTextView;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge;
import com.velmevik.ui.theme.AnyPlayer2LocaleReload;
import com.velmevik.ui.theme.AnyPlayer2Motion;
import com.velmevik.ui.theme.AnyPlayer2Theme;
import java.util.ArrayList;
import java.util.List;

/**
 * Library screen with focus areas 1 items grid, 2 categories, 3 filters and 9 error panel. It
 * reloads its content when the theme or app language changes.
 */
public class LibraryFragment extends BaseFragment implements AnyPlayer2Theme.Listener, AnyPlayer2LocaleReload.Listener {

    /**
     * KEEP is used when a nested level that survived the view is drawn again.
     */
    private enum NestedCursor { RESET, FROM_PAGE, KEEP }

    boolean startFlag = false;
    boolean startFromMainFlag = false;
    boolean searchDataFlag = false;
    boolean filterDataFlag = false;
    boolean recentMenuFlag = false;

    LibraryItemsAdapter adapter;
    FiltersAdapter filtersAdapter;

    UIControlManager uiControlManager;
    HoldRepeat recentHold;

    /**
     * Focus area given to uiControlManager.start(); 1 means the items grid.
     */
    int activeUI;
    int filterMode;
    boolean languageFiltersChanged;

    private AnyPlayer2PointerBridge pointer;

    String currentCategoryName;
    String baseUrl;
    String locale;

    Categories categories;
    List<Item> currentItems;

    /**
     * Checked and selected cursors are remapped together when the grid's column count changes.
     */
    int checkedRow = 0;
    int checkedCol = 0;
    int selectedRow =  0;
    int selectedCol = 0;

    private final LibraryDataOwner libraryDataOwner = new LibraryDataOwner();

    private LibraryDetailsLoader detailsLoader;

    private ValueAnimator filtersAnimator;

    /**
     * -1 means no locked folder; it is reset to -1 when the view is destroyed.
     */
    private int nestedLockedFolderIndex = -1;
    private IptvCatalogLoader.Failure nestedFailure;

    private final LibraryContentRequestGate contentRequestGate = new LibraryContentRequestGate();


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // locale starts as null, so the first call with a stored language returns true and forces
        // a full load. A real language change also clears categories.
        if (adoptCurrentLanguage()) {
            L.log("Library", "onViewCreated(): язык сменился без вью"
                    + " : -> startFlag = true", "Library", 1);
            startFlag = true;
        }
        setWindowFlagNoLimits();

        timeTv.setAct(getActivity());
        dateTv.setAct(getActivity());
        Utils.setClock(clockCl, clock1Tv, clock2Tv, clock3Tv, clock4Tv, false, getActivity());

        initSearchField();

        nothingFoundTv.setText(getStringUI(R.string.anyplayer2_library_empty_title));
        nothingFoundClearTv.setText(getStringUI(R.string.anyplayer2_library_empty_clear));

        itemsRv.setFastMode(true);
        itemsRv.setNewScrollMode(false);

        filtersCl.setVisibility(View.GONE);
        bindBlockHeaders();
        renderHint();

        applyPanelSlots(false);
        applyLibrarySurfaceTransparency();
        AnyPlayer2Motion.allowOverflow(itemsRv, catalogSlotFl);
        AnyPlayer2Motion.allowOverflow(categoriesRv, categoriesV);
        setCategoriesUI(false);

        setNavigation();

        initFiltersAdapter();

        initCategoriesAdapter();

        initLibraryAdapter();

        initDetailsPanel();

        readPlayerHandoff();

        recentsRemoteUpdate();
        RecentsSync.onLibraryOpened(this::onRecentsMerged);

        // A nested level that survived the view is redrawn with its cursor kept, and start data is
        // not loaded.
        if (nestedResumable()) {
            L.log("Library", "onViewCreated(): вложенный уровень пережил вью"
                            + " : -> showNestedLevel(KEEP)", "Library");
            showProgress(false);
            showNestedLevel(NestedCursor.KEEP);
            return;
        }
        // A nested level that cannot resume is released, and a fresh load is forced instead.
        if (nestedActive()) {
            releaseNested();
            startFlag = true;
        }

        if (startFlag) {
            L.log("Library", "onViewCreated(): startFlag = true"
                    + " : -> getStartData()", "Library");
            showProgress(true);
            getStartData();
            return;
        }

        // Without a category name there is nothing to redraw, so the screen is left as it is.
        if (isEmpty(currentCategoryName)) {
            L.log("Library", "onViewCreated(): Error!"
                                + " : currentCategoryName = null"
                                + " : -> return", "Library", 4);
            return;
        }

        showProgress(false);

        displayDataCategories(false);

        // Search and filter results are already held in currentItems, so they are shown again
        // without a request.
        if (searchDataFlag) {
            L.log("Library", "onViewCreated(): searchDataFlag = true"
                         + " : -> displayData(searchItems, FALSE)", "Library");

            displayData(currentItems, false);
            return;
        }

        if (filterDataFlag) {
            L.log("Library", "onViewCreated(): filterDataFlag = true"
                         + " : -> displayData(searchItems, FALSE)", "Library");

            displayData(currentItems, false);
            return;
        }

        // The flag is consumed once: this pass shows nothing, and the next view recreation shows
        // currentItems.
        if (startFromMainFlag) {
            L.log("Library", "onViewCreated():"
                                    + " #*5 : startFromMainFlag = true -> false"
                                    + " : -> return", "Library");

            startFromMainFlag = false;
            return;
        }

        L.log("Library", "onViewCreated():"
                                + " -> displayData(currentItems, FALSE)", "Library");

        displayData(currentItems, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        dateTv.startTimer();

        timeTv.stopTimer();
        Utils.setClock(clockCl, clock1Tv, clock2Tv, clock3Tv, clock4Tv, false, getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so theme callbacks only arrive while the
        // fragment is started.
        AnyPlayer2Theme.addListener(this);
    }

    /** После настроек: обновить часы и вид библиотеки. */
    public void refreshAfterSettings() {
        Utils.setClock(clockCl, clock1Tv, clock2Tv, clock3Tv, clock4Tv, false, getActivity());
        refreshViewModeIfNeeded();
    }

    public void refreshViewModeIfNeeded() {
        if (adapter == null || itemsRv == null) return;
        int newMode = LibraryView.mode();
        // Колонки считаем до сравнения с адаптером: вид перестраивается
        // и при смене их числа.
        int newCols = currentGridColumns();
        // Rebuild only when the view mode or the column count differs.
        if (adapter.mode() == newMode && adapter.cols() == newCols) return;

        // Переносим позиции курсора на новое число колонок.
        int total = currentItems == null ? 0 : currentItems.size();
        LibraryCatalogPosition.Cursor checkedPos =
                LibraryCatalogPosition.remap(checkedRow, checkedCol,
                        adapter.cols(), newCols, total);
        LibraryCatalogPosition.Cursor selectedPos =
                LibraryCatalogPosition.remap(selectedRow, selectedCol,
                        adapter.cols(), newCols, total);
        checkedRow = checkedPos.getRow();
        checkedCol = checkedPos.getCol();
        selectedRow = selectedPos.getRow();
        selectedCol = selectedPos.getCol();

        // The pending details request is cancelled and the panel hidden before the adapter is
        // replaced.
        if (detailsLoader != null) detailsLoader.cancel();
        hideDetailsPanel();
        initLibraryAdapter();       // новый адаптер с актуальным видом и колонками
        initDetailsPanel();
        displayData(currentItems, false);

        // Вернуть фокус на сетку после перестройки, если она активна.
        if (activeUI == 1) {
            itemsRv.post(() -> {
                // The field can be cleared before the posted task runs.
                if (itemsRv != null) itemsRv.requestFocus();
            });
        }
    }

    @Override
    public void onAnyPlayer2LanguageChanged() {
        FragmentActivity activity = getActivity();
        // No activity means the fragment is detached; the callback can come from any thread, so
        // the reload runs on the UI thread.
        if (activity == null) return;
        activity.runOnUiThread(this::reloadForLanguage);
    }

    private void reloadForLanguage() {
        // The posted run may land after detach; an unchanged language needs no reload.
        if (!isAdded()) return;
        if (!adoptCurrentLanguage()) return;
        rebindLocalizedTexts();
        // Texts are already rebound, but content cannot be requested without baseUrl.
        if (isEmpty(baseUrl)) {
            L.log("Library", "reloadForLanguage(): Error!"
                    + " : baseUrl = null : -> return", "Library", 4);
            return;
        }

        if (detailsLoader != null) detailsLoader.cancel();
        hideDetailsPanel();

        // A resumable nested level is redrawn in place instead of reloading the root catalog.
        if (nestedActive() && nestedResumable()) {
            showProgress(false);
            showNestedLevel(NestedCursor.KEEP);
            return;
        }

        // A failed nested level keeps its error screen rather than loading start data.
        if (nestedFailure != null) {
            showLibraryUnavailable();
            return;
        }

        showProgress(true);
        getStartData();
        recentsRemoteUpdate();
    }

    /** Берёт язык из базы; при перемене сбрасывает категории. */
    private boolean adoptCurrentLanguage() {
        String current = Project.getProject().getDBManager()
                .getSettingsValue("app_language");
        // An empty setting or the same language counts as no change.
        if (isEmpty(current)) return false;
        if (locale != null && locale.contentEquals(current)) return false;

        L.log("Library", "adoptCurrentLanguage(): "
                + locale + " -> " + current, "Library", 1);
        locale = current;
        // Cleared so categories are fetched again in the new language.
        categories = null;
        return true;
    }

    private void rebindLocalizedTexts() {
        bindBlockHeaders();
        // Null checks cover calls made while the views are not bound.
        if (nothingFoundTv != null) nothingFoundTv.setText(getStringUI(R.string.anyplayer2_library_empty_title));
        if (nothingFoundClearTv != null) nothingFoundClearTv.setText(getStringUI(R.string.anyplayer2_library_empty_clear));
        applyEpisodesPageHeaderLocale();
        renderHint();
    }

    @Override
    public void onStop() {
        AnyPlayer2Theme.removeListener(this);
        super.onStop();

        timeTv.stopTimer();
        dateTv.stopTimer();
        Utils.stopClock(clock1Tv, clock2Tv, clock3Tv, clock4Tv);

        if (detailsLoader != null) detailsLoader.cancel();
    }

    @Override
    public void onDestroyView() {
        // Поздние ответы прежних запросов отбрасываются.
        contentRequestGate.invalidate();
        cancelNestedRequest();
        nestedLockedFolderIndex = -1;
        libraryDataOwner.invalidate();
        AnyPlayer2LocaleReload.removeListener(this);
        if (filtersAnimator != null) filtersAnimator.cancel();
        if (recentHold != null) recentHold.cancel();
        cancelCategoryApply();
        LibraryPrefetcher.cancel();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Released here and not in onDestroyView, so a nested level can survive view recreation.
        releaseNested();
        super.onDestroy();
    }

    private void setNavigation() {
        uiControlManager = new UIControlManager(new UIControlManager.ControlListener() {
            @Override
            public void onSetFocus(int ui_type) {
                // ui_type: 1 items, 2 categories, 3 filters, 9 library error.
                if (ui_type == 1) {
                    L.log("Library", "setNavigation():"
                                + " onSetFocus(): ITEMS_UI = " + ui_type, false, false, "UIControlManager",
                            2);

                    setItemsUI(true);
                } else if (ui_type == 2) {
                    L.log("Library", "setNavigation():"
                                + " onSetFocus(): CATEGORIES_UI " + ui_type, false, false, "UIControlManager",
                            2);

                    // Hold repeat on the recents entry stops when focus moves to categories.
                    if (recentHold != null) recentHold.cancel();
                    setCategoriesUI(true);
                } else if (ui_type == 3) {
                    L.log("Library", "setNavigation():"
                                + " onSetFocus(): FILTERS_UI = " + ui_type, false, false, "UIControlManager",
                            2);

                    setFiltersUI(true);
                } else if (ui_type == 9) {
                    L.log("Library", "setNavigation():"
                                + " onSetFocus(): LIBRARY_ERROR_UI = " + ui_type, false, false, "UIControlManager",
                            2);

                    setLibraryErrorUI(true);
                }
            }

            @Override
            public void onKillFocus(int ui_type) {
                if (ui_type == 1) {
                    setItemsUI(false);
                } else if (ui_type == 2) {
                    setCategoriesUI(false);
                } else if (ui_type == 3) {
                    L.log("Library", "setNavigation():"
                                + " onKillFocus(): CATEGORIES_UI = " + ui_type, false, false, "UIControlManager",
                            2);

                    setFiltersUI(false);
                } else if (ui_type == 9) {
                    L.log("Library", "setNavigation():"
                                + " onKillFocus(): LIBRARY_ERROR_UI = " + ui_type, false, false, "UIControlManager",
                            2);

                    setLibraryErrorUI(false);
                }

            }

            @Override
            public void onAction(int ui_type, IConstants.BUTTON button_type) {
                if (ui_type == 1) {
                    L.log("Library", "setNavigation():"
                                + " onAction(): ITEMS_UI = " + ui_type
                                + " : currentCategoryName = " + currentCategoryName, false, false,
                            "UIControlManager", 2);


                    if (recentHold != null) recentHold.cancel();

                    recentMenuFlag = false;
                    if (searchDataFlag) {
                        return;
                    }

                    if (currentCategoryName.contentEquals("category_to_main")) {
                        L.log("Library", "setNavigation():"
                                + " onAction(): ITEMS_UI = " + ui_type
                                + " : -> back(act)", false, false, "UIControlManager", 2);
                    } else {
                        L.log("Library", "setNavigation():"
                                + " onAction(): ITEMS_UI = " + ui_type
                                + " : -> showHomeData()", false, false, "UIControlManager", 2);
                    }
                } else if (ui_type == 3) {

                    L.log("Library", "setNavigation():"
                                + " onAction(): FILTERS_UI = " + ui_type
                                + " : filterMode = " + filterMode, false, false, "UIControlManager", 2);

                    // LEFT and RIGHT only act in sort mode (4), where they flip the order; other
                    // modes ignore them.
                    if (button_type == IConstants.BUTTON.LEFT || button_type == IConstants.BUTTON.RIGHT) {
                        if (filterMode == 4) {
                            L.log("Library", "setNavigation():"
                                    + " onAction(): FILTERS_UI = " + ui_type
                                    + " : SORT_FILTER_MODE : -> changeReverse()", false, false, "UIControlManager", 2);

                            changeReverse();
                            filtersAdapter.notifyDataSetChanged();
                        }
                    } else {
                        if (filterMode == 3) {
                            // A changed language filter reloads the content and does not move
                            // focus to categories.
                            if (languageFiltersChanged) {
                                languageFiltersChanged = false;
                                L.log("Library", "setNavigation():"
                                        + " onAction(): FILTERS_UI = " + ui_type
                                        + " : LANGUAGE_FILTER_MODE"
                                        + " : languageFiltersChanged = "
                                        + "true -> false"
                                        + " : -> getSearchData()", false, false, "UIControlManager",
                                        2);

                                // Cleared so the reload result is not treated as filtered data.
                                filterDataFlag = false;

                                hideFilters();

                                getContentData();
                                return;
                            } else {
                                L.log("Library", "setNavigation():"
                                        + " onAction(): FILTERS_UI = " + ui_type
                                        + " : LANGUAGE_FILTER_MODE"
                                        + " : languageFiltersChanged = false", false, false, "UIControlManager",
                                        2);
                            }
                        }

                        // Any other confirm closes the filters and returns focus to categories.
                        hideFilters();

                        if (recentHold != null) recentHold.cancel();
                        setCategoriesUI(true);
                        uiControlManager.setCurrentControl(2);
                    }
                } else if (ui_type == 9) {
                    L.log("Library", "setNavigation():"
                        + " onAction(): LIBRARY_ERROR_UI = " + ui_type + " : " + button_type.name(), false, false,
                        "UIControlManager", 2);

                    // Only CENTER triggers the focused error button.
                    if (button_type == IConstants.BUTTON.CENTER) runLibraryErrorButton();
                }
            }
        });

        // The focus graph must be loaded before start(). The pointer is bound afterwards because
        // it wraps this manager.
        uiControlManager.load(LibraryFocusGraph.build());
        uiControlManager.start(activeUI);
        bindPointer();

    }

    /** Привязывает элементы экрана к виртуальному курсору. */
    private void bindPointer() {
        // Earlier bindings are cleared so a rebuilt pointer does not keep old targets.
        if (pointer != null) pointer.clear();
        pointer = new AnyPlayer2PointerBridge(uiControlManager, pointerRoot());
        // Tile rows are split into cells so each poster is its own pointer target.
        pointer.bindList(itemsRv, 1, LibraryFragment::posterCells);
        pointer.bindList(categoriesRv, 2);
        pointer.bindList(filtersRv, 3);
        bindSeasonPointer();
        pointer.bind(categoriesRail, null, this::activateLeftHiddenMenuHint);
        pointer.bind(libraryErrorRetryBtnCl,
                () -> hoverLibraryErrorButton(0),
                this::retryLibraryUnavailable);
        pointer.bind(libraryErrorBackBtnCl,
                () -> hoverLibraryErrorButton(1),
                this::consumeSystemBack);
        pointer.bind(nothingFoundClearBtnCl, null, this::clearFiltersAndReload);
        // Hint segments are bound as the bar hands them over.
        hintBar.setSegmentBinder(segment ->
                pointer.bind(segment, null, () -> hintBar.runSegment(segment)));
    }

    /** Ячейки ряда плиток; для других строк — пустой список. */
    private static List<View> posterCells(View row) {
        List<View> cells = new ArrayList<>();
        // Only tile rows are cast to ViewGroup and split; other rows give no cells.
        if (row.getId() != R.id.mainLl_AnyPlayer2LibraryTileRow) return cells;
        ViewGroup g = (ViewGroup) row;
        for (int i = 0; i < g.getChildCount(); i++) cells.add(g.getChildAt(i));
        return cells;
    }

    @Override
    protected boolean onBackKeyEvent() {
        return handleBack();
    }

    @BindView(R.id.filtersRv_LibraryFiltersView)
    FastRecyclerView filtersRv;

    @BindView(R.id.timeTv_GroupsCategoriesView)
    TimeTextView timeTv;
    @BindView(R.id.dateTv_GroupsCategoriesView)
    DateTextView dateTv;

    @BindView(R.id.itemsRv_GroupsCategoriesView)
    FastRecyclerView categoriesRv;

    @BindView(R.id.itemsRv_LibraryFrag)
    FastRecyclerView itemsRv;

    @BindView(R.id.categoriesRailFl_LibraryFrag)
    View categoriesRail;

    @BindView(R.id.filtersCl_LibraryFiltersView)
    ConstraintLayout filtersCl;

    @BindView(R.id.categoriesV_LibraryFrag)
    ConstraintLayout categoriesV;

    @BindView(R.id.clockCl_LibraryFrag)
    ConstraintLayout clockCl;

    @BindView(R.id.clock1Tv_ClockView)
    TimeTextView clock1Tv;

    @BindView(R.id.clock2Tv_ClockView)
    TimeTextView clock2Tv;

    @BindView(R.id.clock3Tv_ClockView)
    TimeTextView clock3Tv;

    @BindView(R.id.clock4Tv_ClockView)
    TimeTextView clock4Tv;

    @BindView(R.id.nothingFoundTv_LibraryFrag)
    TextView nothingFoundTv;

    @BindView(R.id.nothingFoundClearTv_LibraryFrag)
    TextView nothingFoundClearTv;

    @BindView(R.id.nothingFoundClearBtnCl_LibraryFrag)
    ConstraintLayout nothingFoundClearBtnCl;

    @BindView(R.id.libraryErrorRetryBtnCl_LibraryFrag)
    ConstraintLayout libraryErrorRetryBtnCl;

    @BindView(R.id.libraryErrorBackBtnCl_LibraryFrag)
    ConstraintLayout libraryErrorBackBtnCl;

    @BindView(R.id.catalogSlotFl_LibraryFrag)
    FrameLayout catalogSlotFl;

    @BindView(R.id.hintBar_LibraryFrag)
    RemoteHintBar hintBar;

};
