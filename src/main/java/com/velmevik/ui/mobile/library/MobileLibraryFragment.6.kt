package com.velmevik.ui.mobile.library

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.R
import com.velmevik.main.L
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.access.SettingsLock
import com.velmevik.main.managers.library.objects.Categories
import com.velmevik.main.managers.library.objects.Category
import com.velmevik.main.managers.library.objects.Item
import com.velmevik.main.mobile.MobileSurface
import com.velmevik.main.mobile.SettingsEntry
import com.velmevik.main.start.LiveEntry
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.MainActivity
import com.velmevik.ui.activities.main.home.ExitConfirmPolicy
import com.velmevik.ui.activities.main.library.LibraryDetailsLoader
import com.velmevik.ui.activities.main.library.LibraryFilterRows
import com.velmevik.ui.activities.main.library.LibrarySections
import com.velmevik.ui.activities.main.passwords.AnyPlayer2PinDlgFragment
import com.velmevik.ui.mobile.MobileDialogCard
import com.velmevik.ui.mobile.MobileGestureLayout
import com.velmevik.ui.mobile.settings.MobileSettingsFragment
import com.velmevik.ui.theme.AnyPlayer2LocaleReload
import com.velmevik.ui.theme.AnyPlayer2Theme

private const val TAG = "MobileLibraryFragment"

class MobileLibraryFragment : BaseFragment(), AnyPlayer2LocaleReload.Listener {

    companion object

    private var rootCl: MobileGestureLayout? = null

    private var categories: Categories? = null

    private var categoryItem: Category? = null

    private var categoriesAdapter: MobileLibraryCategoriesAdapter? = null
    private var categoriesV: View? = null
    private var sectionsV: View? = null
    private var filtersV: View? = null
    private var filtersSheet: MobileLibrarySheet? = null
    private var valuesV: View? = null
    private var cardV: View? = null
    private var episodesV: View? = null
    private var episodesItem: Item? = null
    private var searchV: View? = null
    private var pinV: View? = null
    private var dialogV: MobileDialogCard? = null
    private var searchStr = ""

    /**
     * Insertion-ordered and duplicate-free: adding a layer that is already open keeps its first
     * position instead of stacking it twice.
     */
    internal val openLayers = LinkedHashSet<MobileLibraryBackPolicy.Layer>()

    private var restriction: Boolean = false
    private var detailsLoader: LibraryDetailsLoader? = null
    private val playbackDelivery = MobileLibraryPlaybackDelivery()

    private fun categoriesLayer(): View? {
        val ctx = context ?: return null
        val root = rootCl ?: return null
        val v = layerRoot(root, R.layout.view_mobile_library_categories, categoriesV)
        categoriesV = v
        val rv = v.findViewById<RecyclerView>(R.id.categoriesRv_MobileLibraryFrag)
        // Listeners and styling are set only the first time the adapter is built. The lambdas read
        // categories and restriction on each call, so later changes still show.
        if (categoriesAdapter == null) {
            categoriesAdapter = MobileLibraryCategoriesAdapter(
                ctx,
                { categories?.items ?: arrayListOf() },
                { restriction },
                { category -> pickCategory(category) },
            )
            rv.layoutManager = LinearLayoutManager(ctx)
            rv.adapter = categoriesAdapter
            rv.itemAnimator = null
            v.findViewById<View>(R.id.categoriesScrimV_MobileLibraryFrag).setOnClickListener {
                closeLayer(MobileLibraryBackPolicy.Layer.CATEGORIES)
            }
            // A click listener with no action makes the panel consume taps, so they do not fall
            // through to the scrim and close the drawer.
            v.findViewById<View>(R.id.categoriesCl_MobileLibraryFrag).setOnClickListener { }
            v.findViewById<View>(R.id.categoriesSwitchTv_MobileLibraryFrag).setOnClickListener { switchToSections() }
            // Categories is closed before search opens, so search becomes the top layer.
            v.findViewById<View>(R.id.categoriesSearchTv_MobileLibraryFrag).setOnClickListener {
                closeLayer(MobileLibraryBackPolicy.Layer.CATEGORIES)
                openSearch()
            }
            val titleTv = v.findViewById<TextView>(R.id.categoriesTitleTv_MobileLibraryFrag)
            val countTv = v.findViewById<TextView>(R.id.categoriesCountTv_MobileLibraryFrag)
            titleTv.text = getStringUI(R.string.anyplayer2_library_categories_panel_title)
            val face = AnyPlayer2Theme.typeface(ctx)
            titleTv.setTypeface(face, Typeface.BOLD)
            countTv.setTypeface(face, Typeface.BOLD)
            listOf(
                R.id.categoriesSwitchTv_MobileLibraryFrag to R.string.anyplayer2_section_menu_title,
                R.id.categoriesSearchTv_MobileLibraryFrag to R.string.anyplayer2_library_search_section,
            ).forEach { (id, res) ->
                val tv = v.findViewById<TextView>(id)
                tv.text = getStringUI(res)
                tv.setTypeface(face, Typeface.NORMAL)
            }
            // The drawer look is applied only when the column is not pinned.
            if (!columnPinned()) applyPhoneCategoriesDrawer(v.findViewById(R.id.categoriesCl_MobileLibraryFrag))
        }
        renderColumn(v)
        return v
    }

