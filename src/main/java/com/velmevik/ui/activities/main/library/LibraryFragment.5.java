package com.velmevik.ui.activities.main.library;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.access.SettingsEntryLayers;
import com.velmevik.main.access.SettingsLock;
import com.velmevik.main.dto.CategoryItem;
import com.velmevik.main.dto.FilterItem;
import com.velmevik.main.library.content.IptvCatalogErrorText;
import com.velmevik.main.library.content.IptvCatalogLoader;
import com.velmevik.main.library.content.IptvCatalogNavigation;
import com.velmevik.main.managers.UIControlManager;
import com.velmevik.main.start.LiveEntry;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.home.ExitLock;
import com.velmevik.ui.activities.main.library.adapters.CategoriesAdapter;
import com.velmevik.ui.activities.main.library.adapters.FiltersAdapter;
import com.velmevik.ui.activities.main.library.adapters.LibraryItemsAdapter;
import com.velmevik.ui.activities.main.passwords.AnyPlayer2PinDlgFragment;
import com.velmevik.ui.activities.main.settings.LibraryView;
import com.velmevik.ui.controls.HiddenMenuChevronPolicy;
import com.velmevik.ui.controls.SectionMenuView;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.remote.RemoteKeyPolicy;
import com.velmevik.ui.theme.AnyPlayer2Focus;
import com.velmevik.ui.theme.AnyPlayer2Locale;
import com.velmevik.ui.theme.AnyPlayer2LocaleReload;
import com.velmevik.ui.theme.AnyPlayer2Motion;
import com.velmevik.ui.theme.AnyPlayer2Theme;
import java.util.ArrayList;
import java.util.List;

public class LibraryFragment extends BaseFragment implements AnyPlayer2Theme.Listener, AnyPlayer2LocaleReload.Listener
{
  private final IptvCatalogNavigation nestedNav = new IptvCatalogNavigation();
  private IptvCatalogLoader.Failure nestedFailure;

  @BindView(R.id.mainLl_LibraryFrag)
  LinearLayout mainLl;

  @BindView(R.id.itemsRv_LibraryFrag)
  FastRecyclerView itemsRv;

  @BindView(R.id.itemsRv_GroupsCategoriesView)
  FastRecyclerView categoriesRv;

  @BindView(R.id.filtersRv_LibraryFiltersView)
  FastRecyclerView filtersRv;

  @BindView(R.id.nothingFoundTv_LibraryFrag)
  TextView nothingFoundTv;
  @BindView(R.id.nothingFoundAdviceTv_LibraryFrag)
  TextView nothingFoundAdviceTv;
  @BindView(R.id.nothingFoundClearBtnCl_LibraryFrag)
  ConstraintLayout nothingFoundClearBtnCl;
  @BindView(R.id.nothingFoundClearTv_LibraryFrag)
  TextView nothingFoundClearTv;

  @BindView(R.id.libEpisodesRv_LibraryFrag)
  FastRecyclerView libEpisodesRv;

  @BindView(R.id.librarySeasonsRv_LibraryFrag)
  FastRecyclerView librarySeasonsRv;

  @BindView(R.id.libraryErrorGroupCl_LibraryFrag)
  ConstraintLayout libraryErrorGroupCl;
  @BindView(R.id.libraryErrorTitleTv_LibraryFrag)
  TextView libraryErrorTitleTv;
  @BindView(R.id.libraryErrorHintTv_LibraryFrag)
  TextView libraryErrorHintTv;
  @BindView(R.id.libraryErrorRetryBtnCl_LibraryFrag)
  ConstraintLayout libraryErrorRetryBtnCl;
  @BindView(R.id.libraryErrorRetryTv_LibraryFrag)
  TextView libraryErrorRetryTv;
  @BindView(R.id.libraryErrorBackBtnCl_LibraryFrag)
  ConstraintLayout libraryErrorBackBtnCl;
  @BindView(R.id.libraryErrorBackTv_LibraryFrag)
  TextView libraryErrorBackTv;
  @BindView(R.id.sectionMenuV_LibraryFrag)
  SectionMenuView sectionMenuV;

