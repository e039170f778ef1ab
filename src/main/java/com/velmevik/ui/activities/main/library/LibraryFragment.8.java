package com.velmevik.ui.activities.main.library;
import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.CategoryItem;
import com.velmevik.main.dto.RecentFilmItem;
import com.velmevik.main.dto.SortingItem;
import com.velmevik.main.library.RecentFilmId;
import com.velmevik.main.library.RecentProgress;
import com.velmevik.main.library.content.IptvCatalogLoader;
import com.velmevik.main.library.content.IptvCatalogNavigation;
import com.velmevik.main.library.content.LibraryContentRequestGate;
import com.velmevik.main.library.content.NestedCatalogItem;
import com.velmevik.main.managers.UIControlManager;
import com.velmevik.main.managers.library.LibraryManager;
import com.velmevik.main.managers.library.LibraryPrefetcher;
import com.velmevik.main.managers.library.objects.Categories;
import com.velmevik.main.managers.library.objects.Film;
import com.velmevik.main.managers.library.objects.Genres;
import com.velmevik.main.managers.library.objects.Item;
import com.velmevik.main.managers.library.objects.Items;
import com.velmevik.main.managers.library.objects.Languages;
import com.velmevik.main.managers.library.objects.Years;
import com.velmevik.main.playlist.PlaylistSource;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.library.adapters.LibraryItemsAdapter;
import com.velmevik.ui.controls.imageview.ImageRView;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.theme.AnyPlayer2LocaleReload;
import com.velmevik.ui.theme.AnyPlayer2Theme;
import java.util.ArrayList;
import java.util.List;

/**
 * The library tab. It shows provider categories, filters and items, or the folders of a nested
 * source document.
 */
public class LibraryFragment extends BaseFragment implements AnyPlayer2Theme.Listener, AnyPlayer2LocaleReload.Listener {

    String baseUrl, locale, age, searchStr;
    Activity act;
    boolean restriction, startFlag, searchMode, searchDataFlag, categoryFlag;
    boolean filterDataFlag;
    boolean isDownloadingNextPage;
    CategoryItem categoryItem;
    SortingItem sortingItem;
    Categories categories;
    Years years;
    Genres genres;
    Languages languages;
    List<String> genresList, languagesList, yearsList;
    LibraryItemsAdapter adapter;
    UIControlManager uiControlManager;
    int filterMode, activeUI;
    @BindView(R.id.itemsRv_LibraryFrag)
    FastRecyclerView itemsRv;
    @BindView(R.id.itemsRv_GroupsCategoriesView)
    FastRecyclerView categoriesRv;
    @BindView(R.id.libPanelLl_LibraryFrag)
    FrameLayout libPanelLl;
    @BindView(R.id.libPosterIv_LibraryFrag)
    ImageRView libPosterIv;
    @BindView(R.id.libFilmFactsTv_LibraryFrag)
    TextView libFilmFactsTv;
    @BindView(R.id.libFilmCrewTv_LibraryFrag)
    TextView libFilmCrewTv;
    @BindView(R.id.libFilmAboutTv_LibraryFrag)
    TextView libFilmAboutTv;
    @BindView(R.id.libFilmDescTv_LibraryFrag)
    TextView libFilmDescTv;
    @BindView(R.id.libPanelStatusTv_LibraryFrag)
    TextView libPanelStatusTv;
    @BindView(R.id.libFilmSv_LibraryFrag)
    NestedScrollView libFilmSv;
    @BindView(R.id.libEpisodesRv_LibraryFrag)
    FastRecyclerView libEpisodesRv;
    private TextView detailsHeaderLeftTv;
    private TextView detailsHeaderRightTv;

    // ---- Режим вложенного документа источника ----

    /**
     * Что делать с курсором при показе уровня: сбросить к началу,
     * взять со страницы или не трогать вовсе.
     */
    private enum NestedCursor { RESET, FROM_PAGE, KEEP }

