package com.velmevik.ui.mobile.library

import android.view.View
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.managers.library.objects.Filters
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.library.LibrarySortingOptions
import com.velmevik.ui.mobile.MobileGestureLayout
import com.velmevik.ui.theme.AnyPlayer2LocaleReload

class MobileLibraryFragment : BaseFragment(), AnyPlayer2LocaleReload.Listener {

    private var rootCl: MobileGestureLayout? = null

    private var nestedMode = false

    /** Provider filter metadata */
    private var providerFilters: Filters? = null

    private var restriction = false

    // ── filters ─────────────────────────────────────────────────────────────

    private var yearsList: List<String> = ArrayList()
    private var genresList: List<String> = ArrayList()
    private var languagesList: List<String> = ArrayList()

    // ── shared layer-set bookkeeping ────────────────────────────────────────
    val openLayers = linkedSetOf<MobileLibraryBackPolicy.Layer>()
    /** Nested index waiting for the PIN; -1 when none. */
    private var nestedLockedIndex: Int = -1

    // ── Filter value sheet ──────────────────────────────────────────────────────
    private var valuesV: View? = null
    private var valuesSheet: MobileLibrarySheet? = null
    private var openFilterKey: String? = null // key of the filter whose value sheet is open

    private fun openFilterValues(key: String) {
        val act = getActivity() ?: return
        val root = rootCl ?: return
        val v = layerRoot(root, R.layout.view_mobile_library_sheet, valuesV)
        valuesV = v
        openFilterKey = key
        // Created once and reused; its close callback always closes the FILTER_VALUES layer.
        if (valuesSheet == null) {
            valuesSheet = MobileLibrarySheet(act, v) { closeLayer(MobileLibraryBackPolicy.Layer.FILTER_VALUES) }
        }
        // Applied on every open, not only when the sheet is created.
        valuesSheet?.applyTablet(panelFrame(), columnPinned())
        valuesSheet?.setHeight(R.dimen.anyplayer2_mobile_lib_values_sheet_h)
        renderFilterValues()
        showSheet(MobileLibraryBackPolicy.Layer.FILTER_VALUES, v)
    }

    /** Renders the open filter value sheet. */
    private fun renderFilterValues() {
        val key = openFilterKey ?: return
        val values = filterValues(key)
        val selected = selectedValues(key)

        valuesSheet?.render(
            title = filterTitle(key),
            count = filterValuesCount(key, values.size, selected.size),
            rows = values.mapIndexed { i, v -> valueRow(key, v, selected, i) },
            info = null,
            onPick = { index -> pickValue(key, values[index]) },
            onCancel = {}
        )
    }

    /** Builds one row of the value sheet. */
    private fun valueRow(key: String, value: String, selected: List<String>, index: Int)
            : MobileLibrarySheetAdapter.Row = when (key) {

        "sorting_filter" -> {
            // The row index matches the option index because the sorting values are built by
            // mapping options() in the same order.
            val opt = LibrarySortingOptions.options().getOrNull(index)
            val active = opt != null && opt.value == sortingValue()
            MobileLibrarySheetAdapter.Row(
                text = value,
                info = if (active) (if (sortingReverse()) "↑" else "↓") else "",
                mark = MobileLibrarySheetAdapter.Mark.RADIO,
                checked = active
            )
        }

        else -> {
            // Genres emit "" as the All entry.
            val isAll = value == ""
            MobileLibrarySheetAdapter.Row(
                text = if (isAll) getStringUI(R.string.anyplayer2_library_genre_all) else value,
                mark = MobileLibrarySheetAdapter.Mark.CHECK,
                checked = if (isAll) MobileLibraryFilterPolicy.isAllPicked(selected) else selected.contains(value)
            )
        }
    }

    /** Apply pick on second-level sheet. Language/Year/Genre are multi-select and stay open. */
    fun pickValue(key: String, value: String) {
        // Sorting is single-choice and is stored apart from the filter lists.
        if (key == "sorting_filter") {
            pickSorting(value)
            return
        }

        // The new selection is derived from the current list. It is then kept in the field,
        // persisted under the same key, re-rendered and reloaded, and the sheet stays open.
        val updated = MobileLibraryFilterPolicy.pick(selectedValues(key), value)

        when (key) {
            "languages_filter" -> languagesList = ArrayList(updated)
            "years_filter" -> yearsList = ArrayList(updated)
            "genres_filter" -> genresList = ArrayList(updated)
        }

        Utils.updateStringsList(key, updated)
        renderFilterValues()
        loadContent()
    }

