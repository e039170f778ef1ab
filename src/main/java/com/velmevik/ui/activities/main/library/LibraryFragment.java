package com.velmevik.ui.activities.main.library;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.access.LibraryLock;
import com.velmevik.main.dto.CategoryItem;
import com.velmevik.main.dto.CountryItem;
import com.velmevik.main.dto.FilterItem;
import com.velmevik.main.dto.LanguageItem;
import com.velmevik.main.dto.RecentFilmItem;
import com.velmevik.main.dto.SortingItem;
import com.velmevik.main.library.content.IptvCatalogLoader;
import com.velmevik.main.library.content.IptvCatalogNavigation;
import com.velmevik.main.library.content.LibraryContentRequestGate;
import com.velmevik.main.managers.UIControlManager;
import com.velmevik.main.managers.library.objects.Categories;
import com.velmevik.main.managers.library.objects.Genres;
import com.velmevik.main.managers.library.objects.Item;
import com.velmevik.main.managers.library.objects.Languages;
import com.velmevik.main.managers.library.objects.Years;
import com.velmevik.main.player.LiveSession;
import com.velmevik.main.start.LastSection;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.base.ScreenExitLatch;
import com.velmevik.ui.activities.main.library.adapters.CategoriesAdapter;
import com.velmevik.ui.activities.main.library.adapters.FiltersAdapter;
import com.velmevik.ui.activities.main.library.adapters.LibraryEpisodesAdapter;
import com.velmevik.ui.activities.main.library.adapters.LibraryItemsAdapter;
import com.velmevik.ui.activities.main.library.adapters.LibrarySeasonsAdapter;
import com.velmevik.ui.controls.DateTextView;
import com.velmevik.ui.controls.HoldRepeat;
import com.velmevik.ui.controls.LiveScrollIndicator;
import com.velmevik.ui.controls.RemoteHintBar;
import com.velmevik.ui.controls.SectionMenuView;
import com.velmevik.ui.controls.TimeTextView;
import com.velmevik.ui.controls.edittext.TVEditText;
import com.velmevik.ui.controls.imageview.ImageRView;
import com.velmevik.ui.controls.keyboard.DrawnKeyboardView;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge;
import com.velmevik.ui.theme.AnyPlayer2LocaleReload;
import com.velmevik.ui.theme.AnyPlayer2Theme;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Hosts the library screen: catalog, categories, filters, search, seasons and episodes, and title
 * details. The *_UI codes share one int space held in activeUI, so every code must stay distinct,
 * including SECTION_MENU_UI (5) and LIBRARY_ERROR_UI (9) declared further down.
 */
public class LibraryFragment extends BaseFragment implements AnyPlayer2Theme.Listener, AnyPlayer2LocaleReload.Listener {

    public static final int ITEMS_UI = 1;
    public static final int CATEGORIES_UI = 2;
    public static final int FILTERS_UI = 3;
    public static final int SEARCH_UI = 4;
    public static final int EPISODES_UI = 6;
    public static final int EPISODE_DETAILS_UI = 7;
    public static final int FILM_DETAILS_UI = 8;
    public static final int SEASONS_UI = 10;
    /**
     * Filter mode codes for filterMode. FILTER_GROUPS_MODE (5) continues this sequence and must
     * not collide with 1 to 4.
     */
    public static final int YEAR_FILTERS_MODE = 1;
    public static final int GENRE_FILTERS_MODE = 2;
    public static final int LANGUAGE_FILTERS_MODE = 3;
    public static final int SORT_FILTERS_MODE = 4;
    /**
     * Focus indices for the two error-screen buttons. libraryErrorFocus starts on RETRY.
     */
    private static final int LIBRARY_ERROR_BTN_RETRY = 0;
    private static final int LIBRARY_ERROR_BTN_BACK = 1;

