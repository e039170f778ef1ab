/*
 * Drives a library screen: a categories column, a catalog grid or list, a details panel, slide-in
 * filters, an on-screen search keyboard, a seasons and episodes page and an error screen, with
 * activeUI naming the part that owns keys. Catalog data comes from the provider through
 * LibraryManager or, when a library link is set, from a nested catalog walked with
 * IptvCatalogNavigation and IptvCatalogLoader. Each asynchronous answer is checked on the UI
 * thread against a LibraryDataOwner ticket or the pending request, and dropped when stale.
 * Filters, sorting and the chosen category live in stored string lists, and UIControlManager moves
 * focus between controls 1, 2, 3 and 9.
 */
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
import androidx.fragment.app.FragmentActivity;
import com.velmevik.config.IConstants;
import com.velmevik.main.controls.LibraryFocusGraph;
import com.velmevik.main.managers.library.LibraryPrefetcher;
import com.velmevik.main.playlistsettings.RecentsSync;
import com.velmevik.ui.activities.main.settings.LibraryView;
import com.velmevik.ui.theme.AnyPlayer2Motion;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import androidx.fragment.app.FragmentManager;
import com.velmevik.main.library.RecentProgress;
import com.velmevik.main.library.content.NestedCatalogItem;
import com.velmevik.main.start.LibraryExit;
import com.velmevik.ui.activities.main.playlist.channels.LivePanelSurfacePolicy;
import android.graphics.Typeface;
import androidx.annotation.DimenRes;
import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import com.velmevik.ui.controls.LiveBlockHeader;
import android.text.TextUtils;
import com.velmevik.main.access.SettingsEntryLayers;
import com.velmevik.main.access.SettingsLock;
import com.velmevik.main.library.content.IptvCatalogErrorText;
import com.velmevik.main.start.LiveEntry;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.home.ExitLock;
import com.velmevik.ui.activities.main.passwords.AnyPlayer2PinDlgFragment;
import com.velmevik.ui.controls.HiddenMenuChevronPolicy;
import com.velmevik.ui.remote.RemoteKeyPolicy;
import com.velmevik.ui.theme.AnyPlayer2Focus;
import com.velmevik.ui.theme.AnyPlayer2Locale;
import android.util.TypedValue;
import android.view.Gravity;
import com.velmevik.main.lang.AnyPlayer2Languages;
import com.velmevik.main.playlist.PlaylistSource;
import com.velmevik.ui.controls.keyboard.LibrarySearchKeyboards;
import com.velmevik.main.library.content.IptvXmlCatalog;
import com.velmevik.main.library.content.NestedCatalogHistory;
import com.velmevik.main.library.content.NestedCatalogProgress;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.main.library.RecentFilmId;
import com.velmevik.main.managers.library.LibraryManager;
import com.velmevik.main.managers.library.objects.Film;
import com.velmevik.main.managers.library.objects.Items;
import com.velmevik.IPTVApplication;
import com.velmevik.main.access.LibraryLockSession;
import com.velmevik.main.managers.library.objects.Category;
import com.velmevik.ui.activities.main.settings.AccessSettings;
import com.velmevik.ui.controls.recycler.layouts.FastLinearLayoutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import com.velmevik.main.managers.library.objects.Genre;
import com.velmevik.main.managers.library.objects.Language;
import com.velmevik.main.managers.library.objects.Year;
import android.view.ViewTreeObserver;
import com.velmevik.main.managers.RecentsAfterMergePlan;
import com.velmevik.main.managers.RecentsUpdateManager;
import com.velmevik.ui.controls.recycler.ScrollWindow;
import com.velmevik.ui.controls.recycler.layouts.SlowLinearLayoutManager;
import com.velmevik.main.managers.library.LibraryCache;
import java.text.DecimalFormatSymbols;
import com.velmevik.main.access.EpisodeAge;
import java.util.Locale;

/**
 * Listens for theme changes and language reloads. The theme listener is registered in onStart and
 * removed in onStop. The language listener is registered in onCreateView and removed in
 * onDestroyView, so each registration is paired with a removal in the matching lifecycle callback.
 */
public class LibraryFragment extends BaseFragment implements AnyPlayer2Theme.Listener, AnyPlayer2LocaleReload.Listener {

    /**
     * Values of activeUI. They are not contiguous: SECTION_MENU_UI (5) and LIBRARY_ERROR_UI (9)
     * are declared further down, and UI_DETAILS, UI_EPISODES, UI_EPISODE_IMG and UI_SEASONS near
     * renderDetails repeat 1, 6, 7 and 10 under other names. The listener in setNavigation
     * compares the raw numbers 1, 2, 3 and 9, so renumbering one of these also means changing
     * those literals.
     */
    public static final int ITEMS_UI = 1;
    public static final int CATEGORIES_UI = 2;
    public static final int FILTERS_UI = 3;
    public static final int SEARCH_UI = 4;
    public static final int EPISODES_UI = 6;
    public static final int EPISODE_DETAILS_UI = 7;
    public static final int FILM_DETAILS_UI = 8;
    public static final int SEASONS_UI = 10;
    /**
     * Values of filterMode, which chooses the list that displayDataFilters builds;
     * FILTER_GROUPS_MODE (5) is declared further down. The FilterItem rows built for each mode
     * carry the same number as their seventh constructor argument: 1 years, 2 genres, 3 languages,
     * 4 sorting, 5 groups.
     */
    public static final int YEAR_FILTERS_MODE = 1;
    public static final int GENRE_FILTERS_MODE = 2;
    public static final int LANGUAGE_FILTERS_MODE = 3;
    public static final int SORT_FILTERS_MODE = 4;
    /**
     * Values of libraryErrorFocus. moveLibraryErrorFocus maps DPAD_LEFT to 0 and DPAD_RIGHT to 1,
     * and the pointer hover handlers pass 0 for the retry pill and 1 for the back pill, so retry
     * is the left button.
     */
    private static final int LIBRARY_ERROR_BTN_RETRY = 0;
    private static final int LIBRARY_ERROR_BTN_BACK = 1;

    // Поколения загрузки данных экрана: устаревший билет или другой source
    // считаются неактуальными.
    public static final class LibraryDataOwner {
        /**
         * Bumped by every begin(); the value begin() returns is the ticket that a request keeps
         * and later hands to isCurrent.
         */
        private long generation;
        /**
         * Cleared by invalidate() and set again by the next begin(), so between onDestroyView and
         * the next begin every ticket reads as stale, including the newest one.
         */
        private boolean valid = true;

        /**
         * Example: with generation at 3, begin() returns 4, and a reply still holding ticket 3
         * then fails isCurrent. The methods are synchronized because replies are checked from
         * callback threads while the UI thread starts new requests.
         */
        public synchronized long begin() {
            generation += 1;
            valid = true;
            return generation;
        }

        /**
         * Records which library link the new generation belongs to before bumping it; the plain
         * begin() keeps whatever source was recorded last.
         */
        public synchronized long begin(String source) {
            this.source = source;
            return begin();
        }

        /**
         * True only for the newest ticket, and only if invalidate() has not been called since that
         * ticket was issued.
         */
        public synchronized boolean isCurrent(long ticket) {
            return valid && ticket == generation;
        }

        /**
         * Adds a source check through Objects.equals, so a reply is also rejected when the library
         * link changed after its request started; two null links count as equal.
         */
        public synchronized boolean isCurrent(long ticket,
                                              String currentSource) {
            return isCurrent(ticket) && Objects.equals(source, currentSource);
        }

        /**
         * Called from onDestroyView and by nothing else here, so replies that outlive the view
         * fail the check in runOwnedOnUi.
         */
        public synchronized void invalidate() {
            valid = false;
        }

        /**
         * Library link passed to the latest begin(String); compared in isCurrent(long, String).
         */
        private String source;
    }

    /**
     * Rows of the filters panel for the current filterMode; each getXxxData method builds a new
     * list and hands it to filtersAdapter.
     */
    List<FilterItem> filters;
    FiltersAdapter filtersAdapter;

    /**
     * Recently watched records for the current locale, or nested history records while nested;
     * handed to the items adapter so tiles can show progress and the start state.
     */
    List<RecentFilmItem> recentItems;

    /**
     * Filter vocabularies from the provider's category answer, set in requestProviderCategories.
     * While one is null or empty its filter list hides the panel instead of opening.
     */
    Genres genres;
    Languages languages;
    Years years;
    /**
     * Item the mark dialog was opened for. The dialog callback carries only an int id, so
     * onMarkDlgResult and applyNestedMark read the title, URL, poster and age from here.
     */
    Item markItem;
    /**
     * Category whose content is requested; mirrored to the stored list "library_category_info" as
     * id, name and type by saveCategoryInfo. An id of "0" is not sent as a category in
     * getContentData.
     */
    CategoryItem categoryItem;
    Categories categories;
    /**
     * Name of the open category. "category_to_main" marks the home category and decides where back
     * leads; the filters delegate also writes filter keys such as "years_filter" here.
     */
    String currentCategoryName;
    int currentCheckedRow;

    /**
     * Items bound to the grid, after startedFirst reordered them; reused when the view is
     * recreated or the grid is rebuilt for another column count.
     */
    List<Item> currentItems;
    List<CountryItem> countriesList;
    /**
     * Accented variants offered for the held key; searchDiaIndex points into this list.
     */
    List<Character> searchDiaVariants = new ArrayList<>();
    LibraryItemsAdapter adapter;
    CategoriesAdapter categoriesAdapter;
    SortingItem sortingItem;
    UIControlManager uiControlManager;

    /**
     * One of the *_FILTERS_MODE values or FILTER_GROUPS_MODE; read by displayDataFilters, the hint
     * bar and the filters delegate.
     */
    int filterMode;
    /**
     * Which part of the screen handles keys, one of the *_UI values. Changed through setActiveUI
     * so the hint bar and the empty card follow it.
     */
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
    /**
     * Highlighted error pill; reset to retry each time the error screen is shown.
     */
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

    /**
     * currentItems at the moment search opened; closeLibrarySearch binds them again and then drops
     * the reference.
     */
    List<Item> preSearchItems;
    /**
     * OK handling in the search keyboard: a short press types the key through applySearchKey, a
     * long hold opens accented variants through openSearchDiacritics.
     */
    HoldRepeat searchHold;
    /**
     * Index of the focused key in searchKbdKv, moved by neighbour() and reset to the first
     * focusable key when the layout changes.
     */
    int searchKeyIndex;
    int searchDiaIndex;
    /**
     * Cursor row of the language list. It can differ from the applied searchLang until OK applies
     * it.
     */
    int searchLangIndex;
    /**
     * Row views of the language list, in the same order as the language table, so index i here is
     * language i.
     */
    final List<View> searchLangViews = new ArrayList<>();
    /**
     * Language code whose keyboard pages and accent table are loaded.
     */
    String searchLang;
    /**
     * Runs applyCheckedCategoryNow 350 ms after a category row is hovered, so moving through rows
     * does not start a content request for each row.
     */
    private final Handler categoryApplyHandler = new Handler(Looper.getMainLooper());
    private Runnable categoryApplyRunnable;

    private static final long SEARCH_TYPING_PAUSE = 400;
    private static final float PILL_RADIUS = 11f;
    private static final float PILL_STROKE = 2f;
    private static final int SELECTED_FILL_ALPHA = 0x2B000000;
    /**
     * Sub-zones of search mode; dispatchLibrarySearchKey sends key-ups to the handler of the
     * current zone.
     */
    private static final int SEARCH_ZONE_KEYBOARD = 0;
    private static final int SEARCH_ZONE_CATALOG = 1;
    private static final int SEARCH_ZONE_LANGUAGES = 2;
    private static final int SEARCH_ZONE_DIACRITICS = 3;
    /**
     * Kept as one instance so cancelSearchTyping removes exactly the delayed run that
     * onSearchQueryChanged posted.
     */
    private final Runnable searchTypingRunner = this::runLibrarySearch;
    /**
     * activeUI while the section menu overlay is open; dispatchKeyEvent then hands every key to
     * onSectionMenuKey first.
     */
    public static final int SECTION_MENU_UI = 5;

    /**
     * Generation source for provider requests and their UI updates; see runOwnedOnUi.
     */
    private final LibraryDataOwner libraryDataOwner =
            new LibraryDataOwner();

    /**
     * Page stack of the nested catalog: beginRoot, beginFolder and back change it, and complete or
     * fail settle a pending request.
     */
    private final IptvCatalogNavigation nestedNav =
            new IptvCatalogNavigation();
    private final IptvCatalogLoader nestedLoader =
            new IptvCatalogLoader();
    /**
     * True once a nested page has loaded; a probe that is still pending or failed leaves it false,
     * which nestedActive reports.
     */
    private boolean nestedMode;
    /**
     * True when the current page has no category rows, so the categories column shows the parent's
     * rows and choosing one opens a sibling folder.
     */
    private boolean nestedCategoriesFromParent;
    /**
     * Set when a folder was opened by hovering a category, so showNestedLevel gives focus back to
     * the categories column instead of the titles; cleared at the end of every showNestedLevel.
     */
    private boolean nestedKeepCategoryFocus;
    /**
     * The one nested request whose answer is still wanted; onNestedResult ignores any reply whose
     * request object is not this one.
     */
    private IptvCatalogNavigation.Request nestedRequest;
    /**
     * Category rows shown in the categories column while nested; a list index here equals the row
     * position in categoriesAdapter.
     */
    private List<NestedLibraryColumns.Row> nestedCategoryRows =
            new ArrayList<>();
    /**
     * Every entry of the current nested page, folders included, in document order; a position here
     * is the document index that beginFolder expects.
     */
    private List<Item> nestedLevelItems;
    /**
     * Catalog key of the first entry wrapped after releaseNested; chooses which history rows
     * getNestedRecentsData loads.
     */
    private String nestedCatalogKey;
    /**
     * Library link the nested session was opened with; nestedResumable compares it with the
     * current link.
     */
    private String nestedIdentity;
    /**
     * Category row or document index waiting for the library PIN; -1 means nothing waits.
     * onPasswordLibraryDlgResult opens the waiting target after a correct PIN and clears both
     * after a wrong one.
     */
    private int nestedLockedCategoryRow = -1;
    private int nestedLockedFolderIndex = -1;
    /**
     * Why the nested catalog could not be used. It picks the hint text of the error screen, and
     * while it is set reloadForLanguage shows the error screen again instead of reloading.
     */
    private IptvCatalogLoader.Failure nestedFailure;
    /**
     * Loader handle for nestedRequest; cancelled and cleared by cancelNestedRequest.
     */
    private IptvCatalogLoader.Cancellation nestedCancellation;
    private AnyPlayer2PointerBridge pointer;

    /**
     * Running slide of the filters panel; cancelled before a new slide starts and in
     * onDestroyView.
     */
    private ValueAnimator filtersAnimator;

    public static final String LOG_TAG = "Library";
    public static final int LIBRARY_ERROR_UI = 9;
    /**
     * filterMode for the top list of filter groups: sorting, years, genres, languages, age and
     * clear.
     */
    private static final int FILTER_GROUPS_MODE = 5;
    private static final String ALL_GENRES_FILTER_VALUE = "__all_genres__";
    /**
     * Guards the leave path: once leaving, handleBack swallows every back and consumeSystemBack
     * returns false.
     */
    private final ScreenExitLatch exitLatch = new ScreenExitLatch();
    /**
     * Tracks a held OK on a catalog tile: a short press is replayed as a normal click
     * (dispatchRecentTap), a long hold opens the mark dialog (openCheckedRecentMenu).
     */
    HoldRepeat recentHold;
    /**
     * Id of the tile under the cursor when OK went down; both hold callbacks do nothing if the
     * cursor has moved to another item since.
     */
    String recentHoldItemKey;

    /**
     * Set by getCategoryInfo when it switched to the home category and already requested content;
     * onViewCreated consumes it once without redrawing.
     */
    boolean startFromMainFlag;

    boolean yearFiltersChanged;
    /**
     * Set when a language row is toggled; the next non-arrow action in the languages list then
     * reloads content instead of only closing the panel.
     */
    boolean languageFiltersChanged;
    /**
     * Whether the shown items came from filters or search; onViewCreated redraws currentItems for
     * either, and handleBack treats searchDataFlag as "leave results first".
     */
    boolean filterDataFlag;
    boolean searchDataFlag;
    /**
     * Whether the library lock applies. Recomputed from the lock setting and age in onCreate and
     * before nested opens, and cleared after a correct PIN. It adds the age parameter to content
     * requests and hides age-marked nested history.
     */
    boolean restriction;
    /**
     * When true, the next displayData only sets the checked cell on the adapter and leaves the
     * selected cell alone; displayData clears it after use.
     */
    boolean categoryFlag;
    /**
     * Asks onViewCreated to fetch start data (categories, then content); cleared once provider
     * categories arrive.
     */
    boolean startFlag;
    /**
     * Blocks overlapping next-page requests; cleared by the page callback or by a thrown error.
     */
    boolean isDownloadingNextPage;
    /**
     * Ticket of the newest content request; next-page requests capture it, and addItems drops
     * their page when a newer request has started.
     */
    private long contentTicket;

    /**
     * Set while the mark dialog is open; cleared by its result, by back handling and by most
     * actions in the grid.
     */
    boolean recentMenuFlag;
    /**
     * Grid cursor positions. checked is the cell under the cursor, selected is the cell last
     * opened with OK, and the *Start pairs copy them while the home category is shown.
     */
    int checkedStartRow;
    int checkedStartCol;
    int checkedRow;
    int checkedCol;
    /**
     * Column memory for leaving the grid to the left: -1 means the next DPAD_LEFT key-up leaves
     * the grid; see the DPAD_LEFT branch of dispatchKeyEvent.
     */
    int colLeft;
    int selectedRow;
    int selectedCol;
    int selectedStartRow;
    int selectedStartCol;


    /**
     * Activity cached by getAct().
     */
    Activity act;
    boolean searchMode;
    int searchZone;

    /**
     * Provider address: set in onCreate from a template, replaced in getStartData and, when a
     * nested probe starts, replaced by the library link.
     */
    String baseUrl;
    /**
     * Query sent with content requests; empty outside search.
     */
    String searchStr;

    /**
     * App language captured in onCreate and updated by adoptCurrentLanguage; recent records of
     * another language are left out of recentItems.
     */
    String locale;
    /**
     * Age-limit setting, used for the lock check and for the age request parameter.
     */
    String age;

    /**
     * Id of the episode the player stopped on, read once in readPlayerHandoff and consumed when a
     * serial's episode list contains it.
     */
    private String nextEpisodeId;
    /**
     * Episode row within the current season on the episodes page.
     */
    private int currentEpisodePosition;
    /**
     * Serial id whose marks episodeMarks holds; 0 together with a null map means nothing is
     * cached.
     */
    private int episodeMarksId;
    private LibraryEpisodeMarks episodeMarks;
    /**
     * Fetches title details for the cursor item and reports them to onDetailsLoaded; cancelled
     * whenever the panel is cleared, the grid is rebuilt or the fragment stops.
     */
    private LibraryDetailsLoader detailsLoader;

    /**
     * Season shown on the full-screen episodes page; the season rail mirrors it.
     */
    private int currentSeasonIndex;
    /**
     * True while the episodes page replaces the categories and catalog slots.
     */
    private boolean episodesLayout;
    /**
     * Set when OK asked for episodes before the serial's episodes arrived; renderSerialPanel
     * enters the page once they do.
     */
    private boolean pendingEnterEpisodes;

    @BindView(R.id.episodesPageHeaderLl_LibraryFrag)
    View episodesPageHeaderLl;
    @BindView(R.id.episodesPageEyebrowTv_LibraryFrag)
    TextView episodesPageEyebrowTv;
    @BindView(R.id.episodesPageTitleTv_LibraryFrag)
    TextView episodesPageTitleTv;
    private LibrarySeasonsAdapter seasonsAdapter;
    private LibraryEpisodesAdapter episodesAdapter;
    /**
     * Details drawn in the panel; null while loading or right after the cursor moved.
     */
    private LibraryTitleDetails shownDetails;
    /**
     * Episode row drawn in the episode details slot; lets showEpisodeDetails skip redrawing the
     * same row.
     */
    private LibraryEpisodeRow shownEpisode;
    /**
     * Item whose details the panel shows; onDetailsLoaded drops details whose URL differs from it.
     */
    private Item panelItem;

    /**
     * Separate gate for content failures: onDestroyView invalidates it and each getContentData
     * begins a new ticket, so only the newest failure may show the error screen.
     */
    private final LibraryContentRequestGate contentRequestGate =
            new LibraryContentRequestGate();

    /**
     * Filter selections as plain strings, mirrored to the stored lists "years_filter",
     * "genres_filter" and "languages_filter"; read in onCreate and rewritten by the add and clear
     * helpers.
     */
    List<String> yearsList;
    List<String> genresList;
    List<String> languagesList;
    /**
     * Language names in Russian, English and German built from countriesList; used to show stored
     * English names in the app language.
     */
    List<LanguageItem> langsList;

    public LibraryFragment() {
    }

    /**
     * The passed value is replaced in onCreate, which recomputes restriction from the stored lock
     * setting and age.
     */
    public LibraryFragment(boolean restriction) {
        this.restriction = restriction;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the library as the last visited section and closes any live session before reading
        // settings.
        LastSection.rememberLibrary();
        // Вход в библиотеку закрывает сессию эфира.
        boolean closedLive = LiveSession.close("LibraryFragment.onCreate()");
        L.log(LOG_TAG,"onCreate(): сессия эфира "
                + (closedLive ? "закрыта" : "уже была закрыта"), LOG_TAG, 1);
        locale = Project.getProject().getDBManager().getSettingsValue("app_language");
        age = Project.getProject().getDBManager().getSettingsValue("age_limit");
        // LibraryLock decides from the lock setting and the age setting whether content is
        // restricted.
        restriction = LibraryLock.restricted(
                Project.getProject().getDBManager().isNeedLibraryLock(), age);
        L.log(LOG_TAG,"onCreate(): locale = " + locale + " : age = " + age, LOG_TAG, 1);

        // Without a provider address the method returns before the rest is set up: startFlag stays
        // false and currentCategoryName stays null, so onViewCreated stops at its empty-name check
        // without requesting anything.
        String url = Project.getProject().getConfigManager().getUrlByDefaultDomain("https://new.catalog.example/player/{ottId}", LOG_TAG);
        if (Utils.isEmpty(url)) {
            L.log(LOG_TAG,"getLibraryData(): Error! : url = null : -> return", LOG_TAG, 4);
            return;
        }
        baseUrl = url;
        // Fresh session state: start data is fetched on the first onViewCreated, the home category
        // is current, and both grid cursors start at the first cell.
        startFlag = true;
        searchStr = "";
        searchDataFlag = false;
        filterDataFlag = false;
        yearFiltersChanged = false;
        languageFiltersChanged = false;
        categoryItem = null;
        categories = null;
        categoryFlag = false;
        currentCategoryName = "category_to_main";
        checkedStartRow = 0;
        checkedStartCol = 0;
        selectedStartRow = -1;
        selectedStartCol = -1;
        selectedRow = 0;
        selectedCol = 0;
        checkedRow = 0;
        checkedCol = 0;
        colLeft = -1;
        currentCheckedRow = 0;
        recentMenuFlag = false;
        startFromMainFlag = false;
        // Created once per fragment, so key handling, focus changes and onDestroyView all cancel
        // the same hold.
        recentHold = new HoldRepeat(this::dispatchRecentTap, this::openCheckedRecentMenu);
        recentHoldItemKey = null;
        genres = null;
        years = null;
        languages = null;
        filterMode = YEAR_FILTERS_MODE;
        filters = new ArrayList<>();
        currentItems = null;
        recentItems = new ArrayList<>();
        // Filter choices survive restarts because they are read back from the stored lists.
        yearsList = Utils.getStringsList("years_filter");
        genresList = Utils.getStringsList("genres_filter");
        languagesList = Utils.getStringsList("languages_filter");
        Project.getProject().getDBManager().setSettingsValue("library_checked_recent_pos", "0");
        // Resets the home-return time to 0, so the 120000 threshold in handleBack and
        // getCategoryInfo is not met until something stores a larger value.
        Utils.putLongPref("library_start_from_main_time", 0L);
        // countriesList must be loaded before getLanguagesTranslate, which builds langsList from
        // it.
        countriesList = Utils.getCountriesFromJSON();
        getLanguagesTranslate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Registered here and removed in onDestroyView, so language reloads arrive only while
        // views exist.
        AnyPlayer2LocaleReload.addListener(this);
        return view;
    }


    /**
     * How showNestedLevel places the grid cursor: RESET passes isStart to displayData so the
     * cursor goes to the first cell, FROM_PAGE computes row and column from the page's saved
     * selected index, KEEP leaves the cursor fields as they are.
     */
    private enum NestedCursor { RESET, FROM_PAGE, KEEP }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If the language changed while no view existed, categories were cleared and the start
        // data must be fetched again.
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

        // Starts in the details layout. The adapters do not exist yet, so
        // refreshTileColumnsIfNeeded inside it returns early.
        applyPanelSlots(false);
        applyLibrarySurfaceTransparency();
        AnyPlayer2Motion.allowOverflow(itemsRv, catalogSlotFl);
        AnyPlayer2Motion.allowOverflow(categoriesRv, categoriesV);
        // Categories start unfocused, which also cancels any pending hover apply.
        setCategoriesUI(false);