    /** Владелец загрузки данных вкладки «Библиотека». */
    private final LibraryDataOwner libraryDataOwner = new LibraryDataOwner();
    /** Навигация по папкам вложенного документа. */
    private final IptvCatalogNavigation nestedNav = new IptvCatalogNavigation();
    /** {@code -1} = ничего не зафиксировано. */
    private int nestedLockedCategoryRow = -1;
    /**
     * Uses the same -1 convention as the category row.
     */
    private int nestedLockedFolderIndex = -1;

    private final LibraryContentRequestGate contentRequestGate = new LibraryContentRequestGate();

    private boolean nestedMode;
    /** Элементы текущей папки — источник поиска вложенного режима. */
    private List<Item> nestedLevelItems;
    private String nestedIdentity;
    private String nestedCatalogKey;
    private boolean nestedCategoriesFromParent;
    private boolean nestedKeepCategoryFocus;
    private IptvCatalogNavigation.Request nestedRequest;
    private IptvCatalogLoader.Cancellation nestedCancellation;

    /** Причина последнего отказа вложенного документа. */
    private IptvCatalogLoader.Failure nestedFailure;

    /** Строки колонки категорий вложенной папки. */
    private List<NestedLibraryColumns.Row> nestedCategoryRows = new ArrayList<>();

    /**
     * Returns false for anything that is not a nested catalog item, so the caller plays it through
     * the provider. Every handled case returns true, including failures.
     */
    private boolean playNestedFilm(Item item, long startMs) {
        if (!nestedActive() || !(item instanceof NestedCatalogItem)) return false;
        // A level that cannot be resumed ends nested mode and reloads the root. Returning true
        // keeps the caller from also trying to play the item through the provider.
        if (!nestedResumable()) {
            releaseNested();
            getStartData();
            return true;
        }
        Film film = ((NestedCatalogItem) item).asFilm();
        // A leaf without a stream cannot be played, so the folder failure is shown instead.
        if (film == null) {
            L.log("Library", "playNestedFilm(): Error! : лист без потока", "Library", 4);
            showNestedFolderFailure(IptvCatalogLoader.Failure.INVALID_NODE);
            return true;
        }
        // Nested films are opened with id 0, not a RecentFilmId.
        changeFragment(new LibraryVideoFragment(0, item.getUrl(), film, "", 0, 0, "",
                startMs, "Фильм", null, film.getAgeMpaa(), ""), "LibraryVideoFragment");
        return true;
    }

    /** Кнопка «Назад» в списке вложенного источника. */
    private boolean handleNestedBack() {
        // Back is not handled here during search. It is also not handled outside nested mode.
        if (!nestedActive() || searchMode) return false;
        if (nestedRequest != null) {
            // папка ещё загружается — отменяем вход в неё
            nestedNav.back();
            cancelNestedRequest();
            showProgress(false);
            return true;
        }
        // At the root level back returns false, so the caller handles it.
        if (!nestedNav.back()) {
            return false;
        }
        showProgress(false);
        showNestedLevel(NestedCursor.FROM_PAGE);
        return true;
    }

    private void cancelNestedRequest() {
        // Report the pending request as failed to the navigation before cancelling its loader.
        // Clearing nestedRequest last means a second call does nothing.
        if (nestedRequest != null) nestedNav.fail(nestedRequest);
        if (nestedCancellation != null) {
            nestedCancellation.cancel();
            nestedCancellation = null;
        }
        nestedRequest = null;
    }

    /** Полностью выходит из вложенного режима. */
    private void releaseNested() {
        cancelNestedRequest();
        nestedNav.invalidate();
        nestedMode = false;
        nestedLevelItems = null;
        nestedIdentity = null;
        nestedCatalogKey = null;
        nestedFailure = null;
        nestedLockedFolderIndex = -1;
        nestedLockedCategoryRow = -1;
        nestedCategoryRows = new ArrayList<>();
        nestedCategoriesFromParent = false;
        nestedKeepCategoryFocus = false;
    }