    // Поколения загрузки данных экрана: устаревший билет или другой source
    // считаются неактуальными.
    public static final class LibraryDataOwner {
        /**
         * Grows by one on every begin(). A ticket is only current while it equals this value, so
         * older tickets never match again, even after a later begin() sets valid back to true.
         */
        private long generation;
        /**
         * Cleared by invalidate() and set again by the next begin(). While false, no ticket is
         * current, including the latest one.
         */
        private boolean valid = true;

        /**
         * Starts a new load and returns its ticket. Example: after two calls, tickets 1 and 2 were
         * issued and only 2 passes isCurrent.
         */
        public synchronized long begin() {
            generation += 1;
            valid = true;
            return generation;
        }

        /**
         * Sets the source before bumping the generation, inside the same lock, so a ticket and its
         * source are never seen half-updated by another thread.
         */
        public synchronized long begin(String source) {
            this.source = source;
            return begin();
        }

        /**
         * Checks only the generation and validity. Callers that started with begin(String) should
         * use the two-argument overload to also reject a changed source.
         */
        public synchronized boolean isCurrent(long ticket) {
            return valid && ticket == generation;
        }

        /**
         * Objects.equals lets a null source match a null currentSource. A ticket from a matching
         * generation still fails when the source has changed since begin(String).
         */
        public synchronized boolean isCurrent(long ticket,
                                              String currentSource) {
            return isCurrent(ticket) && Objects.equals(source, currentSource);
        }

        /**
         * Makes the newest ticket stale too, without issuing a new one. Used to drop results of a
         * load that is still running.
         */
        public synchronized void invalidate() {
            valid = false;
        }

        /**
         * Written only through begin(String). The plain begin() leaves the previous source in
         * place.
         */
        private String source;
    }

    List<FilterItem> filters;
    FiltersAdapter filtersAdapter;

    List<RecentFilmItem> recentItems;

    Genres genres;
    Languages languages;
    Years years;
    Item markItem;
    CategoryItem categoryItem;
    Categories categories;
    String currentCategoryName;
    int currentCheckedRow;

    List<Item> currentItems;
    List<CountryItem> countriesList;
    /**
     * Initialized here rather than in onCreate, so it is non-null even when onCreate returns
     * early.
     */
    List<Character> searchDiaVariants = new ArrayList<>();
    LibraryItemsAdapter adapter;
    CategoriesAdapter categoriesAdapter;
    SortingItem sortingItem;
    UIControlManager uiControlManager;

    int filterMode;
    int activeUI;

