package com.velmevik.ui.activities.main.library;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.RecentFilmItem;
import com.velmevik.main.library.RecentProgress;
import com.velmevik.main.library.content.NestedCatalogItem;
import com.velmevik.main.managers.UIControlManager;
import com.velmevik.main.managers.library.objects.Item;
import com.velmevik.main.start.LibraryExit;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.base.ScreenExitLatch;
import com.velmevik.ui.activities.main.library.adapters.CategoriesAdapter;
import com.velmevik.ui.activities.main.library.adapters.LibraryEpisodesAdapter;
import com.velmevik.ui.activities.main.library.adapters.LibraryItemsAdapter;
import com.velmevik.ui.activities.main.library.adapters.LibrarySeasonsAdapter;
import com.velmevik.ui.activities.main.playlist.channels.LivePanelSurfacePolicy;
import com.velmevik.ui.controls.HoldRepeat;
import com.velmevik.ui.controls.SectionMenuView;
import com.velmevik.ui.controls.edittext.TVEditText;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.theme.AnyPlayer2LocaleReload;
import com.velmevik.ui.theme.AnyPlayer2Theme;
import java.util.List;

public class LibraryFragment extends BaseFragment implements AnyPlayer2Theme.Listener, AnyPlayer2LocaleReload.Listener {

        @BindView(R.id.categoriesV_LibraryFrag) ConstraintLayout categoriesV;
        @BindView(R.id.itemsRv_GroupsCategoriesView) FastRecyclerView categoriesRv;
        @BindView(R.id.itemsRv_LibraryFrag) FastRecyclerView itemsRv;
        @BindView(R.id.libPanelLl_LibraryFrag) FrameLayout libPanelLl;
        @BindView(R.id.libEpisodeSlotLl_LibraryFrag) LinearLayout libEpisodeSlotLl;
        @BindView(R.id.libEpisodeSv_LibraryFrag) NestedScrollView libEpisodeSv;
        @BindView(R.id.libFilmSv_LibraryFrag) NestedScrollView libFilmSv;
        @BindView(R.id.libraryPlateV_LibraryFrag) View libraryPlateV;
        @BindView(R.id.catalogSlotFl_LibraryFrag) FrameLayout catalogSlotFl;
        @BindView(R.id.librarySeasonsSlotFl_LibraryFrag) FrameLayout librarySeasonsSlotFl;
        @BindView(R.id.filtersRv_LibraryFiltersView) FastRecyclerView filtersRv;
        @BindView(R.id.filtersPanelCl_LibraryFiltersView) ConstraintLayout filtersPanelCl;
        @BindView(R.id.panelScrimV) View panelScrimV;
        @BindView(R.id.sectionMenuV_LibraryFrag) SectionMenuView sectionMenuV;
        @BindView(R.id.searchQueryEt_LibraryFrag) TVEditText searchEt;

        private static final String LIBRARY_TAG = "Library";

        UIControlManager uiControlManager;
	    LibraryItemsAdapter adapter;
	    private LibraryEpisodesAdapter episodesAdapter;
	    private LibrarySeasonsAdapter seasonsAdapter;
	    CategoriesAdapter categoriesAdapter;
	    List<Item> currentItems;
	    String currentCategoryName;
	    boolean searchDataFlag; // флаг устанавливается когда осуществляется поиск по данным

        boolean searchMode;
        String searchStr;

	    String locale = null;
	    String age = null;

        // Удержание OK на элементе рекенда — показ диалога «Отметить как просмотренное / непросмотренное».
        HoldRepeat recentHold;
        boolean recentMenuFlag;
	    String recentHoldItemKey;
	    Item markItem;

    /** Защита от повторного back при выходе из медиатеки. */
    private final ScreenExitLatch exitLatch = new ScreenExitLatch();
    private boolean episodesLayout;

    int activeUI;
    // 1 - itemsRv
    // 2 - categoriesRv
    // 3 - filtersRv

    int colLeft;

    /** Зона медиатеки при активном поиске ({@link #searchMode}): 1 — поле ввода, 2 — Языки, 3 — Диакритика. */
    int searchZone;