    /**
     * Searches only the items of the current folder, and folders themselves are skipped. Returns
     * false when there is no folder list, so the caller can use another search.
     */
    private boolean runNestedSearch(String query) {
        if (!nestedActive() || nestedLevelItems == null) return false;
        List<Item> result = new ArrayList<>();
        for (Item item : nestedLevelItems) {
            if (item instanceof NestedCatalogItem && ((NestedCatalogItem) item).isFolder()) {
                continue; // папки в результаты поиска не попадают
            }
            if (NestedRoute.matches(Utils.gvs(item.getName()), query)) result.add(item);
        }
        onSearchResults(result);
        return true;
    }

    /** Панель описания элемента вложенного режима. */
    private boolean showNestedDetails(Item item) {
        if (!nestedActive() || libPanelLl == null) return false;
        // In nested mode a non-nested item is reported as handled, but the panel is left
        // unchanged.
        if (!(item instanceof NestedCatalogItem)) return true;
        NestedCatalogItem not = (NestedCatalogItem) item;
        libPanelLl.setVisibility(View.VISIBLE);
        setHeader(detailsHeaderLeftTv, detailsHeaderRightTv, Utils.gvs(not.getName()), "");
        String desc = NestedCatalogDescription.text(not.getEntry().getDescription());
        // With no description only the status text is shown, and the film views are left
        // untouched.
        if (isEmpty(desc)) {
            showPanelStatus(getStringUI(R.string.anyplayer2_library_panel_empty));
            return true;
        }
        if (libEpisodesRv != null) libEpisodesRv.setVisibility(View.GONE);
        if (libPanelStatusTv != null) libPanelStatusTv.setVisibility(View.GONE);
        if (libFilmSv != null) {
            libFilmSv.setVisibility(View.VISIBLE);
            libFilmSv.scrollTo(0, 0); // новое описание — всегда с начала
        }
        Project.getProject().getImageManager().setImageDefaultDrawable(libPosterIv, 220);
        if (libFilmFactsTv != null) libFilmFactsTv.setText("");
        if (libFilmCrewTv != null) libFilmCrewTv.setVisibility(View.GONE);
        if (libFilmDescTv != null) {
            libFilmDescTv.setText(desc);
            libFilmDescTv.setVisibility(View.VISIBLE);
        }
        if (libFilmAboutTv != null) libFilmAboutTv.setVisibility(View.VISIBLE);
        return true;
    }

    // ---- Корень ----

    private void getStartData() {
        baseUrl = Project.getProject().getConfigManager()
                .getUrlByDefaultDomain("https://new.library-host.example/api/{ottId}", "Library");
        // The nested document probe takes precedence. Provider categories are requested only when
        // no probe was started.
        if (beginNestedProbe()) return;
        requestProviderCategories(false);
    }

    private void showProviderUnavailable(long ticket) {
        runOwnedOnUi(ticket, this::showLibraryUnavailable);
    }

    private void requestProviderCategories(boolean afterNestedFallback) {
        // Each begin issues a new owner ticket, and the results below are applied only through
        // that ticket.
        long ticket = libraryDataOwner.begin(PlaylistSource.libraryLink());
        try {
            LibraryManager.shared().getCategories(baseUrl, locale, (fts, items, cats, ex) -> {
                if (ex != null) {
                    L.log("Library", "getStartData(): Categories : Error! : ex = " + ex.getMessage(), "Library", 4);
                    showProviderUnavailable(ticket);
                    return;
                }
                // After a nested fallback, a category list with no sections counts as a failure
                // rather than a success. A null list counts as zero sections.
                if (!NestedRoute.acceptsProviderResult(afterNestedFallback, cats == null ? 0 : cats.getCount())) {
                    L.log("Library", "getStartData(): откат без разделов — не успех", "Library", 4);
                    showProviderUnavailable(ticket);
                    return;
                }
                runOwnedOnUi(ticket, () -> {
                    // A successful provider load clears the reason left by an earlier nested
                    // failure.
                    nestedFailure = null;
                    if (categoriesRv != null) categoriesRv.setVisibility(View.VISIBLE);
                    if (fts != null) {
                        years = fts.getYears();
                        genres = fts.getGenres();
                        languages = fts.getLanguages();
                    }
                    startFlag = false;
                    categories = cats;
                    setStartCategoriesFiltersData();
                });
            });
        } catch (Exception ex2) {
            L.log("Library", "getStartData(): Categories : Error! : ex2 = " + ex2.getMessage(), "Library", 4);
            showProgress(false);
        }
    }