    @BindView(R.id.searchFieldFl_LibraryFrag)
    FrameLayout searchFieldFl;
    @BindView(R.id.searchFieldDividerV_LibraryFrag)
    View searchFieldDividerV;
    @BindView(R.id.searchQueryEt_LibraryFrag)
    TVEditText searchEt;
    @BindView(R.id.searchKbdLl_LibraryFrag)
    LinearLayout searchKbdLl;
    @BindView(R.id.searchKbdKv_LibraryFrag)
    DrawnKeyboardView searchKbdKv;
    @BindView(R.id.searchDiaLl_LibraryFrag)
    LinearLayout searchDiaLl;
    @BindView(R.id.searchLangHeaderInc_LibraryFrag)
    View searchLangHeaderInc;
    @BindView(R.id.searchLangLl_LibraryFrag)
    LinearLayout searchLangLl;
    @BindView(R.id.searchLangRowsLl_LibraryFrag)
    LinearLayout searchLangRowsLl;
    @BindView(R.id.mainLl_LibraryFrag)
    LinearLayout mainLl;
    @BindView(R.id.categoriesRailFl_LibraryFrag)
    View categoriesRail;
    @BindView(R.id.categoriesSlotFl_LibraryFrag)
    FrameLayout categoriesSlotFl;
    @BindView(R.id.categoriesV_LibraryFrag)
    ConstraintLayout categoriesV;
    @BindView(R.id.catalogSlotFl_LibraryFrag)
    FrameLayout catalogSlotFl;
    @BindView(R.id.libPanelLl_LibraryFrag)
    FrameLayout libPanelLl;
    @BindView(R.id.librarySeasonsSlotFl_LibraryFrag)
    FrameLayout librarySeasonsSlotFl;
    @BindView(R.id.librarySeasonsRv_LibraryFrag)
    FastRecyclerView librarySeasonsRv;
    @BindView(R.id.libPanelStatusTv_LibraryFrag)
    TextView libPanelStatusTv;
    @BindView(R.id.libPanelContentLl_LibraryFrag)
    LinearLayout libPanelContentLl;
    @BindView(R.id.libFilmSv_LibraryFrag)
    NestedScrollView libFilmSv;
    @BindView(R.id.libFilmDescTv_LibraryFrag)
    TextView libFilmDescTv;
    @BindView(R.id.libEpisodeSv_LibraryFrag)
    NestedScrollView libEpisodeSv;
    @BindView(R.id.libEpisodeSlotLl_LibraryFrag)
    LinearLayout libEpisodeSlotLl;
    @BindView(R.id.libPosterIv_LibraryFrag)
    ImageRView libPosterIv;
    @BindView(R.id.libFilmAboutTv_LibraryFrag)
    TextView libFilmAboutTv;
    @BindView(R.id.libFilmFactsTv_LibraryFrag)
    TextView libFilmFactsTv;
    @BindView(R.id.libFilmCrewTv_LibraryFrag)
    TextView libFilmCrewTv;
    @BindView(R.id.libEpisodesRv_LibraryFrag)
    FastRecyclerView libEpisodesRv;
    @BindView(R.id.libEpisodeImgCv_LibraryFrag)
    CardView libEpisodeImgCv;
    @BindView(R.id.libEpisodeImgIv_LibraryFrag)
    ImageRView libEpisodeImgIv;
    @BindView(R.id.libEpisodeDescTv_LibraryFrag)
    TextView libEpisodeDescTv;
    @BindView(R.id.libEpisodeAboutTv_LibraryFrag)
    TextView libEpisodeAboutTv;
    @BindView(R.id.libEpisodeMetaTv_LibraryFrag)
    TextView libEpisodeMetaTv;
    @BindView(R.id.filtersPanelCl_LibraryFiltersView)
    ConstraintLayout filtersPanelCl;
    @BindView(R.id.filtersRv_LibraryFiltersView)
    FastRecyclerView filtersRv;
    @BindView(R.id.clockCl_LibraryFrag)
    ConstraintLayout clockCl;
    @BindView(R.id.dateTv_GroupsCategoriesView)
    DateTextView dateTv;
    @BindView(R.id.timeTv_GroupsCategoriesView)
    TimeTextView timeTv;
    @BindView(R.id.clock1Tv_ClockView)
    TimeTextView clock1Tv;
    @BindView(R.id.clock2Tv_ClockView)
    TimeTextView clock2Tv;
    @BindView(R.id.clock3Tv_ClockView)
    TimeTextView clock3Tv;
    @BindView(R.id.clock4Tv_ClockView)
    TimeTextView clock4Tv;
    @BindView(R.id.filtersCl_LibraryFiltersView)
    ConstraintLayout filtersCl;
    @BindView(R.id.detailsHeaderInc_LibraryFrag)
    View detailsHeaderInc;
    @BindView(R.id.episodeHeaderInc_LibraryFrag)
    View episodeHeaderInc;
    @BindView(R.id.catalogHeaderInc_LibraryFrag)
    View catalogHeaderInc;
    @BindView(R.id.headerInc_LibraryFiltersView)
    View filtersHeaderInc;
    @BindView(R.id.groupsGradientTopCl_GroupsCategoriesView)
    ConstraintLayout groupsGradientTopCl;
    @BindView(R.id.headerInc_GroupsCategoriesView)
    View categoriesHeaderInc;
    @BindView(R.id.panelScrimV)
    View panelScrimV;
    @BindView(R.id.libraryPlateV_LibraryFrag)
    View libraryPlateV;