    private fun pickSorting(title: String) {
        // The option is found by its localized title, so the title passed in must equal
        // getStringUI(titleRes). Unknown titles return without storing anything; with duplicate
        // titles the first one wins.
        val option = LibrarySortingOptions.options().firstOrNull {
            getStringUI(it.titleRes) == title
        } ?: return

        val reverse = LibrarySortingOptions.reverseAfterPick(option, sortingValue(), sortingReverse())

        // The stored list is positional: title at 0, value at 1, reverse flag at 2. filterValue,
        // sortingValue and sortingReverse read those positions.
        Utils.updateStringsList(
            "library_sorting_info",
            listOf(title, option.value, reverse.toString())
        )

        renderFilterValues()
        loadContent()
    }

    /**  Source of the current selected sorting */
    private fun sortingInfo(): List<String> = Utils.getStringsList("library_sorting_info")

    /**
     * Null when nothing is stored yet, so no option matches and no row is active.
     */
    private fun sortingValue(): String? = sortingInfo().getOrNull(1)

    /**
     * Only the exact string "true" counts; a missing or shorter list reads as false.
     */
    private fun sortingReverse(): Boolean = sortingInfo().getOrNull(2) == "true"

    private fun filterTitle(key: String): String {
        return when (key) {
            "sorting_filter" -> getStringUI(R.string.sort_filter)
            "languages_filter" -> getStringUI(R.string.language)
            "years_filter" -> getStringUI(R.string.year_filter)
            "genres_filter" -> getStringUI(R.string.genre_filter)
            "age_filter" -> getStringUI(R.string.anyplayer2_library_filter_age)
            else -> getStringUI(R.string.clear_filters)
        }
    }

    // fill filter row with current selected value
    private fun filterValue(key: String): String {
        return when (key) {
            "sorting_filter" -> sortingInfo().firstOrNull() ?: ""
            "languages_filter" -> appliedLanguages()
            "years_filter" -> appliedYears()
            "genres_filter" -> appliedGenres()
            "age_filter" -> appliedAge()
            else -> ""
        }
    }

    /**
     * Only the multi-select keys keep selections; other keys get an empty list.
     */
    private fun selectedValues(key: String): List<String> {
        return when (key) {
            "languages_filter" -> languagesList
            "years_filter" -> yearsList
            "genres_filter" -> genresList
            else -> listOf()
        }
    }

    private fun filterValues(key: String): List<String> {
        return when (key) {
            "sorting_filter" -> {
                LibrarySortingOptions.options().map { option -> getStringUI(option.titleRes) }
            }

            "languages_filter" -> {
                providerFilters?.languages?.items
                    ?.mapNotNull { it.value }
                    ?: listOf()
            }

            "years_filter" -> {
                providerFilters?.years?.items
                    ?.mapNotNull { it.value }
                    ?: listOf()
            }

            "genres_filter" -> {
                // The "" entry is prepended, so index 0 is the All row and each provider genre
                // sits one index later than in the provider list.
                listOf("") +
                        (providerFilters?.genres?.items
                            ?.mapNotNull { it.value }
                            ?: listOf())
            }

            else -> listOf()
        }
    }

    private fun filterValuesCount(key: String, total: Int, selected: Int): String {
        return if (MobileLibraryFilterPolicy.isMultiSelect(key)) {
            Utils.getString(
                getStringUI(R.string.anyplayer2_library_filter_selected),
                selected
            )
        } else {
            // indexOfFirst gives -1 when no stored sorting matches; coercing to 0 and adding 1
            // makes a 1-based position. With nothing stored this shows "1 of total"; with the
            // third option active it shows "3 of total".
            val position = LibrarySortingOptions.options()
                .indexOfFirst { it.value == sortingValue() }
                .coerceAtLeast(0) + 1

            Utils.getString(
                getStringUI(R.string.anyplayer2_player_action_menu_position),
                position,
                total
            )
        }
    }

    /*
    * ----------------------------------------------------------------------------------------
    * PIN dialog management
    * ----------------------------------------------------------------------------------------
    * */