        // Navigation runs after the views are bound and before the adapters, so the pointer bridge
        // can bind the lists at once.
        setNavigation();

        initFiltersAdapter();

        initCategoriesAdapter();

        // The items adapter must exist before initDetailsPanel and any displayData, since
        // displayData returns early without it.
        initLibraryAdapter();

        initDetailsPanel();

        // Reads the player's last episode before any details load, so renderSerialPanel can put
        // the cursor on it.
        readPlayerHandoff();

        // Completes missing data for recent records now and again after each recents merge.
        recentsRemoteUpdate();
        RecentsSync.onLibraryOpened(this::onRecentsMerged);

        // A nested page that is still current survives view recreation and is redrawn with its old
        // cursor instead of being reloaded.
        if (nestedResumable()) {
            L.log("Library", "onViewCreated(): вложенный уровень пережил вью"
                            + " : -> showNestedLevel(KEEP)", "Library");
            showProgress(false);
            showNestedLevel(NestedCursor.KEEP);
            return;
        }
        // Nested state that belongs to a different library link is dropped and a full start reload
        // follows.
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

        // The list below is drawn again without a request, and onDestroyView left no ticket
        // current, so its next pages take a fresh one.
        contentTicket = libraryDataOwner.begin(PlaylistSource.libraryLink());

        // Reached when onCreate returned early because no provider address resolved.
        if (isEmpty(currentCategoryName)) {
            L.log("Library", "onViewCreated(): Error!"
                                + " : currentCategoryName = null"
                                + " : -> return", "Library", 4);
            return;
        }

        showProgress(false);

        displayDataCategories(false);

        // Search or filter results are redrawn from currentItems without a new request.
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

        // getCategoryInfo already requested content for the home category, and that reply draws
        // the grid, so nothing is redrawn here.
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

        // Timers started here are stopped in onStop.
        dateTv.startTimer();

        timeTv.startTimer();
        Utils.setClock(clockCl, clock1Tv, clock2Tv, clock3Tv, clock4Tv, false, getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        AnyPlayer2Theme.addListener(this);
    }

    /** После настроек: обновить часы и вид библиотеки. */
    public void refreshAfterSettings() {
        // Clocks are redrawn; the grid is rebuilt only when the view mode or column count changed.
        Utils.setClock(clockCl, clock1Tv, clock2Tv, clock3Tv, clock4Tv, false, getActivity());
        refreshViewModeIfNeeded();
    }

    /**
     * Rebuilds the catalog when the view mode or column count differs from the adapter's. Both
     * cursors are carried to the new column count through LibraryCatalogPosition.remap with the
     * item total; the details loader is cancelled because initDetailsPanel replaces it, and the
     * same items are rebound without resetting the cursor.
     */
    public void refreshViewModeIfNeeded() {
        if (adapter == null || itemsRv == null) return;
        int newMode = LibraryView.mode();
        // Колонки считаем до сравнения с адаптером: вид перестраивается
        // и при смене их числа.
        int newCols = currentGridColumns();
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

        if (detailsLoader != null) detailsLoader.cancel();
        hideDetailsPanel();
        initLibraryAdapter();       // новый адаптер с актуальным видом и колонками
        initDetailsPanel();
        displayData(currentItems, false);

        // Вернуть фокус на сетку после перестройки, если она активна.
        if (activeUI == ITEMS_UI) {
            // Posted so focus is requested after the new adapter's rows are attached.
            itemsRv.post(() -> {
                if (itemsRv != null) itemsRv.requestFocus();
            });
        }
    }

    @Override
    public void onAnyPlayer2LanguageChanged() {
        // Moves the work to the UI thread; reloadForLanguage checks isAdded again once there.
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(this::reloadForLanguage);
    }

    /**
     * Reload order: adopt the new language (stop if unchanged), relabel texts set from code, clear
     * the details panel, then either redraw a still-valid nested page, show the nested error
     * again, or request start data and recents in the new language.
     */
    private void reloadForLanguage() {
        if (!isAdded()) return;
        if (!adoptCurrentLanguage()) return;
        rebindLocalizedTexts();
        if (isEmpty(baseUrl)) {
            L.log("Library", "reloadForLanguage(): Error!"
                    + " : baseUrl = null : -> return", "Library", 4);
            return;
        }

        if (detailsLoader != null) detailsLoader.cancel();
        hideDetailsPanel();

        if (nestedActive() && nestedResumable()) {
            showProgress(false);
            showNestedLevel(NestedCursor.KEEP);
            return;
        }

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
        // Returns true only when the stored language is non-empty and differs from locale.
        // Clearing categories makes the next category draw show the empty text until fresh
        // categories arrive.
        String current = Project.getProject().getDBManager()
                .getSettingsValue("app_language");
        if (isEmpty(current)) return false;
        if (locale != null && locale.contentEquals(current)) return false;

        L.log("Library", "adoptCurrentLanguage(): "
                + locale + " -> " + current, "Library", 1);
        locale = current;
        categories = null;
        return true;
    }

    private void rebindLocalizedTexts() {
        // Only texts set from code are relabelled here.
        bindBlockHeaders();
        if (nothingFoundTv != null) nothingFoundTv.setText(getStringUI(R.string.anyplayer2_library_empty_title));
        if (nothingFoundClearTv != null) nothingFoundClearTv.setText(getStringUI(R.string.anyplayer2_library_empty_clear));
        applyEpisodesPageHeaderLocale();
        renderHint();
    }

    @Override
    public void onStop() {
        // Removed before super.onStop to mirror onStart. Any details fetch is cancelled while
        // stopped; the next cursor move starts a new one.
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
        // Runs before super.onDestroyView so no nested reply or owned action can reach views that
        // are about to be unbound. Only the locked folder index is cleared here;
        // nestedLockedCategoryRow is kept.
        cancelNestedRequest();
        nestedLockedFolderIndex = -1;
        libraryDataOwner.invalidate();
        AnyPlayer2LocaleReload.removeListener(this);
        if (filtersAnimator != null) filtersAnimator.cancel();
        if (recentHold != null) recentHold.cancel();
        // Pending hover apply and prefetching stop with the view.
        cancelCategoryApply();
        LibraryPrefetcher.cancel();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Nested state survives view recreation and is released only with the fragment.
        releaseNested();
        super.onDestroy();
    }