    private void setStartCategoriesFiltersData() {
        if (getAct() == null) return;
        act.runOnUiThread(() -> {
            displayDataCategories(true);
            // The filter mode must be set before the filters are displayed.
            filterMode = 3;
            displayDataFilters(true);
            getContentData();
        });
    }

    private void getContentData() {
        if (nestedActive()) {
            // In nested mode the open folder is redrawn only when the list is empty, and its
            // cursor is kept. Nothing is ever requested from the provider here.
            if (adapter == null || adapter.loadedCount() == 0) showNestedLevel(NestedCursor.KEEP);
            return; // иначе запрос к поставщику затрёт открытую папку
        }
        // While the nested document probe is pending, no provider request is sent. The probe's
        // result decides which source fills the list.
        if (nestedRequest != null) {
            L.log("Library", "getContentData(): идёт проба вложенного документа — запрос к поставщику не нужен", "Library", 1);
            return;
        }
        try {
            // Two tickets are used. The gate ticket controls only how a failure is presented, and
            // the owner ticket guards every other UI update from this request.
            long contentRequestTicket = contentRequestGate.begin();
            long ticket = libraryDataOwner.begin(PlaylistSource.libraryLink());
            runOwnedOnUi(ticket, () -> {
                showProgress(true);
                setEmptyCatalog(false);
            });

            String ageStr = null, categoryStr = null, sortType = null, sortReversed = null;
            if (restriction) ageStr = Utils.getAgeAPI(age);
            // A category id of "0" sends no category filter at all.
            if (categoryItem != null && !categoryItem.getId().contentEquals("0")) categoryStr = categoryItem.getId();
            if (sortingItem != null) {
                sortType = sortingItem.getValue();
                // Any reverse value other than "true" is sent as "false".
                sortReversed = sortingItem.getReverse().contentEquals("true") ? "true" : "false";
            }

            // yearsList, genresList and languagesList must be non-null here, because their sizes
            // are read for this log before the request goes out.
            L.log("Library", "getContentData(): " + getActiveUIName() + " : restriction = " + restriction + " : age = " + age + " : ageStr = " + ageStr + " : locale = " + locale + " : categoryStr = " + categoryStr + " : searchStr = " + searchStr + " : years size = " + yearsList.size() + " : genres size = " + genresList.size() + " : languages size = " + languagesList.size(), "Library");

            LibraryManager.shared().getContent(baseUrl, searchStr, yearsList, genresList, languagesList,
                    sortType, sortReversed, null, categoryStr, locale, ageStr, "FRAG", (fts, items, cats, ex) -> {

                if (ex != null) {
                    L.log("Library", "getContentData(): " + ex.getClass().getSimpleName(), "Library", 4);
                    // A detached fragment has no activity, so the failure is then shown nowhere.
                    Activity activity = getActivity();
                    if (activity != null) {
                        contentRequestGate.presentFailure(contentRequestTicket,
                                activity::runOnUiThread,
                                () -> {
                                    // The failure is shown only if this request's ticket is still
                                    // the current one for the library link.
                                    if (libraryDataOwner.isCurrent(ticket, PlaylistSource.libraryLink())) showLibraryUnavailable();
                                });
                    }
                    return;
                }

                // Progress is hidden before the result is routed to any screen.
                runOwnedOnUi(ticket, () -> showProgress(false));

                // In search mode every result goes to the search list, whatever activeUI is.
                if (searchMode) {
                    runOwnedOnUi(ticket, () -> onSearchResults(items.getItems()));
                    return;
                }

                if (activeUI == 1) {
                    L.log("Library", "getContentData(): #1 : ITEMS_UI = 1 : items size = " + items.getCount(), "Library");
                    runOwnedOnUi(ticket, () -> {
                        filterDataFlag = false;
                        categoryFlag = false;
                        setFiltersUI(false);
                        setItemsUI(true);
                        uiControlManager.setCurrentControl(1);
                        displayData(items.getItems(), true);
                    });
                    return;
                }

                // The filters screen keeps both flags set, unlike the plain items screen.
                if (activeUI == 3) {
                    L.log("Library", "getContentData(): #2 : FILTERS_UI = 3 : items size = " + items.getCount(), "Library");
                    runOwnedOnUi(ticket, () -> {
                        filterDataFlag = true;
                        categoryFlag = true;
                        setFiltersUI(false);
                        setItemsUI(true);
                        uiControlManager.setCurrentControl(1);
                        displayData(items.getItems(), true);
                    });
                    return;
                }

                if (activeUI == 2) {
                    L.log("Library", "getContentData(): #0 : CATEGORIES_UI : items size = " + items.getCount(), "Library");
                    runOwnedOnUi(ticket, () -> {
                        filterDataFlag = false;
                        categoryFlag = true;
                        displayData(items.getItems(), true);
                        renderCategoriesHeader();
                    });
                    return;
                }

                // Any other activeUI value is treated as a search result list and closes the
                // categories column.
                L.log("Library", "getContentData(): #3 : activeUI = " + activeUI + " : items size = " + items.getCount(), "Library");
                runOwnedOnUi(ticket, () -> {
                    searchDataFlag = true;
                    categoryFlag = true;
                    closeCategoriesUI();
                    displayData(items.getItems(), true);
                });
            });
        } catch (Exception ex2) {
            L.log("Library", "getContentData(): Error! : ex2 = " + ex2.getMessage(), "Library", 4);
            showProgress(false);
        }
    }