    private fun renderColumn(v: View) {
        val items = categories?.items ?: emptyList<Category>()
        categoriesAdapter?.submit(items)
        // The count follows the submitted list, so an empty or missing list shows 0.
        v.findViewById<TextView>(R.id.categoriesCountTv_MobileLibraryFrag).text = items.size.toString()
    }

    private fun openCategories() {
        // A pinned column is always visible and is never opened as a drawer.
        if (columnPinned()) return
        val v = categoriesLayer() ?: return
        showLayer(MobileLibraryBackPolicy.Layer.CATEGORIES, v, R.id.categoriesCl_MobileLibraryFrag, fromLeft = true)
    }

    private fun switchToSections() {
        closeLayer(MobileLibraryBackPolicy.Layer.CATEGORIES)
        openSections()
    }

    private fun switchToCategories() {
        closeLayer(MobileLibraryBackPolicy.Layer.SECTIONS)
        openCategories()
    }

    private fun showLayer(layer: MobileLibraryBackPolicy.Layer, view: View, panelId: Int, fromLeft: Boolean,) {
        // The layer must be in openLayers before syncing, or visibleLayer would not pick it as the
        // top one.
        openLayers.add(layer)
        view.visibility = View.VISIBLE
        view.bringToFront()
        syncLayerVisibility()
        val panel = view.findViewById<View>(panelId)
        // Posted so the panel has been laid out; before that its width is 0 and the slide would
        // start from where it already is.
        panel.post {
            // A panel 300 px wide starts at -300 (left) or +300 (right) and slides to 0 over 220
            // ms.
            val dx = if (fromLeft) -panel.width.toFloat() else panel.width.toFloat()
            panel.translationX = dx
            panel.animate().translationX(0f).setDuration(220).start()
        }
    }

    private fun syncLayerVisibility() {
        // Only the top open layer stays visible; every other open layer is set to GONE.
        val top = MobileLibraryBackPolicy.visibleLayer(openLayers)
        openLayers.forEach { layer ->
            // A pinned categories column stays visible under other layers.
            val keepDockedPanel = layer == MobileLibraryBackPolicy.Layer.CATEGORIES && columnPinned()
            viewOf(layer)?.visibility = if (layer == top || keepDockedPanel) View.VISIBLE else View.GONE
        }
    }

    internal fun closeLayer(layer: MobileLibraryBackPolicy.Layer) {
        // Removed first so the sync below shows whatever layer is now on top.
        openLayers.remove(layer)
        // Closing episodes also stops any details load and playback delivery still running, so a
        // late result cannot land after the layer is gone.
        if (layer == MobileLibraryBackPolicy.Layer.EPISODES) {
            episodesItem = null
            detailsLoader?.cancel()
            playbackDelivery.cancel()
            showProgress(false)
            rootCl?.let { centreColumn(it) }
        }
        // When the categories column is pinned, closing it leaves it on screen.
        val keepDockedPanel = layer == MobileLibraryBackPolicy.Layer.CATEGORIES && columnPinned()
        if (!keepDockedPanel) viewOf(layer)?.visibility = View.GONE
        syncLayerVisibility()
        // Leaving search drops the query and reloads content without it.
        if (layer == MobileLibraryBackPolicy.Layer.SEARCH) {
            hideKeyboard()
            searchStr = ""
            loadContent()
        }
    }

    private fun viewOf(layer: MobileLibraryBackPolicy.Layer): View? = when (layer) {
        MobileLibraryBackPolicy.Layer.SECTIONS -> sectionsV
        MobileLibraryBackPolicy.Layer.CATEGORIES -> categoriesV
        MobileLibraryBackPolicy.Layer.FILTERS -> filtersV
        MobileLibraryBackPolicy.Layer.FILTER_VALUES -> valuesV
        MobileLibraryBackPolicy.Layer.CARD -> cardV
        MobileLibraryBackPolicy.Layer.EPISODES -> episodesV
        MobileLibraryBackPolicy.Layer.SEARCH -> searchV
        MobileLibraryBackPolicy.Layer.PIN -> pinV
        MobileLibraryBackPolicy.Layer.DIALOG -> dialogV
    }

