package com.velmevik.ui.mobile.library

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velmevik.R
import com.velmevik.main.managers.library.objects.Item
import com.velmevik.ui.activities.main.library.LibrarySearchQuery

/**
 * The mobile search section of the Library: an editor, a results list, the
 * "found" label with its count and a nothing-found line. Typing is debounced
 * before the query is handed to [onQuery]; results come back through [show].
 */
class MobileLibrarySearchPanel(
    act: Activity,
    private val root: View,
    private val onQuery: (String) -> Unit,
    private val onItem: (Item) -> Unit,
    private val onInfo: (Item) -> Unit = {},
) {

    private val editor   = root.findViewById<EditText>(R.id.searchEt_MobileLibraryFrag)
    private val countTv  = root.findViewById<TextView>(R.id.searchCountTv_MobileLibraryFrag)
    private val foundTv  = root.findViewById<TextView>(R.id.searchFoundTv_MobileLibraryFrag)
    private val dividerV = root.findViewById<View>(R.id.searchDividerV_MobileLibraryFrag)
    private val emptyTv  = root.findViewById<TextView>(R.id.searchEmptyTv_MobileLibraryFrag)
    private val resultsRv = root.findViewById<RecyclerView>(R.id.searchResultsRv_MobileLibraryFrag)
    private val adapter =
        MobileLibraryAdapter(act, false, onItem, {}, onInfo)

    // Reads query() when it fires, not when posted, so the text sent to onQuery is whatever the
    // editor holds after the last edit.
    private val typing = Runnable { onQuery(query()) }

    init {
        resultsRv.layoutManager = LinearLayoutManager(act)
        resultsRv.adapter       = adapter
        // Without an animator, swapped result lists redraw with no change animations.
        resultsRv.itemAnimator  = null

        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // debounce: only the last edit within the delay triggers a query
                editor.removeCallbacks(typing)
                editor.postDelayed(typing, TYPING_MS)
            }
        })
    }

    /** The current search text, empty when there is none. */
    fun query(): String = editor.text?.toString().orEmpty()

    fun editor(): EditText = editor

    /** Fresh search session — editor and results cleared. */
    fun open() {
        // Clearing the text also fires afterTextChanged, so an empty query still reaches onQuery
        // 350 ms later; the next line clears the list at once.
        editor.setText(EMPTY)
        show(emptyList())
    }

    /** Fill the results block; the nothing-found line is shown when
     *  LibrarySearchQuery.saysNothingFound says so. */
    fun show(items: List<Item>) {
        adapter.submit(items, null)
        countTv.text = items.size.toString()
        val hasItems = items.isNotEmpty()
        foundTv .visibility = if (hasItems) View.VISIBLE else View.GONE
        dividerV.visibility = if (hasItems) View.VISIBLE else View.GONE
        countTv .visibility = if (hasItems) View.VISIBLE else View.GONE
        resultsRv.visibility = if (hasItems) View.VISIBLE else View.GONE
        // The nothing-found line depends on the query as well as the count, so an empty list does
        // not by itself show it. The query is read now, which can differ from the text that
        // produced these items.
        emptyTv .visibility = if (LibrarySearchQuery.saysNothingFound(query(), items.size))
            View.VISIBLE
        else
            View.GONE
    }

    private companion object {
        const val EMPTY     = ""
        const val TYPING_MS = 350L
    }
}