    // ── Library PIN code ─────────────────────────────────────────────────────
    private var pinV: View? = null
    private var pinSheet: MobileLibraryPinSheet? = null
    private fun askLibraryCode() {
        val act = getActivity() ?: return
        val root = rootCl ?: return
        val v = layerRoot(root, R.layout.view_mobile_lib_pin, pinV)
        pinV = v
        if (pinSheet == null) {
            // Order matters here: the PIN layer closes first, then the restriction is lifted and
            // the lock time recorded before any content reloads. The pending nested index is read
            // once and reset to -1 before routing, so a later unlock cannot reopen it. Routing
            // runs in this order: restart when nested mode is no longer usable, reload when not
            // nested, open the waiting index, otherwise redraw the same level.
            pinSheet = MobileLibraryPinSheet(act, v,
                onUnlock = { closeLayer(MobileLibraryBackPolicy.Layer.PIN)

                    restriction = false
                    Project.getProject().dbManager.setLibraryLockTime()

                    closeLayer(MobileLibraryBackPolicy.Layer.FILTERS) // just in case if it was opened

                    val proceedIndex = nestedLockedIndex
                    nestedLockedIndex = -1

                    if (nestedMode && !nestedUsable()) {
                        restartForSource()

                    } else if (!nestedActive()) {
                        loadContent()

                    } else if (proceedIndex >= 0) {
                        openNestedIndex(proceedIndex)

                    } else {
                        showNestedLevel(MobileNestedRoute.Scroll.KEEP) // same folder stays
                    }
                },
                onCancel = { nestedLockedIndex = -1
                    closeLayer(MobileLibraryBackPolicy.Layer.PIN) })
        }
        // Rendered afresh each time the PIN sheet is shown.
        pinSheet?.render(null)
        showSheet(MobileLibraryBackPolicy.Layer.PIN, v, panelLtId = R.id.pinCl_MobileLibraryFrag)
    }

    private fun showSheet(layer: MobileLibraryBackPolicy.Layer, v: View, panelLtId: Int = R.id.sheetCl_MobileLibraryFrag) {
        // Linked set: each layer is held once, in the order it was first opened; re-adding it does
        // not move it.
        openLayers.add(layer)
        v.visibility = View.VISIBLE
        v.bringToFront() // sheets stack above the base AND earlier-opened sheets
        syncLayerVisibility()
        val panel = v.findViewById<View>(panelLtId)
        // Posting waits for layout, so width and height are measured before the panel is placed
        // offscreen. The PIN sheet always slides up from the bottom; other layers slide in from
        // the right in panel-frame mode.
        panel.post {
            if (panelFrame() && layer != MobileLibraryBackPolicy.Layer.PIN) {
                panel.translationY = 0f; panel.translationX = panel.width.toFloat()
                panel.animate().translationX(0f).setDuration(220).start()
            } else {
                panel.translationX = 0f; panel.translationY = panel.height.toFloat()
                panel.animate().translationY(0f).setDuration(220).start()
            }
        }
    }

    // ── Search ──────────────────────────────────────────────────────────────
    private var searchV: View? = null
    private var searchPanel: MobileLibrarySearchPanel? = null
    private var searchStr: String = ""
    private fun openSearch() {
        val act = getActivity() ?: return
        val root = rootCl ?: return
        val v = layerRoot(root, R.layout.view_mobile_library_search, searchV)
        searchV = v
        if (searchPanel == null) {
            searchPanel = MobileLibrarySearchPanel(act, v,
                onQueryChange = { query -> searchStr = query; loadContent() },
                onTap = { item -> closeLayer(MobileLibraryBackPolicy.Layer.SEARCH); onTap(item) },
                onDismiss = { closeLayer(MobileLibraryBackPolicy.Layer.SEARCH) })
        }
        // The query is reset on every open, even though the panel is reused.
        searchStr = ""; searchPanel?.open()
        // Search bypasses showSheet: there is no visibility sync and no slide animation, and the
        // keyboard is shown instead.
        openLayers.add(MobileLibraryBackPolicy.Layer.SEARCH)
        v.visibility = View.VISIBLE
        v.bringToFront() // results render on top of the open base
        searchPanel?.editor()?.let { showKeyboard(it) }
    }

}