    /**
     * Once the exit latch is armed this returns false, so a repeated system back during the exit
     * is not consumed here. Otherwise handleBack gets the first chance, and whatever it leaves
     * unconsumed goes to the control manager as a synthetic BACK release.
     */
    public boolean consumeSystemBack() {
        if (exitLatch.isLeaving()) return false;
        if (handleBack()) return true;
        if (uiControlManager == null) return false;
        // Не обработано в handleBack — передаём синтетический BACK менеджеру управления.
        long t = SystemClock.uptimeMillis();
        return uiControlManager.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    /**
     * The order is innermost first. A pending hold is cancelled before anything else so it cannot
     * open the mark dialog after the screen changes. The section menu comes before search, and
     * search zones 3 and 2 close before the whole search does. Detail panels close before the list
     * levels. A false result means not consumed; consumeSystemBack then forwards BACK to the
     * control manager.
     */
    private boolean handleBack() {
        if (exitLatch.isLeaving()) return true;
        if (recentHold != null) recentHold.cancel();
	    recentMenuFlag = false;
        if (activeUI == 5) {
            closeSectionMenu();
            return true;
        }
        if (searchMode) {
            if (searchZone == 3) {
                cancelSearchDiacritics();
                return true;
            }
            if (searchZone == 2) {
                closeSearchLanguages();
                return true;
            }
            closeLibrarySearch();
            return true;
        }
        if (activeUI == 7) {
            leaveEpisodeDetails();
            return true;
        }
        if (activeUI == 6 || activeUI == 10) {
            leaveEpisodes();
            return true;
        }
        if (activeUI == 8) {
            leaveFilmDetails();
            return true;
        }
        // Back from the filters is left unconsumed so that the control manager handles it.
        if (activeUI == 3) {
            return false;
        }
        // Во вложенной категории назад (KEYCODE_BACK) поднимает на уровень выше.
        if (activeUI == 2) {
            if (nestedActive()) return handleNestedBack();
            return false;
        }
        // Going up a nested level is tried before showProgress and clearBackState reset the
        // screen.
        if (handleNestedBack()) return true;
        showProgress(false);
        clearBackState();
        if (searchDataFlag) {
            backToDataAfterSearch();
            return true;
        }
        // currentCategoryName must be non-null here, because contentEquals is called on it.
        if (currentCategoryName.contentEquals("category_to_main")) {
            Project.getProject().getDBManager().setSettingsValue("library_start_from_main_time", "false");
            leaveLibrary();
            return true;
        }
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
        FragmentActivity act = getActivity();
        FragmentManager fm = act == null ? null : act.getSupportFragmentManager();
        int depth = fm == null ? 0 : fm.getBackStackEntryCount();
        // The depth is 0 when there is no activity or fragment manager. The app-exit branch does
        // not arm the latch.
        if (LibraryExit.destination(depth) == LibraryExit.Destination.APP_EXIT) {
            L.log(LIBRARY_TAG,
                    "leaveLibrary(): back stack depth = " + depth + " : -> exit app",
                    LIBRARY_TAG, 1);
            exitAppWithLock();
            return;
        }
        // arm() returning false means an exit is already under way, so a second back is ignored.
        if (!exitLatch.arm()) return;
        back();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
	    // The section menu and library search take keys before the base class and the remote
	    // handler see them. The null checks on views below only guard the later branches.
	    if (activeUI == 5 && sectionMenuV != null) return onSectionMenuKey(event);
        // В режиме поиска клавиши обрабатывает поиск медиатеки.
        if (searchMode && activeUI == 4) return dispatchLibrarySearchKey(event);
        if (super.dispatchKeyEvent(event)) return true;
        if (onRemoteKey(event)) return true;
        if (itemsRv == null || categoriesRv == null || uiControlManager == null) return false;

        if (activeUI == 6) return onEpisodesKey(event);
        if (activeUI == 10) return onSeasonsKey(event);
        if (activeUI == 7) return onScrollPanelKey(event, libEpisodeSv);
        if (activeUI == 8) return onScrollPanelKey(event, libFilmSv);

        // The control manager sees the key first, but only the filter list's result is returned.
        if (activeUI == 3) {
            uiControlManager.dispatchKeyEvent(event);
            return filtersRv.dispatchKeyEvent(event);
        }

        if (activeUI == 9) {
            int code = event.getKeyCode();
            // LEFT/RIGHT are consumed on press; the move happens on release, and its result
            // decides whether the release is consumed.
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return event.getAction() != KeyEvent.ACTION_UP || moveLibraryErrorFocus(code);
            }
            return uiControlManager.dispatchKeyEvent(event);
        }

        if (activeUI == 2) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_UP) {
                openSectionMenu();
                return true;
            }
            // In a nested category RIGHT is consumed on both press and release, so the list never
            // moves on it; the nested level opens on release.
            if (nestedActive() && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_UP) openNestedCategory(categoriesAdapter.getCheckedPos(), true);
                return true;
            }
            uiControlManager.dispatchKeyEvent(event);
            return categoriesRv.dispatchKeyEvent(event);
        }

        if (activeUI == 1) {
            if (searchMode && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                    && event.getAction() == KeyEvent.ACTION_UP && isCatalogTopRow()) {
                backToSearchField();
                return true;
            }
            if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    && event.getAction() == KeyEvent.ACTION_UP && isEmptyCatalogShown() && hasActiveFilters()) {
                clearFiltersAndReload();
                return true;
            }
            // A press of any key other than OK cancels a running hold. This stops a hold started
            // on one tile from firing after focus moves on.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER
                    && event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                    && recentHold != null) {
                recentHold.cancel();
                recentHoldItemKey = null;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_UP
                    && (enterEpisodes() || enterFilmDetails())) return true;
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_UP) {
                // At the left edge, a nested catalog returns focus to the category list. Otherwise
                // LEFT goes to the control manager and is not passed to the list.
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
	        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) return uiControlManager.dispatchKeyEvent(event);
            final int dpadKey = event.getKeyCode();
            if ((dpadKey == KeyEvent.KEYCODE_DPAD_CENTER || dpadKey == KeyEvent.KEYCODE_ENTER) && recentHold != null) {
                Item checkedRecent = adapter == null ? null : adapter.getCheckedItem();
                // An active hold is still fed the key even when no tile is checked, so it can
                // finish or cancel.
                if (checkedRecent != null || recentHold.isActive()) {
                    // The tile key is captured only on the press that starts a hold.
                    // dispatchRecentTap and openCheckedRecentMenu later act only if that same tile
                    // is still checked.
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
        FragmentActivity act = getActivity();
	    if (act == null || item == null || adapter == null) return;
	    boolean nested = nestedActive() && item instanceof NestedCatalogItem;
	    // Folders in a nested catalog get no mark dialog.
	    if (nested && ((NestedCatalogItem) item).isFolder()) return;
	    int id = Utils.getValidIntFromString(item.getId());
	    // An id of 0 is accepted only for nested items, which are marked through applyNestedMark
	    // rather than by id.
	    if (id == 0 && !nested) {
		    L.log(LIBRARY_TAG,
				    "showMarkDlg(): Error! : id = 0 <- " + item.getId() + " : -> return",
				    LIBRARY_TAG, 4);
		    return;
	    }

        LibraryTileState state = adapter.getCheckedState();
        RecentFilmItem checkedRecord = adapter.getCheckedRecord(); // позиция и длительность — для недосмотра в подменю
        // Without a saved record, the dialog starts at position 0 with duration 0.
        long initialPosMs = checkedRecord == null
                ? 0L
                : RecentProgress.resumePosition(checkedRecord.getVideoTime(), checkedRecord.getDuration(), checkedRecord.getProgress());
        long durationMs = checkedRecord == null ? 0L : checkedRecord.getDuration();
	    L.log(LIBRARY_TAG, "showMarkDlg(): id = " + id + " : " + item.getName() + " : state = " + state, LIBRARY_TAG);
	    // markItem is kept so onMarkDlgResult can create a recent row when the database has none
	    // for this id.
	    markItem = item;
	    recentMenuFlag = true;
        LibraryMarkDlgFragment.ILibraryMarkCallback cb = this::onMarkDlgResult;
        LibraryMarkDlgFragment dlg = LibraryMarkDlgFragment.newInstance(id, item.getName(), getStringUI(LibraryItemsAdapter.isSerial(item) ? R.string.serial : R.string.film), state, initialPosMs, durationMs, cb);
        dlg.show(act.getSupportFragmentManager(), "LibraryMarkDlgFragment");
    }

    private void onMarkDlgResult(int id, int action) {
	    recentMenuFlag = false;
	    if (recentHold != null) recentHold.cancel();
        if (itemsRv != null) itemsRv.requestFocus();
	    // Action 0 only restores focus. Action 1 marks the item viewed; any other non-zero action
	    // marks it unviewed.
	    if (action == 0) return;
	    boolean viewed = action == 1;
        // The nested mark is tried before the id check, so nested items with id 0 can still be
        // marked.
        if (applyNestedMark(viewed)) {
            forgetEpisodeMarks();
            getRecentsData();
		    renderHint();
		    onCatalogCursor(adapter == null ? null : adapter.getCheckedItem());
            return;
        }
        if (id == 0) return;
	    L.log(LIBRARY_TAG, "onMarkDlgResult(): id = " + id + " : viewed = " + viewed, LIBRARY_TAG);
        // Marking viewed an id unknown to the database inserts a new row built from markItem, with
        // empty strings if markItem is null. Unmarking an unknown id goes to markRecentViewed.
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

    private boolean returnDKE(KeyEvent keyEvent) {
        if (itemsRv != null) {
            return itemsRv.dispatchKeyEvent(keyEvent);
        } else {
            return false;
        }
    }

    /** Превратить удержание в короткое нажатие для того же кадра рекенда. */
    private void dispatchRecentTap() {
        if (itemsRv == null || activeUI != 1) return;
        Item checkedRecent = adapter == null ? null : adapter.getCheckedItem();
        if (checkedRecent == null || recentHoldItemKey == null || !recentHoldItemKey.equals(checkedRecent.getId())) return;
        long time1 = SystemClock.uptimeMillis();
        itemsRv.dispatchKeyEvent(new KeyEvent(time1, time1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        itemsRv.dispatchKeyEvent(new KeyEvent(time1, time1, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
    }

    private void openCheckedRecentMenu() {
        if (adapter == null || activeUI != 1) return;
        Item checkedRecent = adapter.getCheckedItem();
        if (checkedRecent == null || recentHoldItemKey == null || !recentHoldItemKey.equals(checkedRecent.getId())) return;
        showMarkDlg(checkedRecent);
    }

    private void backToDataAfterSearch () {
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
	    L.log(LIBRARY_TAG, "showHomeData()", LIBRARY_TAG, 4);

        searchDataFlag = false;
        searchStr = "";
        if (searchEt != null) searchEt.setText("");

        currentCategoryName = "category_to_main";
        displayDataCategories(false);
    }

    private void setItemsUI(boolean status) {
        if (status) {
            setPanelScrimVisible(false);
            if (sectionMenuV != null && sectionMenuV.isOpen()) sectionMenuV.hideNow();
            if (activeUI == 6 || activeUI == 7 || activeUI == 8 || activeUI == 10) {
	            // The flag is read before hideEpisodeDetails and applyPanelSlots run, so the
	            // preview restore depends on the layout as it was on entry.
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
            // setActiveUI runs before setAdapterActiveUI so that the adapter receives the new
            // value.
            setActiveUI(1);
            setAdapterActiveUI();
            if (itemsRv != null) itemsRv.requestFocus();
        } else {
            // When status is false, itemsRv must be non-null.
            itemsRv.clearFocus();
        }
    }

    private void setAdapterActiveUI() {
	    if (adapter == null) return;
        adapter.setActiveUI(activeUI);
        adapter.notifyDataSetChanged();
    }

    private void setCategoriesUI(boolean status) {
        if (categoriesV == null || categoriesRv == null) return;
        if (status) {
            if (sectionMenuV != null && sectionMenuV.isOpen()) sectionMenuV.hideNow();
            itemsRv.stop();
            setActiveUI(2);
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
            // Leaving the category list cancels a category change that is still pending.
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
        View v = getView();
        // Without a view nothing is repainted. The repaint is posted so it runs later on the
        // view's thread.
        if (v != null) v.post(this::applyLibrarySurfaceTransparency);
    }

    private void applyLibrarySurfaceTransparency() {
        int surface = Utils.getColor(R.color.anyplayer2_surface_1);
        float rounding = getResources().getDimensionPixelSize(R.dimen.anyplayer2_radius_panel);
        if (itemsRv != null) itemsRv.setBackgroundColor(Color.TRANSPARENT);
        // The outer plate takes the panel transparency only when the policy asks for it; otherwise
        // it keeps the opaque surface colour.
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
        if (view == null) return;
        // A fresh drawable is made for each view, so views never share one instance. The stroke is
        // 1 dp rounded to whole pixels.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (stroke) drawable.setStroke(Math.round(Utils.dpToPixels(1)), Utils.getColor(R.color.anyplayer2_outline_subtle));
        view.setBackground(drawable);
    }
}
