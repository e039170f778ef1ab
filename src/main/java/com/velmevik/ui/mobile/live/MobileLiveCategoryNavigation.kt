/*
 * Builds two navigation entries for the live categories drawer: a one-row search adapter and the
 * sections row. Clicks only invoke the caller's onSearch or onSections callbacks, and nothing here
 * holds state between binds. Text comes from IPTVApplication.getStringUI, gets the AnyPlayer2Theme
 * typeface, and receives its icon through MobileLiveMenuIcon.bind.
 */
package com.velmevik.ui.mobile.live

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.ui.theme.AnyPlayer2Theme

object MobileLiveCategoryNavigation {
    class SearchHolder(val label: TextView) : RecyclerView.ViewHolder(label)

    class SearchAdapter(
        private val onSearch: () -> Unit
    ) : RecyclerView.Adapter<SearchHolder>() {
        /**
         * The adapter always has exactly one row, so binding ignores position and that row is the
         * search entry.
         */
        override fun getItemCount(): Int = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchHolder {
            // The cast requires the search item layout's root to be a TextView; any other root
            // throws ClassCastException here.
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_mobile_live_category_search,
                parent,
                false
            ) as TextView
            return SearchHolder(view)
        }

        override fun onBindViewHolder(holder: SearchHolder, position: Int) {
            holder.label.apply {
                text = IPTVApplication.getStringUI(R.string.anyplayer2_live_categories_search)
                setTypeface(AnyPlayer2Theme.typeface(context), Typeface.NORMAL)
                MobileLiveMenuIcon.bind(this, R.drawable.ic_niceplayer_live_search)
                setOnClickListener { onSearch() }
            }
        }
    }

    /**
     * Wires up the sections views found inside root. The hint uses the library hint string when
     * libraryVisible is true and the settings hint string otherwise.
     */
    fun bindSections(root: View, libraryVisible: Boolean, onSections: () -> Unit) {
        root.findViewById<View>(R.id.categoriesSectionsLl_MobileLiveFrag).setOnClickListener {
            onSections()
        }
        root.findViewById<TextView>(R.id.categoriesSectionsTv_MobileLiveFrag).apply {
            text = IPTVApplication.getStringUI(R.string.anyplayer2_section_menu_title)
            setTypeface(AnyPlayer2Theme.typeface(context), Typeface.NORMAL)
            setTextColor(AnyPlayer2Theme.accent())
            MobileLiveMenuIcon.bind(this, R.drawable.ic_niceplayer_live_left)
        }
        root.findViewById<TextView>(R.id.categoriesSectionsHintTv_MobileLiveFrag).apply {
            text = IPTVApplication.getStringUI(if (libraryVisible) {
                R.string.anyplayer2_live_categories_sections_library_hint
            } else {
                R.string.anyplayer2_live_categories_sections_settings_hint
            })
            setTypeface(AnyPlayer2Theme.typeface(context), Typeface.NORMAL)
            // Align the hint with the title text that follows the menu icon.
            val indent = resources.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_menu_icon) +
                resources.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_menu_icon_gap)
            // Only the start padding changes; top, end and bottom keep their inflated values. For
            // example, a 24px icon plus an 8px gap gives a 32px start padding.
            setPaddingRelative(indent, paddingTop, paddingEnd, paddingBottom)
        }
    }
}