  // Focused button of the library error panel: 0 = retry, 1 = back.
  int libraryErrorFocus = 0;

  private TextView categoriesHeaderRightTv;
  private TextView catalogHeaderLeftTv;
  private TextView catalogHeaderRightTv;
  private TextView filtersHeaderRightTv;

  UIControlManager uiControlManager;
  LibraryItemsAdapter adapter;
  CategoriesAdapter categoriesAdapter;
  FiltersAdapter filtersAdapter;

  List<FilterItem> filters;

  /**
   * Genres selected in the Genres filter panel; labels via {@link #getGenresCategoryUI()}.
   */
  List<String> genresList;

  /**
   * Languages selected in the language filters (persisted under {@code languages_filter});
   * labels via {@link #getLibraryLanguagesCategoryUI()}.
   */
  List<String> languagesList;

  /**
   * Release years selected in the Years filter panel. The catalog title shows them
   * via {@link #getYearsCategoryUI()}.
   */
  List<String> yearsList;

  /**
   * {@code true} — the catalog panel shows library search results;
   * {@code false} — regular item category.
   */
  boolean searchMode;

  boolean filterDataFlag;

  /**
   * Currently active UI control; 5 is the section menu opened by {@link #openSectionMenu()}.
   */
  int activeUI;

  int filterMode;

  /**
   * Category whose items the catalog shows; when {@code null}, the catalog header
   * falls back to {@link #currentCategoryName}.
   */
  CategoryItem categoryItem;

  /**
   * Raw name of the last item category, used by the catalog header when
   * {@link #categoryItem} is {@code null}.
   */
  String currentCategoryName;


  /**
   * Exactly one of three empty states applies, checked in order: a nested folder level outside
   * search, then search, then the regular catalog. The first two hide both the advice text and the
   * clear button.
   */
  private void renderEmptyCatalog()
  {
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

    // Advice needs both a year and a genre selected. With only one of them, or only languages, the
    // advice line stays hidden.
    boolean showAdvice = (yearsList != null && !yearsList.isEmpty())
                      && (genresList != null && !genresList.isEmpty());

    if (nothingFoundAdviceTv != null)
    {
      nothingFoundAdviceTv.setVisibility(showAdvice ? View.VISIBLE : View.GONE);
      if (showAdvice)
        nothingFoundAdviceTv.setText(emptyCatalogAdvice());
    }

    boolean showClear = hasActiveFilters();
    // Returning here also skips renderPillButton, so nothingFoundClearTv keeps its previous
    // colours.
    if (nothingFoundClearBtnCl == null)
      return;
    nothingFoundClearBtnCl.setVisibility(showClear ? View.VISIBLE : View.GONE);
    // The clear button is drawn focused only while activeUI is 1.
    renderPillButton(nothingFoundClearBtnCl, nothingFoundClearTv, activeUI == 1);
  }


  /**
   * Returns the bare advice when there is no category label or no filter facts. Otherwise it
   * prepends a reason built from the category and the joined facts. For example, facts "Drama" and
   * "2010" become "Drama · 2010".
   */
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