    @BindView(R.id.libraryErrorGroupCl_LibraryFrag)
    ConstraintLayout libraryErrorGroupCl;
    @BindView(R.id.libraryErrorTitleTv_LibraryFrag)
    TextView libraryErrorTitleTv;
    @BindView(R.id.libraryErrorHintTv_LibraryFrag)
    TextView libraryErrorHintTv;
    @BindView(R.id.libraryErrorBackTv_LibraryFrag)
    TextView libraryErrorBackTv;
    @BindView(R.id.libraryErrorBackBtnCl_LibraryFrag)
    ConstraintLayout libraryErrorBackBtnCl;
    @BindView(R.id.libraryErrorRetryTv_LibraryFrag)
    TextView libraryErrorRetryTv;
    @BindView(R.id.libraryErrorRetryBtnCl_LibraryFrag)
    ConstraintLayout libraryErrorRetryBtnCl;
    int libraryErrorFocus = LIBRARY_ERROR_BTN_RETRY;

    @BindView(R.id.catalogScrollIndicatorV_LibraryFrag)
    LiveScrollIndicator catalogScrollIndicatorV;
    @BindView(R.id.detailsScrollIndicatorV_LibraryFrag)
    LiveScrollIndicator detailsScrollIndicatorV;
    @BindView(R.id.episodeScrollIndicatorV_LibraryFrag)
    LiveScrollIndicator episodeScrollIndicatorV;
    @BindView(R.id.filtersScrollIndicatorV_LibraryFiltersView)
    LiveScrollIndicator filtersScrollIndicatorV;
    @BindView(R.id.groupsScrollIndicatorV_GroupsCategoriesView)
    LiveScrollIndicator categoriesScrollIndicatorV;
    @BindView(R.id.hintBar_LibraryFrag)
    RemoteHintBar hintBar;

    @BindView(R.id.itemsRv_LibraryFrag)
    FastRecyclerView itemsRv;
    @BindView(R.id.itemsRv_GroupsCategoriesView)
    FastRecyclerView categoriesRv;

    @BindView(R.id.titleFiltersTv_LibraryFiltersView)
    TextView titleFiltersTv;

    @BindView(R.id.channelEditorCl_GroupsCategoriesView)
    ConstraintLayout channelEditorCl;

    @BindView(R.id.nothingFoundTv_GroupsCategoriesView)
    TextView nothingFoundCategoriesTv;
    @BindView(R.id.nothingFoundCl_LibraryFrag)
    ConstraintLayout nothingFoundCl;
    @BindView(R.id.nothingFoundTv_LibraryFrag)
    TextView nothingFoundTv;
    @BindView(R.id.nothingFoundAdviceTv_LibraryFrag)
    TextView nothingFoundAdviceTv;
    @BindView(R.id.nothingFoundClearTv_LibraryFrag)
    TextView nothingFoundClearTv;
    @BindView(R.id.nothingFoundClearBtnCl_LibraryFrag)
    ConstraintLayout nothingFoundClearBtnCl;
    @BindView(R.id.sectionMenuV_LibraryFrag)
    SectionMenuView sectionMenuV;

    @SuppressWarnings("FieldCanBeLocal")
    private TextView detailsHeaderLeftTv;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView detailsHeaderRightTv;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView episodeHeaderLeftTv;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView episodeHeaderRightTv;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView filtersHeaderLeftTv;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView filtersHeaderRightTv;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView categoriesHeaderLeftTv;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView categoriesHeaderRightTv;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView catalogHeaderLeftTv;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView catalogHeaderRightTv;

    List<Item> preSearchItems;
    HoldRepeat searchHold;
    int searchKeyIndex;
    int searchDiaIndex;
    int searchLangIndex;
    final List<View> searchLangViews = new ArrayList<>();
    String searchLang;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread and may touch views.
     */
    private final Handler categoryApplyHandler = new Handler(Looper.getMainLooper());
    private Runnable categoryApplyRunnable;

