/*
 * Adapter for a list of season rows, each titled with its 1-based season number, where one row can
 * be marked as checked and drawn in a stronger style when the list also has focus. The caller sets
 * the row count, checked position and focus flag through the setters, then must rebind the rows
 * itself, because none of the setters notifies the RecyclerView. onBindViewHolder works out each
 * row's look from those three values alone.
 */
package com.velmevik.ui.activities.main.library.adapters

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.ui.controls.recycler.viewholder.FastRecyclerViewAdapter
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2Theme

class LibrarySeasonsAdapter(private val act: Activity) : FastRecyclerViewAdapter<LibrarySeasonsAdapter.ViewHolder>() {
    companion object {
        const val LOG_TAG = "LibrarySeasonsAdapter"
    }

    /**
     * Row count returned by getItemCount; the setter clamps it, so a negative count gives an empty
     * list.
     */
    private var seasonCount = 0
    /**
     * Not range-checked; a position outside 0 until seasonCount matches no row, so no row looks
     * checked.
     */
    private var checkedPos = 0
    /**
     * Only takes effect together with checkedPos: the accent style is used only on the checked
     * row, and only while this flag is true.
     */
    private var focusedHere = false

    /**
     * Colours and stroke width are resolved once, when the adapter is built.
     */
    private val selectedFill = Utils.getColor(R.color.niceplayer_library_season_selected)
    private val idleFill = Utils.getColor(R.color.niceplayer_library_season_idle)
    private val strokeWidth = Utils.dpToPixels(2)
    private val textPrimary = Utils.getColor(R.color.anyplayer2_text_primary)

    fun setSeasonCount(count: Int) {
        seasonCount = count.coerceAtLeast(0)
    }

    fun setChecked(pos: Int) {
        checkedPos = pos
    }

    fun checkedPos(): Int = checkedPos

    fun setFocusedHere(focused: Boolean) {
        focusedHere = focused
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTv: TextView = view.findViewById(R.id.titleTv_NiceplayerLibrarySeason)
        /**
         * Each holder paints its own drawable, so setColor and setStroke on one row leave other
         * rows unchanged.
         */
        val rowBg: GradientDrawable = AnyPlayer2ButtonSurface.paint(view.context, AnyPlayer2ButtonSurface.Spec(8f, 0, null, 0f))

        init {
            titleTv.background = rowBg
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(act).inflate(R.layout.item_niceplayer_library_season, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val isSelected = position == checkedPos
        val tf = AnyPlayer2Theme.typeface(act)
        holder.titleTv.typeface = tf
        // The label is built from position + 1, so position 0 is shown as season 1.
        holder.titleTv.text = IPTVApplication.getStringUI(R.string.anyplayer2_vodplayer_season, position + 1)
        val focused = isSelected && focusedHere
        // Row fill order: checked and focused gets the accent, checked but unfocused gets
        // selectedFill, and every other row gets idleFill.
        holder.rowBg.setColor(when {
            focused -> AnyPlayer2Theme.accent()
            isSelected -> selectedFill
            else -> idleFill
        })
        // Holders are recycled, so the stroke is set to width 0 on rows that are not focused. This
        // removes a border left over from an earlier focused bind.
        holder.rowBg.setStroke(if (isSelected && focusedHere) strokeWidth else 0,
            if (isSelected && focusedHere) AnyPlayer2Theme.accent() else 0)
        holder.titleTv.setTextColor(when {
            focused -> AnyPlayer2Theme.onAccent()
            isSelected -> AnyPlayer2Theme.accent()
            else -> textPrimary
        })
        // This runs after the plain typeface set above and replaces its style, so only the checked
        // row is bold.
        holder.titleTv.setTypeface(tf, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
        AnyPlayer2Motion.focusScale(holder.itemView, isSelected && focusedHere, 1.02f)
    }

    override fun getItemCount() = seasonCount
}
