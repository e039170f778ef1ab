package com.velmevik.ui.activities.main.library;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.lang.AnyPlayer2Languages;
import com.velmevik.main.library.content.IptvCatalogLoader;
import com.velmevik.main.managers.UIControlManager;
import com.velmevik.main.managers.library.objects.Item;
import com.velmevik.main.playlist.PlaylistSource;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.library.adapters.LibraryItemsAdapter;
import com.velmevik.ui.controls.HoldRepeat;
import com.velmevik.ui.controls.LiveBlockHeader;
import com.velmevik.ui.controls.LiveScrollIndicator;
import com.velmevik.ui.controls.edittext.TVEditText;
import com.velmevik.ui.controls.keyboard.DrawnKeyboardView;
import com.velmevik.ui.controls.keyboard.LibrarySearchKeyboards;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.theme.AnyPlayer2Focus;
import com.velmevik.ui.theme.AnyPlayer2LocaleReload;
import com.velmevik.ui.theme.AnyPlayer2Theme;
import java.util.ArrayList;
import java.util.List;

public class LibraryFragment extends BaseFragment implements
        AnyPlayer2Theme.Listener, AnyPlayer2LocaleReload.Listener {

    @BindView(R.id.itemsRv_LibraryFrag)                 FastRecyclerView itemsRv;
    @BindView(R.id.libraryErrorGroupCl_LibraryFrag)     ConstraintLayout libraryErrorGroupCl;
    @BindView(R.id.mainLl_LibraryFrag)                  LinearLayout mainLl;
    @BindView(R.id.catalogSlotFl_LibraryFrag)           FrameLayout catalogSlotFl;
    @BindView(R.id.libPanelLl_LibraryFrag)              FrameLayout libPanelLl;
    @BindView(R.id.libPanelContentLl_LibraryFrag)       LinearLayout libPanelContentLl;
    @BindView(R.id.searchFieldFl_LibraryFrag)           FrameLayout searchFieldFl;
    @BindView(R.id.searchFieldDividerV_LibraryFrag)     View searchFieldDividerV;
    @BindView(R.id.searchQueryEt_LibraryFrag)           TVEditText searchEt;
    @BindView(R.id.searchKbdLl_LibraryFrag)             LinearLayout searchKbdLl;
    @BindView(R.id.searchKbdKv_LibraryFrag)             DrawnKeyboardView searchKbdKv;
    @BindView(R.id.searchLangLl_LibraryFrag)            LinearLayout searchLangLl;
    @BindView(R.id.searchLangHeaderInc_LibraryFrag)     View searchLangHeaderInc;
    @BindView(R.id.searchLangRowsLl_LibraryFrag)        LinearLayout searchLangRowsLl;
    @BindView(R.id.searchDiaLl_LibraryFrag)             LinearLayout searchDiaLl;
    @BindView(R.id.detailsScrollIndicatorV_LibraryFrag) LiveScrollIndicator detailsScrollIndicatorV;
    @BindView(R.id.catalogHeaderInc_LibraryFrag)        View catalogHeaderInc;

    UIControlManager uiControlManager;
    LibraryItemsAdapter adapter;
    List<Item> currentItems;
    boolean categoryFlag;
    HoldRepeat recentHold;
    boolean recentMenuFlag;

    boolean searchMode;
    // 0 = keyboard, 1 = results, 2 = layout picker, 3 = diacritics picker
    int searchZone;
    int searchKeyIndex;
    String searchStr;
    String searchLang;
    int searchLangIndex;
    final java.util.List<View> searchLangViews = new java.util.ArrayList<>();
    List<Character> searchDiaVariants = new java.util.ArrayList<>();
    int searchDiaIndex;
    List<Item> preSearchItems;
    HoldRepeat searchHold;

    private IptvCatalogLoader.Failure nestedFailure;
    private final LibraryDataOwner libraryDataOwner = new LibraryDataOwner();

    private void retryLibraryUnavailable() {
        L.log("Library", "retryLibraryUnavailable(): -> getStartData()", "Library");
        // Clears the stored failure before restarting the data owner and showing the list again
        // with progress.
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
        String code = Project.getProject().getDBManager().getSettingsValue("app_language");
        // An unset or unsupported setting falls back to the first listed language.
        return AnyPlayer2Languages.isSupported(code) ? code : AnyPlayer2Languages.at(0).code;
    }

    private void initSearchField() {
        if (searchEt == null) return;
        searchHold = new HoldRepeat(this::applySearchKey, this::openSearchDiacritics);
        // Text comes only from the drawn keyboard, never the system one.
        searchEt.setSystemKeyboardAllowed(false);
        searchEt.setListener(new TVEditText.TVEditTextListener() {
            @Override public void onSearchKey() { }
            // Back from the field is handled only in search mode; the search and down keys do
            // nothing here.
            @Override public void onBackKey() {
                if (searchMode) handleBack();
            }
            @Override public void onDownKey() { }
        });
    }

    private void openLibrarySearch() {
        if (searchMode || searchEt == null || searchKbdKv == null) return;
        L.log("Library", "openLibrarySearch()", "Library");

        searchMode = true;
        searchZone = 0;
        searchStr = "";
        searchLang = currentUiLanguage();
        // indexOf may return a negative value; it is clamped to the first language.
        searchLangIndex = Math.max(AnyPlayer2Languages.indexOf(searchLang), 0);
        // The catalog shown before search is kept so closeLibrarySearch can restore it.
        preSearchItems = currentItems;

        // Cancels a running hold from the recent menu so it cannot fire while search is open.
        if (recentHold != null) recentHold.cancel();
        recentMenuFlag = false;

        searchEt.setSystemKeyboardAllowed(false);
        searchEt.setText("");
        searchEt.setSelection(0);

        buildSearchKeyboard();
        buildSearchLangRows();

        applySearchLayout(true);
        renderSearchChrome();

        setActiveUI(4);
        if (uiControlManager != null) uiControlManager.setCurrentControl(1);
        setAdapterActiveUI();
        clearSearchCatalog();
        renderSearchFocus();
        searchEt.requestFocus();
    }

    private void closeLibrarySearch() {
        if (!searchMode) return;
        L.log("Library", "closeLibrarySearch()", "Library");

        // Drops a scheduled search before leaving search mode.
        cancelSearchTyping();
        hideSearchDiacritics();
        searchMode = false;
        searchZone = 0;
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
        // Restores the catalog shown before search; preSearchItems is then cleared.
        displayData(preSearchItems, true);
        preSearchItems = null;
        renderCatalogHeader();
    }

    private void applySearchLayout(boolean searchActive) {
        // Search mode gives both panels a fixed height; otherwise they fill their parent.
        setSearchPanelHeight(catalogSlotFl, searchActive);
        setSearchPanelHeight(libPanelLl, searchActive);
        if (searchFieldFl != null)
            searchFieldFl.setVisibility(searchActive ? View.VISIBLE : View.GONE);
        if (searchFieldDividerV != null)
            searchFieldDividerV.setVisibility(searchActive ? View.VISIBLE : View.GONE);
        if (searchKbdLl != null)
            searchKbdLl.setVisibility(searchActive ? View.VISIBLE : View.GONE);
        // The layout picker is hidden on exit only; on entry it stays hidden until
        // openSearchLanguages.
        if (!searchActive) setSearchLanguagesVisible(false);
        if (catalogHeaderInc != null)
            LiveBlockHeader.setSpacing(catalogHeaderInc,
                    searchActive ? 2 : 0);
        applyCatalogInsets();
    }

    private void setSearchPanelHeight(View panel, boolean searchActive) {
        if (panel == null) return;
        android.view.ViewGroup.LayoutParams raw = panel.getLayoutParams();
        // Only panels laid out by a LinearLayout are resized; any other panel is left as it is.
        if (!(raw instanceof LinearLayout.LayoutParams)) return;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) raw;
        lp.height = searchActive
                ? getResources().getDimensionPixelSize(R.dimen.anyplayer2_library_search_panel_h)
                : ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = android.view.Gravity.TOP;
        panel.setLayoutParams(lp);
    }

    private void buildSearchKeyboard() {
        if (searchKbdKv == null) return;
        searchKbdKv.setLibraryKeys(
                LibrarySearchKeyboards.pagesForLanguage(searchLang),
                getStringUI(R.string.anyplayer2_library_search_show));
        // A negative firstFocusable is clamped to 0.
        searchKeyIndex = Math.max(searchKbdKv.firstFocusable(), 0);
    }

    private void renderSearchChrome() {
        if (searchFieldFl == null || searchKbdLl == null) return;
        // The field border uses the accent in every zone except the layout picker.
        boolean fieldActive = searchZone != 2;
        searchFieldFl.setBackground(AnyPlayer2Focus.fill(searchFieldFl.getContext(),
                10.0F, getColor(R.color.anyplayer2_surface_2),
                fieldActive ? AnyPlayer2Theme.accent() : getColor(R.color.anyplayer2_outline),
                2.0F));
        setLibraryPanelBackground(searchKbdLl, getColor(R.color.anyplayer2_surface_1),
                getResources().getDimensionPixelSize(R.dimen.anyplayer2_radius_panel), false);
    }

    private void renderSearchFocus() {
        if (searchKbdKv == null) return;
        // The key highlight stays on while a picker (zones 2 and 3) is open. -1 clears it while
        // focus is in the results.
        boolean focusInKeys = searchZone == 0 || searchZone == 3 || searchZone == 2;
        searchKbdKv.renderKeys(focusInKeys ? searchKeyIndex : -1);
        renderSearchChrome();
    }

    private static final long SEARCH_TYPING_DEBOUNCE_MS = 400L;
    private final Runnable searchTypingRunner = this::runLibrarySearch;

    /**
     * Debounce: every change cancels the pending search and schedules a new one 400 ms later.
     * Three letters typed 100 ms apart run one search, 400 ms after the last letter. The header
     * still updates on each change.
     */
    private void onSearchQueryChanged() {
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

    /**
     * The searchMode check drops a run that fires after search was closed. The normalized query
     * replaces searchStr, so later header renders show what was searched.
     */
    private void runLibrarySearch() {
        if (!searchMode) return;
        String query = LibrarySearchQuery.normalize(searchStr);
        if (!LibrarySearchQuery.searchable(query)) {
            clearSearchCatalog();
            return;
        }
        L.log("Library", "runLibrarySearch(): query = " + query, "Library");
        searchStr = query;
        // A true result means the nested search handled the query, so the content request is
        // skipped.
        if (runNestedSearch(query)) return;
        getContentData();
    }

    private void clearSearchCatalog() {
        // Rebinds the adapter only when it holds items.
        if (adapter != null && adapter.getItemCount() > 0) {
            displayData(new ArrayList<>(), true);
        }
        setEmptyCatalog(false);
        hideDetailsPanel();
        renderCatalogHeader();
    }

    private void onSearchResults(List<Item> items) {
        // Results arriving after search was closed are ignored.
        if (!searchMode) return;
        categoryFlag = true;
        setEmptyCatalog(false);
        if (itemsRv != null) itemsRv.setVisibility(View.VISIBLE);
        displayData(items, true);
        renderCatalogHeader();
        renderSearchFocus();
    }

    /**
     * Routes every key while search is open. Only key-up events trigger actions; any other event
     * that searchHold does not claim is consumed. A non-OK key-down cancels a pending hold. OK
     * goes to searchHold while a hold is running, or on key-down in the keyboard zone. There a
     * short press types the key and a long press opens the diacritics picker.
     */
    private boolean dispatchLibrarySearchKey(KeyEvent event) {
        int code = event.getKeyCode();
        boolean ok = code == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        if (searchHold != null && !ok && event.getAction() == KeyEvent.ACTION_DOWN)
            searchHold.cancel();
        if (searchHold != null && ok
                && (searchHold.isActive() || event.getAction() == KeyEvent.ACTION_DOWN && searchZone == 0)
                && searchHold.onKeyEvent(event))
            return true;
        // Consuming key-down here keeps each action to a single run, on key-up.
        if (event.getAction() != KeyEvent.ACTION_UP) return true;
        code = event.getKeyCode();
        // Back and Escape are checked before the zone routing, so they work from every zone.
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) return handleBack();
        if (searchZone == 3) return dispatchSearchDiacriticsKey(code);
        if (searchZone == 2) return dispatchSearchLanguagesKey(code);
        return dispatchSearchKeyboardKey(code);
    }

    private boolean dispatchSearchKeyboardKey(int code) {
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
            applySearchKey();
            return true;
        }
        int dx = code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
        int dy = code == KeyEvent.KEYCODE_DPAD_UP ? -1 : code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0;
        if (dx == 0 && dy == 0) return true;
        // A negative neighbour means there is no key in that direction. Only moving up past the
        // edge leaves the keyboard, into the results; other edges keep focus in place.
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
        String key = searchKbdKv.keyAt(searchKeyIndex);
        // This key opens the layout picker instead of typing.
        if ("\ud83c\udf10".contentEquals(key)) {
            openSearchLanguages();
            return;
        }
        // This key moves to the results instead of typing.
        if ("\u2713".contentEquals(key)) {
            jumpToSearchResults();
            return;
        }
        // When apply reports true, focus resets to the first focusable key, or to 0 if none is
        // reported.
        if (searchKbdKv.apply(searchKeyIndex, searchEt.getText()))
            searchKeyIndex = Math.max(searchKbdKv.firstFocusable(), 0);
        renderSearchFocus();
        onSearchQueryChanged();
    }

    /**
     * Runs the search at once in place of the pending debounce. Focus moves to the results only if
     * the adapter holds items now; otherwise it stays on the keyboard.
     */
    private void jumpToSearchResults() {
        cancelSearchTyping();
        runLibrarySearch();
        if (adapter == null || adapter.getItemCount() == 0) {
            renderSearchFocus();
            return;
        }
        searchZone = 1;
        setActiveUI(1);
        setItemsUI(true);
        if (uiControlManager != null) uiControlManager.setCurrentControl(1);
        renderSearchFocus();
    }

    private void backToSearchField() {
        searchZone = 0;
        setActiveUI(4);
        setAdapterActiveUI();
        if (searchEt != null) searchEt.requestFocus();
        renderSearchFocus();
    }

    private void buildSearchLangRows() {
        if (searchLangRowsLl == null) return;
        // Both lists are rebuilt together so searchLangViews index i matches AnyPlayer2Languages
        // index i, as renderSearchLangRows assumes.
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
            // A per-row copy, so each click listener captures its own index.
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
        searchZone = 2;
        searchLangIndex = Math.max(AnyPlayer2Languages.indexOf(searchLang), 0);
        setSearchLanguagesVisible(true);
        renderSearchLangRows();
        renderSearchFocus();
        renderHint();
    }

    private void closeSearchLanguages() {
        searchZone = 0;
        setSearchLanguagesVisible(false);
        renderSearchFocus();
        renderHint();
    }

    private void setSearchLanguagesVisible(boolean open) {
        if (searchLangLl != null) searchLangLl.setVisibility(open ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the panel's space, so the language list replaces it without resizing the
        // layout.
        if (libPanelContentLl != null) libPanelContentLl.setVisibility(open ? View.INVISIBLE : View.VISIBLE);
        if (detailsScrollIndicatorV != null)
            detailsScrollIndicatorV.setVisibility(open ? View.INVISIBLE : View.VISIBLE);
    }

    private void applySearchLanguage() {
        // Keeps the focused key position across a layout change if it is still in range and
        // focusable in the new keyboard.
        int keep = searchKeyIndex;
        searchLang = AnyPlayer2Languages.at(searchLangIndex).code;
        buildSearchKeyboard();
        if (keep >= 0 && keep < searchKbdKv.size() && searchKbdKv.focusable(keep))
            searchKeyIndex = keep;
        closeSearchLanguages();
    }

    private boolean dispatchSearchLanguagesKey(int code) {
        if (code == KeyEvent.KEYCODE_DPAD_UP) {
            // Up and down clamp at the ends of the list; they do not wrap.
            searchLangIndex = Math.max(searchLangIndex - 1, 0);
            renderSearchLangRows();
        } else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
            searchLangIndex = Math.min(searchLangIndex + 1, AnyPlayer2Languages.count() - 1);
            renderSearchLangRows();
        } else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
            applySearchLanguage();
        } else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Left closes the picker without changing the layout. Other keys are consumed and
            // ignored.
            closeSearchLanguages();
        }
        return true;
    }

    private void openSearchDiacritics() {
        // Works only from the keyboard zone. A key of more than one character, or one with no
        // variants, falls back to a normal key press, so a long press still types.
        if (!searchMode || searchZone != 0) return;
        String key = searchKbdKv.keyAt(searchKeyIndex);
        // Variants are looked up by the lower-case form of the key.
        List<Character> variants = key.length() == 1
                ? LibrarySearchKeyboards.diacriticsForLanguage(searchLang)
                .get(Character.toLowerCase(key.charAt(0))) : null;
        if (variants == null || variants.isEmpty()) {
            applySearchKey();
            return;
        }
        searchDiaVariants = variants;
        searchDiaIndex = 0;
        searchZone = 3;
        renderSearchDiacritics();
    }

    private boolean dispatchSearchDiacriticsKey(int code) {
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            searchDiaIndex = Math.max(searchDiaIndex - 1, 0);
            renderSearchDiacritics();
        } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Left and right clamp at the first and last variant.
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
        // The bounds check guards against an index outside the variant list.
        if (searchDiaIndex >= 0 && searchDiaIndex < searchDiaVariants.size()) {
            char ch = searchDiaVariants.get(searchDiaIndex);
            // The shift state of the keyboard also applies to the chosen variant.
            String typed = String.valueOf(searchKbdKv.isShifted() ? Character.toUpperCase(ch) : ch);
            DrawnKeyboardView.insertAtCaret(searchEt.getText(), typed);
        }
        cancelSearchDiacritics();
        // The text was edited directly, so the query update and debounced search are started here.
        onSearchQueryChanged();
    }

    private void cancelSearchDiacritics() {
        hideSearchDiacritics();
        searchZone = 0;
        renderSearchFocus();
    }

    private void hideSearchDiacritics() {
        if (searchDiaLl == null) return;
        searchDiaLl.setVisibility(View.GONE);
        searchDiaLl.removeAllViews();
    }
}