    private void setNavigation() {
        // Bridges UIControlManager callbacks to this screen. The ui_type numbers are the *_UI
        // values 1, 2, 3 and 9; focus gain and loss switch the matching list, and onAction handles
        // the filters list and the error pills.
        uiControlManager = new UIControlManager(new UIControlManager.ControlListener() {
            @Override
            public void onSetFocus(int ui_type) {
                if (ui_type == 1) {
                    L.log("Library", "setNavigation():"
                                + " onSetFocus(): ITEMS_UI = " + ui_type, false, false, "UIControlManager",
                            2);

                    setItemsUI(true);
                } else if (ui_type == 2) {
                    L.log("Library", "setNavigation():"
                                + " onSetFocus(): CATEGORIES_UI " + ui_type, false, false, "UIControlManager",
                            2);

                    // A hold started in the grid is cancelled when focus moves to categories, so
                    // its timer cannot open the mark dialog there.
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

                    if (button_type == IConstants.BUTTON.LEFT || button_type == IConstants.BUTTON.RIGHT) {
                        if (filterMode == SORT_FILTERS_MODE) {
                            L.log("Library", "setNavigation():"
                                    + " onAction(): FILTERS_UI = " + ui_type
                                    + " : SORT_FILTER_MODE : -> changeReverse()", false, false, "UIControlManager", 2);

                            changeReverse();
                            filtersAdapter.notifyDataSetChanged();
                        }
                    } else {
                        if (filterMode == LANGUAGE_FILTERS_MODE) {
                            if (languageFiltersChanged) {
                                languageFiltersChanged = false;
                                L.log("Library", "setNavigation():"
                                        + " onAction(): FILTERS_UI = " + ui_type
                                        + " : LANGUAGE_FILTER_MODE"
                                        + " : languageFiltersChanged = "
                                        + "true -> false"
                                        + " : -> getSearchData()", false, false, "UIControlManager",
                                        2);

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

                        hideFilters();

                        if (recentHold != null) recentHold.cancel();
                        setCategoriesUI(true);
                        uiControlManager.setCurrentControl(2);
                    }
                } else if (ui_type == 9) {
                    L.log("Library", "setNavigation():"
                        + " onAction(): LIBRARY_ERROR_UI = " + ui_type + " : " + button_type.name(), false, false,
                        "UIControlManager", 2);

                    if (button_type == IConstants.BUTTON.CENTER) runLibraryErrorButton();
                }
            }
        });

        // The focus graph from LibraryFocusGraph is loaded before start, which begins at the
        // current activeUI (0 on first creation).
        uiControlManager.load(LibraryFocusGraph.build());
        uiControlManager.start(activeUI);
        // Bound after the manager exists because the bridge routes pointer focus through it.
        bindPointer();

    }

    /** Привязывает элементы экрана к виртуальному курсору. */
    private void bindPointer() {
        // Clears the previous bridge when navigation is set up for a new view. Lists are bound by
        // control number: 1 catalog, 2 categories, 3 filters; the catalog gets posterCells so each
        // tile of a row is its own pointer target.
        if (pointer != null) pointer.clear();
        pointer = new AnyPlayer2PointerBridge(uiControlManager, pointerRoot());
        pointer.bindList(itemsRv, 1, LibraryFragment::posterCells);
        pointer.bindList(categoriesRv, 2);
        pointer.bindList(filtersRv, 3);
        bindSeasonPointer();
        // The rail has no hover action; a click moves focus to categories only when the
        // hidden-menu policy points there.
        pointer.bind(categoriesRail, null, this::activateLeftHiddenMenuHint);
        pointer.bind(libraryErrorRetryBtnCl,
                () -> hoverLibraryErrorButton(0),
                this::retryLibraryUnavailable);
        pointer.bind(libraryErrorBackBtnCl,
                () -> hoverLibraryErrorButton(1),
                this::consumeSystemBack);
        pointer.bind(nothingFoundClearBtnCl, null, this::clearFiltersAndReload);
        // Hint segments created later by the bar are bound as they appear, so clicking a hint runs
        // it like the key it names.
        hintBar.setSegmentBinder(segment ->
                pointer.bind(segment, null, () -> hintBar.runSegment(segment)));
    }

    /** Ячейки ряда плиток; для других строк — пустой список. */
    private static List<View> posterCells(View row) {
        // Only rows carrying the tile-row id are split into cells; any other row yields an empty
        // list and stays one target.
        List<View> cells = new ArrayList<>();
        if (row.getId() != R.id.mainLl_AnyPlayer2LibraryTileRow) return cells;
        ViewGroup g = (ViewGroup) row;
        for (int i = 0; i < g.getChildCount(); i++) cells.add(g.getChildAt(i));
        return cells;
    }

    @Override
    protected boolean onBackKeyEvent() {
        // Back keys routed by the base class use the same handler as consumeSystemBack.
        return handleBack();
    }

        private static final String LIBRARY_TAG = "Library";

    public boolean consumeSystemBack() {
        // Returns false while leaving so the caller can handle back itself. When handleBack
        // declines, a synthetic BACK key-up goes to UIControlManager so the focus graph decides,
        // and its answer is returned.
        if (exitLatch.isLeaving()) return false;
        if (handleBack()) return true;
        if (uiControlManager == null) return false;
        // Не обработано в handleBack — передаём синтетический BACK менеджеру управления.
        long t = SystemClock.uptimeMillis();
        return uiControlManager.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    private boolean handleBack() {
        // Back is resolved innermost first: cancel a tile hold, then section menu, search
        // sub-zones and search, episode details, episodes or seasons, film details, filters (left
        // unhandled), categories (nested level up or unhandled), the nested parent page, search
        // results, and finally the home category or leaving the library.
        if (exitLatch.isLeaving()) return true;
        if (recentHold != null) recentHold.cancel();
	    recentMenuFlag = false;
        if (activeUI == SECTION_MENU_UI) {
            closeSectionMenu();
            return true;
        }
        if (searchMode) {
            if (searchZone == SEARCH_ZONE_DIACRITICS) {
                cancelSearchDiacritics();
                return true;
            }
            if (searchZone == SEARCH_ZONE_LANGUAGES) {
                closeSearchLanguages();
                return true;
            }
            closeLibrarySearch();
            return true;
        }
        if (activeUI == EPISODE_DETAILS_UI) {
            leaveEpisodeDetails();
            return true;
        }
        if (activeUI == EPISODES_UI || activeUI == SEASONS_UI) {
            leaveEpisodes();
            return true;
        }
        if (activeUI == FILM_DETAILS_UI) {
            leaveFilmDetails();
            return true;
        }
        if (activeUI == FILTERS_UI) {
            return false;
        }
        // Во вложенной категории назад (KEYCODE_BACK) поднимает на уровень выше.
        if (activeUI == CATEGORIES_UI) {
            if (nestedActive()) return handleNestedBack();
            return false;
        }
        // In the grid a nested page first goes up a level; false means the nested root or no
        // nested mode, and the normal path continues.
        if (handleNestedBack()) return true;
        showProgress(false);
        clearBackState();
        if (searchDataFlag) {
            backToDataAfterSearch();
            return true;
        }
        // From the home category back leaves the library.
        if (currentCategoryName.contentEquals("category_to_main")) {
            Project.getProject().getDBManager().setSettingsValue("library_start_from_main_time", "false");
            leaveLibrary();
            return true;
        }
        // In another category a stored time of at least 120000 returns to the home category
        // instead of leaving, and resets the time to 0.
        long libraryTimeValue = Utils.getLongPref("library_start_from_main_time");
        if (libraryTimeValue >= 120000L) {
            Utils.putLongPref("library_start_from_main_time", 0L);
            showHomeData();
            return true;
        }
        leaveLibrary();
        return true;
    }

    private void leaveLibrary() {
        // LibraryExit decides from the back-stack depth whether leaving means exiting the app.
        // Otherwise back() runs only when exitLatch.arm() reports true.
        FragmentActivity act = getActivity();
        FragmentManager fm = act == null ? null : act.getSupportFragmentManager();
        int depth = fm == null ? 0 : fm.getBackStackEntryCount();
        if (LibraryExit.destination(depth) == LibraryExit.Destination.APP_EXIT) {
            L.log(LIBRARY_TAG,
                    "leaveLibrary(): back stack depth = " + depth + " : -> exit app",
                    LIBRARY_TAG, 1);
            exitAppWithLock();
            return;
        }
        if (!exitLatch.arm()) return;
        back();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
	    // Key routing order: section menu, search keys, the base class, then global remote actions
	    // (live, settings, paging); the remaining branches depend on activeUI. Without bound lists
	    // or a control manager nothing more is handled.
	    if (activeUI == SECTION_MENU_UI && sectionMenuV != null) return onSectionMenuKey(event);
        // В режиме поиска клавиши обрабатывает поиск медиатеки.
        if (searchMode && activeUI == SEARCH_UI) return dispatchLibrarySearchKey(event);
        if (super.dispatchKeyEvent(event)) return true;
        if (onRemoteKey(event)) return true;
        if (itemsRv == null || categoriesRv == null || uiControlManager == null) return false;

        if (activeUI == EPISODES_UI) return onEpisodesKey(event);
        if (activeUI == SEASONS_UI) return onSeasonsKey(event);
        if (activeUI == EPISODE_DETAILS_UI) return onScrollPanelKey(event, libEpisodeSv);
        if (activeUI == FILM_DETAILS_UI) return onScrollPanelKey(event, libFilmSv);

        // The manager sees the key first, for its onAction, then the list moves its cursor; the
        // list's result is returned.
        if (activeUI == FILTERS_UI) {
            uiControlManager.dispatchKeyEvent(event);
            return filtersRv.dispatchKeyEvent(event);
        }

        if (activeUI == LIBRARY_ERROR_UI) {
            // On the error screen LEFT and RIGHT are consumed on key-down and move the pill
            // highlight on key-up; other keys go to the manager, whose onAction presses the pill
            // on CENTER.
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return event.getAction() != KeyEvent.ACTION_UP || moveLibraryErrorFocus(code);
            }
            return uiControlManager.dispatchKeyEvent(event);
        }

        if (activeUI == CATEGORIES_UI) {
            // LEFT key-up from categories opens the section menu; LEFT key-down still reaches the
            // list. While nested, RIGHT is consumed on both edges, and its key-up opens the
            // checked category and moves into its titles.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_UP) {
                openSectionMenu();
                return true;
            }
            if (nestedActive() && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_UP) openNestedCategory(categoriesAdapter.getCheckedPos(), true);
                return true;
            }
            uiControlManager.dispatchKeyEvent(event);
            return categoriesRv.dispatchKeyEvent(event);
        }

        if (activeUI == ITEMS_UI) {
            // In search results, UP on the top row goes back to the keyboard.
            if (searchMode && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                    && event.getAction() == KeyEvent.ACTION_UP && isCatalogTopRow()) {
                backToSearchField();
                return true;
            }
            // On an empty catalog with filters set, OK clears them and reloads; hasActiveFilters
            // is false while nested, so this branch does not run there.
            if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    && event.getAction() == KeyEvent.ACTION_UP && isEmptyCatalogShown() && hasActiveFilters()) {
                clearFiltersAndReload();
                return true;
            }
            // Any key-down other than OK cancels a pending tile hold and forgets its item, so a
            // hold cannot finish on a tile the cursor left.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER
                    && event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                    && recentHold != null) {
                recentHold.cancel();
                recentHoldItemKey = null;
            }
            // RIGHT key-up opens the episodes page when an episode list is visible, or the film
            // description when it scrolls; otherwise the key reaches the grid.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_UP
                    && (enterEpisodes() || enterFilmDetails())) return true;
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_UP) {
                // Example, when the grid reports the move through checkItem: LEFT key-down moves
                // the cursor from column 1 to column 0 and colLeft becomes 0; that press's key-up
                // turns 0 into -1; the next LEFT key-up finds -1 and leaves to categories (nested)
                // or to the manager.
                if (NestedRoute.atLeftBoundary(colLeft)) {
                    if (nestedActive()) {
                        setCategoriesUI(true);
                        uiControlManager.setCurrentControl(2);
                        return true;
                    }
                    return uiControlManager.dispatchKeyEvent(event);
                }
                colLeft = (colLeft == 0) ? -1 : colLeft;
            }
	        // BACK key-up in the grid goes to the manager rather than the list.
	        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) return uiControlManager.dispatchKeyEvent(event);
            final int dpadKey = event.getKeyCode();
            // OK on a tile is fed to recentHold: key-down remembers the tile id, and the hold
            // decides between a replayed click and the mark dialog. When the hold does not consume
            // the key it reaches the grid.
            if ((dpadKey == KeyEvent.KEYCODE_DPAD_CENTER || dpadKey == KeyEvent.KEYCODE_ENTER) && recentHold != null) {
                Item checkedRecent = adapter == null ? null : adapter.getCheckedItem();
                if (checkedRecent != null || recentHold.isActive()) {
                    if (!recentHold.isActive() && event.getAction() == KeyEvent.ACTION_DOWN && checkedRecent != null) recentHoldItemKey = checkedRecent.getId();
                    if (recentHold.onKeyEvent(event)) return true;
                }
            }
            return returnDKE(event);
        }

        return false;
    }

    /** Разовое меню действий по удержанию кадра рекенда: отметить как просмотренное / вернуть в непросмотренное. */
    public void showMarkDlg(Item item) {
        // Folders of a nested catalog carry no watch mark. Provider items need a numeric id, so a
        // 0 from getValidIntFromString stops here; nested items go on because applyNestedMark keys
        // their marks by string id.
        FragmentActivity act = getActivity();
	    if (act == null || item == null || adapter == null) return;
	    boolean nested = nestedActive() && item instanceof NestedCatalogItem;
	    if (nested && ((NestedCatalogItem) item).isFolder()) return;
	    int id = Utils.getValidIntFromString(item.getId());
	    if (id == 0 && !nested) {
		    L.log(LIBRARY_TAG,
				    "showMarkDlg(): Error! : id = 0 <- " + item.getId() + " : -> return",
				    LIBRARY_TAG, 4);
		    return;
	    }

        LibraryTileState state = adapter.getCheckedState();
        // The dialog gets the resume point and length of the cursor's recent record, or zeros when
        // there is none.
        RecentFilmItem checkedRecord = adapter.getCheckedRecord(); // позиция и длительность — для недосмотра в подменю
        long initialPosMs = checkedRecord == null
                ? 0L
                : RecentProgress.resumePosition(checkedRecord.getVideoTime(), checkedRecord.getDuration(), checkedRecord.getProgress());
        long durationMs = checkedRecord == null ? 0L : checkedRecord.getDuration();
	    L.log(LIBRARY_TAG, "showMarkDlg(): id = " + id + " : " + item.getName() + " : state = " + state, LIBRARY_TAG);
	    markItem = item;
	    recentMenuFlag = true;
        LibraryMarkDlgFragment.ILibraryMarkCallback cb = this::onMarkDlgResult;
        // The type label is serial or film, chosen by LibraryItemsAdapter.isSerial.
        LibraryMarkDlgFragment dlg = LibraryMarkDlgFragment.newInstance(id, item.getName(), getStringUI(LibraryItemsAdapter.isSerial(item) ? R.string.serial : R.string.film), state, initialPosMs, durationMs, cb);
        dlg.show(act.getSupportFragmentManager(), "LibraryMarkDlgFragment");
    }

    private void onMarkDlgResult(int id, int action) {
	    // Runs for every outcome: clears the menu flag and refocuses the grid. Action 0 changes
	    // nothing, 1 marks viewed, any other value marks not viewed.
	    recentMenuFlag = false;
	    if (recentHold != null) recentHold.cancel();
        if (itemsRv != null) itemsRv.requestFocus();
	    if (action == 0) return;
	    boolean viewed = action == 1;
        // Nested titles are marked in the nested history; then, as on the provider path, the marks
        // cache is dropped, recents reloaded and the panel redrawn.
        if (applyNestedMark(viewed)) {
            forgetEpisodeMarks();
            getRecentsData();
		    renderHint();
		    onCatalogCursor(adapter == null ? null : adapter.getCheckedItem());
            return;
        }
        if (id == 0) return;
	    L.log(LIBRARY_TAG, "onMarkDlgResult(): id = " + id + " : viewed = " + viewed, LIBRARY_TAG);
        // Marking viewed a title with no stored row creates one from markItem's fields, with zero
        // position and duration and the current locale. Every other case, including unmarking an
        // unknown title, goes to markRecentViewed.
        if (viewed && !Project.getProject().getDBManager().isRecentItemKnown(id)) {
            String title = markItem == null ? "" : markItem.getName();
            String url = markItem == null ? "" : markItem.getUrl();
            String poster = markItem == null ? "" : markItem.getPoster();
            String info = markItem == null ? "" : markItem.getLength();
            String age = markItem == null ? "" : markItem.getAgeMpaa();
		    L.log(LIBRARY_TAG, "onMarkDlgResult(): записи нет : завожу строку : " + title, LIBRARY_TAG);
            Project.getProject().getDBManager().saveRecentItem(
                    id,
                    title,
                    url,
                    poster,
                    "",
                    info,
                    0,
                    0,
                    0L,
                    0f,
			    1, age, locale, 0L);
        } else {
            Project.getProject().getDBManager().markRecentViewed(id, viewed);
        }
        // Обновляем рекенд, чтобы отметка отразилась сразу.
	    forgetEpisodeMarks();
	    getRecentsData();
	    renderHint();
	    onCatalogCursor(adapter == null ? null : adapter.getCheckedItem());
    }

    /**
     * Hands the key to the grid; false once its view is gone.
     */
    private boolean returnDKE(KeyEvent keyEvent) {
        if (itemsRv != null) {
            return itemsRv.dispatchKeyEvent(keyEvent);
        } else {
            return false;
        }
    }

    /** Превратить удержание в короткое нажатие для того же кадра рекенда. */
    private void dispatchRecentTap() {
        // Replays a short OK as a real key-down and key-up on the grid, but only while the grid is
        // active and the cursor is still on the tile the hold started on.
        if (itemsRv == null || activeUI != ITEMS_UI) return;
        Item checkedRecent = adapter == null ? null : adapter.getCheckedItem();
        if (checkedRecent == null || recentHoldItemKey == null || !recentHoldItemKey.equals(checkedRecent.getId())) return;
        long time1 = SystemClock.uptimeMillis();
        itemsRv.dispatchKeyEvent(new KeyEvent(time1, time1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        itemsRv.dispatchKeyEvent(new KeyEvent(time1, time1, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
    }

    private void openCheckedRecentMenu() {
        // Same guard as dispatchRecentTap, then opens the mark dialog for that tile.
        if (adapter == null || activeUI != ITEMS_UI) return;
        Item checkedRecent = adapter.getCheckedItem();
        if (checkedRecent == null || recentHoldItemKey == null || !recentHoldItemKey.equals(checkedRecent.getId())) return;
        showMarkDlg(checkedRecent);
    }

    private void backToDataAfterSearch () {
        // Leaves search results: clears the query, then either returns to the home category or
        // redraws currentItems.
        searchDataFlag = false;
        searchStr = "";
        searchEt.setText("");
	    if (recentHold != null) recentHold.cancel();
	    recentMenuFlag = false;

        if (currentCategoryName.contentEquals("category_to_main")) {
		    L.log(LIBRARY_TAG, "backToDataAfterSearch(): " + currentCategoryName + " : -> showHomeData()", LIBRARY_TAG, 4);
            showHomeData();
        } else {
		    L.log(LIBRARY_TAG, "backToDataAfterSearch(): " + currentCategoryName + " : -> displayData()", LIBRARY_TAG, 4);
            displayData(currentItems, false);
        }
    }

    private void showHomeData() {
	    // Only the categories column is redrawn; the grid keeps its items until a content request
	    // replaces them.
	    L.log(LIBRARY_TAG, "showHomeData()", LIBRARY_TAG, 4);

        searchDataFlag = false;
        searchStr = "";
        if (searchEt != null) searchEt.setText("");

        currentCategoryName = "category_to_main";
        displayDataCategories(false);
    }

    private void setItemsUI(boolean status) {
        // Gaining focus hides the scrim and the section menu. Coming back from the episodes page,
        // film or episode details, it restores the details layout, then the preview list if the
        // page was full-screen, and clears the focus flag of both episode lists.
        if (status) {
            setPanelScrimVisible(false);
            if (sectionMenuV != null && sectionMenuV.isOpen()) sectionMenuV.hideNow();
            if (activeUI == EPISODES_UI || activeUI == EPISODE_DETAILS_UI || activeUI == FILM_DETAILS_UI || activeUI == SEASONS_UI) {
	            boolean wasEpisodes = episodesLayout;
                hideEpisodeDetails();
                applyPanelSlots(false);
                if (wasEpisodes) restoreEpisodesPreview();
                if (episodesAdapter != null) {
                    episodesAdapter.setFocusedHere(false);
                    episodesAdapter.notifyDataSetChanged();
                }
                if (seasonsAdapter != null) {
                    seasonsAdapter.setFocusedHere(false);
                    seasonsAdapter.notifyDataSetChanged();
                }
            }
            setActiveUI(ITEMS_UI);
            setAdapterActiveUI();
            if (itemsRv != null) itemsRv.requestFocus();
        } else {
            itemsRv.clearFocus();
        }
    }

    private void setAdapterActiveUI() {
	    // The adapter draws its focus state from activeUI, so it is told and fully redrawn.
	    if (adapter == null) return;
        adapter.setActiveUI(activeUI);
        adapter.notifyDataSetChanged();
    }

    private void setCategoriesUI(boolean status) {
        // Does nothing until the categories views are bound. Gaining focus stops any grid scroll,
        // leaves the full-screen episodes page if open and focuses the list; losing focus also
        // cancels a pending hover apply.
        if (categoriesV == null || categoriesRv == null) return;
        if (status) {
            if (sectionMenuV != null && sectionMenuV.isOpen()) sectionMenuV.hideNow();
            itemsRv.stop();
            setActiveUI(CATEGORIES_UI);
            setAdapterActiveUI();
            if (episodesLayout) {
                applyPanelSlots(false);
                restoreEpisodesPreview();
            }
            if (categoriesRv != null) {
                categoriesRv.setVisibility(View.VISIBLE);
                categoriesRv.requestFocus();
            }
        } else {
            cancelCategoryApply();
            categoriesRv.clearFocus();
        }
    }

    private void setPanelScrimVisible(boolean visible) {
        if (panelScrimV == null) return;
        panelScrimV.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAnyPlayer2ThemeChanged() {
        // Posted to the view's queue; skipped when there is no view.
        View v = getView();
        if (v != null) v.post(this::applyLibrarySurfaceTransparency);
    }

    private void applyLibrarySurfaceTransparency() {
        // The outer plate uses the panel colour only when LivePanelSurfacePolicy says so,
        // otherwise the solid surface colour. Every inner panel gets the panel colour and the same
        // corner radius, and outlines follow the policy.
        int surface = Utils.getColor(R.color.anyplayer2_surface_1);
        float rounding = getResources().getDimensionPixelSize(R.dimen.anyplayer2_radius_panel);
        if (itemsRv != null) itemsRv.setBackgroundColor(Color.TRANSPARENT);
        int plate = LivePanelSurfacePolicy.plateUsesPanelTransparency() ? AnyPlayer2Theme.panelColor(surface) : surface;
        int panel = AnyPlayer2Theme.panelColor(surface);
        setLibraryPanelBackground(libraryPlateV, plate, rounding, LivePanelSurfacePolicy.plateHasOutline());
        setLibraryPanelBackground(categoriesV, panel, rounding, LivePanelSurfacePolicy.panelHasOutline());
        setLibraryPanelBackground(catalogSlotFl, panel, rounding, LivePanelSurfacePolicy.panelHasOutline());
        setLibraryPanelBackground(filtersPanelCl, panel, rounding, LivePanelSurfacePolicy.panelHasOutline());
        setLibraryPanelBackground(libPanelLl, panel, rounding, LivePanelSurfacePolicy.panelHasOutline());
        setLibraryPanelBackground(libEpisodeSlotLl, panel, rounding, LivePanelSurfacePolicy.panelHasOutline());
        setLibraryPanelBackground(librarySeasonsSlotFl, panel, rounding, LivePanelSurfacePolicy.panelHasOutline());
    }

    private void setLibraryPanelBackground(View view, int color, float radius, boolean stroke) {
        // Each call builds a new GradientDrawable, so panels do not share one drawable; the
        // outline is 1 dp wide.
        if (view == null) return;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (stroke) drawable.setStroke(Math.round(Utils.dpToPixels(1)), Utils.getColor(R.color.anyplayer2_outline_subtle));
        view.setBackground(drawable);
    }

    /**
     * Switches the panel between the details layout and the episodes page:
     * slot visibility, widths and gaps, and the episodes page header.
     */
    private void applyPanelSlots(boolean episodes) {
        episodesLayout = episodes;
        // The season rail shows only in the episodes layout and only for more than one season. In
        // the details layout the panel has a fixed width and gap; on the episodes page it takes
        // the remaining width, with a gap only when the rail is shown, and the episode slot
        // switches to the details width.
        int seasons = episodes ? seasonCountFor(shownDetails) : 0;
        boolean multiSeason = seasons > 1;
        if (categoriesSlotFl != null) categoriesSlotFl.setVisibility(episodes ? View.GONE : View.VISIBLE);
        if (catalogSlotFl != null) catalogSlotFl.setVisibility(episodes ? View.GONE : View.VISIBLE);

        if (librarySeasonsSlotFl != null) {
            librarySeasonsSlotFl.setVisibility(multiSeason ? View.VISIBLE : View.GONE);
        }
        if (episodesPageHeaderLl != null) {
            episodesPageHeaderLl.setVisibility(episodes ? View.VISIBLE : View.GONE);
        }
        if (episodesPageEyebrowTv != null) {
            episodesPageEyebrowTv.setText(
                    episodes && panelItem != null ? Utils.orEmpty(panelItem.getName()) : "");
        }
        applyEpisodesPageHeaderLocale();
        if (detailsHeaderInc != null) {
            detailsHeaderInc.setVisibility(episodes ? View.GONE : View.VISIBLE);
        }
        setSlotFlexWidth(libPanelLl, episodes, R.dimen.anyplayer2_library_details_w);
        setSlotMarginStart(libPanelLl, episodes
                ? (multiSeason ? R.dimen.niceplayer_library_episodes_page_col_gap : R.dimen.zero)
                : R.dimen.anyplayer2_library_details_gap);
        setSlotWidth(libEpisodeSlotLl, !episodes
                ? R.dimen.anyplayer2_library_episode_details_w
                : R.dimen.anyplayer2_library_details_w);
        setSlotMarginStart(libEpisodeSlotLl, !episodes
                ? R.dimen.anyplayer2_library_episode_gap
                : R.dimen.niceplayer_library_episodes_page_col_gap);
        if (categoriesV != null) {
            categoriesV.setVisibility(episodes ? View.GONE : View.VISIBLE);
        }
        if (categoriesRail != null) {
            // The rail stays hidden in both layouts.
            categoriesRail.setVisibility(View.GONE);
        }
        // Grid columns depend on episodesLayout, so the grid may need rebuilding after each
        // switch.
        refreshTileColumnsIfNeeded();
    }

    private void applyEpisodesPageHeaderLocale() {
        // Called on every layout switch and language change so the page title and font follow the
        // current language.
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

    private int seasonCountFor(LibraryTitleDetails d) {
        // A missing season list counts as zero seasons.
        if (d == null || d.seasons == null) {
            return 0;
        }
        return d.seasons.size();
    }

    private void setSlotFlexWidth(View slot, boolean episodes, @DimenRes int panelW) {
        // Only LinearLayout children can flex: on the episodes page width 0 with weight 1 fills
        // the row; otherwise the fixed width comes back with weight 0.
        if (slot == null) return;
        ViewGroup.LayoutParams raw = slot.getLayoutParams();
        if (!(raw instanceof LinearLayout.LayoutParams)) return;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) raw;
        if (episodes) {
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
        // Only the tile mode (1) has columns to rebuild. Both cursors are remapped before
        // initLibraryAdapter, because the old adapter's cols() supplies the old column count.
        if (adapter == null || itemsRv == null) return;
        if (adapter.mode() != 1) return;
        int want = currentGridColumns();
        if (adapter.cols() == want) return;
        int total = currentItems == null ? 0 : currentItems.size();
        LibraryCatalogPosition.Cursor southCell =
                LibraryCatalogPosition.remap(checkedRow, checkedCol, adapter.cols(), want, total);
        LibraryCatalogPosition.Cursor focusCell =
                LibraryCatalogPosition.remap(selectedRow, selectedCol, adapter.cols(), want, total);
        checkedRow = southCell.getRow();
        checkedCol = southCell.getCol();
        selectedRow = focusCell.getRow();
        selectedCol = focusCell.getCol();
        initLibraryAdapter();
        displayData(currentItems, false);
    }

    private void setSlotWidth(View slot, @DimenRes int widthDp) {
        if (slot == null) return;
        ViewGroup.LayoutParams lp = slot.getLayoutParams();
        // Layout is requested only when the width actually changes.
        int w = getResources().getDimensionPixelSize(widthDp);
        if (lp != null && lp.width != w) {
            lp.width = w;
            slot.setLayoutParams(lp);
        }
    }

    private void setSlotMarginStart(View slot, @DimenRes int marginDp) {
        // Parameters without margins are left alone, and an unchanged margin triggers no layout.
        if (slot == null) return;
        ViewGroup.LayoutParams lp = slot.getLayoutParams();
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
        int m = getResources().getDimensionPixelSize(marginDp);
        if (mlp.getMarginStart() == m) return;
        mlp.setMarginStart(m);
        slot.setLayoutParams(mlp);
    }

    /**
     * Binds the left/right labels of each block header include, renders the titles small,
     * sets the categories title and clears the details and episode headers.
     */
    private void bindBlockHeaders() {
        // The header labels are looked up on each call, so a language change relabels the same
        // views.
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
        // Details and episode headers start empty; onCatalogCursor and showEpisodeDetails fill
        // them.
        setHeader(detailsHeaderLeftTv, detailsHeaderRightTv, "", "");
        setHeader(episodeHeaderLeftTv, episodeHeaderRightTv, "", "");
    }

    private TextView headerCell(View headerInc, @IdRes int id) {
        // Null when the include is missing, which setHeader then skips.
        return headerInc == null ? null : (TextView) headerInc.findViewById(id);
    }

    private void setSmallHeader(View headerInc) {
        if (headerInc == null) return;
        LiveBlockHeader.setSmallTitle(headerInc, true);
    }

    private void setHeader(TextView left, TextView right, String leftText, String rightText) {
        if (left != null) {
            left.setText(leftText == null ? "" : leftText);
        }
        if (right != null) {
            right.setText(rightText == null ? "" : rightText);
        }
    }

    private String headerPosition(int current, int total) {
        // Formats a 1-based position clamped to the total. Examples: current 4 of 10 gives 5;
        // current -1 gives 1; current 12 gives 10; a total of 0 gives an empty string.
        if (total <= 0) {
            return "";
        }
        int visible = Math.min(Math.max(current, 0) + 1, total);
        return String.format(getStringUI(R.string.anyplayer2_live_header_position), visible, total);
    }

    /** Switch the sidebar UI and re-render its hint cells. */
    private void setActiveUI(int ui) {
        // Every activeUI change redraws the hint. The empty card is redrawn too, because its clear
        // pill looks focused only in ITEMS_UI.
        activeUI = ui;
        renderHint();
        if (isEmptyCatalogShown()) {
            renderEmptyCatalog();
        }
    }

    @Override
    public void setRemoteHintSuppressed(boolean suppressed) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout.
        if (hintBar == null) return;
        hintBar.setVisibility(suppressed ? View.INVISIBLE : View.VISIBLE);
    }

    /** Renders the hint cells for the active UI; key cells dispatch the matching remote key. */
    private void renderHint() {
        // Each activeUI has its own hint set; ITEMS_UI and any unlisted value use the catalog
        // hint. The section menu hint starts at a different margin.
        if (hintBar == null) return;
        switch (activeUI) {
            case CATEGORIES_UI:
                renderCategoriesHint();
                break;
            case FILTERS_UI:
                renderFiltersHint();
                break;
            case SEARCH_UI:
                renderSearchHint();
                break;
            case SECTION_MENU_UI:
                hintBar.render(
                        hint(R.string.anyplayer2_library_hint_nav_column, null),
                        hint(R.string.anyplayer2_library_hint_ok_open, hintKey(KeyEvent.KEYCODE_DPAD_CENTER)),
                        hint(R.string.anyplayer2_library_hint_back_close, this::consumeSystemBack));
                break;
            case EPISODES_UI:
                hintBar.render(
                        hint(R.string.anyplayer2_library_hint_nav_episode, null),
                        hint(R.string.anyplayer2_library_hint_ok_watch, hintKey(KeyEvent.KEYCODE_DPAD_CENTER)),
                        hint(canEnterSeasons()
                                ? R.string.niceplayer_library_hint_left_seasons
                                : R.string.anyplayer2_library_hint_left_titles,
                                hintKey(KeyEvent.KEYCODE_DPAD_LEFT)),
                        hint(R.string.anyplayer2_library_hint_back_close, this::consumeSystemBack));
                break;
            case EPISODE_DETAILS_UI:
                hintBar.render(
                        hint(R.string.anyplayer2_library_hint_nav_episode, null),
                        hint(R.string.anyplayer2_library_hint_ok_watch, hintKey(KeyEvent.KEYCODE_DPAD_CENTER)),
                        hint(R.string.niceplayer_library_hint_left_episodes, hintKey(KeyEvent.KEYCODE_DPAD_LEFT)),
                        hint(R.string.anyplayer2_library_hint_back_close, this::consumeSystemBack));
                break;
            case LIBRARY_ERROR_UI:
                hintBar.render(
                        hint(R.string.anyplayer2_library_hint_nav_buttons, null),
                        hint(R.string.anyplayer2_library_hint_ok_confirm, hintKey(KeyEvent.KEYCODE_DPAD_CENTER)));
                break;
            case SEASONS_UI:
                hintBar.render(
                        hint(R.string.niceplayer_library_hint_nav_season, null),
                        hint(R.string.niceplayer_library_hint_right_episodes, hintKey(KeyEvent.KEYCODE_DPAD_RIGHT)),
                        hint(R.string.anyplayer2_library_hint_back_close, this::consumeSystemBack));
                break;
            default:
                renderCatalogHint();
                break;
        }
        setHintStart(activeUI == SECTION_MENU_UI ? R.dimen.anyplayer2_library_hint_layer_start : R.dimen.anyplayer2_library_hint_start);
    }

    private void renderSearchHint() {
        // In the language list the hints become apply and close; elsewhere the language hint opens
        // the list directly.
        if (searchZone == SEARCH_ZONE_LANGUAGES) {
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
        // Mode 4 is the sort list: OK only marks a value, and back applies the choice instead of
        // just closing.
        final boolean sortList = filterMode == SORT_FILTERS_MODE;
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
        // The OK label depends on the checked row: the clear row, one of the filter rows, or an
        // ordinary category.
        int okLabel = R.string.anyplayer2_library_hint_ok_show;
        String item = categoriesAdapter == null ? null : categoriesAdapter.checkedTitle();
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
        // An empty catalog offers clear-filters only when filters are set. Otherwise
        // LibraryCatalogHint picks segments from the tile state, the view mode, whether RIGHT
        // opens anything and whether the item is a nested folder.
        final boolean emptyCatalog = isEmptyCatalogShown();
        if (emptyCatalog) {
            List<RemoteHintBar.Segment> segs = new ArrayList<>();
            if (hasActiveFilters()) {
                segs.add(hint(R.string.anyplayer2_library_hint_ok_clear_filters, this::clearFiltersAndReload));
            }
            segs.add(hint(R.string.anyplayer2_library_hint_left_categories, hintKey(KeyEvent.KEYCODE_DPAD_LEFT)));
            segs.add(hint(R.string.anyplayer2_library_hint_back_live, this::consumeSystemBack));
            hintBar.render(segs);
            return;
        }
        // Without an adapter the tile mode is assumed.
        final boolean tiled = adapter == null || adapter.mode() == 1;
        LibraryTileState state = adapter == null
                ? LibraryTileState.of(false, false, 0L)
                : adapter.getCheckedState();
        List<RemoteHintBar.Segment> segs = new ArrayList<>();
        Item item = adapter == null ? null : adapter.getCheckedItem();

        boolean segFolder = item instanceof NestedCatalogItem && ((NestedCatalogItem) item).isFolder();
        for (LibraryCatalogHint.Segment s : LibraryCatalogHint.segments(
                state, tiled, rightOpensSomething(), segFolder)) {
            segs.add(hintSegment(s));
        }
        hintBar.render(segs);
    }

    private RemoteHintBar.Segment hintSegment(LibraryCatalogHint.Segment s) {
        // Maps each LibraryCatalogHint segment to its label and action; anything unlisted shows
        // the grid navigation label with no action.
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
            default:
                return hint(R.string.anyplayer2_library_hint_nav_grid, null);
        }
    }

    private RemoteHintBar.Segment hint(@StringRes int label, @Nullable Runnable action) {
        // A null action gives a label-only segment.
        return new RemoteHintBar.Segment(getStringUI(label), action);
    }

    /** Dispatch a real key event so the click behaves exactly like pressing that key. */
    private Runnable hintKey(final int key) {
        // Goes through this fragment's dispatchKeyEvent, so a hint click follows the same routing
        // as the real key.
        return () -> {
            long now = SystemClock.uptimeMillis();
            dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0));
            dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, key, 0));
        };
    }

    private void openHintRecentMenu() {
        // The hint opens the same dialog as a long hold, without waiting.
        if (adapter == null) return;
        showMarkDlg(adapter.getCheckedItem());
    }

    private boolean hasActiveFilters() {
        // Nested catalogs have no provider filters, so nothing counts as active there. Otherwise
        // any stored year, genre or language, or a sorting choice, counts.
        if (nestedActive()) {
            return false;
        }
        return (yearsList != null && !yearsList.isEmpty())
                || (genresList != null && !genresList.isEmpty())
                || (languagesList != null && !languagesList.isEmpty())
                || sortingItem != null;
    }

    private void clearFiltersAndReload() {
        // Resets the home-return time, hides the empty card, clears every filter and requests
        // content again.
        Utils.putLongPref("library_start_from_main_time", 0L);
        showProgress(true);
        setEmptyCatalog(false);
        clearFilters();
        getContentData();
    }

    private void setHintStart(@DimenRes int marginDp) {
        // Assumes the bar's parameters carry margins; the margin is written only when it differs.
        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams) hintBar.getLayoutParams();
        int m = getResources().getDimensionPixelSize(marginDp);
        if (lp != null && lp.getMarginStart() != m) {
            lp.setMarginStart(m);
            hintBar.setLayoutParams(lp);
        }
    }

    private void setEmptyCatalog(boolean show) {
        // Showing the card also redraws its texts, which depend on the search and filter state.
        if (nothingFoundCl == null) return;
        nothingFoundCl.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            renderEmptyCatalog();
        }
    }

    private boolean isEmptyCatalogShown() {
        return nothingFoundCl != null && nothingFoundCl.getVisibility() == View.VISIBLE;
    }


  private void renderEmptyCatalog()
  {
    // Three texts: a nested page made only of folders asks to open a category, search shows its
    // own empty text, and the plain catalog shows the empty title with advice and a clear button.
    // Advice shows only when years and genres are both set; the clear pill when any filter is.
    if (nestedFolderLevel() && !searchMode)
    {
      if (nothingFoundTv != null)
        nothingFoundTv.setText(getStringUI(R.string.anyplayer2_library_open_category));
      if (nothingFoundAdviceTv != null)
        nothingFoundAdviceTv.setVisibility(View.GONE);
      if (nothingFoundClearBtnCl != null)
        nothingFoundClearBtnCl.setVisibility(View.GONE);
      return;
    }

    if (searchMode)
    {
      if (nothingFoundTv != null)
        nothingFoundTv.setText(getStringUI(R.string.anyplayer2_library_search_empty));
      if (nothingFoundAdviceTv != null)
        nothingFoundAdviceTv.setVisibility(View.GONE);
      if (nothingFoundClearBtnCl != null)
        nothingFoundClearBtnCl.setVisibility(View.GONE);
      return;
    }

    if (nothingFoundTv != null)
      nothingFoundTv.setText(getStringUI(R.string.anyplayer2_library_empty_title));

    boolean showAdvice = (yearsList != null && !yearsList.isEmpty())
                      && (genresList != null && !genresList.isEmpty());

    if (nothingFoundAdviceTv != null)
    {
      nothingFoundAdviceTv.setVisibility(showAdvice ? View.VISIBLE : View.GONE);
      if (showAdvice)
        nothingFoundAdviceTv.setText(emptyCatalogAdvice());
    }

    boolean showClear = hasActiveFilters();
    if (nothingFoundClearBtnCl == null)
      return;
    nothingFoundClearBtnCl.setVisibility(showClear ? View.VISIBLE : View.GONE);
    renderPillButton(nothingFoundClearBtnCl, nothingFoundClearTv, activeUI == ITEMS_UI);
  }


  private String emptyCatalogAdvice()
  {
    String cat = catalogCategoryUI();
    String advice = getStringUI(R.string.anyplayer2_library_empty_advice);
    if (isEmpty(cat))
      return advice;

    List<String> parts = new ArrayList<>();
    addFact(parts, getGenresCategoryUI());
    addFact(parts, getYearsCategoryUI());
    addFact(parts, getLibraryLanguagesCategoryUI());
    if (parts.isEmpty())
      return advice;

    String reason = getStringUI(R.string.anyplayer2_library_empty_reason, cat, TextUtils.join(" \u00b7 ", parts));

    return reason + " " + advice;
  }


  private void renderPillButton(View root, TextView label, boolean focused)
  {
    if (root == null)
      return;
    root.setBackground(focused
                       ? AnyPlayer2Focus.fill(root.getContext(), 11f, AnyPlayer2Theme.accent())
                       : AnyPlayer2Focus.fill(root.getContext(), 11f, 0, getColor(R.color.anyplayer2_outline), 2f));
    AnyPlayer2Motion.focusScale(root, focused, 1.02f);
    if (label == null)
      return;
    label.setTextColor(focused ? AnyPlayer2Theme.onAccent()
                               : getColor(R.color.anyplayer2_text_primary));
  }


  private void renderCategoriesHeader()
  {
    // Shows the 1-based checked row over the row count.
    if (categoriesHeaderRightTv == null || categoriesAdapter == null) return;
    categoriesHeaderRightTv.setText(headerPosition(categoriesAdapter.getCheckedPos(), categoriesAdapter.getItemCount()));
  }


  private void renderCatalogHeader()
  {
    if (catalogHeaderLeftTv == null || catalogHeaderRightTv == null)
      return;

    if (!searchMode && nestedActive() && nestedNav.getPage() != null)
    {
      catalogHeaderLeftTv.setText(nestedNav.getPage().getCatalog().getTitle());
      catalogHeaderRightTv.setText(adapter != null && adapter.loadedCount() != 0 ? headerPosition(adapter.checkedIndex(), adapter.loadedCount()) : "0");
      return;
    }

    if (searchMode)
    {
      catalogHeaderLeftTv.setText(getStringUI(R.string.anyplayer2_library_search_found));
      catalogHeaderRightTv.setText(adapter != null && adapter.loadedCount() != 0 ? headerPosition(adapter.checkedIndex(), adapter.loadedCount()) : "0");
      return;
    }

    List<String> leftParts = new ArrayList<>();
    addFact(leftParts, getGenresCategoryUI());
    addFact(leftParts, getYearsCategoryUI());
    String filterPart = TextUtils.join(" \u00b7 ", leftParts).toUpperCase(AnyPlayer2Locale.current());
    String categoryPart = catalogCategoryUI();
    String path = isEmpty(filterPart) ? categoryPart : (isEmpty(categoryPart) ? filterPart : filterPart + " \u00b7 " + categoryPart);
    catalogHeaderLeftTv.setText(path);

    if (adapter == null)
    {
      catalogHeaderRightTv.setText("");
      return;
    }
    catalogHeaderRightTv.setText(adapter.loadedCount() != 0 ? headerPosition(adapter.checkedIndex(), adapter.loadedCount()) : "0");
  }


  private String catalogCategoryUI()
  {
    String name = (categoryItem == null) ? currentCategoryName : categoryItem.getName();
    if (isEmpty(name))
      return "";
    if (name.contentEquals("category_to_main"))
      return getStringUI(R.string.category_to_main);
    return isServiceCategoryName(name) ? "" : name;
  }


  private static boolean isServiceCategoryName(String name)
  {
    return name.contentEquals("library_filters_group")
        || name.contentEquals("years_filter")
        || name.contentEquals("genres_filter")
        || name.contentEquals("languages_filter")
        || name.contentEquals("sorting_filter")
        || name.contentEquals("clear_filters")
        || name.contentEquals("clear_age_limit");
  }


  private void renderFiltersHeader()
  {
    if (filtersHeaderRightTv == null || filtersAdapter == null)
      return;
    filtersHeaderRightTv.setText(headerPosition(filtersAdapter.getCheckedPos(), filtersAdapter.getItemCount()));
  }


  private void openSectionMenu()
  {
    if (sectionMenuV == null || activeUI == SECTION_MENU_UI)
      return;
    setActiveUI(SECTION_MENU_UI);
    sectionMenuV.setOwnerDrawsHint(true);
    sectionMenuV.open(sectionMenuItems(), sectionMenuFooter());
  }


  private List<SectionMenuView.Footer> sectionMenuFooter()
  {
    // The footer shows what is open and which view mode is set.
    List<SectionMenuView.Footer> footer = new ArrayList<>();
    footer.add(new SectionMenuView.Footer(getStringUI(R.string.anyplayer2_library_section_open),
        sectionMenuOpenValue()));
    footer.add(new SectionMenuView.Footer(getStringUI(R.string.anyplayer2_library_section_view),
        getStringUI(LibraryView.mode() == 1
            ? R.string.anyplayer2_libview_mode_tiles
            : R.string.anyplayer2_libview_mode_list)));
    return footer;
  }


  private String sectionMenuOpenValue()
  {
    List<String> parts = new ArrayList<>();
    if (searchMode)
      addFact(parts, getStringUI(R.string.anyplayer2_library_search_found));
    else
    {
      addFact(parts, catalogCategoryUI());
      addFact(parts, getGenresCategoryUI());
    }
    return LibrarySectionFooter.openValue(parts, adapter == null ? 0 : adapter.loadedCount());
  }


  private void closeSectionMenu()
  {
    closeSectionMenu(null);
  }

  private void closeSectionMenu(Runnable after)
  {
    if (sectionMenuV == null)
    {
      if (after != null)
        after.run();
      return;
    }
    setActiveUI(CATEGORIES_UI);
    sectionMenuV.close(() ->
    {
      if (after != null)
        after.run();
    });
  }


  private boolean onSectionMenuKey(KeyEvent event)
  {
    if (sectionMenuV == null)
      return false;
    if (event.getAction() != KeyEvent.ACTION_UP)
      return true;
    int keyCode = event.getKeyCode();
    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
      return handleBack();
    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
    {
      closeSectionMenu();
      return true;
    }
    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
      return true;
    sectionMenuV.onKeyUp(keyCode);
    return true;
  }


  private List<SectionMenuView.Item> sectionMenuItems()
  {
    List<SectionMenuView.Item> items = new ArrayList<>();
    for (LibrarySections.Item item : LibrarySections.items(ExitLock.isEnabled(), ExitLock.hasPassword()))
      items.add(new SectionMenuView.Item(getStringUI(item.titleRes), sectionMenuAction(item.id), item.enabled));
    return items;
  }


  private Runnable sectionMenuAction(LibrarySections.Id id)
  {
    switch (id)
    {
      case SEARCH:
        return this::openSearchFromMenu;
      case LIVE:
        return this::openLiveFromMenu;
      case SETTINGS:
        return this::openSettingsFromMenu;
      default:
        return this::exitFromMenu;
    }
  }


  private void exitFromMenu()
  {
    exitAppFromSections();
  }


  private void openLiveFromMenu()
  {
    sectionMenuV.hideNow();
    setActiveUI(ITEMS_UI);
    goToLiveTv();
  }


  private void openSearchFromMenu()
  {
    closeSectionMenu(this::openLibrarySearch);
  }


  private boolean onRemoteKey(KeyEvent event)
  {
    RemoteKeyPolicy.Action action = RemoteKeyPolicy.actionOf(RemoteKeyPolicy.Mode.LIBRARY, event.getKeyCode());
    if (action != RemoteKeyPolicy.Action.LIVE
        && action != RemoteKeyPolicy.Action.SETTINGS
        && action != RemoteKeyPolicy.Action.PAGE_UP
        && action != RemoteKeyPolicy.Action.PAGE_DOWN)
      return false;
    if (event.getAction() != KeyEvent.ACTION_UP)
      return true;
    L.log("Library", "onRemoteKey(): LIBRARY : " + action, "Library");
    if (action == RemoteKeyPolicy.Action.SETTINGS)
    {
      openSettingsFromMenu();
      return true;
    }
    if (action == RemoteKeyPolicy.Action.LIVE)
    {
      goToLiveTv();
      return true;
    }
    FastRecyclerView rv = pagedList();
    if (rv != null)
      rv.pageStep(action == RemoteKeyPolicy.Action.PAGE_DOWN);
    return true;
  }


  private FastRecyclerView pagedList()
  {
    if (activeUI == CATEGORIES_UI)
      return categoriesRv;
    if (activeUI == EPISODES_UI)
      return libEpisodesRv;
    if (activeUI == SEASONS_UI)
      return librarySeasonsRv;
    return itemsRv;
  }


  private void goToLiveTv()
  {
    FragmentActivity act = getActivity();
    if (!(act instanceof MainActivity))
      return;

    MainActivity main = (MainActivity) act;
    if (main.openLiveTv(LiveEntry.Entry.SECTION_MENU_LIVE, true))
      return;
    L.log("Library", "goToLiveTv(): Error! : no allowed channel : -> openRootScreen()", "Library", 4);
    main.openRootScreen();
  }


  private void openSettingsFromMenu()
  {
    FragmentActivity act = getActivity();
    if (SettingsLock.needsCode() && act != null)
    {
      closeSectionMenu(() ->
      {
        if (!isAdded())
        {
          return;
        }
        AnyPlayer2PinDlgFragment.IPasswordDlgFragment pinReady =
            (chId, text) ->
            {
              if (Utils.isEmpty(text))
              {
                return;
              }
              Project.getProject().getDBManager().setPasswordMainTime();
              openSettingsDestination();
            };
        AnyPlayer2PinDlgFragment
            .newInstanceVerifyMain(0, "", "Library", pinReady)
            .show(act.getSupportFragmentManager(), "PasswordDlgFragment");
      });
      return;
    }
    closeSectionMenu(this::openSettingsDestination);
  }


  private void openSettingsDestination()
  {
    FragmentActivity act = getActivity();
    if (act == null)
      return;
    SettingsEntryLayers.openOnEmptyScreen(
        this::closeLayersBeforeSettings,
        () ->
        {
          if (act instanceof MainActivity && ((MainActivity) act).openSettingsDrawer())
            return;
          L.log("Library", "openSettingsDestination(): Error! : settings drawer unavailable", "Library", 4);
        });
  }


  private void closeLayersBeforeSettings()
  {
    hideFilters();
    closeLibrarySearch();
    setPanelScrimVisible(false);
  }


  private void activateLeftHiddenMenuHint()
  {
    if (hiddenMenuChevronDestination() != HiddenMenuChevronPolicy.Destination.CATEGORIES
      || uiControlManager == null)
      return;
    uiControlManager.moveFocusTo(2);
  }


  public static HiddenMenuChevronPolicy.Destination hiddenMenuChevronDestination()
  {
    return HiddenMenuChevronPolicy.libraryDestination();
  }


  private void setFiltersUI(boolean isVisible)
  {
    if (isVisible && nestedActive())
      return; // Filters are not shown while a nested catalog is open.

    if (isVisible)
    {
      setActiveUI(FILTERS_UI);

      setAdapterActiveUI();

      if (filtersRv != null)
        filtersRv.requestFocus();
    }
    else
    if (filterMode != LANGUAGE_FILTERS_MODE)
    {
      hideFilters();
    }
  }


  private void clearFilters()
  {
    if (categoriesAdapter == null)
      return;

    categoriesAdapter.clearFilters();
    filterDataFlag = false;
    clearSorting();
    clearYears();
    clearGenres();
    languagesList.clear();
    Utils.updateStringsList("languages_filter", languagesList);
    refreshFiltersSummary();
  }


  private void setLibraryErrorUI(boolean isVisible)
  {
    if (isVisible)
    {
      setActiveUI(LIBRARY_ERROR_UI);
      renderLibraryErrorButtons(true);
    }
    else
    {
      renderLibraryErrorButtons(false);
    }
  }


  private void renderLibraryErrorButtons(boolean focusSet)
  {
    renderPillButton(libraryErrorRetryBtnCl, libraryErrorRetryTv, focusSet && libraryErrorFocus == LIBRARY_ERROR_BTN_RETRY);
    renderPillButton(libraryErrorBackBtnCl, libraryErrorBackTv, focusSet && libraryErrorFocus == LIBRARY_ERROR_BTN_BACK);
  }


  private boolean moveLibraryErrorFocus(int keyCode)
  {
    int target = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? 0 : 1;
    if (target == libraryErrorFocus)
      return true;
    libraryErrorFocus = target;
    renderLibraryErrorButtons(true);
    return true;
  }


  private void hoverLibraryErrorButton(int focus)
  {
    if (uiControlManager != null)
      uiControlManager.moveFocusTo(9);
    if (libraryErrorFocus == focus)
      return;
    libraryErrorFocus = focus;
    renderLibraryErrorButtons(true);
  }


  private void runLibraryErrorButton()
  {
    if (libraryErrorFocus == LIBRARY_ERROR_BTN_BACK)
    {
      consumeSystemBack();
      return;
    }
    retryLibraryUnavailable();
  }


  private void showLibraryUnavailable()
  {
    showProgress(Boolean.FALSE);
    Activity act = getActivity();
    if (act == null)
    {
      return;
    }
    act.runOnUiThread(
        () ->
        {
          if (itemsRv != null)
          {
            itemsRv.setVisibility(View.GONE);
          }
          setEmptyCatalog(false);
          hideDetailsPanel();
          if (mainLl != null)
          {
            mainLl.setVisibility(View.GONE);
          }
          if (libraryErrorTitleTv != null)
          {
            libraryErrorTitleTv.setText(getStringUI(R.string.anyplayer2_library_unavailable_title));
          }
          if (libraryErrorHintTv != null)
          {
            libraryErrorHintTv.setText(getStringUI(nestedFailure == null
                ? R.string.anyplayer2_library_unavailable_hint : IptvCatalogErrorText.hintRes(nestedFailure)));
          }
          if (libraryErrorRetryTv != null)
          {
            libraryErrorRetryTv.setText(getStringUI(R.string.anyplayer2_library_unavailable_retry));
          }
          if (libraryErrorBackTv != null)
          {
            libraryErrorBackTv.setText(getStringUI(R.string.anyplayer2_library_unavailable_back));
          }
          libraryErrorFocus = LIBRARY_ERROR_BTN_RETRY;
          if (libraryErrorGroupCl != null)
          {
            libraryErrorGroupCl.setVisibility(View.VISIBLE);
          }

          setLibraryErrorUI(true);

          if (uiControlManager != null)
          {
            uiControlManager.setCurrentControl(9);
          }
        });
  }

    private void retryLibraryUnavailable() {
        // Clears the nested failure and begins a new generation so replies from before the retry
        // are dropped, restores the main layout with the grid focused, then starts over from
        // getStartData.
        L.log("Library", "retryLibraryUnavailable(): -> getStartData()", "Library");
        nestedFailure = null;
        libraryDataOwner.begin(PlaylistSource.libraryLink());
        if (libraryErrorGroupCl != null) libraryErrorGroupCl.setVisibility(View.GONE);
        if (mainLl != null) mainLl.setVisibility(View.VISIBLE);
        if (itemsRv != null) itemsRv.setVisibility(View.VISIBLE);
        setItemsUI(true);
        if (uiControlManager != null) uiControlManager.setCurrentControl(1);
        showProgress(true);
        getStartData();
    }

    private String currentUiLanguage() {
        // A missing or unsupported language code falls back to the first language of the table.
        String code = Project.getProject().getDBManager().getSettingsValue("app_language");
        return AnyPlayer2Languages.isSupported(code) ? code : AnyPlayer2Languages.at(0).code;
    }

    private void initSearchField() {
        // The system keyboard is disabled because typing goes through the drawn keyboard. The
        // field's back key closes the innermost search layer through handleBack; search and down
        // keys do nothing.
        if (searchEt == null) return;
        searchHold = new HoldRepeat(this::applySearchKey, this::openSearchDiacritics);
        searchEt.setSystemKeyboardAllowed(false);
        searchEt.setListener(new TVEditText.TVEditTextListener() {
            @Override public void onSearchKey() { }
            @Override public void onBackKey() {
                if (searchMode) handleBack();
            }
            @Override public void onDownKey() { }
        });
    }

    private void openLibrarySearch() {
        // Needs the field and the keyboard, and does nothing when search is already open. The
        // keyboard starts in the UI language, the current items are kept for closing, and the
        // results area starts empty with control 1 current.
        if (searchMode || searchEt == null || searchKbdKv == null) return;
        L.log("Library", "openLibrarySearch()", "Library");

        searchMode = true;
        searchZone = SEARCH_ZONE_KEYBOARD;
        searchStr = "";
        searchLang = currentUiLanguage();
        searchLangIndex = Math.max(AnyPlayer2Languages.indexOf(searchLang), 0);
        preSearchItems = currentItems;

        if (recentHold != null) recentHold.cancel();
        recentMenuFlag = false;

        searchEt.setSystemKeyboardAllowed(false);
        searchEt.setText("");
        searchEt.setSelection(0);

        buildSearchKeyboard();
        buildSearchLangRows();

        applySearchLayout(true);
        renderSearchChrome();

        setActiveUI(SEARCH_UI);
        if (uiControlManager != null) uiControlManager.setCurrentControl(1);
        setAdapterActiveUI();
        clearSearchCatalog();
        renderSearchFocus();
        searchEt.requestFocus();
    }

    private void closeLibrarySearch() {
        // Cancels the pending search, restores the layout and binds the pre-search items again
        // with the cursor on the first cell, since displayData is called with isStart.
        if (!searchMode) return;
        L.log("Library", "closeLibrarySearch()", "Library");

        cancelSearchTyping();
        hideSearchDiacritics();
        searchMode = false;
        searchZone = SEARCH_ZONE_KEYBOARD;
        searchStr = "";

        if (searchEt != null) {
            searchEt.setText("");
            searchEt.clearFocus();
        }

        applySearchLayout(false);
        setEmptyCatalog(false);
        if (itemsRv != null) itemsRv.setVisibility(View.VISIBLE);
        setItemsUI(true);
        if (uiControlManager != null) uiControlManager.setCurrentControl(1);
        categoryFlag = true;
        displayData(preSearchItems, true);
        preSearchItems = null;
        renderCatalogHeader();
    }

    private void applySearchLayout(boolean searchActive) {
        // Search shortens the catalog and details panels to the search panel height, shows the
        // field and keyboard and adds header spacing; closing reverts it all and hides the
        // language list.
        setSearchPanelHeight(catalogSlotFl, searchActive);
        setSearchPanelHeight(libPanelLl, searchActive);
        if (searchFieldFl != null)
            searchFieldFl.setVisibility(searchActive ? View.VISIBLE : View.GONE);
        if (searchFieldDividerV != null)
            searchFieldDividerV.setVisibility(searchActive ? View.VISIBLE : View.GONE);
        if (searchKbdLl != null)
            searchKbdLl.setVisibility(searchActive ? View.VISIBLE : View.GONE);
        if (!searchActive) setSearchLanguagesVisible(false);
        if (catalogHeaderInc != null)
            LiveBlockHeader.setSpacing(catalogHeaderInc,
                    searchActive ? 2 : 0);
        applyCatalogInsets();
    }

    private void setSearchPanelHeight(View panel, boolean searchActive) {
        // Height is fixed while searching and MATCH_PARENT otherwise; gravity TOP keeps the
        // shortened panel at the top.
        if (panel == null) return;
        android.view.ViewGroup.LayoutParams raw = panel.getLayoutParams();
        if (!(raw instanceof LinearLayout.LayoutParams)) return;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) raw;
        lp.height = searchActive
                ? getResources().getDimensionPixelSize(R.dimen.anyplayer2_library_search_panel_h)
                : ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = android.view.Gravity.TOP;
        panel.setLayoutParams(lp);
    }

    private void buildSearchKeyboard() {
        // Loads the keyboard pages for searchLang and puts focus on the first focusable key, or 0
        // when none is reported.
        if (searchKbdKv == null) return;
        searchKbdKv.setLibraryKeys(
                LibrarySearchKeyboards.pagesForLanguage(searchLang),
                getStringUI(R.string.anyplayer2_library_search_show));
        searchKeyIndex = Math.max(searchKbdKv.firstFocusable(), 0);
    }

    private void renderSearchChrome() {
        if (searchFieldFl == null || searchKbdLl == null) return;
        // The field outline is accent while typing and neutral while the language list has focus.
        boolean fieldActive = searchZone != SEARCH_ZONE_LANGUAGES;
        searchFieldFl.setBackground(AnyPlayer2Focus.fill(searchFieldFl.getContext(),
                10.0F, getColor(R.color.anyplayer2_surface_2),
                fieldActive ? AnyPlayer2Theme.accent() : getColor(R.color.anyplayer2_outline),
                2.0F));
        setLibraryPanelBackground(searchKbdLl, getColor(R.color.anyplayer2_surface_1),
                getResources().getDimensionPixelSize(R.dimen.anyplayer2_radius_panel), false);
    }

    private void renderSearchFocus() {
        if (searchKbdKv == null) return;
        // A focused key is drawn in the keyboard, accent and language zones, none while results
        // have focus.
        boolean focusInKeys = searchZone == SEARCH_ZONE_KEYBOARD || searchZone == SEARCH_ZONE_DIACRITICS || searchZone == SEARCH_ZONE_LANGUAGES;
        searchKbdKv.renderKeys(focusInKeys ? searchKeyIndex : -1);
        renderSearchChrome();
    }

    private static final long SEARCH_TYPING_DEBOUNCE_MS = 400L;

    private void onSearchQueryChanged() {
        // Reads the field, redraws the header, then restarts a 400 ms timer. Example: typing "m"
        // and then "a" 200 ms later cancels the first run, so only "ma" is searched, 400 ms after
        // the second key.
        searchStr = searchEt != null && searchEt.getText() != null
                ? searchEt.getText().toString() : "";
        renderCatalogHeader();
        cancelSearchTyping();
        if (searchEt == null) return;
        searchEt.postDelayed(searchTypingRunner, SEARCH_TYPING_DEBOUNCE_MS);
    }

    private void cancelSearchTyping() {
        if (searchEt != null) searchEt.removeCallbacks(searchTypingRunner);
    }

    private void runLibrarySearch() {
        // Ignored once search has closed. A normalised query that LibrarySearchQuery does not
        // accept clears the results instead of requesting. A nested catalog is searched locally;
        // otherwise the provider gets searchStr.
        if (!searchMode) return;
        String query = LibrarySearchQuery.normalize(searchStr);
        if (!LibrarySearchQuery.searchable(query)) {
            clearSearchCatalog();
            return;
        }
        L.log("Library", "runLibrarySearch(): query = " + query, "Library");
        searchStr = query;
        if (runNestedSearch(query)) return;
        getContentData();
    }

    private void clearSearchCatalog() {
        // The adapter is emptied only when it has rows; the empty card and details are hidden so a
        // blank results area shows.
        if (adapter != null && adapter.getItemCount() > 0) {
            displayData(new ArrayList<>(), true);
        }
        setEmptyCatalog(false);
        hideDetailsPanel();
        renderCatalogHeader();
    }

    private void onSearchResults(List<Item> items) {
        // Late results after search closed are ignored. Results bind with isStart, so the cursor
        // starts on the first cell.
        if (!searchMode) return;
        categoryFlag = true;
        setEmptyCatalog(false);
        if (itemsRv != null) itemsRv.setVisibility(View.VISIBLE);
        displayData(items, true);
        renderCatalogHeader();
        renderSearchFocus();
    }

    private boolean dispatchLibrarySearchKey(KeyEvent event) {
        // Any non-OK key-down cancels a hold. OK goes to searchHold while a hold runs, or on
        // key-down in the keyboard zone, so holding a key opens its accents. Other key-downs are
        // consumed, and key-ups are dispatched by zone.
        int code = event.getKeyCode();
        boolean ok = code == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        if (searchHold != null && !ok && event.getAction() == KeyEvent.ACTION_DOWN)
            searchHold.cancel();
        if (searchHold != null && ok
                && (searchHold.isActive() || event.getAction() == KeyEvent.ACTION_DOWN && searchZone == SEARCH_ZONE_KEYBOARD)
                && searchHold.onKeyEvent(event))
            return true;
        if (event.getAction() != KeyEvent.ACTION_UP) return true;
        code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) return handleBack();
        if (searchZone == SEARCH_ZONE_DIACRITICS) return dispatchSearchDiacriticsKey(code);
        if (searchZone == SEARCH_ZONE_LANGUAGES) return dispatchSearchLanguagesKey(code);
        return dispatchSearchKeyboardKey(code);
    }

    private boolean dispatchSearchKeyboardKey(int code) {
        // OK types the focused key. Arrows move to the neighbouring key; with no key above, UP
        // jumps to the results. Other keys are swallowed.
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
            applySearchKey();
            return true;
        }
        int dx = code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
        int dy = code == KeyEvent.KEYCODE_DPAD_UP ? -1 : code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0;
        if (dx == 0 && dy == 0) return true;
        int next = searchKbdKv.neighbour(searchKeyIndex, dx, dy);
        if (next >= 0) {
            searchKeyIndex = next;
            renderSearchFocus();
        } else if (dy < 0) {
            jumpToSearchResults();
        }
        return true;
    }

    private void applySearchKey() {
        // Two keys act instead of typing: the first constant opens the language list, the second
        // runs the search and moves to results. Any other key edits the field; when apply reports
        // true, focus returns to the first key.
        String key = searchKbdKv.keyAt(searchKeyIndex);
        if ("\ud83c\udf10".contentEquals(key)) {
            openSearchLanguages();
            return;
        }
        if ("\u2713".contentEquals(key)) {
            jumpToSearchResults();
            return;
        }
        if (searchKbdKv.apply(searchKeyIndex, searchEt.getText()))
            searchKeyIndex = Math.max(searchKbdKv.firstFocusable(), 0);
        renderSearchFocus();
        onSearchQueryChanged();
    }

    private void jumpToSearchResults() {
        // Runs the search at once instead of waiting for the timer. Focus moves to the grid only
        // if it already holds rows; otherwise it stays on the keyboard.
        cancelSearchTyping();
        runLibrarySearch();
        if (adapter == null || adapter.getItemCount() == 0) {
            renderSearchFocus();
            return;
        }
        searchZone = SEARCH_ZONE_CATALOG;
        setActiveUI(ITEMS_UI);
        setItemsUI(true);
        if (uiControlManager != null) uiControlManager.setCurrentControl(1);
        renderSearchFocus();
    }

    private void backToSearchField() {
        // Returns from results to the keyboard; the focused key index is kept.
        searchZone = SEARCH_ZONE_KEYBOARD;
        setActiveUI(SEARCH_UI);
        setAdapterActiveUI();
        if (searchEt != null) searchEt.requestFocus();
        renderSearchFocus();
    }

    private void buildSearchLangRows() {
        // Rebuilds one row per supported language; clicking a row applies that language like OK
        // does.
        if (searchLangRowsLl == null) return;
        searchLangViews.clear();
        searchLangRowsLl.removeAllViews();
        if (searchLangHeaderInc != null) {
            LiveBlockHeader.setSmallTitle(searchLangHeaderInc, true);
            LiveBlockHeader.setSpacing(searchLangHeaderInc, 0);
            LiveBlockHeader.bind(searchLangHeaderInc,
                    getStringUI(R.string.anyplayer2_library_search_layouts));
        }
        for (int i = 0; i < AnyPlayer2Languages.count(); i++) {
            TextView row = new TextView(requireContext());
            row.setText(AnyPlayer2Languages.at(i).title);
            row.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.anyplayer2_ts_list_row));
            row.setTextColor(getColor(R.color.anyplayer2_text_primary));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setIncludeFontPadding(false);
            row.setPadding(getResources().getDimensionPixelSize(R.dimen.anyplayer2_gap_s), 0,
                    getResources().getDimensionPixelSize(R.dimen.anyplayer2_gap_s), 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.anyplayer2_library_search_lang_row_h));
            lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.anyplayer2_library_search_lang_row_gap);
            row.setLayoutParams(lp);
            int index = i;
            row.setOnClickListener(rowView -> {
                searchLangIndex = index;
                applySearchLanguage();
            });
            searchLangRowsLl.addView(row);
            searchLangViews.add(row);
        }
    }

    private void renderSearchLangRows() {
        // The applied language gets a tinted fill: the accent colour with its alpha byte replaced
        // by 0x2B. The cursor row gets an accent outline.
        int accent = AnyPlayer2Theme.accent();
        for (int i = 0; i < searchLangViews.size(); i++) {
            View row = searchLangViews.get(i);
            boolean current = AnyPlayer2Languages.at(i).code.contentEquals(searchLang);
            row.setBackground(AnyPlayer2Focus.fill(row.getContext(),
                    11.0F,
                    current ? accent & 0x00FFFFFF | 0x2B000000 : getColor(R.color.anyplayer2_surface_2),
                    i == searchLangIndex ? accent : 0,
                    2.0F));
        }
    }

    private void openSearchLanguages() {
        // The cursor starts on the applied language.
        searchZone = SEARCH_ZONE_LANGUAGES;
        searchLangIndex = Math.max(AnyPlayer2Languages.indexOf(searchLang), 0);
        setSearchLanguagesVisible(true);
        renderSearchLangRows();
        renderSearchFocus();
        renderHint();
    }

    private void closeSearchLanguages() {
        searchZone = SEARCH_ZONE_KEYBOARD;
        setSearchLanguagesVisible(false);
        renderSearchFocus();
        renderHint();
    }

    private void setSearchLanguagesVisible(boolean open) {
        // Details content becomes INVISIBLE rather than GONE while the list covers it, so the
        // panel keeps its size.
        if (searchLangLl != null) searchLangLl.setVisibility(open ? View.VISIBLE : View.GONE);
        if (libPanelContentLl != null) libPanelContentLl.setVisibility(open ? View.INVISIBLE : View.VISIBLE);
        if (detailsScrollIndicatorV != null)
            detailsScrollIndicatorV.setVisibility(open ? View.INVISIBLE : View.VISIBLE);
    }

    private void applySearchLanguage() {
        // Rebuilding the keyboard resets the focused key; the previous index is restored when it
        // is still a focusable key of the new layout.
        int keep = searchKeyIndex;
        searchLang = AnyPlayer2Languages.at(searchLangIndex).code;
        buildSearchKeyboard();
        if (keep >= 0 && keep < searchKbdKv.size() && searchKbdKv.focusable(keep))
            searchKeyIndex = keep;
        closeSearchLanguages();
    }

    private boolean dispatchSearchLanguagesKey(int code) {
        // UP and DOWN stop at the list ends, OK applies, LEFT closes without applying; every key
        // is consumed.
        if (code == KeyEvent.KEYCODE_DPAD_UP) {
            searchLangIndex = Math.max(searchLangIndex - 1, 0);
            renderSearchLangRows();
        } else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
            searchLangIndex = Math.min(searchLangIndex + 1, AnyPlayer2Languages.count() - 1);
            renderSearchLangRows();
        } else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
            applySearchLanguage();
        } else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            closeSearchLanguages();
        }
        return true;
    }

    private void openSearchDiacritics() {
        // Works only from the keyboard zone. A one-character key is looked up in lower case in the
        // accent table of searchLang; with no variants the hold types the key as a normal press.
        if (!searchMode || searchZone != SEARCH_ZONE_KEYBOARD) return;
        String key = searchKbdKv.keyAt(searchKeyIndex);
        List<Character> variants = key.length() == 1
                ? LibrarySearchKeyboards.diacriticsForLanguage(searchLang)
                .get(Character.toLowerCase(key.charAt(0))) : null;
        if (variants == null || variants.isEmpty()) {
            applySearchKey();
            return;
        }
        searchDiaVariants = variants;
        searchDiaIndex = 0;
        searchZone = SEARCH_ZONE_DIACRITICS;
        renderSearchDiacritics();
    }

    private boolean dispatchSearchDiacriticsKey(int code) {
        // LEFT and RIGHT stop at the ends, OK inserts, any other key closes the strip without
        // typing.
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            searchDiaIndex = Math.max(searchDiaIndex - 1, 0);
            renderSearchDiacritics();
        } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            searchDiaIndex = Math.min(searchDiaIndex + 1, searchDiaVariants.size() - 1);
            renderSearchDiacritics();
        } else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
            confirmSearchDiacritic();
        } else {
            cancelSearchDiacritics();
        }
        return true;
    }

    private void confirmSearchDiacritic() {
        // Inserts the variant at the caret, upper-cased when the keyboard is shifted, then closes
        // the strip and restarts the search timer.
        if (searchDiaIndex >= 0 && searchDiaIndex < searchDiaVariants.size()) {
            char ch = searchDiaVariants.get(searchDiaIndex);
            String typed = String.valueOf(searchKbdKv.isShifted() ? Character.toUpperCase(ch) : ch);
            DrawnKeyboardView.insertAtCaret(searchEt.getText(), typed);
        }
        cancelSearchDiacritics();
        onSearchQueryChanged();
    }

    private void cancelSearchDiacritics() {
        hideSearchDiacritics();
        searchZone = SEARCH_ZONE_KEYBOARD;
        renderSearchFocus();
    }

    private void hideSearchDiacritics() {
        if (searchDiaLl == null) return;
        searchDiaLl.setVisibility(View.GONE);
        searchDiaLl.removeAllViews();
    }

    private void runOwnedOnUi(long generation, Runnable action) {
        // Runs action on the UI thread only if, once there, the ticket and library link are still
        // current and the fragment is added; without an activity nothing runs. Checking after the
        // hop lets a request started in between win.
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (libraryDataOwner.isCurrent(generation, PlaylistSource.libraryLink()) && isAdded()) {
                action.run();
            }
        });
    }

    private void renderSearchDiacritics() {
        // One chip per variant; the cursor chip uses accent colours, and chips after the first get
        // a 6 dp gap.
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
            if (i > 0) lp.leftMargin = Utils.dpToPixels(6);
            tv.setLayoutParams(lp);
            searchDiaLl.addView(tv);
        }
        searchDiaLl.setVisibility(View.VISIBLE);
    }

    /** Закрыть панель категорий и вернуть фокус на список. */
    private void closeCategoriesUI() {
        // Used by content answers that arrive while another part has focus: focus moves from
        // categories to the grid, control 1.
        L.log("Library", "closeCategoriesUI()", "Library", 4);
        setCategoriesUI(false);
        setItemsUI(true);
        uiControlManager.setCurrentControl(1);
    }

    private boolean nestedActive() {
        return nestedMode;
    }

    private boolean nestedResumable() {
        // Nested state is reusable only when a page is loaded and the library link is still the
        // one it was opened with.
        return nestedMode && nestedNav.getPage() != null
                && NestedRoute.sameCatalog(nestedIdentity, PlaylistSource.libraryLink());
    }

    private boolean beginNestedProbe() {
        // Returns false when the library link is blank, and getStartData then asks the provider.
        // Otherwise baseUrl becomes the link, a new generation begins, nested state resets and the
        // root is requested; a refused root shows the error screen at once.
        String requested = PlaylistSource.libraryLink();
        if (!NestedRoute.probes(requested, requested)) return false;
        baseUrl = requested;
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
        // The callback captures the request so onNestedResult can tell it apart from newer ones.
        nestedCancellation = nestedLoader.load(request.getUrl(),
                (catalog, failure) -> onNestedResult(request, rootProbe, catalog, failure));
    }

    private void onNestedResult(IptvCatalogNavigation.Request request, boolean rootProbe,
                                IptvXmlCatalog.Catalog catalog,
                                IptvCatalogLoader.Failure failure) {
        // A request replaced by a newer one or cancelled no longer equals nestedRequest, so its
        // reply is dropped. If the library link changed meanwhile, nested state is released and
        // start data reloaded.
        if (request != nestedRequest) {
            return;
        }
        nestedCancellation = null;
        if (!NestedRoute.sameCatalog(nestedIdentity, PlaylistSource.libraryLink())) {
            L.log("Library",
                    "onNestedResult(): источник сменился, пока шёл запрос — ответ не наш",
                    "Library", 1);
            releaseNested();
            showProgress(false);
            getStartData();
            return;
        }
        // A completed page turns nested mode on and resets the cursor; complete() returning false
        // means navigation no longer wants this catalog.
        if (catalog != null) {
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
        // A root probe that failed with UNSUPPORTED_FORMAT falls back to provider categories,
        // keeping the failure for the error text. A failed folder with a page already shown keeps
        // that page and shows a dialog; anything else shows the error screen.
        if (NestedRoute.fallsBackToProvider(rootProbe, failure)) {
            nestedMode = false;
            nestedFailure = failure;
            requestProviderCategories(true);
            return;
        }
        if (nestedNav.getPage() != null) {
            showProgress(false);
            showNestedFolderFailure(failure);
            return;
        }
        nestedFailure = failure;
        showLibraryUnavailable();
    }

    private void showNestedLevel(NestedCursor cursor) {
        // Rebuilds the current page: wraps every entry, splits titles from categories, draws
        // categories (from the parent when this page has none), places the grid cursor as cursor
        // says, and gives focus to titles or categories.
        if (!isAdded() || itemsRv == null || adapter == null) return;
        IptvCatalogNavigation.Page page = nestedNav.getPage();
        if (page == null) return;
        List<Item> levelItems = new ArrayList<>(page.getCatalog().getEntries().size());
        for (IptvXmlCatalog.Entry entry : page.getCatalog().getEntries()) {
            NestedCatalogItem nested = new NestedCatalogItem(entry, nestedCatalogIdentity(), page.getUrl());
            // The catalog key comes from the first entry wrapped after a release and then stays.
            if (nestedCatalogKey == null) nestedCatalogKey = nested.getCatalogKey();
            levelItems.add(nested);
        }
        nestedLevelItems = levelItems;

        NestedLibraryColumns.Columns columns = NestedLibraryColumns.split(page.getCatalog());
        IptvCatalogNavigation.Page categoryPage = page;
        // A page without category rows shows its parent's rows, with the parent's selected entry
        // checked.
        nestedCategoriesFromParent = columns.getCategories().isEmpty()
                && nestedNav.getParentPage() != null;
        if (nestedCategoriesFromParent) categoryPage = nestedNav.getParentPage();
        nestedCategoryRows = NestedLibraryColumns.split(categoryPage.getCatalog()).getCategories();

        List<Item> titles = new ArrayList<>();
        for (NestedLibraryColumns.Row row : columns.getTitles()) {
            // Titles are looked up by document index, which is why levelItems keeps folders and
            // titles at their document positions.
            titles.add(levelItems.get(row.getDocumentIndex()));
        }
        if (categoriesAdapter != null && categoriesRv != null) {
            categoriesAdapter.setCategories(NestedLibraryColumns.categoryRows(nestedCategoryRows));
            int categoryPos = 0;
            // If no row matches the page's selected index the first row is checked; with several
            // matches the last wins.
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
            // Example: selected index 7 with 3 columns puts the cursor on row 2, column 1.
            checkedRow = NestedRoute.row(page.getSelectedIndex(), nestedColumns());
            checkedCol = NestedRoute.column(page.getSelectedIndex(), nestedColumns());
            selectedRow = checkedRow;
            selectedCol = checkedCol;
        }
        // Provider-only flags are cleared so the nested titles draw with both cursors set.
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
        // Focus moves to categories when there are category rows and the page has no titles, a
        // hover opened it, or the user came back from a child page.
        if (!nestedCategoryRows.isEmpty() && (titles.isEmpty() || nestedKeepCategoryFocus || cursor == NestedCursor.FROM_PAGE)) {
            setCategoriesUI(true);
            if (uiControlManager != null) uiControlManager.setCurrentControl(2);
        }
        nestedKeepCategoryFocus = false;
    }

    private void openNestedCategory(int row, boolean enterTitles) {
        // Ignores rows out of range and restarts a stale session. A parent-sourced row for the
        // page already open only moves focus to titles; a row whose folder is loading only updates
        // the focus flag. Otherwise the lock is re-read, any request cancelled and the folder
        // requested; a PIN refusal remembers the row only when entering titles.
        if (!nestedActive() || row < 0 || row >= nestedCategoryRows.size()) return;
        if (!nestedResumable()) { releaseNested(); getStartData(); return; }
        NestedLibraryColumns.Row category = nestedCategoryRows.get(row);
        IptvCatalogNavigation.Page current = nestedNav.getPage();
        if (nestedCategoriesFromParent && current != null
                && current.getUrl().equals(category.getEntry().getFolderUrl())) {
            if (enterTitles) {
                setCategoriesUI(false);
                setItemsUI(true);
                uiControlManager.setCurrentControl(1);
            }
            return;
        }
        if (nestedRequest != null && nestedRequest.getUrl().equals(category.getEntry().getFolderUrl())) {
            if (enterTitles) nestedKeepCategoryFocus = false;
            return;
        }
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
                if (enterTitles) { nestedLockedCategoryRow = row; showPasswordLibraryDlg(); }
            } else showNestedFolderFailure(IptvCatalogLoader.Failure.INVALID_NODE);
            return;
        }
        nestedKeepCategoryFocus = !enterTitles;
        showProgress(true);
        loadNestedRequest(nestedRequest, false);
    }

    /**
     * At least 1, so row and column math never divides by zero.
     */
    private int nestedColumns() { int columns = adapter == null ? 0 : adapter.cols(); return columns > 0 ? columns : 1; }

    private boolean nestedFolderLevel() {
        // True only when the page has entries and every one is a folder; such a page shows an
        // "open a category" text instead of an empty result.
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
        // Failures inside a loaded catalog show a dialog and keep the current page.
        showWrongDlg(getStringUI(R.string.anyplayer2_library_folder_failed_title),
                getStringUI(IptvCatalogErrorText.hintRes(failure)),
                "Library: nested folder", () -> {});
    }

    private boolean openNestedItem(Item item) {
        // Returns false only for non-nested items, letting the provider path run. A leaf plays
        // from the start or asks, as LibraryTileMenus decides for its state, after search closes
        // with the cursor on it. A folder opens through beginFolder with the selected row; a PIN
        // refusal remembers its index.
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
        // Closing search binds the pre-search list; the cursor then moves to the chosen document
        // index. Example: index 7 with 3 columns gives row 2, column 1 in both the adapter and the
        // list.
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
        // A waiting category row comes before a waiting folder index, and each is cleared before
        // reopening. Returns false when nothing valid waited, so the caller reloads provider
        // content.
        if (nestedLockedCategoryRow >= 0) {
            int row = nestedLockedCategoryRow;
            nestedLockedCategoryRow = -1;
            openNestedCategory(row, true);
            return true;
        }
        int index = nestedLockedFolderIndex;
        nestedLockedFolderIndex = -1;
        if (!nestedActive() || index < 0 || nestedLevelItems == null || index >= nestedLevelItems.size()) return false;
        return openNestedItem(nestedLevelItems.get(index));
    }

    private NestedCatalogHistory nestedHistory() {
        // A new history wrapper over the app database on each call.
        return new NestedCatalogHistory(Project.getProject().getDatabase().getDB());
    }

    private void getNestedRecentsData() {
        // Loads nested history for the current catalog key and locale; under the lock, records
        // carrying any age mark are hidden.
        recentItems = new ArrayList<>();
        if (nestedCatalogKey != null) {
            for (NestedCatalogHistory.Record record : nestedHistory().list(nestedCatalogKey, locale)) {
                if (NestedRoute.hidesRestrictedRecord(restriction, record.getAge())) continue;
                recentItems.add(NestedCatalogProgress.asRecent(record));
            }
        }
        if (adapter == null) return;
        adapter.setRecentItems(recentItems);
        adapter.notifyDataSetChanged();
    }

    private boolean applyNestedMark(boolean viewed) {
        // Returns true whenever the marked item is a nested entry, even if nothing is written, so
        // the provider path is skipped. Unmarking an item with no history row does nothing;
        // marking it viewed first creates a row with zero progress.
        if (!nestedActive() || !(markItem instanceof NestedCatalogItem)) return false;
        if (!nestedResumable()) return true;
        NestedCatalogItem item = (NestedCatalogItem) markItem;
        if (item.isFolder()) return true;
        String id = item.getId();
        NestedCatalogHistory history = nestedHistory();
        long now = AnyPlayer2Time.nowMs();
        if (history.find(id) == null) {
            if (!viewed) return true;
            L.log("Library",
                    "applyNestedMark(): записи нет : завожу строку",
                    "Library");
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
        // Compares by reference, matching the exact objects built in showNestedLevel.
        if (nestedLevelItems == null) return -1;
        for (int i = 0; i < nestedLevelItems.size(); i++) {
            if (nestedLevelItems.get(i) == item) return i;
        }
        return -1;
    }

    private boolean playNestedFilm(Item item, long startMs) {
        // A leaf without a stream shows the invalid-node dialog; otherwise playback starts with id
        // 0 and no season data.
        if (!nestedActive() || !(item instanceof NestedCatalogItem)) return false;
        if (!nestedResumable()) {
            releaseNested();
            getStartData();
            return true;
        }
        Film film = ((NestedCatalogItem) item).asFilm();
        if (film == null) {
            L.log("Library", "playNestedFilm(): Error! : лист без потока", "Library", 4);
            showNestedFolderFailure(IptvCatalogLoader.Failure.INVALID_NODE);
            return true;
        }
        changeFragment(new LibraryVideoFragment(0, item.getUrl(), film, "", 0, 0, "",
                startMs, "Фильм", null, film.getAgeMpaa(), ""), "LibraryVideoFragment");
        return true;
    }

    /** Кнопка «Назад» в списке вложенного источника. */
    private boolean handleNestedBack() {
        // Returns false outside nested mode or in search. A pending folder load is cancelled and
        // the current page stays. Otherwise back() moving up redraws the parent page with the
        // cursor on its saved entry; false from back() means the root, and the caller continues
        // with the normal back path.
        if (!nestedActive() || searchMode) return false;
        if (nestedRequest != null) {
            // папка ещё загружается — отменяем вход в неё
            nestedNav.back();
            cancelNestedRequest();
            showProgress(false);
            return true;
        }
        if (!nestedNav.back()) {
            return false;
        }
        showProgress(false);
        showNestedLevel(NestedCursor.FROM_PAGE);
        return true;
    }

    private void cancelNestedRequest() {
        // The request is marked failed in navigation before the loader is cancelled, so navigation
        // does not keep waiting for it.
        if (nestedRequest != null) nestedNav.fail(nestedRequest);
        if (nestedCancellation != null) {
            nestedCancellation.cancel();
            nestedCancellation = null;
        }
        nestedRequest = null;
    }

    /** Полностью выходит из вложенного режима. */
    private void releaseNested() {
        // Cancels first, then clears every nested field, so the next start begins with a fresh
        // probe.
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

    private boolean runNestedSearch(String query) {
        // Filters this page's titles by case-insensitive substring, leaving folders out; returns
        // true so no provider search runs.
        if (!nestedActive() || nestedLevelItems == null) return false;
        List<Item> result = new ArrayList<>();
        for (Item item : nestedLevelItems) {
            if (item instanceof NestedCatalogItem && ((NestedCatalogItem) item).isFolder()) {
                continue; // папки в результаты поиска не попадают
            }
            if (NestedRoute.matches(Utils.orEmpty(item.getName()), query)) result.add(item);
        }
        onSearchResults(result);
        return true;
    }

    /** Панель описания элемента вложенного режима. */
    private boolean showNestedDetails(Item item) {
        // Returns false outside nested mode so the provider details path runs; true otherwise,
        // including for items that are not nested entries, which leave the panel as it is.
        if (!nestedActive() || libPanelLl == null) return false;
        if (!(item instanceof NestedCatalogItem)) return true;
        NestedCatalogItem not = (NestedCatalogItem) item;
        libPanelLl.setVisibility(View.VISIBLE);
        setHeader(detailsHeaderLeftTv, detailsHeaderRightTv, Utils.orEmpty(not.getName()), "");
        // Without a description the panel shows the empty text; with one it shows a default
        // poster, no facts and no crew.
        String desc = NestedCatalogDescription.text(not.getEntry().getDescription());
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
        // Start sequence: try the nested probe on the library link first, and request provider
        // categories only when there is none.
        baseUrl = Project.getProject().getConfigManager()
                .getUrlByDefaultDomain("https://new.library-host.example/api/{ottId}", "Library");
        if (beginNestedProbe()) return;
        requestProviderCategories(false);
    }

    private void showProviderUnavailable(long ticket) {
        // The error screen appears only if this ticket is still current.
        runOwnedOnUi(ticket, this::showLibraryUnavailable);
    }

    private void requestProviderCategories(boolean afterNestedFallback) {
        // Each call starts a new generation. The reply may arrive on another thread, so state
        // changes go through runOwnedOnUi. After a failed nested probe an answer with no
        // categories counts as failure; on success the vocabularies and categories are stored,
        // startFlag cleared, and categories, filters and content follow.
        long ticket = libraryDataOwner.begin(PlaylistSource.libraryLink());
        try {
            LibraryManager.shared().getCategories(baseUrl, locale, (fts, items, cats, ex) -> {
                if (ex != null) {
                    L.log("Library", "getStartData(): Categories : Error! : ex = " + ex.getMessage(), "Library", 4);
                    showProviderUnavailable(ticket);
                    return;
                }
                if (!NestedRoute.acceptsProviderResult(afterNestedFallback, cats == null ? 0 : cats.getCount())) {
                    L.log("Library", "getStartData(): откат без разделов — не успех", "Library", 4);
                    showProviderUnavailable(ticket);
                    return;
                }
                runOwnedOnUi(ticket, () -> {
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
        // Needs an activity. After drawing categories, the languages list is prepared without
        // showing the panel, then content is requested.
        if (getAct() == null) return;
        act.runOnUiThread(() -> {
            displayDataCategories(true);
            filterMode = LANGUAGE_FILTERS_MODE;
            displayDataFilters(true);
            getContentData();
        });
    }

    private void getContentData() {
        // While nested only an empty grid is redrawn, since a provider answer would replace the
        // open folder; a pending nested probe blocks provider requests as well.
        if (nestedActive()) {
            if (adapter == null || adapter.loadedCount() == 0) showNestedLevel(NestedCursor.KEEP);
            return; // иначе запрос к поставщику затрёт открытую папку
        }
        if (nestedRequest != null) {
            L.log("Library", "getContentData(): идёт проба вложенного документа — запрос к поставщику не нужен", "Library", 1);
            return;
        }
        try {
            // Two tickets: the gate ticket decides which failure may show, the owner ticket guards
            // every UI change and the next pages. Progress and the hidden empty card are applied
            // on the UI thread.
            long contentRequestTicket = contentRequestGate.begin();
            long ticket = libraryDataOwner.begin(PlaylistSource.libraryLink());
            contentTicket = ticket;
            runOwnedOnUi(ticket, () -> {
                showProgress(true);
                setEmptyCatalog(false);
            });

            String ageStr = null, categoryStr = null, sortType = null, sortReversed = null;
            // Request parameters: age only when restricted, the category id unless it is "0", and
            // the sort type with a "true" or "false" reverse flag.
            if (restriction) ageStr = Utils.getAgeAPI(age);
            if (categoryItem != null && !categoryItem.getId().contentEquals("0")) categoryStr = categoryItem.getId();
            if (sortingItem != null) {
                sortType = sortingItem.getValue();
                sortReversed = sortingItem.getReverse().contentEquals("true") ? "true" : "false";
            }

            L.log("Library", "getContentData(): " + getActiveUIName() + " : restriction = " + restriction + " : age = " + age + " : ageStr = " + ageStr + " : locale = " + locale + " : categoryStr = " + categoryStr + " : searchStr = " + searchStr + " : years size = " + yearsList.size() + " : genres size = " + genresList.size() + " : languages size = " + languagesList.size(), "Library");

            LibraryManager.shared().getContent(baseUrl, searchStr, yearsList, genresList, languagesList,
                    sortType, sortReversed, null, categoryStr, locale, ageStr, "FRAG", (fts, items, cats, ex) -> {

                if (ex != null) {
                    L.log("Library", "getContentData(): " + ex.getClass().getSimpleName(), "Library", 4);
                    Activity activity = getActivity();
                    if (activity != null) {
                        contentRequestGate.presentFailure(contentRequestTicket,
                                activity::runOnUiThread,
                                () -> {
                                    if (libraryDataOwner.isCurrent(ticket, PlaylistSource.libraryLink())) showLibraryUnavailable();
                                });
                    }
                    return;
                }

                runOwnedOnUi(ticket, () -> showProgress(false));

                // How the reply is shown depends on activeUI when it arrives: search results;
                // grid; filters (also marks filter data); categories (focus stays there); or
                // anything else, which moves focus to the grid.
                if (searchMode) {
                    runOwnedOnUi(ticket, () -> onSearchResults(items.getItems()));
                    return;
                }

                if (activeUI == ITEMS_UI) {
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

                if (activeUI == FILTERS_UI) {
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

                if (activeUI == CATEGORIES_UI) {
                    L.log("Library", "getContentData(): #0 : CATEGORIES_UI : items size = " + items.getCount(), "Library");
                    runOwnedOnUi(ticket, () -> {
                        filterDataFlag = false;
                        categoryFlag = true;
                        displayData(items.getItems(), true);
                        renderCategoriesHeader();
                    });
                    return;
                }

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
        // One page request at a time. The offset is the number of loaded items, and the page is
        // tied to contentTicket as it was when the request started.
        if (isDownloadingNextPage) return;

        isDownloadingNextPage = true;
        try {
            int offset = adapter.loadedCount();
            long ticket = contentTicket;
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
        // Empty pages are dropped; a page is appended and prefetched only while its ticket is
        // still current.
        if (items.getItems() == null || items.getItems().isEmpty()) return;
        runOwnedOnUi(ticket, () -> {
            adapter.addItems(items.getItems());
            itemsRv.setAllItems(adapter.loadedCount());
            adapter.notifyDataSetChanged();
            LibraryPrefetcher.onCatalogPage(items.getItems(), locale);
        });
    }

    private String getActiveUIName() {
        // Used only to describe activeUI in log text.
        if (activeUI == ITEMS_UI) return "ITEMS_UI = 1";
        if (activeUI == CATEGORIES_UI) return "CATEGORIES_UI = 2";
        if (activeUI == FILTERS_UI) return "FILTERS_UI = 3";
        if (activeUI == SEARCH_UI) return "SEARCH_UI = 4";
        if (activeUI == SECTION_MENU_UI) return "SECTION_MENU_UI = 5";
        if (activeUI == EPISODES_UI) return "EPISODES_UI = 6";
        if (activeUI == EPISODE_DETAILS_UI) return "EPISODE_DETAILS_UI = 7";
        if (activeUI == SEASONS_UI) return "SEASONS_UI = 10";
        if (activeUI == FILM_DETAILS_UI) return "FILM_DETAILS_UI = 8";
        return "";
    }

    /** Действие при выборе карточки каталога выбирает {@link LibraryTileMenus}. */
    private void openCatalogItem(Item item) {
        // Nested items go to openNestedItem. Otherwise LibraryTileMenus picks, from the tile state
        // and the serial flag, opening episodes, asking where to start, or playing from the start.
        if (item == null) return;
        if (openNestedItem(item)) return;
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
        // Without an activity or a recent record playback starts at zero. The resume point comes
        // from RecentProgress; action 1 resumes, 2 starts over, any other value only refocuses the
        // grid.
        FragmentActivity act = getActivity();
        RecentFilmItem info = adapter == null ? null : adapter.getCheckedRecord();
        if (act == null || info == null) {
            playCatalogFilm(item, 0L);
            return;
        }
        long startMs = RecentProgress.resumePosition(info.getVideoTime(), info.getDuration(), info.getProgress());
        LibraryStartDlgFragment.ILibraryStartCallback cb = action -> {
            if (itemsRv != null) itemsRv.requestFocus();
            if (action == 1) playCatalogFilm(item, startMs);
            if (action == 2) playCatalogFilm(item, 0L);
        };
        LibraryStartDlgFragment.newInstance(item.getName(), startMs, info.getDuration(), cb)
                .show(act.getSupportFragmentManager(), "LibraryStartDlgFragment");
    }

    private void playCatalogFilm(Item item, long startMs) {
        // Loads the item page in the content locale. An error shows a dialog, an answer without a
        // film opens the episodes column, and a film opens the video fragment with an id built by
        // RecentFilmId from the item and page ids.
        if (item == null) return;
        if (playNestedFilm(item, startMs)) return;
        try {
            showProgress(true);
            String itemLocale = contentLocale();
            new Item().load(item.getUrl(), itemLocale, (film, items, id, name, ex1) -> {
                showProgress(false);

                if (ex1 != null) {
                    //ошибка
                    L.log("Library", "playCatalogFilm(): Error! : ex = " + ex1.getMessage(), "Library", 4);
                    showWrongDlg(getStringUI(R.string.anyplayer2_error), ex1.getMessage(), "Library: playCatalogFilm(): load()", () -> {});
                    return;
                }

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

    private void displayDataCategories(boolean isStart) {
        // Start runs append service rows to the provider list with the current filter summary;
        // later calls reuse that list. Then the stored category is restored, its row found and
        // checked, and the column scrolled there; without categories the empty text shows.
        if (categoriesAdapter == null || categoriesRv == null) { return; }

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
        getCategoryInfo();

        int pos = reselectCategoryRow();
        currentCheckedRow = pos;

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

        categoriesAdapter.notifyDataSetChanged();
    }

    private int reselectCategoryRow() {
        // LibraryCategoryReselect matches the stored category against row ids and names; no match
        // picks row 0. A matched row whose name changed updates the stored name.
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
        adoptCategoryName(nameList.get(pos));
        return pos;
    }

    private void adoptCategoryName(String fresh) {
        // Only a real category renamed by the provider is adopted; service rows and the home name
        // are left alone. The new name is stored and the catalog header redrawn.
        if (isEmpty(fresh) || categoryItem == null) return;
        if (currentCategoryName != null && currentCategoryName.contentEquals(fresh)) return;
        if (isServiceCategoryName(fresh) || fresh.contentEquals("category_to_main")) return;

        L.log("Library", "adoptCategoryName(): " + currentCategoryName + " -> " + fresh, "Library", 1);
        currentCategoryName = fresh;
        saveCategoryInfo(categoryItem.getId(), categoryItem.getType());
        renderCatalogHeader();
    }

    private void setDefaultRestrictionCategory() {
        // Switches to the home category with id and type "0" and stores it.
        L.log("Library", "setDefaultRestrictionCategory(): ## : CATEGORY_TO_MAIN", "Library", 4);
        categoryItem = new CategoryItem("0", "category_to_main", "0");
        currentCategoryName = categoryItem.getName();
        saveCategoryInfo("0", "0");
    }

    private void getCategoryInfo() {
        // Needs all three stored parts: id, name, type; otherwise categoryItem is cleared. If the
        // stored home-return time reached 120000, a non-home category is replaced by home, focus
        // moves to the grid and content is requested; startFromMainFlag keeps onViewCreated from
        // redrawing.
        List<String> list = Utils.getStringsList("library_category_info");
        if (list.isEmpty() || list.size() < 3) {
            categoryItem = null;
            return;
        }

        currentCategoryName = list.get(1);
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

    private void saveCategoryInfo(String idStr, String type) {
        // Stores id, currentCategoryName and type, with "0" for an empty id or type. Example:
        // ("15", "") with name "Drama" stores 15, Drama, 0. Set currentCategoryName first, because
        // the name is read from it.
        List<String> list = new ArrayList<>();
        list.add(isEmpty(idStr) ? "0" : idStr);
        list.add(currentCategoryName);
        list.add(isEmpty(type) ? "0" : type);
        Utils.updateStringsList("library_category_info", list);
        categoryItem = new CategoryItem(list.get(0), list.get(1), list.get(2));
    }

    public void showPasswordLibraryDlg() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        AnyPlayer2PinDlgFragment.IPasswordLibraryDlgFragment listener = this::onPasswordLibraryDlgResult;
        AnyPlayer2PinDlgFragment dialog = AnyPlayer2PinDlgFragment.newInstanceVerifyLibrary(listener);
        dialog.show(activity.getSupportFragmentManager(), "PasswordDlgFragment");
    }

    private void onPasswordLibraryDlgResult(String password) {
        // A rejected PIN forgets the waiting folder or row. An accepted one lifts the restriction,
        // stores the unlock time, opens a waiting nested target if there is one, and otherwise
        // reloads content and the summary and checks the first category row.
        L.log("Library", "onPasswordLibraryDlgResult(): password "
                + (isEmpty(password) ? "не принят" : "принят"), "Library");
        if (!LibraryLockSession.accepted(password)) {
            nestedLockedFolderIndex = -1;
            nestedLockedCategoryRow = -1;
            return;
        }

        restriction = false;
        Project.getProject().getDBManager().setLibraryLockTime();
        if (openNestedLockedFolder()) return;

        showProgress(true);
        setEmptyCatalog(false);
        getContentData();
        refreshFiltersSummary();

        if (categoriesAdapter != null && categoriesRv != null && categories != null && categories.getItems() != null) {
            categoriesAdapter.checkItem(0, true);
            categoriesRv.setCheckedPos(0);
            categoriesRv.scrollToPosition(0);
            categoriesAdapter.notifyDataSetChanged();
        }
    }

    private void refreshFiltersSummary() {
        // The filters group row shows a summary of the applied filters.
        if (categoriesAdapter == null) return;
        categoriesAdapter.setFilter("library_filters_group", filtersSummaryUI());
        categoriesAdapter.notifyDataSetChanged();
    }

    private String filtersSummaryUI() {
        // Each part appears only when applied; the age part only under restriction.
        return LibraryFiltersSummary.text(
                LibraryFiltersSummary.nameIfApplied(getSortingCategoryUI(), filterGroupTitle("sorting_filter")),
                LibraryFiltersSummary.nameIfApplied(getYearsCategoryUI(), filterGroupTitle("years_filter")),
                LibraryFiltersSummary.nameIfApplied(getGenresCategoryUI(), filterGroupTitle("genres_filter")),
                LibraryFiltersSummary.nameIfApplied(getLibraryLanguagesCategoryUI(), filterGroupTitle("languages_filter")),
                LibraryFiltersSummary.nameIfApplied(getAgeCategoryUI(), filterGroupTitle("age_filter")));
    }

    private String getAgeCategoryUI() {
        // Empty without restriction or when the age index is 0.
        if (!restriction) return "";
        return AccessSettings.ageIndex() != 0 ? AccessSettings.ageLabel() : "";
    }

    private void initCategoriesAdapter() {
        // Category delegate. Selecting a nested row opens its folder. The filters row switches
        // filterMode and opens the filters panel. A plain category stores itself, resets the
        // home-return time, focuses the grid and requests content.
        categoriesAdapter = new CategoriesAdapter(getActivity());
        categoriesRv.setLayoutManager(new FastLinearLayoutManager(IPTVApplication.getAppContext()));
        categoriesRv.setItemAnimator(null);
        categoriesRv.setAdapter(categoriesAdapter);
        categoriesRv.setDelegate(new FastRecyclerView.FastRecyclerViewDelegate() {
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

                // Only the filters group title marks a row as a filter row here.
                boolean isFilter = category.getTitle() != null && category.getTitle().contentEquals("library_filters_group");
                if (!selected) {
                    if (isFilter) {
                        categoriesAdapter.selectItem(pos, false);
                    }
                    return;
                }

                category.setChecked(true);
                if (!isFilter) {
                    category.setSelected(true);
                }
                searchDataFlag = false;

                if (isFilter) {
                    L.log("Library", "selectItem(): ^ : Categories : pos = " + pos + " : " + category.getTitle()
                            + " : -> displayDataFilters()", "Library", 4);
                    switch (category.getTitle()) {
                        case "library_filters_group":
                            filterMode = FILTER_GROUPS_MODE;
                            break;
                        case "years_filter":
                            filterMode = YEAR_FILTERS_MODE;
                            break;
                        case "genres_filter":
                            filterMode = GENRE_FILTERS_MODE;
                            break;
                        case "sorting_filter":
                            filterMode = SORT_FILTERS_MODE;
                            break;
                        case "languages_filter":
                            filterMode = LANGUAGE_FILTERS_MODE;
                            break;
                        default:
                            break;
                    }
                    displayDataFilters(false);
                    setCategoriesUI(false);
                    setFiltersUI(true);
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
                Utils.putLongPref("library_start_from_main_time", 0L);
                showProgress(true);
                setEmptyCatalog(false);
                saveCategoryInfo(category.getIdStr(), category.getType());
                getContentData();
            }

            @Override
            public void checkItem(int pos, int coll, boolean checked, boolean byTimer) {
                // Cursor moves update the header and hint and schedule the hover apply.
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
     * Every call restarts the 350 ms timer, so moving quickly applies only the row the cursor
     * rests on. While nested, a pending folder load for a different row is cancelled at once.
     */
    void applyCheckedCategory() {
        cancelCategoryApply();
        if (nestedActive()) {
            // Если пользователь навёлся на другую папку, запрос к прежней отменяется.
            if (activeUI == CATEGORIES_UI && nestedRequest != null && categoriesAdapter != null) {
                int row = categoriesAdapter.getCheckedPos();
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
        // Does nothing when no apply is pending.
        if (categoryApplyRunnable == null) return;
        categoryApplyHandler.removeCallbacks(categoryApplyRunnable);
        categoryApplyRunnable = null;
    }

    private void applyCheckedCategoryNow() {
        // Runs only if categories still have focus. A nested row opens its folder without moving
        // focus. A provider row applies only when LibraryCategoryRows allows hover for its title
        // and it is not already current; then it is stored and content requested.
        categoryApplyRunnable = null;
        if (categoriesAdapter == null || activeUI != CATEGORIES_UI) return;
        if (nestedActive()) {
            openNestedCategory(categoriesAdapter.getCheckedPos(), false);
            return;
        }

        Category category = categoriesAdapter.checkedItem();
        if (category == null || !LibraryCategoryRows.appliesOnHover(category.getTitle())) return;
        int pos = categoriesAdapter.getCheckedPos();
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

    private void displayDataFilters(boolean isStart) {
        // No filters while nested. The title and rows follow filterMode, and the panel hides when
        // there are no rows. Languages scroll to the checked row, other lists to the selected one;
        // isStart prepares the rows without sliding the panel in.
        if (nestedActive()) return;
        if (filtersAdapter == null || filtersRv == null) { return; }

        String title = "";
        if (filterMode == SORT_FILTERS_MODE) {
            title = getStringUI(R.string.sorting);
            getSortingData();
        }
        if (filterMode == FILTER_GROUPS_MODE) {
            title = getStringUI(R.string.anyplayer2_library_filters);
            getFilterGroupsData();
        }
        if (filterMode == YEAR_FILTERS_MODE) {
            title = getStringUI(R.string.year);
            getYearsData();
        }
        if (filterMode == GENRE_FILTERS_MODE) {
            title = getStringUI(R.string.genre);
            getGenresData();
        }
        if (filterMode == LANGUAGE_FILTERS_MODE) {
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
        if (filterMode == LANGUAGE_FILTERS_MODE) {
            filtersRv.scrollToPosition(filtersAdapter.getCheckedPos());
        } else {
            filtersRv.scrollToPosition(filtersAdapter.getSelectedPos());
        }

        if (!isStart) {
            showFilters(title);
        }

        filtersAdapter.notifyDataSetChanged();
    }

    public void changeReverse() {
        // Flips the reverse flag of each checked row; onAction then redraws the list.
        for (int i = 0; i < filters.size(); i++) {
            FilterItem item = filters.get(i);
            if (item.isChecked()) {
                L.log("Library", "changeReverse(): " + item.getName() + " : " +
                        item.getValue() + " : " + item.getReverse() + " -> " + !item.getReverse(), "Library");
                item.setReverse(!item.getReverse());
            }
        }
    }

    private void getSortingData() {
        // One row per sort option. The stored choice keeps its reverse flag and becomes the
        // selected row; other options use their default direction.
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
        // Which group rows appear depends on restriction, through LibraryFilterRows.
        filters = new ArrayList<>();

        for (String value : LibraryFilterRows.rows(restriction)) {
            filters.add(new FilterItem(filterGroupTitle(value), value, false, 0, false, false, 5, null));
        }

        filtersAdapter.setFilters(filters);
        filtersAdapter.selectItem(0, true);
    }

    private String filterGroupTitle(String value) {
        // Unknown values give an empty title.
        if ("sorting_filter".equals(value)) return getStringUI(R.string.sort_filter);
        if ("years_filter".equals(value)) return getStringUI(R.string.year_filter);
        if ("genres_filter".equals(value)) return getStringUI(R.string.genre_filter);
        if ("languages_filter".equals(value)) return getStringUI(R.string.language);
        if ("age_filter".equals(value)) return getStringUI(R.string.anyplayer2_library_filter_age);
        if ("clear_filters".equals(value)) return getStringUI(R.string.clear_filters);
        return "";
    }

    private String getSortingCategoryUI() {
        // Re-reads the stored sorting on each call.
        getSortingInfo();

        return sortingItem == null ? "" : sortingItem.getName();
    }

    // ------------------------------------------------------------------
    // Sorting info lifecycle
    // ------------------------------------------------------------------

    private void getSortingInfo() {
        // Stored as name, value and reverse; fewer than three parts mean no sorting.
        List<String> list = Utils.getStringsList("library_sorting_info");
        if (list.isEmpty() || list.size() < 3) {
            sortingItem = null;
            return;
        }
        sortingItem = new SortingItem(list.get(0), list.get(1), list.get(2));
    }

    private void saveSortingInfo(FilterItem filterItem) {
        // Example: name "Year", value "year" and reverse true are stored as those three strings
        // and rebuilt into a SortingItem.
        clearSorting();

        List<String> list = new ArrayList<>();
        list.add(filterItem.getName());
        list.add(filterItem.getValue());
        list.add(String.valueOf(filterItem.getReverse()));
        Utils.updateStringsList("library_sorting_info", list);
        sortingItem = new SortingItem(list.get(0), list.get(1), list.get(2));
    }

    private void clearSorting() {
        // Writes an empty string under the stored sorting key.
        L.log("Library", "clearSorting(): sortingItem = null", "Library", 3);
        sortingItem = null;
        Project.getProject().getDBManager().setSettingsValue("library_sorting_info", "");
    }

    // ------------------------------------------------------------------
    // Years filter
    // ------------------------------------------------------------------

    private void getYearsData() {

        // Hides the panel when the provider sent no years. Stored years are read again, each
        // matching row is marked, and the cursor goes to the last match, or row 0.
        if (years == null || years.getCount() == 0 || years.getItems() == null) {
            L.log("Library", "getYearsData(): years = null || years.getCount() = 0 : -> return", "Library", 4);
            hideFilters();
            return;
        }

        filters = new ArrayList<>();

        int pos = 0;
        List<Integer> posList = new ArrayList<>();
        List<Year> yearsList = years.getItems();
        this.yearsList = Utils.getStringsList("years_filter");

        for (int i = 0; i < yearsList.size(); i++) {
            Year item = yearsList.get(i);
            if (item.getValue() != null) {

                if (this.yearsList.contains(item.getValue())) {
                    pos = i;
                    posList.add(i);
                    L.log("Library", "getYearsData(): pos = " + pos + " : item.getValue() = " + item.getValue(),
                            "Library", 4);
                }

                filters.add(new FilterItem(item.getValue(), null, false, 0, false, false, 1, null));
            }
        }

        L.log("Library", "getYearsData(): posList size = " + posList.size() + " : yearsList size = " + this.yearsList.size() + " : yearsList = " + this.yearsList,
                "Library", 4);

        filtersAdapter.setFilters(filters);
        for (int p : posList) {
            pos = p;
            filtersAdapter.selectItemLanguages(p, true);
        }
        filtersAdapter.selectItem(pos, true);
    }

    // Current years selection for the library toolbar (e.g. "2015, 2020").
    private String getYearsCategoryUI() {
        // The stored ";" separators become ", " for display.
        return Project.getProject().getDBManager().getSettingsValue("years_filter").replace(";", ", ");
    }

    private void clearYears() {
        // The list is replaced rather than edited, and the year filter holds one value at most;
        // each helper rewrites the stored list.
        yearsList = new ArrayList<>();
        L.log("Library", "clearYears(): yearsList size = " + yearsList.size(), "Library", 3);
        Utils.updateStringsList("years_filter", yearsList);
    }

    private void addYear(String value) {
        yearsList.add(value);
        L.log("Library", "addYear(): name = " + value + " : yearsList size = " + yearsList.size(), "Library", 3);
        Utils.updateStringsList("years_filter", yearsList);
    }

    // ------------------------------------------------------------------
    // Genres filter
    // ------------------------------------------------------------------

    private void getGenresData() {

        // The first row is "all genres", and pos counts it: a stored genre at provider index 2
        // lands on row 3.
        if (genres == null || genres.getCount() == 0 || genres.getItems() == null) {
            L.log("Library", "getGenresData(): genres = null || genres.getCount() = 0 : -> return", "Library", 4);
            hideFilters();
            return;
        }

        filters = new ArrayList<>();

        int pos = 0;
        List<Genre> genresList = genres.getItems();
        this.genresList = Utils.getStringsList("genres_filter");

        filters.add(new FilterItem(
                getStringUI(R.string.anyplayer2_library_genre_all),
                "__all_genres__", false, 0, false, false, 2, null));

        for (int i = 0; i < genresList.size(); i++) {
            Genre item = genresList.get(i);
            if (item.getValue() != null) {

                if (this.genresList.contains(item.getValue())) {
                    pos = filters.size();
                    L.log("Library", "getGenresData(): pos = " + pos + " : item.getValue() = " + item.getValue(),
                            "Library", 4);
                }

                filters.add(new FilterItem(item.getValue(), null, false, 0, false, false, 2, null));
            }
        }

        L.log("Library", "getGenresData(): selectedPos = " + pos + " : genresList size = " + this.genresList.size() + " : genresList = " + this.genresList,
                "Library", 4);

        filtersAdapter.setFilters(filters);
        filtersAdapter.selectItem(pos, true);
    }

    // Current genres selection for the library toolbar.
    private String getGenresCategoryUI() {
        // The stored ";" separators become ", " for display.
        return Project.getProject().getDBManager().getSettingsValue("genres_filter").replace(";", ", ");
    }

    private void clearGenres() {
        genresList = new ArrayList<>();
        L.log("Library", "clearGenres(): genresList size = " + genresList.size(), "Library", 3);
        Utils.updateStringsList("genres_filter", genresList);
    }

    private void addGenre(String value) {
        genresList.add(value);
        L.log("Library", "addGenre(): name = " + value + " : genresList size = " + genresList.size(), "Library", 3);
        Utils.updateStringsList("genres_filter", genresList);
    }

    // ------------------------------------------------------------------
    // Languages filter
    // ------------------------------------------------------------------

    private void getLanguagesData() {

        // Undetermined and unnamed languages are skipped; a flag image, when found, is decoded
        // from base64 into a bitmap. Stored choices are marked selected and the cursor goes to the
        // last one.
        if (languages == null || languages.getCount() == 0 || languages.getItems() == null) {
            L.log("Library", "getLanguagesData(): Error! : languages = null || languages.getCount() = 0 : -> return",
                    "Library", 4);
            hideFilters();
            return;
        }

        filters = new ArrayList<>();

        List<Integer> posList = new ArrayList<>();
        List<Language> languagesList = languages.getItems();
        this.languagesList = Utils.getStringsList("languages_filter");
        String appLanguage = Project.getProject().getDBManager().getSettingsValue("app_language");

        for (Language item : languagesList) {
            String value = item.getValue();
            if (value == null || value.contentEquals("Undetermined")) {
                continue;
            }

            Bitmap flagBitmap = null;
            String langImage = getFlagImageStr(value);
            if (!isEmpty(langImage)) {
                byte[] decodedImage = Base64.decode(langImage, Base64.DEFAULT);
                flagBitmap = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
            }

            String name = getLanguageCurrentName(value, appLanguage);
            if (isEmpty(name)) {
                continue;
            }
            filters.add(new FilterItem(value, name, false, 0, false, false, 3, flagBitmap));
        }

        for (int i = 0; i < filters.size(); i++) {
            FilterItem filterItem = filters.get(i);
            if (this.languagesList.contains(filterItem.getName())) {
                posList.add(i);
            }
        }

        // The changed flag starts false each time the list is built.
        languageFiltersChanged = false;

        filtersAdapter.setFilters(filters);

        int pos = 0;
        for (int p : posList) {
            pos = p;
            filtersAdapter.selectItemLanguages(p, true);
        }
        filtersAdapter.checkItem(pos, true);
    }

    // Renders the English language name in the currently-active app language (en / de / ru).
    private String getLanguageCurrentName(String value, String appLanguage) {
        // Matches the English name and answers in English or German when the app language says so,
        // in Russian otherwise; unknown names give "".
        for (LanguageItem item : langsList) {
            if (value.contentEquals(item.getEn())) {
                if (appLanguage.contentEquals("en")) {
                    return item.getEn();
                } else if (appLanguage.contentEquals("de")) {
                    return item.getDe();
                } else {
                    return item.getRu();
                }
            }
        }
        return "";
    }

    // UI string built from the stored ";"-separated English language names,
    // each shown in the app language and joined with ", ".
    private String getLibraryLanguagesCategoryUI() {
        // Example: stored "French;German" with English as the app language gives "French, German".
        // Names unknown to langsList are dropped, and nothing left gives "".
        String value = Project.getProject().getDBManager().getSettingsValue("languages_filter");
        if (isEmpty(value)) {
            return "";
        }

        String[] languages = value.split(";");
        if (languages.length == 0) {
            return "";
        }

        String appLanguage = Project.getProject().getDBManager().getSettingsValue("app_language");

        StringBuilder valueStringBuilder = new StringBuilder();
        for (String lng : languages) {
            if (lng == null) {
                continue;
            }
            String name = "";
            for (LanguageItem item : langsList) {
                if (lng.contentEquals(item.getEn())) {
                    if (appLanguage.contentEquals("en")) {
                        name = item.getEn();
                        break;
                    } else if (appLanguage.contentEquals("de")) {
                        name = item.getDe();
                        break;
                    } else {
                        name = item.getRu();
                    }
                }
            }
            if (isEmpty(name)) {
                continue;
            }
            valueStringBuilder.append(name).append(", ");
        }

        value = valueStringBuilder.toString();
        if (isEmpty(value)) {
            return "";
        }

        // Cuts off the trailing ", ".
        int index = value.lastIndexOf(", ");
        return value.substring(0, index);
    }

    private void deleteLibraryLanguage(String name) {
        // Languages are multi-choice: each one is added or removed on its own, and the stored list
        // is rewritten.
        languagesList.remove(name);
        Utils.updateStringsList("languages_filter", languagesList);
    }

    private void addLibraryLanguage(String name) {
        languagesList.add(name);
        Utils.updateStringsList("languages_filter", languagesList);
    }

    // Lookup a country's base64 flag image by its English language name.
    private String getFlagImageStr(String lngEn) {
        // Linear search of the country table by English language name, after one name is
        // substituted; empty when nothing matches.
        if (countriesList == null || isEmpty(lngEn)) {
            return "";
        }

        if (lngEn.contentEquals("Sentinel")) {
            lngEn = "Hindi";
        }

        for (CountryItem item : countriesList) {
            if (item != null && item.getLangEn() != null && item.getLangEn().contentEquals(lngEn)) {
                return item.getFlagImage();
            }
        }
        return "";
    }

    private void getLanguagesTranslate() {
        // Needs countriesList from onCreate. Entries without an English name are skipped, and
        // missing translations become "".
        langsList = new ArrayList<>();
        for (CountryItem item : countriesList) {
            if (item == null || item.getLangEn() == null) {
                continue;
            }
            langsList.add(new LanguageItem(
                    isEmpty(item.getLangRu()) ? "" : item.getLangRu(),
                    isEmpty(item.getLangEn()) ? "" : item.getLangEn(),
                    isEmpty(item.getLangDe()) ? "" : item.getLangDe()));
        }
    }

    // ------------------------------------------------------------------
    // Filters display
    // ------------------------------------------------------------------

    // Slide the filters panel in from the left edge. Title and header are set
    // up front; the slide starts off-screen.
    private void showFilters(String categoryName) {

        if (titleFiltersTv != null) {
            titleFiltersTv.setText(categoryName);
        }
        if (filtersHeaderLeftTv != null) {
            filtersHeaderLeftTv.setText(categoryName);
        }
        renderFiltersHeader();

        // Slides in only when hidden; a visible panel just gets the new title. The slide starts
        // one panel width plus margin off the left edge.
        if (filtersCl != null && filtersCl.getVisibility() != View.VISIBLE) {
            if (filtersAnimator != null) filtersAnimator.cancel();
            float off = filtersSlideDistance();
            filtersCl.setTranslationX(-off);
            filtersCl.setVisibility(View.VISIBLE);
            setPanelScrimVisible(true);
            filtersAnimator = AnyPlayer2Motion.slide(-off, 0f,
                    v -> { if (filtersCl != null) filtersCl.setTranslationX(v); });
        }
    }

    /**
     * Focus is cleared even when the panel is already hidden. After sliding out the panel is GONE,
     * its offset reset, and the scrim removed unless the section menu is open.
     */
    private void hideFilters() {

        if (filtersRv != null) {
            filtersRv.clearFocus();
        }
        if (filtersCl == null || filtersCl.getVisibility() != View.VISIBLE) return;
        if (filtersAnimator != null) filtersAnimator.cancel();
        float off = filtersSlideDistance();
        filtersAnimator = AnyPlayer2Motion.slide(filtersCl.getTranslationX(), -off,
                v -> { if (filtersCl != null) filtersCl.setTranslationX(v); },
                () -> {
                    if (filtersCl == null) return;
                    filtersCl.setVisibility(View.GONE);
                    filtersCl.setTranslationX(0f);
                    // The scrim stays while activeUI is 5.
                    if (activeUI != SECTION_MENU_UI) setPanelScrimVisible(false);
                });
    }

    // Distance the filters panel must travel to clear the left edge — the panel's
    // margin plus its width. Used as the slide distance for both on/off moves.
    private float filtersSlideDistance() {
        return getResources().getDimensionPixelSize(R.dimen.anyplayer2_library_filters_start)
                + getResources().getDimensionPixelSize(R.dimen.anyplayer2_library_filters_w);
    }

    /**
     * Filters delegate. Language rows toggle and keep the panel open. Single-choice rows apply,
     * close the panel and reload. In the groups list the age row asks for the PIN, the clear row
     * clears and reloads, and the rest switch to their list.
     */
    private void initFiltersAdapter() {

        filtersAdapter = new FiltersAdapter(getActivity());

        filtersRv.setLayoutManager(new FastLinearLayoutManager(IPTVApplication.getAppContext()));
        filtersRv.setItemAnimator(null);
        filtersRv.setAdapter(filtersAdapter);

        filtersRv.setDelegate(new FastRecyclerView.FastRecyclerViewDelegate() {

            @Override
            public void selectItem(int row, int col, boolean higLight) {
                if (filtersAdapter == null || categoriesAdapter == null) {
                    return;
                }

                FilterItem filterItem;

                if (filterMode == LANGUAGE_FILTERS_MODE) { // multiple select mode (languages)
                    if (higLight) {
                        filterItem = filtersAdapter.selectItemLanguages(row, true);
                    } else {
                        filterItem = filtersAdapter.getSelectedItemLanguages(row);
                    }
                } else { // single select mode
                    filterItem = filtersAdapter.selectItem(row, higLight);
                }

                if (filterItem == null) {
                    return;
                }

                if (!higLight) {
                    return;
                }

                String activeUIStr = (activeUI == FILTERS_UI) ? "FILTERS_UI" : String.valueOf(activeUI);

                // top category list
                if (filterMode == FILTER_GROUPS_MODE) {
                    if (LibraryFilterRows.asksCode(filterItem.getValue(), restriction)) {
                        L.log("Library", "selectItem(): Filters : AGE_FILTER : -> showPasswordLibraryDlg()",
                                "Library", 4);
                        hideFilters();
                        setItemsUI(Boolean.TRUE);
                        uiControlManager.setCurrentControl(1);
                        Utils.putLongPref("library_start_from_main_time", 0L);
                        showPasswordLibraryDlg();
                        return;
                    } else if ("clear_filters".equals(filterItem.getValue())) {
                        setCategoriesUI(Boolean.FALSE);
                        setItemsUI(Boolean.TRUE);
                        uiControlManager.setCurrentControl(1);
                        Utils.putLongPref("library_start_from_main_time", 0L);
                        showProgress(Boolean.TRUE);
                        setEmptyCatalog(false);

                        clearFilters();
                        getContentData();
                        return;

                    } else {

                        if ("sorting_filter".equals(filterItem.getValue())) {
                            filterMode = SORT_FILTERS_MODE;
                        } else if ("years_filter".equals(filterItem.getValue())) {
                            filterMode = YEAR_FILTERS_MODE;
                        } else if ("genres_filter".equals(filterItem.getValue())) {
                            filterMode = GENRE_FILTERS_MODE;
                        } else if ("languages_filter".equals(filterItem.getValue())) {
                            filterMode = LANGUAGE_FILTERS_MODE;
                        }

                        displayDataFilters(false);
                        return;
                    }

                } else {

                    if (filterMode == SORT_FILTERS_MODE) {
                        currentCategoryName = "sorting_filter";

                        // Picking the stored sort with the same direction turns sorting off; any
                        // other row replaces it.
                        boolean isPressToTop = (sortingItem != null) && !isEmpty(filterItem.getName())
                                && sortingItem.getName().contentEquals(filterItem.getName())
                                && sortingItem.getReverse().contentEquals(String.valueOf(filterItem.getReverse()));

                        if (isPressToTop) {
                            // Tap on the active item — toggle sort off.
                            clearSorting();
                        } else {
                            // Apply the new sort.
                            clearSorting();
                            saveSortingInfo(filterItem);
                        }
                        refreshFiltersSummary();

                        L.log("Library", "selectItem(): Filters : activeUI = " + activeUIStr + " : SORTING_FILTER : " + filterItem.getName() + " : yearsList size = " + yearsList.size(),
                                "Library");
                    }

                    if (filterMode == YEAR_FILTERS_MODE) {
                        currentCategoryName = "years_filter";

                        // Picking the current year clears it; another year replaces it.
                        if (yearsList.contains(filterItem.getName())) {
                            clearYears();
                        } else {
                            clearYears();
                            addYear(filterItem.getName());
                        }
                        refreshFiltersSummary();

                        L.log("Library", "selectItem(): Filters : activeUI = " + activeUIStr + " : YEAR_FILTER_MODE : " + filterItem.getName() + " : yearsList size = " + yearsList.size(),
                                "Library");
                    }

                    if (filterMode == GENRE_FILTERS_MODE) {
                        currentCategoryName = "genres_filter";
                        // The all row or the current genre clears the filter; another genre
                        // replaces it.
                        if ("__all_genres__".equals(filterItem.getValue()) || genresList.contains(filterItem.getName())) {
                            clearGenres();
                        } else {
                            clearGenres();
                            addGenre(filterItem.getName());
                        }
                        refreshFiltersSummary();

                        L.log("Library", "selectItem(): Filters : activeUI = " + activeUIStr + " : GENRE_FILTERS_MODE : " + filterItem.getName() + " : genresList size = " + genresList.size(),
                                "Library");
                    }

                    if (filterMode == LANGUAGE_FILTERS_MODE) {
                        languageFiltersChanged = true;
                        L.log("Library", "selectItem(): Filters : " + filterItem.getName() + " : " + filterItem.getValue() + " : languagesList size = " + languagesList.size() + " : languageFiltersChanged = " + true,
                                "Library");

                        // Languages toggle and the panel stays open; languageFiltersChanged makes
                        // the closing action reload.
                        if (languagesList.contains(filterItem.getName())) {
                            deleteLibraryLanguage(filterItem.getName());
                            filtersAdapter.selectItemLanguages(row, false);
                        } else {
                            addLibraryLanguage(filterItem.getName());
                        }

                        currentCategoryName = "languages_filter";
                        refreshFiltersSummary();

                        L.log("Library", "selectItem(): Filters : activeUI = " + activeUIStr + " : LANGUAGE_FILTER_MODE : " + filterItem.getName() + " : " + filterItem.getValue() + " : languagesList size = " + languagesList.size(),
                                "Library");
                        filtersAdapter.notifyDataSetChanged();
                        return;
                    }
                }

                // Single-choice modes end here: close the panel and reload with the new filters.
                filterDataFlag = false;
                hideFilters();
                getContentData();
            }

            @Override
            public void checkItem(int row, int col, boolean higLight, boolean byIndex) {
                filtersAdapter.checkItem(row, higLight);
                renderFiltersHeader();
            }

            @Override
            public void navigateFastCursor(double xDpi, boolean upDown) {
            }

            @Override
            public void leftDown() {
            }

            @Override
            public void setItemsUpDownPos(int pos1, int pos2) {
            }

            @Override
            public void showFastScroll(boolean higLight, double stepPercentages) {
                if (filtersScrollIndicatorV != null) {
                    filtersScrollIndicatorV.render(higLight, stepPercentages, LiveScrollIndicator.visibleFraction(filtersRv));
                }
            }

            @Override
            public void startScrolling() {
            }

            @Override
            public void stopScrolling() {
            }
        });
    }

    private void recentsRemoteUpdate() {
        // Asks RecentsUpdateManager to resolve the records RecentsAfterMergePlan picks for this
        // locale; when done, recents are redrawn on the UI thread if the grid still exists.
        List<RecentFilmItem> dbItems = Project.getProject().getDBManager().getRecentItems(null);
        List<RecentFilmItem> toResolve = com.velmevik.main.managers.RecentsAfterMergePlan.toResolve(dbItems, locale);
        if (toResolve.isEmpty()) {
            return;
        }

        RecentsUpdateManager.shared().getRecentsData(toResolve, () -> {
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            if (adapter == null || itemsRv == null) return;

            activity.runOnUiThread(() -> {
                if (adapter == null || itemsRv == null) return;
                L.log("Library", "recentsRemoteUpdate(): DONE : -> getRecentsData()", "Library");
                getRecentsData();
            });

        });
    }

    public void onRecentsMerged() {
        // After a recents merge: redraws at once when nothing needs resolving, otherwise after
        // resolving.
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

    private void getRecentsData() {
        // Provider recents come from the database, age-filtered under restriction, and only those
        // of the current locale are kept.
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

        if (adapter == null) return;
        adapter.setRecentItems(recentItems);
        adapter.notifyDataSetChanged();
    }

    private void clearItemsPos() {
        // Puts every cursor pair back on the first cell.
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

    private void displayData(List<Item> items, boolean isStart) {
        // Binds items to the grid. An empty result hides the grid, shows the empty card and
        // status, and clears details. isStart resets the cursors; categoryFlag moves only the
        // checked cell. Provider pages start prefetching.
        showProgress(false);

        // nothing to render into
        if (adapter == null || itemsRv == null) return;

        int size = 0;
        if (items == null)
            L.log("Library", "displayData(): Error! : isStart = " + isStart + " : items = " + "null" + " : currentCategoryName = " + currentCategoryName, "Library", 4);
        else
            size = items.size();
        adapter.clear();

        // Recents load before startedFirst, whose ordering reads adapter::startedAt.
        getRecentsData();
        currentItems = startedFirst(items);
        adapter.setItems(currentItems);
        itemsRv.setAllItems(adapter.loadedCount());
        int sizeA = adapter.getItemCount();

        if (sizeA == 0) {
            if (items != null)
                L.log("Library", "displayData(): isStart = " + isStart + " : currentCategoryName = " + currentCategoryName + " : items size = " + items.size() + " : adapter items size = " + 0 + " : -> return", "Library", 4);
            else
                L.log("Library", "displayData(): isStart = " + isStart + " : currentCategoryName = " + currentCategoryName + " : items is null, : adapter items size = " + 0 + " : -> return", "Library", 4);
            itemsRv.setVisibility(View.GONE);
            setEmptyCatalog(true);
            // blank grid means blank panel
            hideDetailsPanel();
            // A folder-only nested page keeps the panel blank instead of showing the empty-details
            // text.
            if (!nestedFolderLevel() || searchMode) {
                showEmptyCatalogStatus();
            }
            renderCatalogHeader();
            renderHint();
            return;
        }

        if (isStart) {
            checkedRow = 0;
            checkedCol = 0;
            selectedRow = 0;
            selectedCol = 0;
        }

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

        if (!nestedActive()) {
            LibraryPrefetcher.onCatalogPage(items, locale);
        }
    }

    private void itemsNotifyDataSetChanged() {
        // Focus state, visibility and row height are refreshed, then the panel follows the checked
        // item and the hint is redrawn.
        adapter.setActiveUI(activeUI);
        setEmptyCatalog(false);
        itemsRv.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        adjustRowHeightBeforeDraw();
        // paint the checked item's details panel
        onCatalogCursor(adapter.getCheckedItem());
        renderHint();
    }

    private boolean adjustRowHeight() {
        // Tile mode only. Rows keep their natural height and the leftover becomes bottom padding.
        // Example: 700 px available with tile plus gap of 230 px fits 3 rows and leaves 10 px of
        // padding. Returns true when the adapter's row height changed and it was redrawn.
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
        // Waits for the first pre-draw with a real height, removes itself, and cancels that frame
        // when the row height changed, so rows draw once at the new height.
        if (itemsRv == null || adapter == null) return;
        if (adapter.mode() != 1) return;
        ViewTreeObserver treeObserver = itemsRv.getViewTreeObserver();
        treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (itemsRv == null) return true;
                if (itemsRv.getHeight() <= 0) return true;
                itemsRv.getViewTreeObserver().removeOnPreDrawListener(this);
                return !adjustRowHeight();
            }
        });
    }

    private int currentGridColumns() {
        // episode layout: columns fitting the narrow catalog width; otherwise by the library view mode
        if (episodesLayout)
            return LibraryView.gridColumns(getResources().getDimensionPixelSize(R.dimen.anyplayer2_library_catalog_w_episodes));
        return LibraryView.mode() == 1 ? 3 : 1;
    }

    private boolean isCatalogTopRow() {
        // A cursor at row 0 or above counts as the top row.
        return activeUI == ITEMS_UI && checkedRow <= 0;
    }

    private void initLibraryAdapter() {
        // Replaces the adapter and delegate. selectItem on enter opens the item and remembers the
        // cell; checkItem follows the cursor, loads images for its row, drives the details panel
        // and asks for the next page near the end.
        adapter = new LibraryItemsAdapter(getActivity());
        adapter.setColumns(currentGridColumns());
        adapter.setStartParameters(activeUI);
        itemsRv.setLayoutManager(new SlowLinearLayoutManager(IPTVApplication.getAppContext()));
        itemsRv.setItemAnimator(null);
        itemsRv.setAdapter(adapter);
        itemsRv.setColls(adapter.cols());
        applyCatalogInsets();
        itemsRv.setIsChannelTable(adapter.mode() == 1);
        itemsRv.setClipToPadding(true);
        itemsRv.setStandardDpadNavigation(true);

        itemsRv.setDelegate(new FastRecyclerView.FastRecyclerViewDelegate() {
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

                // ScrollWindow decides when the cursor row is close enough to the end to load
                // more.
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
        // Sets bottom padding to 0; adjustRowHeight adds its own afterwards.
        if (itemsRv == null) return;
        int side = getResources().getDimensionPixelSize(R.dimen.anyplayer2_library_panel_inset);
        int top = Utils.dpToPixels(4);
        itemsRv.setPadding(side, top, side, 0);
    }

    // ── page details panel ─────────────

    /** Content locale a details fetch is keyed by: the app language setting, else the library locale. */
    private String contentLocale() {
        String setting = Project.getProject().getDBManager().getSettingsValue("app_language");
        return isEmpty(setting) ? locale : setting;
    }

    /** Wires the details panel: loader, episodes list, season rail and the scroll indicators. */
    private void initDetailsPanel() {
        // Needs the panel and the episodes list. Creates the loader, which reads contentLocale for
        // each fetch; the episodes list, where OK opens an episode and cursor moves redraw the
        // count and details; and the season rail, where a cursor move switches season.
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
        // Every cursor move clears the previous title's season, episode and tables before drawing.
        // Cached details draw at once; otherwise the loading text shows until onDetailsLoaded.
        renderCatalogHeader();
        if (detailsLoader == null || libPanelLl == null) return;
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
        if (item == null) {
            setHeader(detailsHeaderLeftTv, detailsHeaderRightTv, "", "");
            showPanelStatus("");
            return;
        }
        if (showNestedDetails(item)) return;
        setHeader(detailsHeaderLeftTv, detailsHeaderRightTv, Utils.orEmpty(item.getName()),
                LibraryItemsAdapter.typeName(item));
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
    /**
     * Poster and episode thumbnail sizes in pixels, passed to the image loader and
     * LibraryCache.touchImage.
     */
    private static final int NO_POSITION = -1;
    private static final int PANEL_POSTER_WIDTH_PX = 220;
    private static final int PANEL_POSTER_HEIGHT_PX = 328;
    private static final int EPISODE_THUMB_WIDTH_PX = 213;
    private static final int EPISODE_THUMB_HEIGHT_PX = 120;

    /**
     * Aliases of ITEMS_UI, EPISODES_UI, EPISODE_DETAILS_UI and SEASONS_UI used by the details
     * code; leaving the episodes page sets UI_DETAILS, which equals ITEMS_UI.
     */
    private static final int UI_DETAILS = 1;
    private static final int UI_EPISODES = 6;
    private static final int UI_EPISODE_IMG = 7;
    private static final int UI_SEASONS = 10;

    private void renderDetails(LibraryTitleDetails details) {
        // Serials draw their episodes, films their description; otherwise the loading or empty
        // text shows.
        shownDetails = details;

        if (details.isSerial()) {
            renderSerialPanel(details);
        } else if (details.film != null) {
            renderFilmPanel(details);
        } else {
            showPanelStatus(getStringUI(details.loading
                        ? R.string.anyplayer2_library_panel_loading
                        : R.string.anyplayer2_library_panel_empty));
        }
    }

    private void renderFilmPanel(LibraryTitleDetails details) {
        // The poster falls back to the item's poster, then to the default image; the description
        // also falls back to the item's.
        libEpisodesRv.setVisibility(View.GONE);
        libPanelStatusTv.setVisibility(View.GONE);
        libFilmSv.setVisibility(View.VISIBLE);
        libFilmSv.scrollTo(0, 0);

        String posterUrl = Utils.checkPosterUrl(details.film.getPosterUrl());
        if (isEmpty(posterUrl)) posterUrl = Utils.checkPosterUrl(panelItem.getPoster());
        if (isEmpty(posterUrl)) {
            Project.getProject().getImageManager().setImageDefaultDrawable(libPosterIv, PANEL_POSTER_WIDTH_PX);
        } else {
            libPosterIv.setUrl(posterUrl, PANEL_POSTER_WIDTH_PX, PANEL_POSTER_HEIGHT_PX);
            Project.getProject().getImageManager().putImage(libPosterIv, PANEL_POSTER_WIDTH_PX, PANEL_POSTER_HEIGHT_PX);
            LibraryCache.touchImage(posterUrl, PANEL_POSTER_WIDTH_PX);
        }

        libFilmFactsTv.setText(filmFacts(details.film));

        String crew = filmCrew(details.film);
        libFilmCrewTv.setText(crew);
        libFilmCrewTv.setVisibility(isEmpty(crew) ? View.GONE : View.VISIBLE);

        String description = Utils.orEmpty(details.film.getDescription());
        if (isEmpty(description)) description = Utils.orEmpty(panelItem.getDescription());
        libFilmDescTv.setText(description);
        libFilmDescTv.setVisibility(isEmpty(description) ? View.GONE : View.VISIBLE);
        libFilmAboutTv.setVisibility(isEmpty(description) ? View.GONE : View.VISIBLE);
    }

    private String filmFacts(Film film) {
        // A positive remaining time from the recent record replaces the film length; the locale's
        // decimal separator is passed to LibraryTitlePanelFacts.
        String leftFact = resumeLeftFact();
        char separator = new DecimalFormatSymbols(AnyPlayer2Locale.current()).getDecimalSeparator();
        // The remaining watch time, when known, takes the place of the film length
        List<LibraryTitlePanelFacts.Row> rows = LibraryTitlePanelFacts.rows(
                film.getRating(),
                film.getCountries(),
                film.getYear(),
                film.getAgeMpaa(),
                isEmpty(leftFact) ? film.getLength() : leftFact,
                film.getGenres(),
                separator);
        List<String> lines = new ArrayList<>();

        for (LibraryTitlePanelFacts.Row row : rows) {
            lines.add(factText(row));
        }

        return TextUtils.join("\n", lines);
    }

    private String factText(LibraryTitlePanelFacts.Row row) {
        // Ratings get a labelled format; other facts show as they are.
        if (row.getFact() == LibraryTitlePanelFacts.Fact.RATING_KP) {
            return String.format(getStringUI(R.string.anyplayer2_library_fact_rating_kp), row.getValue());
        }
        if (row.getFact() == LibraryTitlePanelFacts.Fact.RATING_IMDB) {
            return String.format(getStringUI(R.string.anyplayer2_library_fact_rating_imdb), row.getValue());
        }
        return row.getValue();
    }

    private String filmCrew(Film film) {
        List<String> lines = new ArrayList<>();
        addFact(lines, film.getDirector());
        addFact(lines, film.getActors());

        return TextUtils.join("\n", lines);
    }

    private String resumeLeftFact() {
        // Empty when there is no recent record or no whole minute is left.
        RecentFilmItem item = adapter == null ? null : adapter.getCheckedRecentItem();
        if (item == null) return "";

        long resumeAt = RecentProgress.resumePosition(item.getVideoTime(), item.getDuration(), item.getProgress());
        int minutesLeft = LibraryContinueLabels.minutesLeft(resumeAt, item.getDuration());
        if (minutesLeft <= 0) return "";

        return String.format(getStringUI(R.string.anyplayer2_library_continue_left_fact),
                LibraryContinueLabels.duration(minutesLeft,
                        getStringUI(R.string.anyplayer2_library_continue_duration_min),
                        getStringUI(R.string.anyplayer2_library_continue_duration_hour)));
    }

    private void addFact(List<String> lines, String value) {
        // Values are passed through LibraryTitlePanelFacts.real, and empty results are skipped.
        value = LibraryTitlePanelFacts.real(Utils.orEmpty(value));
        if (isEmpty(value)) return;
        lines.add(value);
    }

    private void renderSerialPanel(LibraryTitleDetails details) {
        // An empty episode list shows loading or empty status. Otherwise the handoff episode is
        // looked up first, the list is drawn as the page or the preview, and a waiting OK enters
        // the page.
        libFilmSv.setVisibility(View.GONE);

        if (details.episodes.isEmpty()) {
            libEpisodesRv.setVisibility(View.GONE);
            showPanelStatus(getStringUI(details.loading
                            ? R.string.anyplayer2_library_panel_loading
                            : R.string.anyplayer2_library_panel_empty));
            return;
        }

        String incomingIdOnEntry = nextEpisodeId;
        boolean resolved = resolvePlayerHandoff(details, incomingIdOnEntry);

        if (episodesLayout) {
            renderFullScreenEpisodes(details);
        } else {
            renderPreviewEpisodes(details, resolved ? incomingIdOnEntry : null);
        }

        renderEpisodesCount();
        refreshEpisodeDetails();

        if (pendingEnterEpisodes) {
            if (enterEpisodes()) pendingEnterEpisodes = false;
        }
    }

    // Moves the season/episode cursor to the episode handed over by the player;
    // the pending id is kept while the episode list is still loading.
    private boolean resolvePlayerHandoff(LibraryTitleDetails details, String incomingIdOnEntry) {
        // A found id moves the season and episode cursor and is consumed; an id not found is kept
        // while details are loading and dropped afterwards.
        if (isEmpty(incomingIdOnEntry)) return false;

        LibrarySeasonEpisodeMap index = new LibrarySeasonEpisodeMap(details.episodes, details.nextSeason);
        LibrarySeasonEpisodeMap.Location located = index.locate(incomingIdOnEntry);

        if (located != null) {
            currentSeasonIndex = located.getSeasonIndex();
            currentEpisodePosition = located.getPositionInSeason();
            nextEpisodeId = null;
            return true;
        }

        if (!details.loading) nextEpisodeId = null;
        return false;
    }

    private void renderPreviewEpisodes(LibraryTitleDetails details, String targetIdIfResolved) {
        // The preview lists every episode with season prefixes. The checked row stays where it was
        // if still valid, unless the handoff gives a flat index.
        libPanelStatusTv.setVisibility(View.GONE);
        libEpisodesRv.setVisibility(View.VISIBLE);

        int checked = episodesAdapter.checkedPos();
        int pos = checked >= 0 && checked < details.episodes.size() ? checked : 0;

        int targetFlat = flatIndexOf(details, targetIdIfResolved);
        if (targetFlat >= 0) pos = targetFlat;

        episodesAdapter.setSeasonPrefixed(true);
        episodesAdapter.setRows(details.episodes);
        episodesAdapter.setMarks(episodeMarks(Utils.getValidIntFromString(details.serialId)));
        episodesAdapter.setChecked(pos);
        episodesAdapter.setFocusedHere(activeUI == UI_EPISODES);
        episodesAdapter.notifyDataSetChanged();
        libEpisodesRv.setCheckedPos(pos);
        libEpisodesRv.setSelectedPos(pos);
        libEpisodesRv.scrollToPosition(pos);
    }

    private int flatIndexOf(LibraryTitleDetails details, String id) {
        // Linear search by episode id; -1 when absent or when the id is empty.
        if (isEmpty(id)) return NO_POSITION;

        for (int i = 0; i < details.episodes.size(); i++) {
            if (id.contentEquals(Utils.orEmpty(details.episodes.get(i).item.getId()))) return i;
        }
        return NO_POSITION;
    }

    private void renderFullScreenEpisodes(LibraryTitleDetails details) {
        // The page shows one season: an out-of-range season index falls back to 0, an empty season
        // shows loading or unavailable, and the episode cursor is clamped to the season. The rail
        // mirrors the season index.
        int seasonsCount = seasonCountFor(details);
        if (currentSeasonIndex < 0 || (seasonsCount > 0 && currentSeasonIndex >= seasonsCount)) {
            currentSeasonIndex = 0;
        }

        LibrarySeasonEpisodeMap index = new LibrarySeasonEpisodeMap(details.episodes, details.nextSeason);
        List<LibraryEpisodeRow> seasonRows = index.rowsForSeason(currentSeasonIndex);
        if (seasonRows.isEmpty()) {
            libEpisodesRv.setVisibility(View.GONE);
            showPanelStatus(getStringUI(index.isSeasonProcessed(currentSeasonIndex)
                    ? R.string.niceplayer_library_season_unavailable
                    : R.string.niceplayer_library_season_loading));
        } else {
            libPanelStatusTv.setVisibility(View.GONE);
            libEpisodesRv.setVisibility(View.VISIBLE);
        }

        int pos = currentEpisodePosition >= 0 && currentEpisodePosition < seasonRows.size()
                ? currentEpisodePosition : 0;
        currentEpisodePosition = pos;

        episodesAdapter.setSeasonPrefixed(false);
        episodesAdapter.setRows(seasonRows);
        episodesAdapter.setMarks(episodeMarks(Utils.getValidIntFromString(details.serialId)));
        episodesAdapter.setChecked(pos);
        episodesAdapter.setFocusedHere(activeUI == UI_EPISODES);
        episodesAdapter.notifyDataSetChanged();
        libEpisodesRv.setCheckedPos(pos);
        libEpisodesRv.setSelectedPos(pos);
        libEpisodesRv.scrollToPosition(pos);

        if (seasonsAdapter != null) {
            seasonsAdapter.setSeasonCount(seasonsCount);
            seasonsAdapter.setChecked(currentSeasonIndex);
            seasonsAdapter.setFocusedHere(activeUI == UI_SEASONS);
            seasonsAdapter.notifyDataSetChanged();
        }
        if (librarySeasonsRv != null) {
            librarySeasonsRv.setCheckedPos(currentSeasonIndex);
            librarySeasonsRv.setSelectedPos(currentSeasonIndex);
            librarySeasonsRv.scrollToPosition(currentSeasonIndex);
        }
    }

    private String currentEpisodeCanonicalId() {
        // Id of the episode under the page cursor, so the preview can keep it checked.
        if (shownDetails == null) return null;

        LibrarySeasonEpisodeMap index = new LibrarySeasonEpisodeMap(shownDetails.episodes, shownDetails.nextSeason);
        List<LibraryEpisodeRow> row = index.rowsForSeason(currentSeasonIndex);
        if (currentEpisodePosition >= 0 && currentEpisodePosition < row.size()) {
            return Utils.orEmpty(row.get(currentEpisodePosition).item.getId());
        }
        return null;
    }

    private void restoreEpisodesPreview() {
        if (shownDetails == null || episodesAdapter == null) return;
        renderPreviewEpisodes(shownDetails, currentEpisodeCanonicalId());
    }

    private void selectSeason(int index) {
        // Choosing the current season again does nothing; a new one starts at its first episode.
        if (shownDetails == null || index == currentSeasonIndex) return;

        currentSeasonIndex = index;
        currentEpisodePosition = 0;
        renderFullScreenEpisodes(shownDetails);
        renderEpisodesCount();
        refreshEpisodeDetails();
    }

    private void renderEpisodesCount() {
        // The count is shown on the right side of the details header.
        if (detailsHeaderRightTv == null || episodesAdapter == null) return;
        detailsHeaderRightTv.setText(headerPosition(
                episodesAdapter.checkedPos(),
                episodesAdapter.getItemCount()));
    }

    private void showPanelStatus(String message) {
        showPanelStatus(message, R.color.anyplayer2_text_tertiary);
    }

    private void showPanelStatus(String message, int color) {
        // Hides the film and episode views; an empty message hides the text but keeps its space.
        if (libPanelStatusTv == null) return;
        libFilmSv.setVisibility(View.GONE);
        libEpisodesRv.setVisibility(View.GONE);
        libPanelStatusTv.setGravity(Gravity.CENTER);
        setPanelStatusTop(0);
        libPanelStatusTv.setText(message);
        libPanelStatusTv.setTextColor(getColor(color));
        libPanelStatusTv.setVisibility(isEmpty(message) ? View.INVISIBLE : View.VISIBLE);
    }

    private void showEmptyCatalogStatus() {
        // Empty-catalog text: disabled colour, top-aligned below a top padding.
        showPanelStatus(getStringUI(R.string.anyplayer2_library_empty_details), R.color.anyplayer2_text_disabled);
        if (libPanelStatusTv == null) return;
        libPanelStatusTv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        setPanelStatusTop(getResources().getDimensionPixelSize(R.dimen.anyplayer2_library_empty_details_top));
    }

    private void setPanelStatusTop(int top) {
        if (libPanelStatusTv == null) return;
        libPanelStatusTv.setPaddingRelative(
                libPanelStatusTv.getPaddingStart(),
                top,
                libPanelStatusTv.getPaddingEnd(),
                libPanelStatusTv.getPaddingBottom());
    }

    private void hideDetailsPanel() {
        if (libPanelLl == null) return;
        setHeader(detailsHeaderLeftTv, detailsHeaderRightTv, "", "");
        showPanelStatus("");
        hideEpisodeDetails();
    }

    private boolean rightOpensSomething() {
        // Whether RIGHT from the grid leads anywhere; also chooses the RIGHT hint.
        return canEnterEpisodes() || canEnterFilmDetails();
    }

    private boolean canEnterEpisodes() {
        // Only when the episode list is shown and has rows.
        if (episodesAdapter == null || libEpisodesRv == null) return false;
        if (libEpisodesRv.getVisibility() != View.VISIBLE) return false;
        return episodesAdapter.getItemCount() != 0;
    }

    private boolean enterEpisodes() {
        // activeUI is set before the layout switch, so the rail and list draw their focus flags
        // for the episodes page. The page redraws from shownDetails and the episode slot shows the
        // checked episode.
        if (!canEnterEpisodes()) return false;

        setActiveUI(UI_EPISODES);
        applyPanelSlots(true);
        if (shownDetails != null) renderFullScreenEpisodes(shownDetails);
        setCatalogActiveUI();
        episodesAdapter.setFocusedHere(true);
        episodesAdapter.notifyDataSetChanged();
        showEpisodeDetails(episodesAdapter.getCheckedRow());
        renderHint();
        return true;
    }

    private void leaveEpisodes() {
        // Returns to the grid (UI_DETAILS equals ITEMS_UI) and restores the preview list if the
        // page was full-screen.
        boolean wasFullScreen = episodesLayout;
        setActiveUI(UI_DETAILS);
        hideEpisodeDetails();
        applyPanelSlots(false);
        if (wasFullScreen) restoreEpisodesPreview();
        if (episodesAdapter != null) {
            episodesAdapter.setFocusedHere(false);
            episodesAdapter.notifyDataSetChanged();
        }
        if (seasonsAdapter != null) {
            seasonsAdapter.setFocusedHere(false);
            seasonsAdapter.notifyDataSetChanged();
        }
        setCatalogActiveUI();
        if (itemsRv != null) itemsRv.requestFocus();
    }

    private boolean enterEpisodeDetails() {
        // Needs a visible episode slot. If its text does not scroll, RIGHT is consumed but focus
        // stays on the episodes.
        if (episodesAdapter == null) return false;

        if (libEpisodeSlotLl == null || libEpisodeSlotLl.getVisibility() != View.VISIBLE) return false;
        if (!isPanelScrollable(libEpisodeSv)) return true;

        setActiveUI(UI_EPISODE_IMG);
        episodesAdapter.setFocusedHere(false);
        episodesAdapter.notifyDataSetChanged();
        return true;
    }

    private boolean isPanelScrollable(NestedScrollView panel) {
        // Scrollable when the first child is taller than the view minus its padding.
        if (panel == null || panel.getVisibility() != View.VISIBLE) return false;

        View content = panel.getChildCount() > 0 ? panel.getChildAt(0) : null;
        if (content == null) return false;

        int visibleHeight = panel.getHeight() - panel.getPaddingTop() - panel.getPaddingBottom();
        return content.getHeight() > visibleHeight;
    }

    private void leaveEpisodeDetails() {
        setActiveUI(UI_EPISODES);
        if (episodesAdapter != null) {
            episodesAdapter.setFocusedHere(true);
            episodesAdapter.notifyDataSetChanged();
        }
    }

    private void showEpisodeDetails(LibraryEpisodeRow row) {
        // The same row is not redrawn. The title falls back to the row label, and the thumbnail
        // card hides when there is no image.
        if (libEpisodeSv == null || row == null) return;
        if (row == shownEpisode && libEpisodeSlotLl.getVisibility() == View.VISIBLE) return;

        shownEpisode = row;
        libEpisodeSlotLl.setVisibility(View.VISIBLE);
        libEpisodeSv.scrollTo(0, 0);

        String title = LibraryEpisodeLabels.realText(row.item.getName());
        if (isEmpty(title)) title = row.label;
        setHeader(episodeHeaderLeftTv, episodeHeaderRightTv, title,
                Utils.orEmpty(row.item.getLength()));
        libEpisodeMetaTv.setText(row.label);

        libEpisodeImgIv.hideWhenNoImage(libEpisodeImgCv);
        libEpisodeImgIv.fadeInWhenLoaded(180L);

        String posterUrl = Utils.checkPosterUrl(row.item.getPoster());
        libEpisodeImgIv.setUrl(posterUrl, EPISODE_THUMB_WIDTH_PX, EPISODE_THUMB_HEIGHT_PX);
        Project.getProject().getImageManager().putImage(libEpisodeImgIv, EPISODE_THUMB_WIDTH_PX, EPISODE_THUMB_HEIGHT_PX);
        LibraryCache.touchImage(posterUrl, EPISODE_THUMB_WIDTH_PX);

        String description = Utils.orEmpty(row.item.getDescription());
        libEpisodeDescTv.setText(description);
        libEpisodeDescTv.setVisibility(isEmpty(description) ? View.GONE : View.VISIBLE);
        libEpisodeAboutTv.setVisibility(isEmpty(description) ? View.GONE : View.VISIBLE);
    }

    private void refreshEpisodeDetails() {
        // Only when the episode slot is visible.
        if (libEpisodeSlotLl == null || libEpisodeSlotLl.getVisibility() != View.VISIBLE
                || episodesAdapter == null) return;
        showEpisodeDetails(episodesAdapter.getCheckedRow());
    }

    private void hideEpisodeDetails() {
        if (libEpisodeSlotLl == null) return;
        shownEpisode = null;
        libEpisodeSlotLl.setVisibility(View.GONE);
        setHeader(episodeHeaderLeftTv, episodeHeaderRightTv, "", "");
    }

    public Activity getAct() {
        // Also refreshes the cached act field.
        act = getActivity();

        return act;
    }

    private void setCatalogActiveUI() {
        // Only the checked row is redrawn.
        if (adapter == null) return;
        adapter.setActiveUI(activeUI);
        if (checkedRow >= 0 && checkedRow < adapter.getItemCount()) adapter.notifyItemChanged(checkedRow);
    }

    private void openEpisodesColumn() {
        // If the episodes have not arrived, pendingEnterEpisodes lets renderSerialPanel enter
        // later.
        if (enterEpisodes()) {
            pendingEnterEpisodes = false;
        } else {
            pendingEnterEpisodes = true;
            L.log("Library", "openEpisodesColumn(): серии ещё не пришли : ждём карточку", "Library", 1);
        }
    }

    private LibraryEpisodeMarks episodeMarks(int serialId) {
        // Serial id 0 gives an empty map. Otherwise the map is cached per serial id until
        // forgetEpisodeMarks runs.
        if (serialId == 0) return new LibraryEpisodeMarks(null);
        if (episodeMarks == null || episodeMarksId != serialId) {
            episodeMarksId = serialId;
            episodeMarks = new LibraryEpisodeMarks(Project.getProject().getDBManager().getRecentSerialItemsInfo(serialId));
        }
        return episodeMarks;
    }

    /** Сбросить кэш карты отметок. */
    private void forgetEpisodeMarks() {
        // Called after marks change, so the next lookup reads the database.
        episodeMarks = null;
        episodeMarksId = 0;
    }

    /** Забирает (и очищает) id серии, на которой остановился плеер. */
    private void readPlayerHandoff() {
        // The stored id is cleared as soon as it is read, so it applies to one visit.
        forgetEpisodeMarks();
        String next = Project.getProject().getDBManager().getSettingsValue("serial_next_episode_id");
        if (isEmpty(next)) {
            nextEpisodeId = null;
            return;
        }
        Project.getProject().getDBManager().setSettingsValue("serial_next_episode_id", "");
        nextEpisodeId = next;
        L.log("Library", "readPlayerHandoff(): плеер закончил на серии " + next, "Library", 1);
    }

    /** Открывает серию из строки {@code pos} колонки серий, если карточка сериала полная. */
    private void openEpisode(int pos) {
        // Requires seasons, episodes for the row's season, a non-zero serial id and indexes inside
        // both lists; otherwise an error dialog shows.
        LibraryTitleDetails details = shownDetails;
        LibraryEpisodeRow row = episodesAdapter == null ? null : episodesAdapter.getRow(pos);
        if (details == null || row == null || panelItem == null) {
            L.log("Library", "openEpisode(): нечего открывать: pos = " + pos, "Library", 4);
            return;
        }
        List<Item> seasons = details.seasons;
        List<Item> episodes = details.seasonEpisodes.get(row.seasonIndex);
        int id = Utils.getValidIntFromString(details.serialId);
        if (seasons == null || seasons.isEmpty() || episodes == null || episodes.isEmpty()
                || row.seasonIndex >= seasons.size() || id == 0 || row.episodeIndex >= episodes.size()) {
            L.log("Library", "openEpisode(): карточка неполная : сезонов = " + (seasons == null ? -1 : seasons.size())
                    + " : серий = " + (episodes == null ? -1 : episodes.size()) + " : id = " + id, "Library", 4);
            showWrongDlg(getStringUI(R.string.anyplayer2_error), getStringUI(R.string.anyplayer2_library_panel_empty),
                    "Library: openEpisode(): карточка неполная", () -> {});
            return;
        }
        playEpisode(id, row, seasons, episodes);
    }

    /** {@link #openEpisode} после проверки данных: load() эпизода → LibraryVideoFragment. */
    private void playEpisode(int id, LibraryEpisodeRow row, List<Item> seasons, List<Item> episodes) {
        // Season and episode numbers are 1-based. The resume point comes from the episode marks,
        // and EpisodeAge picks the age from the film, episode, serial and collection values.
        int season = row.seasonIndex + 1; int episode = row.episodeIndex + 1;
        String seasonName = Utils.orEmpty(seasons.get(row.seasonIndex).getName());
        String serialName = Utils.orEmpty(panelItem.getName());
        String episodeAge = row.item.getAgeMpaa();
        String serialAge = shownDetails == null ? null : shownDetails.serialAge;
        String collectionAge = panelItem.getAgeMpaa();
        String serialPageUrl = panelItem.getUrl();
        long startMs = episodeMarks(id).resumeMs(season, episode);
        try {
            showProgress(true);
            row.item.load(contentLocale(), (film, items, episodeId, name, ex) -> {
                showProgress(false);
                if (ex != null || film == null) {
                    L.log("Library", "playEpisode(): Error! : ex = "
                            + (ex == null ? "film = null" : ex.getMessage()), "Library", 4);
                    showWrongDlg(getStringUI(R.string.anyplayer2_error),
                            ex == null ? getStringUI(R.string.anyplayer2_library_panel_empty) : ex.getMessage(),
                            "Library: playEpisode(): load()", () -> {});
                    return;
                }
                String age = EpisodeAge.of(film.getAgeMpaa(), episodeAge, serialAge, collectionAge);
                L.log("Library", "playEpisode(): " + serialName + " : сезон " + season + " : серия " + episode
                        + " : startMs = " + startMs + " : age = " + age
                        + " : источник возраста = " + EpisodeAge.sourceOf(film.getAgeMpaa(), episodeAge, serialAge, collectionAge)
                        + " : -> LibraryVideoFragment()", "Library");

                LibraryVideoFragment videoFragment = new LibraryVideoFragment(id, serialPageUrl, film, serialName, season, episode,
                        row.item.getPoster(), startMs, "Сериал", episodes, age, seasonName);
                videoFragment.setSeasons(seasons);
                changeFragment(videoFragment, "LibraryVideoFragment");
            });
        } catch (Exception ex) {
            showProgress(false);
            L.log("Library", "playEpisode(): Error! : ex = " + ex.getMessage(), "Library", 4);
        }
    }

    // ─── Клавиатурная навигация: серии и сезоны ────────────────────────────────

    /** Клавиши колонки серий: LEFT — в сезоны (или выход из серий), RIGHT — в описание серии. */
    private boolean onEpisodesKey(KeyEvent event) {
        // LEFT goes to seasons when possible, otherwise leaves the page; RIGHT enters episode
        // details; other keys move the list.
        if (libEpisodesRv == null) return false;
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (enterSeasons()) return true;
                leaveEpisodes();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return enterEpisodeDetails();
        }
        return libEpisodesRv.dispatchKeyEvent(event);
    }

    /** Привязка указателя к колонке сезонов. */
    private void bindSeasonPointer() {
        // Hovering the rail enters seasons; clicking a row selects that season.
        pointer.bindList(librarySeasonsRv, position -> {
            if (canEnterSeasons() && activeUI != SEASONS_UI) enterSeasons();
        }, position -> {
            if (canEnterSeasons()) selectSeason(position);
        });
    }

    /** Войти в сезоны можно, только если колонка сезонов на экране и в ней больше одного сезона. */
    private boolean canEnterSeasons() {
        if (!episodesLayout || librarySeasonsSlotFl == null || librarySeasonsSlotFl.getVisibility() != View.VISIBLE
                || librarySeasonsRv == null || librarySeasonsRv.getVisibility() != View.VISIBLE || seasonsAdapter == null) return false;
        return seasonsAdapter.getItemCount() > 1;
    }

    private boolean enterSeasons() {
        // Focus flags move from episodes to seasons and the rail takes focus.
        if (!canEnterSeasons()) return false;
        setActiveUI(SEASONS_UI);
        seasonsAdapter.setFocusedHere(true);
        seasonsAdapter.notifyDataSetChanged();
        if (episodesAdapter != null) { episodesAdapter.setFocusedHere(false); episodesAdapter.notifyDataSetChanged(); }
        setCatalogActiveUI();
        librarySeasonsRv.requestFocus();
        return true;
    }

    /** Клавиши колонки сезонов: LEFT — выход из серий, RIGHT — обратно в серии. */
    private boolean onSeasonsKey(KeyEvent event) {
        // LEFT leaves the page, RIGHT returns to episodes, other keys move the rail.
        if (librarySeasonsRv == null) return false;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                leaveEpisodes();
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                leaveSeasons();
                return true;
            }
        }
        return librarySeasonsRv.dispatchKeyEvent(event);
    }

    private void leaveSeasons() {
        setActiveUI(EPISODES_UI);
        if (seasonsAdapter != null) { seasonsAdapter.setFocusedHere(false); seasonsAdapter.notifyDataSetChanged(); }
        if (episodesAdapter != null) { episodesAdapter.setFocusedHere(true); episodesAdapter.notifyDataSetChanged(); }
        setCatalogActiveUI();
        if (libEpisodesRv != null) libEpisodesRv.requestFocus();
    }

    /** Клавиши прокручиваемой панели описания: UP/DOWN — в начало/конец, LEFT — выход из панели. */
    private boolean onScrollPanelKey(KeyEvent event, NestedScrollView scroll) {
        // Key-downs are consumed. UP and DOWN jump to the ends, DOWN by scrolling the display
        // height, which NestedScrollView clamps. LEFT leaves; any other key is swallowed.
        if (scroll == null) return false;
        if (event.getAction() != KeyEvent.ACTION_UP) return true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                scroll.scrollTo(0, 0);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                scroll.scrollTo(0, Utils.getDisplayMetrics().getHeight());
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (activeUI == FILM_DETAILS_UI) leaveFilmDetails();
                else leaveEpisodeDetails();
                return true;
            default:
                return true;
        }
    }

    /** Войти в описание фильма можно, только если панель видна и прокручивается. */
    private boolean canEnterFilmDetails() {
        if (libFilmSv == null || libFilmSv.getVisibility() != View.VISIBLE) return false;
        return isPanelScrollable(libFilmSv);
    }

    private boolean enterFilmDetails() {
        if (!canEnterFilmDetails()) return false;
        setActiveUI(FILM_DETAILS_UI);
        setCatalogActiveUI();
        return true;
    }

    private void leaveFilmDetails() {
        setActiveUI(ITEMS_UI);
        setCatalogActiveUI();
        if (itemsRv != null) itemsRv.requestFocus();
    }

    /** Чистые проверки для вложенного каталога, без побочных эффектов. */
    public static final class NestedRoute {

        private NestedRoute() {}

        public static boolean probes(String savedLibraryLink, String baseUrl) {
            // True when both links are non-blank; beginNestedProbe passes the same link twice.
            return !isBlank(savedLibraryLink) && !isBlank(baseUrl);
        }

        public static boolean fallsBackToProvider(boolean rootProbe, IptvCatalogLoader.Failure failure) {
            // Only a root probe that got UNSUPPORTED_FORMAT falls back to the provider.
            return rootProbe && failure == IptvCatalogLoader.Failure.UNSUPPORTED_FORMAT;
        }

        public static boolean acceptsProviderResult(boolean nestedProbeAlreadyFailed, int nodesCount) {
            // After a failed probe the provider must return at least one category to count as
            // success.
            return !nestedProbeAlreadyFailed || nodesCount > 0;
        }

        public static boolean atLeftBoundary(int colLeft) {
            return colLeft == -1;
        }

        public static boolean sameCatalog(String expected, String actual) {
            return expected != null && actual != null && expected.equals(actual);
        }

        public static boolean hidesRestrictedRecord(boolean pinFiltered, String age) {
            // Under the lock, any record with a non-blank age is hidden.
            return pinFiltered && age != null && !age.trim().isEmpty();
        }

        public static int row(int pos, int spanCount) {
            // Example: pos 7 with 3 columns gives row 2 and column 1; a non-positive pos or span
            // gives 0.
            return spanCount <= 0 || pos <= 0 ? 0 : pos / spanCount;
        }

        public static int column(int pos, int spanCount) {
            return spanCount <= 0 || pos <= 0 ? 0 : pos % spanCount;
        }

        /** Поиск без учёта регистра; пустой запрос подходит к любому названию. */
        public static boolean matches(String title, String query) {
            if (query == null || query.isEmpty()) return true;
            if (title == null) return false;
            // Locale.ROOT keeps case folding independent of the device language.
            return title.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
        }

        private static boolean isBlank(String s) {
            return s == null || s.trim().isEmpty();
        }
    }
}