    private void downloadNextPage() {
        // иначе страница поставщика вклеится в список папки
        if (nestedActive()) return;
        // Only one next-page load runs at a time. The flag is cleared on both callback outcomes
        // and when the call itself throws.
        if (isDownloadingNextPage) return;

        isDownloadingNextPage = true;
        try {
            // The next page starts after what is already loaded. For example, 40 items loaded
            // gives offset 40.
            int offset = adapter.loadedCount();
            long ticket = libraryDataOwner.begin(PlaylistSource.libraryLink());
            LibraryManager.shared().nextContent(offset, (fts, items, cats, ex) -> {
                if (ex != null) {
                    L.log("Library", "downloadNextPage(): Error! : ex = " + ex.getMessage(), "Library", 4);
                } else {
                    addItems(ticket, items);
                }
                isDownloadingNextPage = false;
            });
        } catch (Exception ex2) {
            L.log("Library", "downloadNextPage(): Error! : ex2 = " + ex2.getMessage(), "Library", 4);
            isDownloadingNextPage = false;
        }
    }

    private void addItems(long ticket, Items items) {
        // An empty or missing page changes nothing on screen.
        if (items.getItems() == null || items.getItems().isEmpty()) return;
        runOwnedOnUi(ticket, () -> {
            adapter.addItems(items.getItems());
            // The total count must be updated before the adapter is notified.
            itemsRv.setAllItems(adapter.loadedCount());
            adapter.notifyDataSetChanged();
            LibraryPrefetcher.onCatalogPage(items.getItems(), locale);
        });
    }