    private static final long SEARCH_TYPING_PAUSE = 400;
    private static final float PILL_RADIUS = 11f;
    private static final float PILL_STROKE = 2f;
    /**
     * ARGB value with the colour bits zero: black at alpha 0x2B, which is 43 of 255 or about 17%
     * opacity.
     */
    private static final int SELECTED_FILL_ALPHA = 0x2B000000;
    /**
     * Search focus zones stored in searchZone. Only their distinctness matters.
     */
    private static final int SEARCH_ZONE_KEYBOARD = 0;
    private static final int SEARCH_ZONE_CATALOG = 1;
    private static final int SEARCH_ZONE_LANGUAGES = 2;
    private static final int SEARCH_ZONE_DIACRITICS = 3;
    /**
     * Built once per instance, so the same Runnable reference is reused for every posting and
     * every removal.
     */
    private final Runnable searchTypingRunner = this::runLibrarySearch;
    public static final int SECTION_MENU_UI = 5;

    private final LibraryDataOwner libraryDataOwner =
            new LibraryDataOwner();

    private final IptvCatalogNavigation nestedNav =
            new IptvCatalogNavigation();
    private final IptvCatalogLoader nestedLoader =
            new IptvCatalogLoader();
    private boolean nestedMode;
    private boolean nestedCategoriesFromParent;
    private boolean nestedKeepCategoryFocus;
    private IptvCatalogNavigation.Request nestedRequest;
    private List<NestedLibraryColumns.Row> nestedCategoryRows =
            new ArrayList<>();
    private List<Item> nestedLevelItems;
    private String nestedCatalogKey;
    private String nestedIdentity;
    /**
     * -1 until a category row is locked. The folder index below uses the same starting value.
     */
    private int nestedLockedCategoryRow = -1;
    private int nestedLockedFolderIndex = -1;
    private IptvCatalogLoader.Failure nestedFailure;
    private IptvCatalogLoader.Cancellation nestedCancellation;
    private AnyPlayer2PointerBridge pointer;

    private ValueAnimator filtersAnimator;

    public static final String LOG_TAG = "Library";
    public static final int LIBRARY_ERROR_UI = 9;
    private static final int FILTER_GROUPS_MODE = 5;
    private static final String ALL_GENRES_FILTER_VALUE = "__all_genres__";
    private final ScreenExitLatch exitLatch = new ScreenExitLatch();
    HoldRepeat recentHold;
    String recentHoldItemKey;

    boolean startFromMainFlag;

    boolean yearFiltersChanged;
    boolean languageFiltersChanged;
    boolean filterDataFlag;
    boolean searchDataFlag;
    boolean restriction;
    boolean categoryFlag;
    boolean startFlag;
    boolean isDownloadingNextPage;

    boolean recentMenuFlag;
    int checkedStartRow;
    int checkedStartCol;
    int checkedRow;
    int checkedCol;
    int colLeft;
    int selectedRow;
    int selectedCol;
    int selectedStartRow;
    int selectedStartCol;


    Activity act;
    boolean searchMode;
    int searchZone;

    String baseUrl;
    String searchStr;

    String locale;
    String age;

    private String nextEpisodeId;
    private int currentEpisodePosition;
    private int episodeMarksId;
    private LibraryEpisodeMarks episodeMarks;
    private LibraryDetailsLoader detailsLoader;

    private int currentSeasonIndex;
    private boolean episodesLayout;
    private boolean pendingEnterEpisodes;

    @BindView(R.id.episodesPageHeaderLl_LibraryFrag)
    View episodesPageHeaderLl;
    @BindView(R.id.episodesPageEyebrowTv_LibraryFrag)
    TextView episodesPageEyebrowTv;
    @BindView(R.id.episodesPageTitleTv_LibraryFrag)
    TextView episodesPageTitleTv;
    private LibrarySeasonsAdapter seasonsAdapter;
    private LibraryEpisodesAdapter episodesAdapter;
    private LibraryTitleDetails shownDetails;
    private LibraryEpisodeRow shownEpisode;
    private Item panelItem;

    private final LibraryContentRequestGate contentRequestGate =
            new LibraryContentRequestGate();

    List<String> yearsList;
    List<String> genresList;
    List<String> languagesList;
    List<LanguageItem> langsList;