  /**
   * A null root skips everything, including the label colour. The focused state uses the accent
   * fill with on-accent text; the unfocused state uses the outline variant with primary text.
   */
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
    if (categoriesHeaderRightTv == null || categoriesAdapter == null) return;
    categoriesHeaderRightTv.setText(headerPosition(categoriesAdapter.getCheckedPos(), categoriesAdapter.getItemCount()));
  }


  /**
   * Header priority: a nested catalog page (outside search), then search results, then the
   * filter/category path. The right side shows "0" when nothing is loaded.
   */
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

    // Only genres and years go into the header path; languages are left out here, unlike in
    // emptyCatalogAdvice.
    List<String> leftParts = new ArrayList<>();
    addFact(leftParts, getGenresCategoryUI());
    addFact(leftParts, getYearsCategoryUI());
    // Only the filter part is upper-cased. For example, "Drama · 2010" plus category "Movies"
    // gives "DRAMA · 2010 · Movies".
    String filterPart = TextUtils.join(" \u00b7 ", leftParts).toUpperCase(AnyPlayer2Locale.current());
    String categoryPart = catalogCategoryUI();
    String path = isEmpty(filterPart) ? categoryPart : (isEmpty(categoryPart) ? filterPart : filterPart + " \u00b7 " + categoryPart);
    catalogHeaderLeftTv.setText(path);

    if (adapter == null)
    {
      // With no adapter, regular mode shows an empty count, while the search and nested branches
      // show "0".
      catalogHeaderRightTv.setText("");
      return;
    }
    catalogHeaderRightTv.setText(adapter.loadedCount() != 0 ? headerPosition(adapter.checkedIndex(), adapter.loadedCount()) : "0");
  }


  /**
   * categoryItem wins over currentCategoryName. The "category_to_main" key becomes a localized
   * label, and service names yield "" so they never appear as a category.
   */
  private String catalogCategoryUI()
  {
    String name = (categoryItem == null) ? currentCategoryName : categoryItem.getName();
    if (isEmpty(name))
      return "";
    if (name.contentEquals("category_to_main"))
      return getStringUI(R.string.category_to_main);
    return isServiceCategoryName(name) ? "" : name;
  }


  /**
   * name must be non-null; the only caller checks isEmpty first.
   */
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
    // Already open (activeUI 5) makes this a no-op, so the menu is never reopened over itself.
    if (sectionMenuV == null || activeUI == 5)
      return;
    setActiveUI(5);
    sectionMenuV.setOwnerDrawsHint(true);
    sectionMenuV.open(sectionMenuItems(), sectionMenuFooter());
  }


  private List<SectionMenuView.Footer> sectionMenuFooter()
  {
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
    // The count is 0 while the adapter does not exist.
    return LibrarySectionFooter.openValue(parts, adapter == null ? 0 : adapter.loadedCount());
  }


  private void closeSectionMenu()
  {
    closeSectionMenu(null);
  }

  /**
   * Without a menu view, after runs at once; otherwise it runs from the close callback. activeUI
   * is set to 2 before closing, so an after that changes activeUI overrides it.
   */
  private void closeSectionMenu(Runnable after)
  {
    if (sectionMenuV == null)
    {
      if (after != null)
        after.run();
      return;
    }
    setActiveUI(2);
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
    // Non-UP events are consumed so they don't reach other handlers while the menu is open; only
    // UP acts.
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
    // Left is swallowed so it cannot move focus out of the open menu.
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
      // Any id other than SEARCH, LIVE and SETTINGS maps to the exit action.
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
    // The menu is hidden immediately rather than through the animated close, and focus goes to
    // control 1 instead of 2. sectionMenuV is non-null here because menu actions exist only after
    // openSectionMenu checked it.
    sectionMenuV.hideNow();
    setActiveUI(1);
    goToLiveTv();
  }


  private void openSearchFromMenu()
  {
    closeSectionMenu(this::openLibrarySearch);
  }


  private boolean onRemoteKey(KeyEvent event)
  {
    RemoteKeyPolicy.Action action = RemoteKeyPolicy.actionOf(RemoteKeyPolicy.Mode.LIBRARY, event.getKeyCode());
    // Other actions return false so the caller can still handle them.
    if (action != RemoteKeyPolicy.Action.LIVE
        && action != RemoteKeyPolicy.Action.SETTINGS
        && action != RemoteKeyPolicy.Action.PAGE_UP
        && action != RemoteKeyPolicy.Action.PAGE_DOWN)
      return false;
    // The DOWN event of a handled key is consumed; the action fires on UP only.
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
    // Page keys scroll whichever list is active; see pagedList.
    FastRecyclerView rv = pagedList();
    if (rv != null)
      rv.pageStep(action == RemoteKeyPolicy.Action.PAGE_DOWN);
    return true;
  }


  /**
   * activeUI maps to lists: 2 is categories, 6 is episodes, 10 is seasons, and anything else is
   * items.
   */
  private FastRecyclerView pagedList()
  {
    if (activeUI == 2)
      return categoriesRv;
    if (activeUI == 6)
      return libEpisodesRv;
    if (activeUI == 10)
      return librarySeasonsRv;
    return itemsRv;
  }


  private void goToLiveTv()
  {
    FragmentActivity act = getActivity();
    if (!(act instanceof MainActivity))
      return;

    MainActivity main = (MainActivity) act;
    // When no channel is allowed, the root screen opens instead.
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
      // The menu closes first and the PIN dialog opens from the close callback. isAdded guards the
      // case where the fragment was detached during the close.
      closeSectionMenu(() ->
      {
        if (!isAdded())
        {
          return;
        }
        AnyPlayer2PinDlgFragment.IPasswordDlgFragment pinReady =
            (chId, text) ->
            {
              // An empty PIN result does nothing; settings open only after a non-empty result.
              if (Utils.isEmpty(text))
              {
                return;
              }
              // The main password time is recorded before settings open.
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
    // closeLayersBeforeSettings is passed first, before the drawer opener. A drawer that fails to
    // open is only logged.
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
    // Showing filters is refused while a nested catalog is open; hiding still proceeds.
    if (isVisible && nestedActive())
      return; // Filters are not shown while a nested catalog is open.

    if (isVisible)
    {
      setActiveUI(3);

      setAdapterActiveUI();

      if (filtersRv != null)
        filtersRv.requestFocus();
    }
    else
    if (filterMode != 3)
    {
      hideFilters();
    }
  }


  private void clearFilters()
  {
    // Without categoriesAdapter nothing is cleared, including years, genres and languages.
    if (categoriesAdapter == null)
      return;

    categoriesAdapter.clearFilters();
    filterDataFlag = false;
    clearSorting();
    clearYears();
    clearGenres();
    // languagesList must be non-null. The emptied list is persisted under "languages_filter" so
    // the clearing outlives the fragment.
    languagesList.clear();
    Utils.updateStringsList("languages_filter", languagesList);
    refreshFiltersSummary();
  }


  private void setLibraryErrorUI(boolean isVisible)
  {
    if (isVisible)
    {
      setActiveUI(9);
      renderLibraryErrorButtons(true);
    }
    else
    {
      renderLibraryErrorButtons(false);
    }
  }


  /**
   * With focusSet false, both buttons render unfocused whatever libraryErrorFocus holds.
   */
  private void renderLibraryErrorButtons(boolean focusSet)
  {
    renderPillButton(libraryErrorRetryBtnCl, libraryErrorRetryTv, focusSet && libraryErrorFocus == 0);
    renderPillButton(libraryErrorBackBtnCl, libraryErrorBackTv, focusSet && libraryErrorFocus == 1);
  }


  private boolean moveLibraryErrorFocus(int keyCode)
  {
    // Any key other than DPAD_LEFT selects back (1). The key is always reported as handled.
    int target = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? 0 : 1;
    if (target == libraryErrorFocus)
      return true;
    libraryErrorFocus = target;
    renderLibraryErrorButtons(true);
    return true;
  }


  private void hoverLibraryErrorButton(int focus)
  {
    // Focus moves to the error panel (control 9) even when the hovered button is already selected.
    if (uiControlManager != null)
      uiControlManager.moveFocusTo(9);
    if (libraryErrorFocus == focus)
      return;
    libraryErrorFocus = focus;
    renderLibraryErrorButtons(true);
  }


  private void runLibraryErrorButton()
  {
    // Back (1) acts like the system back; any other value retries.
    if (libraryErrorFocus == 1)
    {
      consumeSystemBack();
      return;
    }
    retryLibraryUnavailable();
  }


  private void showLibraryUnavailable()
  {
    // The progress indicator is hidden even when the activity is gone and the panel is never
    // shown.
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
            // A recorded nestedFailure selects a failure-specific hint instead of the generic one.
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
          // Every showing starts with retry selected, before the buttons are drawn.
          libraryErrorFocus = 0;
          if (libraryErrorGroupCl != null)
          {
            libraryErrorGroupCl.setVisibility(View.VISIBLE);
          }

          setLibraryErrorUI(true);

          if (uiControlManager != null)
          {
            // The current control is set after the error UI is drawn with focus.
            uiControlManager.setCurrentControl(9);
          }
        });
  }
}