    internal fun pickCategory(category: Category) {
        // This title marks the filters entry. Picking it opens the filter sheet and leaves the
        // current category unchanged.
        if (category.title == "library_filters_group") {
            openFilters()
            return
        }
        // All categories are cleared first, so only the picked one ends up checked and selected.
        categories?.items?.forEach { it.setChecked(false); it.setSelected(false) }
        category.setChecked(true)
        category.setSelected(true)
        categoryItem = category
        rememberCategory(category)
        closeLayer(MobileLibraryBackPolicy.Layer.CATEGORIES)
        loadContent()
    }

    private fun openFilters() {
        if (nestedActive()) return
        val ctx = activity ?: return
        val root = rootCl ?: return
        val v = layerRoot(root, R.layout.view_mobile_library_sheet, filtersV)
        filtersV = v
        if (filtersSheet == null) {
            filtersSheet = MobileLibrarySheet(ctx, v) { closeLayer(MobileLibraryBackPolicy.Layer.FILTERS) }
        }
        filtersSheet?.applyTablet(panelFrame(), columnPinned())
        // Clear filters has its own button, so it is left out of the rows. The row callback maps
        // the index back through keys, so rows must stay in the same order.
        val keys = LibraryFilterRows.rows(restriction).filterNot { it == "clear_filters" }
        filtersSheet?.setHeight(R.dimen.anyplayer2_mobile_lib_filters_sheet_h, keys.size)
        filtersSheet?.render(
            getStringUI(R.string.anyplayer2_library_filters),
            Utils.getString(getStringUI(R.string.anyplayer2_library_filter_on), filtersOn()),
            keys.map { key -> MobileLibrarySheetAdapter.Row(filterTitle(key), filterValue(key), hasValues = MobileLibraryFilterPolicy.hasValues(key)) },
            getStringUI(R.string.clear_filters),
            { index -> onFilterRow(keys[index]) },
            { clearFilters(); closeLayer(MobileLibraryBackPolicy.Layer.FILTERS) },
        )
        showSheet(MobileLibraryBackPolicy.Layer.FILTERS, v)
    }

    internal fun onFilterRow(key: String) {
        // A row that asks for the library code opens the code prompt, even if it also has values.
        if (LibraryFilterRows.asksCode(key, restriction)) askLibraryCode()
        else if (MobileLibraryFilterPolicy.hasValues(key)) openFilterValues(key)
    }

    private fun onSection(activity: MainActivity, id: LibrarySections.Id) {
        closeLayer(MobileLibraryBackPolicy.Layer.SECTIONS)
        when (id) {
            LibrarySections.Id.SEARCH -> openSearch()
            LibrarySections.Id.LIVE -> goLive(activity)
            LibrarySections.Id.SETTINGS -> openSettings(activity)
            LibrarySections.Id.EXIT -> exitAppFromSections()
            else -> Unit
        }
    }

    override fun showExitConfirm() {
        // With no dialog card, the app exits straight away without asking.
        val card = dialogCard() ?: return exitAppWithLock()
        card.show(
            null,
            getStringUI(ExitConfirmPolicy.questionRes()),
            null,
            listOf(
                MobileDialogCard.Action(getStringUI(R.string.yes_)) { exitConfirmYes(card) },
                MobileDialogCard.Action(getStringUI(R.string.no_)) { exitConfirmNo(card) },
            ),
        )
        // The dialog is added after it is shown, so it becomes the top layer and the layers under
        // it are hidden.
        openLayers.add(MobileLibraryBackPolicy.Layer.DIALOG)
        syncLayerVisibility()
        card.bringToFront()
    }

    private fun goLive(activity: MainActivity) {
        // If live TV cannot open from the section menu, the root screen is shown instead.
        if (!activity.openLiveTv(LiveEntry.Entry.SECTION_MENU_LIVE, true)) {
            L.log(TAG, "goLive(): Error! : нет допустимого канала : -> openRootScreen()", "MOBILE")
            activity.openRootScreen()
        }
    }

    private fun openSettings(activity: MainActivity) {
        if (!SettingsLock.needsCode()) {
            showSettings(activity)
            return
        }
        val fragment = this
        AnyPlayer2PinDlgFragment.newInstanceVerifyMain(0, "", TAG) { _, password ->
            if (Utils.isEmpty(password)) return@newInstanceVerifyMain
            // The main password time is recorded before settings open.
            Project.getProject().dbManager.setPasswordMainTime()
            fragment.showSettings(activity)
        }.show(activity.supportFragmentManager, "PasswordDlgFragment")
    }

    private fun showSettings(activity: MainActivity) {
        // The UI mode decides whether settings open as a full page or as a drawer.
        if (MobileSurface.settingsEntry(resources.configuration.uiMode) == SettingsEntry.PHONE_PAGE) changeFragment(MobileSettingsFragment(), "MobileSettingsFragment")
        else activity.openSettingsDrawer()
    }

}
