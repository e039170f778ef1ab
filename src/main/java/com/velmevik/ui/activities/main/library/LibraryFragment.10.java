package com.velmevik.ui.activities.main.library;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.CountryItem;
import com.velmevik.main.dto.FilterItem;
import com.velmevik.main.dto.LanguageItem;
import com.velmevik.main.dto.SortingItem;
import com.velmevik.main.managers.UIControlManager;
import com.velmevik.main.managers.library.objects.Genre;
import com.velmevik.main.managers.library.objects.Genres;
import com.velmevik.main.managers.library.objects.Language;
import com.velmevik.main.managers.library.objects.Languages;
import com.velmevik.main.managers.library.objects.Year;
import com.velmevik.main.managers.library.objects.Years;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.library.adapters.CategoriesAdapter;
import com.velmevik.ui.activities.main.library.adapters.FiltersAdapter;
import com.velmevik.ui.controls.LiveScrollIndicator;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.controls.recycler.layouts.FastLinearLayoutManager;
import com.velmevik.ui.theme.AnyPlayer2LocaleReload;
import com.velmevik.ui.theme.AnyPlayer2Motion;
import com.velmevik.ui.theme.AnyPlayer2Theme;
import java.util.ArrayList;
import java.util.List;

public class LibraryFragment extends BaseFragment
        implements AnyPlayer2Theme.Listener, AnyPlayer2LocaleReload.Listener {

    // ------------------------------------------------------------------
    // Manager
    // ------------------------------------------------------------------

    UIControlManager uiControlManager;

    // ------------------------------------------------------------------
    // Mode flags / state
    // ------------------------------------------------------------------

    boolean restriction;
    int activeUI;
    int filterMode;

    // ------------------------------------------------------------------
    // Filters
    // ------------------------------------------------------------------

    boolean filterDataFlag;
    List<FilterItem> filters;
    SortingItem sortingItem;
    List<String> yearsList;
    List<String> genresList;
    List<String> languagesList;
    String currentCategoryName;
    Years years;
    Genres genres;
    Languages languages;
    boolean languageFiltersChanged;
    List<CountryItem> countriesList;
    List<LanguageItem> langsList;
    FiltersAdapter filtersAdapter;
    CategoriesAdapter categoriesAdapter;

    // ------------------------------------------------------------------
    // Views
    // ------------------------------------------------------------------

    @BindView(R.id.titleFiltersTv_LibraryFiltersView) TextView titleFiltersTv;
    @BindView(R.id.filtersRv_LibraryFiltersView) FastRecyclerView filtersRv;
    @BindView(R.id.filtersScrollIndicatorV_LibraryFiltersView) LiveScrollIndicator filtersScrollIndicatorV;
    @BindView(R.id.filtersCl_LibraryFiltersView) ConstraintLayout filtersCl;
    // Header text shown beside the filters panel; set to the panel title.
    private TextView filtersHeaderLeftTv;
    // Active slide animator for the filters panel.
    private ValueAnimator filtersAnimator;

    // ------------------------------------------------------------------
    // Sorting info lifecycle
    // ------------------------------------------------------------------

    private void getSortingInfo() {
        List<String> list = Utils.getStringsList("library_sorting_info");
        // Stored as three entries: name, value, reverse. A shorter or missing list means no sort
        // is active.
        if (list.isEmpty() || list.size() < 3) {
            sortingItem = null;
            return;
        }
        // The reverse entry stays a string. The match in selectItem compares it with
        // String.valueOf(getReverse()), so both sides must use the "true"/"false" form.
        sortingItem = new SortingItem(list.get(0), list.get(1), list.get(2));
    }

    private void saveSortingInfo(FilterItem filterItem) {
        // Blanks the stored setting and the field first. The list written next then replaces it as
        // a whole.
        clearSorting();

        List<String> list = new ArrayList<>();
        list.add(filterItem.getName());
        list.add(filterItem.getValue());
        // Written through String.valueOf so it matches the form read back in getSortingInfo and
        // compared in selectItem.
        list.add(String.valueOf(filterItem.getReverse()));
        Utils.updateStringsList("library_sorting_info", list);
        sortingItem = new SortingItem(list.get(0), list.get(1), list.get(2));
    }

    private void clearSorting() {
        L.log("Library", "clearSorting(): sortingItem = null", "Library", 3);
        sortingItem = null;
        Project.getProject().getDBManager().setSettingsValue("library_sorting_info", "");
    }

    // ------------------------------------------------------------------
    // Years filter
    // ------------------------------------------------------------------

    private void getYearsData() {

        // With no year data the panel closes instead of opening empty.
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

                // Stored years are matched by their value, which is also the filter's display
                // name.
                if (this.yearsList.contains(item.getValue())) {
                    pos = i;
                    posList.add(i);
                    L.log("Library", "getYearsData(): pos = " + pos + " : item.getValue() = " + item.getValue(),
                            "Library", 4);
                }

                // Type 1 marks year rows. Rows with a null value are skipped.
                filters.add(new FilterItem(item.getValue(), null, false, 0, false, false, 1, null));
            }
        }

        L.log("Library", "getYearsData(): posList size = " + posList.size() + " : yearsList size = " + this.yearsList.size() + " : yearsList = " + this.yearsList,
                "Library", 4);

        filtersAdapter.setFilters(filters);
        // Every stored year is marked. pos ends on the last match, or stays 0 when none match.
        for (int p : posList) {
            pos = p;
            filtersAdapter.selectItemLanguages(p, true);
        }
        // Highlights that last stored year, or the first row when nothing is stored.
        filtersAdapter.selectItem(pos, true);
    }

    // Current years selection for the library toolbar (e.g. "2015, 2020").
    private String getYearsCategoryUI() {
        return Project.getProject().getDBManager().getSettingsValue("years_filter").replace(";", ", ");
    }

    private void clearYears() {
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

        // With no genre data the panel closes instead of opening empty.
        if (genres == null || genres.getCount() == 0 || genres.getItems() == null) {
            L.log("Library", "getGenresData(): genres = null || genres.getCount() = 0 : -> return", "Library", 4);
            hideFilters();
            return;
        }

        filters = new ArrayList<>();

        int pos = 0;
        List<Genre> genresList = genres.getItems();
        this.genresList = Utils.getStringsList("genres_filter");

        // Row 0 is always "All". Its value "__all_genres__" is what selectItem checks to clear the
        // genre filter.
        filters.add(new FilterItem(
                getStringUI(R.string.anyplayer2_library_genre_all),
                "__all_genres__", false, 0, false, false, 2, null));

        for (int i = 0; i < genresList.size(); i++) {
            Genre item = genresList.get(i);
            if (item.getValue() != null) {

                if (this.genresList.contains(item.getValue())) {
                    // Read before the add, so this equals the index of the row added below, which
                    // the leading "All" row shifts by one.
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
        // Only one genre is ever stored. With no match, pos stays 0 and "All" is highlighted.
        filtersAdapter.selectItem(pos, true);
    }

    // Current genres selection for the library toolbar.
    private String getGenresCategoryUI() {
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

        // With no language data the panel closes instead of opening empty.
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
            // "Undetermined" never becomes a row.
            if (value == null || value.contentEquals("Undetermined")) {
                continue;
            }

            // The flag stays null when no country matches or the stored image is empty. The row is
            // still added.
            Bitmap flagBitmap = null;
            String langImage = getFlagImageStr(value);
            if (!isEmpty(langImage)) {
                byte[] decodedImage = Base64.decode(langImage, Base64.DEFAULT);
                flagBitmap = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
            }

            String name = getLanguageCurrentName(value, appLanguage);
            // Languages with no entry in langsList are dropped, so langsList must be built before
            // this runs.
            if (isEmpty(name)) {
                continue;
            }
            // Name is the English value, which is what "languages_filter" stores. Value is the
            // localized label.
            filters.add(new FilterItem(value, name, false, 0, false, false, 3, flagBitmap));
        }

        for (int i = 0; i < filters.size(); i++) {
            FilterItem filterItem = filters.get(i);
            if (this.languagesList.contains(filterItem.getName())) {
                posList.add(i);
            }
        }

        // Reset on every rebuild. A toggle in selectItem sets it again.
        languageFiltersChanged = false;

        filtersAdapter.setFilters(filters);

        int pos = 0;
        // Marks every stored language. pos ends on the last one, or 0 when none are stored.
        for (int p : posList) {
            pos = p;
            filtersAdapter.selectItemLanguages(p, true);
        }
        filtersAdapter.checkItem(pos, true);
    }

    // Renders the English language name in the currently-active app language (en / de / ru).
    private String getLanguageCurrentName(String value, String appLanguage) {
        // First match by English name wins. Any app language other than "en" or "de" gets the
        // Russian name. An unknown value gives "", which callers treat as "skip".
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
        String value = Project.getProject().getDBManager().getSettingsValue("languages_filter");
        if (isEmpty(value)) {
            return "";
        }

        // Stored as English names joined by ";", e.g. "English;German".
        String[] languages = value.split(";");
        if (languages.length == 0) {
            return "";
        }

        String appLanguage = Project.getProject().getDBManager().getSettingsValue("app_language");

        StringBuilder valueStringBuilder = new StringBuilder();
        for (String lng : languages) {
            // Names with no langsList match are left out of the label.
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
                        // This branch has no break, so with several matches the last one's Russian
                        // name is used.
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

        // Drops the trailing separator, e.g. "English, German, " becomes "English, German". value
        // is non-empty here, so at least one ", " exists and index is not -1.
        int index = value.lastIndexOf(", ");
        return value.substring(0, index);
    }

    private void deleteLibraryLanguage(String name) {
        // A String argument selects List.remove(Object). Only the first equal entry is removed.
        languagesList.remove(name);
        Utils.updateStringsList("languages_filter", languagesList);
    }

    private void addLibraryLanguage(String name) {
        // No duplicate check. selectItem calls this only when the name is not already stored.
        languagesList.add(name);
        Utils.updateStringsList("languages_filter", languagesList);
    }

    // Lookup a country's base64 flag image by its English language name.
    private String getFlagImageStr(String lngEn) {
        // A null country list or empty name gives "", which callers treat as "no flag".
        if (countriesList == null || isEmpty(lngEn)) {
            return "";
        }

        // "Sentinel" borrows the "Hindi" country's flag.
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
        langsList = new ArrayList<>();
        // countriesList must be non-null here. Countries without an English name give no entry.
        for (CountryItem item : countriesList) {
            if (item == null || item.getLangEn() == null) {
                continue;
            }
            // Constructor order is ru, en, de. Empty parts become "" so the lookups never compare
            // against null.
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

        // Only animates when the panel is hidden. A repeat call just refreshes the titles.
        if (filtersCl != null && filtersCl.getVisibility() != View.VISIBLE) {
            // Cancelled so two slides never drive translationX at once.
            if (filtersAnimator != null) filtersAnimator.cancel();
            float off = filtersSlideDistance();
            // Moved off-screen before becoming visible, so it never shows for a frame at its final
            // spot.
            filtersCl.setTranslationX(-off);
            filtersCl.setVisibility(View.VISIBLE);
            setPanelScrimVisible(true);
            filtersAnimator = AnyPlayer2Motion.slide(-off, 0f,
                    v -> { if (filtersCl != null) filtersCl.setTranslationX(v); });
        }
    }

    private void hideFilters() {

        if (filtersRv != null) {
            // Runs even when the panel is already hidden, so focus always leaves the list.
            filtersRv.clearFocus();
        }
        if (filtersCl == null || filtersCl.getVisibility() != View.VISIBLE) return;
        if (filtersAnimator != null) filtersAnimator.cancel();
        float off = filtersSlideDistance();
        // Starts from the current offset, so a hide that cuts into a show slides back from
        // mid-way.
        filtersAnimator = AnyPlayer2Motion.slide(filtersCl.getTranslationX(), -off,
                v -> { if (filtersCl != null) filtersCl.setTranslationX(v); },
                () -> {
                    // The view may be unbound by the time the slide ends.
                    if (filtersCl == null) return;
                    filtersCl.setVisibility(View.GONE);
                    // Reset after GONE so the next showFilters starts from a known offset. Its
                    // visibility check relies on GONE being set here.
                    filtersCl.setTranslationX(0f);
                    // The scrim stays while activeUI is 5.
                    if (activeUI != 5) setPanelScrimVisible(false);
                });
    }

    // Distance the filters panel must travel to clear the left edge — the panel's
    // margin plus its width. Used as the slide distance for both on/off moves.
    private float filtersSlideDistance() {
        // Example: a 48px start margin plus a 400px width gives 448px.
        return getResources().getDimensionPixelSize(R.dimen.anyplayer2_library_filters_start)
                + getResources().getDimensionPixelSize(R.dimen.anyplayer2_library_filters_w);
    }

    private void initFiltersAdapter() {

        filtersAdapter = new FiltersAdapter(getActivity());

        filtersRv.setLayoutManager(new FastLinearLayoutManager(IPTVApplication.getAppContext()));
        // With no item animator, notifyDataSetChanged redraws the rows without change animations.
        filtersRv.setItemAnimator(null);
        filtersRv.setAdapter(filtersAdapter);

        filtersRv.setDelegate(new FastRecyclerView.FastRecyclerViewDelegate() {

            @Override
            public void selectItem(int row, int col, boolean higLight) {
                if (filtersAdapter == null || categoriesAdapter == null) {
                    return;
                }

                FilterItem filterItem;

                // filterMode values: 1 years, 2 genres, 3 languages, 4 sorting, 5 the top category
                // list.
                if (filterMode == 3) { // multiple select mode (languages)
                    if (higLight) {
                        // With higLight set, the languages row's selection is toggled. Otherwise
                        // the row is only read.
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

                // Only calls with higLight set change filters. Other calls just move the
                // highlight.
                if (!higLight) {
                    return;
                }

                // Used only in the log lines below.
                String activeUIStr = (activeUI == 3) ? "FILTERS_UI" : String.valueOf(activeUI);

                // top category list
                if (filterMode == 5) {
                    // A category that needs the code closes the panel and opens the password
                    // dialog instead of a filter list.
                    if (LibraryFilterRows.asksCode(filterItem.getValue(), restriction)) {
                        L.log("Library", "selectItem(): Filters : AGE_FILTER : -> showPasswordLibraryDlg()",
                                "Library", 4);
                        hideFilters();
                        setItemsUI(Boolean.TRUE);
                        uiControlManager.setCurrentControl(1);
                        // Reset to 0 on both the code path and the clear path.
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

                        // Clears the filters first, then reloads content with none applied.
                        clearFilters();
                        getContentData();
                        return;

                    } else {

                        if ("sorting_filter".equals(filterItem.getValue())) {
                            filterMode = 4;
                        } else if ("years_filter".equals(filterItem.getValue())) {
                            filterMode = 1;
                        } else if ("genres_filter".equals(filterItem.getValue())) {
                            filterMode = 2;
                        } else if ("languages_filter".equals(filterItem.getValue())) {
                            // Other values leave filterMode at 5. The top list is then shown
                            // again.
                            filterMode = 3;
                        }

                        displayDataFilters(false);
                        return;
                    }

                } else {

                    if (filterMode == 4) {
                        currentCategoryName = "sorting_filter";

                        // A tap on the stored sort with the same name and direction turns sorting
                        // off. Anything else replaces it.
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

                    if (filterMode == 1) {
                        currentCategoryName = "years_filter";

                        // Single selection: tapping the stored year clears it, and any other year
                        // replaces it.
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

                    if (filterMode == 2) {
                        currentCategoryName = "genres_filter";
                        // The "All" row or the stored genre clears the filter. Any other genre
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

                    // Multiple selection: each tap toggles one language. The panel stays open and
                    // content is not reloaded here. languageFiltersChanged records the change.
                    if (filterMode == 3) {
                        languageFiltersChanged = true;
                        L.log("Library", "selectItem(): Filters : " + filterItem.getName() + " : " + filterItem.getValue() + " : languagesList size = " + languagesList.size() + " : languageFiltersChanged = " + true,
                                "Library");

                        if (languagesList.contains(filterItem.getName())) {
                            deleteLibraryLanguage(filterItem.getName());
                            // A removed language is unmarked here. An added one was marked by
                            // selectItemLanguages above.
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

                // Single-choice modes close the panel and reload content with the new filter.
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

}