    /**
     * Public no-argument constructor, which Android needs to recreate the fragment after a process
     * or configuration restart.
     */
    public LibraryFragment() {
    }

    /**
     * onCreate recomputes restriction from the stored lock flag and age limit, so this argument
     * only holds until onCreate runs.
     */
    public LibraryFragment(boolean restriction) {
        this.restriction = restriction;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the library as the last opened section before anything else can return early.
        LastSection.rememberLibrary();
        // Вход в библиотеку закрывает сессию эфира.
        boolean closedLive = LiveSession.close("LibraryFragment.onCreate()");
        L.log(LOG_TAG,"onCreate(): BUG-025 : сессия эфира "
                + (closedLive ? "закрыта" : "уже была закрыта"), LOG_TAG, 1);
        locale = Project.getProject().getDBManager().getSettingsValue("app_language");
        age = Project.getProject().getDBManager().getSettingsValue("age_limit");
        // Derived from both the stored lock flag and the age-limit setting, and it replaces any
        // constructor value.
        restriction = LibraryLock.restricted(
                Project.getProject().getDBManager().isNeedLibraryLock(), age);
        L.log(LOG_TAG,"onCreate(): locale = " + locale + " : age = " + age, LOG_TAG, 1);

        String url = Project.getProject().getConfigManager().getUrlByDefaultDomain("https://new.catalog.example/player/{ottId}", LOG_TAG);
        // On an empty URL, everything below is skipped. Lists, recentHold, filterMode and the -1
        // markers then keep Java defaults (null, false, 0).
        if (Utils.isEmpty(url)) {
            L.log(LOG_TAG,"getLibraryData(): Error! : url = null : -> return", LOG_TAG, 4);
            return;
        }
        baseUrl = url;
        // startFlag marks the first load after creation. The flags and cursors below are reset
        // because the fragment instance may be reused.
        startFlag = true;
        searchStr = "";
        searchDataFlag = false;
        filterDataFlag = false;
        yearFiltersChanged = false;
        languageFiltersChanged = false;
        categoryItem = null;
        categories = null;
        categoryFlag = false;
        // Initial category key, before any category is picked.
        currentCategoryName = "category_to_main";
        checkedStartRow = 0;
        checkedStartCol = 0;
        // -1 means no starting selection yet, unlike the checked cursors, which start at 0.
        selectedStartRow = -1;
        selectedStartCol = -1;
        selectedRow = 0;
        selectedCol = 0;
        checkedRow = 0;
        checkedCol = 0;
        // -1 until a left column is known.
        colLeft = -1;
        currentCheckedRow = 0;
        recentMenuFlag = false;
        startFromMainFlag = false;
        // Created here instead of at declaration, so it exists only when the URL check passed.
        recentHold = new HoldRepeat(this::dispatchRecentTap, this::openCheckedRecentMenu);
        recentHoldItemKey = null;
        genres = null;
        years = null;
        languages = null;
        // Filters open on the year list by default.
        filterMode = YEAR_FILTERS_MODE;
        filters = new ArrayList<>();
        currentItems = null;
        recentItems = new ArrayList<>();
        yearsList = Utils.getStringsList("years_filter");
        genresList = Utils.getStringsList("genres_filter");
        languagesList = Utils.getStringsList("languages_filter");
        // Resets the stored recent-row position and the start-from-main time on every creation, so
        // an earlier visit does not restore them.
        Project.getProject().getDBManager().setSettingsValue("library_checked_recent_pos", "0");
        Utils.putLongPref("library_start_from_main_time", 0L);
        countriesList = Utils.getCountriesFromJSON();
        getLanguagesTranslate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_library, container, false);
        // The unbinder is kept so the bindings can be released when the view is destroyed. The
        // @BindView fields are null before this line runs.
        unbinder = ButterKnife.bind(this, view);
        // Registers for locale reloads together with the view, so the callback can refresh bound
        // views.
        AnyPlayer2LocaleReload.addListener(this);
        return view;
    }
}