    /**
     * Used only for log text. Unknown values give an empty string.
     */
    private String getActiveUIName() {
        if (activeUI == 1) return "ITEMS_UI = 1";
        if (activeUI == 2) return "CATEGORIES_UI = 2";
        if (activeUI == 3) return "FILTERS_UI = 3";
        if (activeUI == 4) return "SEARCH_UI = 4";
        if (activeUI == 5) return "SECTION_MENU_UI = 5";
        if (activeUI == 6) return "EPISODES_UI = 6";
        if (activeUI == 7) return "EPISODE_DETAILS_UI = 7";
        if (activeUI == 10) return "SEASONS_UI = 10";
        if (activeUI == 8) return "FILM_DETAILS_UI = 8";
        return "";
    }

    /** Действие при выборе карточки каталога выбирает {@link LibraryTileMenus}. */
    private void openCatalogItem(Item item) {
        if (item == null) return;
        // Nested items are opened by the nested path first.
        if (openNestedItem(item)) return;
        // With no adapter the tile counts as unchecked and without progress.
        LibraryTileState state = adapter == null
                ? LibraryTileState.of(false, false, 0L) : adapter.getCheckedState();
        switch (LibraryTileMenus.ok(state, LibraryItemsAdapter.isSerial(item))) {
            case EPISODES:  openEpisodesColumn(); return;
            case ASK:       showStartDlg(item);   return;
            default:        break; // остаёмся ниже и проигрываем
        }
        playCatalogFilm(item, 0L);
    }

    private void showStartDlg(Item item) {
        FragmentActivity act = getActivity();
        RecentFilmItem info = adapter == null ? null : adapter.getCheckedRecord();
        // With no activity or no recent record, the film plays from the start without a dialog.
        if (act == null || info == null) {
            playCatalogFilm(item, 0L);
            return;
        }
        // The resume point is computed once, when the dialog opens.
        long startMs = RecentProgress.resumePosition(info.getVideoTime(), info.getDuration(), info.getProgress());
        LibraryStartDlgFragment.ILibraryStartCallback cb = action -> {
            if (itemsRv != null) itemsRv.requestFocus();
            // Action 1 resumes and action 2 starts over. Any other action only returns focus to
            // the list.
            if (action == 1) playCatalogFilm(item, startMs);
            if (action == 2) playCatalogFilm(item, 0L);
        };
        LibraryStartDlgFragment.newInstance(item.getName(), startMs, info.getDuration(), cb)
                .show(act.getSupportFragmentManager(), "LibraryStartDlgFragment");
    }

    private void playCatalogFilm(Item item, long startMs) {
        if (item == null) return;
        // Nested films skip the item load below.
        if (playNestedFilm(item, startMs)) return;
        try {
            showProgress(true);
            String itemLocale = contentLocale();
            new Item().load(item.getUrl(), itemLocale, (film, items, id, name, ex1) -> {
                // Progress is hidden first, so it is cleared for every outcome.
                showProgress(false);

                if (ex1 != null) {
                    //ошибка
                    L.log("Library", "playCatalogFilm(): Error! : ex = " + ex1.getMessage(), "Library", 4);
                    showWrongDlg(getStringUI(R.string.anyplayer2_error), ex1.getMessage(), "Library: playCatalogFilm(): load()", () -> {});
                    return;
                }

                // An item that loads without a film is treated as a serial and opens its episodes.
                if (film == null) {
                    L.log("Library", "playCatalogFilm(): не фильм : " + item.getName() + " : -> openEpisodesColumn()", "Library", 4);
                    openEpisodesColumn();
                    return;
                }

                //открываем на проигрывание
                L.log("Library", "playCatalogFilm(): " + film.getName() + " : startMs = " + startMs + " : -> LibraryVideoFragment()", "Library");
                changeFragment(new LibraryVideoFragment(RecentFilmId.of(item.getId(), id), item.getUrl(), film, "", 0, 0, "",
                        startMs, "Фильм", null, film.getAgeMpaa(), ""), "LibraryVideoFragment");
            });
        } catch (Exception ex) {
            showProgress(false);
            L.log("Library", "playCatalogFilm(): Error! : ex = " + ex.getMessage(), "Library", 4);
        }
    }

}
