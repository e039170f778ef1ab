/*
 * Feeds a RecyclerView with channel rows, each showing a logo or a channel number, a title, a lock
 * or check marker, and the live program title with a progress bar. setItems copies the list and
 * re-reads text sizes, typeface and the logo and number toggles. It does not notify, so the caller
 * must refresh the list afterward. onBindViewHolder fills a row and ends with applySelection, the
 * only place colors are set, which lets the dpad payload bind repaint colors alone. Theme accent
 * colors are re-read at every paint, and their hex strings are cached in fields that are rebuilt
 * only when the theme color changes.
 */
package com.velmevik.ui.activities.main.playlist.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.dto.ChannelItem
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.ui.activities.main.settings.ChannelsView
import com.velmevik.ui.controls.imageview.ImageRView
import com.velmevik.ui.controls.progressbar.NVProgressBarShort
import com.velmevik.ui.theme.AnyPlayer2LogoCard
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2Theme
import java.util.Locale

class ChannelsPanelAdapter (private val context : Context) : RecyclerView.Adapter<ChannelsPanelAdapter.ViewHolder>() {

    /**
     * Each holder owns one GradientDrawable, installed once as the logo frame background, so
     * applySelection can recolor it in place instead of allocating a drawable per bind.
     */
    class ViewHolder(view : View, logoRadius : Float) : RecyclerView.ViewHolder(view) {
        val logoFl       : FrameLayout          = view.findViewById(R.id.logoFl_AnyPlayer2ChannelRow)
        val logoIv       : ImageRView           = view.findViewById(R.id.logoIv_AnyPlayer2ChannelRow)
        val numberTv     : TextView             = view.findViewById(R.id.numberTv_AnyPlayer2ChannelRow)
        val titleTv      : TextView             = view.findViewById(R.id.titleTv_AnyPlayer2ChannelRow)
        val lockTv       : TextView             = view.findViewById(R.id.lockTv_AnyPlayer2ChannelRow)
        val programTv    : TextView             = view.findViewById(R.id.programTv_AnyPlayer2ChannelRow)
        val timePb       : NVProgressBarShort   = view.findViewById(R.id.timePb_AnyPlayer2ChannelRow)
        val logoBg       : GradientDrawable     = GradientDrawable().apply {
            shape        = GradientDrawable.RECTANGLE
            cornerRadius = logoRadius
        }

        init {
            logoFl.background = logoBg
        }
    }

    private var items                       : ArrayList<ChannelItem>    = ArrayList()
    /**
     * Both binds compare this with the bound position, but changing it does not notify, so the
     * caller must rebind the old and new rows for their colors to move.
     */
    var selectedPos                         : Int                       = 0
    /**
     * A row whose item id equals this shows the marker view with "check" text, unless the item has
     * a password, in which case it shows "lock".
     */
    var currentId                           : Int                       = -1
    var landscapeRowHeightPx                : Int                       = 0
        set(value) {
            // An unchanged value returns early to skip a full rebind; any real change rebinds
            // every row so applyRowMetrics picks up the new height.
            if (field == value) return
            field = value
            notifyDataSetChanged()
        }

    private val logoRadius                  : Float                     = Utils.dpToPixelsFloat(7f)
    private val surface2                    : Int                       = Utils.getColor(R.color.anyplayer2_surface_2)
    private val textPrimary                 : Int                       = Utils.getColor(R.color.anyplayer2_text_primary)
    private val textSecondary               : Int                       = Utils.getColor(R.color.anyplayer2_text_secondary)
    private val warning                     : Int                       = Utils.getColor(R.color.anyplayer2_warning)
    /**
     * Stored as a "#AARRGGBB" string because the progress bar's color setters are given strings
     * here.
     */
    private val barBgColor                  : String                    = colorStr(Utils.getColor(R.color.anyplayer2_outline))
    private val noProgramText               : String                    = IPTVApplication.getStringUI(R.string.anyplayer2_player_channel_no_program)
    /**
     * Target decode size handed to the image manager for each logo; ChannelLogoCard derives both
     * values from the same width dimen.
     */
    private val logoImageW                  : Int                       = ChannelLogoCard.imageWidth(context.resources, R.dimen.anyplayer2_player_panel_row_logo_w)
    private val logoImageH                  : Int                       = ChannelLogoCard.imageHeight(context.resources, R.dimen.anyplayer2_player_panel_row_logo_w)
    private var logos                       : Boolean                   = true
    private var numbers                     : Boolean                   = true

    /**
     * Last theme colors seen and their formatted strings, so String.format runs only when the
     * theme color changes rather than on every bind.
     */
    private var barAccent                   : Int                       = 0
    private var barOnAccent                 : Int                       = 0
    private var barAccentStr                : String                    = ""
    private var barOnAccentStr              : String                    = ""
    private var barOnAccentBgStr            : String                    = ""

    private var typeface                    : Typeface                  = Typeface.SANS_SERIF

    private var numberSize                  : Float                     = 0f
    private var titleSize                   : Float                     = 0f
    private var programSize                 : Float                     = 0f

    /**
     * Reading the settings here means rows bound before the first setItems already have a typeface
     * and sizes.
     */
    init {
        readTextSettings()
    }

    /**
     * Copies into the adapter's own list, so later changes to the caller's list have no effect
     * here; null leaves the list empty. The logo and number toggles are re-read only here.
     */
    fun setItems(channels : List<ChannelItem>?) {
        items.clear()
        if (channels != null) {
            items.addAll(channels)
        }
        readTextSettings()
        logos   = ChannelsView.logosEnabled()
        numbers = ChannelsView.numbersEnabled()
    }

    /**
     * Out-of-range positions give null, and both bind methods then leave the row untouched.
     */
    fun getItem(pos : Int) : ChannelItem? {
        return items.getOrNull(pos)
    }

    override fun onCreateViewHolder(parent : ViewGroup, viewType : Int) : ViewHolder {
        val view            = LayoutInflater.from(context).inflate(R.layout.item_anyplayer2_channel_row, parent, false)
        val holder          = ViewHolder(view, logoRadius)
        // Sizes the logo frame from the width and height dimens once per holder, not on every
        // bind.
        ChannelLogoCard.apply(holder.logoFl, context.resources, R.dimen.anyplayer2_player_panel_row_logo_w, R.dimen.anyplayer2_player_panel_row_logo_h)
        return holder
    }

    /**
     * Releases AnyPlayer2Motion state held by the row and returns true, so RecyclerView recycles
     * the view anyway.
     */
    override fun onFailedToRecycleView(holder : ViewHolder) : Boolean {
        AnyPlayer2Motion.releaseForRecycle(holder.itemView)
        return true
    }

    override fun onBindViewHolder(holder : ViewHolder, position : Int) {
        val item    = getItem(position) ?: return
        val row     = holder.itemView
        applyRowMetrics(row)
        val hasLogos = logos && !Utils.isEmpty(item.iconUrl)

        // The number shows only when there is no logo and numbers are enabled. For example, with
        // logos on but an empty iconUrl, the number appears if numbers are enabled.
        holder.numberTv.visibility = if (hasLogos || !numbers) View.GONE else View.VISIBLE
        holder.logoIv.visibility   = if (hasLogos) View.VISIBLE else View.GONE
        if (hasLogos)
            Project.project.imageManager.putImage(item.getImageFileName(), holder.logoIv, logoImageW, logoImageH)

        // Runs before getNumUIStr on every bind, so the number text is read only after
        // ensureChannelNumbers has been called.
        ChannelsManager.shared().ensureChannelNumbers()
        holder.numberTv.text       = item.getNumUIStr()
        holder.numberTv.setTypeface(typeface, Typeface.BOLD)
        holder.numberTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize)
        holder.titleTv.text        = item.title
        holder.titleTv.setTypeface(typeface, Typeface.BOLD)
        holder.titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize)

        val locked                  = !Utils.isEmpty(item.password)
        val current                 = item.id == currentId
        holder.lockTv.visibility   = if (locked || current) View.VISIBLE else View.GONE
        // The lock text wins over check: an item that is both locked and current shows "lock".
        holder.lockTv.text         = if (locked) "lock" else "check"

        val tvProgram               = item.tvProgramLive
        holder.programTv.typeface  = typeface
        holder.programTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, programSize)
        holder.programTv.text      = tvProgram?.title ?: noProgramText
        if (tvProgram == null) {
            // INVISIBLE, unlike GONE, keeps the bar's space in the layout when there is no live
            // program.
            holder.timePb.visibility = View.INVISIBLE
        } else {
            holder.timePb.visibility = View.VISIBLE
            holder.timePb.setMinRadius(.02f)
            holder.timePb.setMaxRadius(.98f)
            holder.timePb.setProgress(tvProgram.progressLive)
        }

        // Must run after the visibility settings above, since applySelection branches on the logo
        // and bar visibility.
        applySelection(holder, item, position == selectedPos)
    }

    /**
     * Writes only values that differ, to avoid needless relayout; reassigning layoutParams is what
     * applies the new margin. With landscapeRowHeightPx = 120, the row gets minimum height 120 and
     * bottom margin 0; with 0, both come from the portrait dimens.
     */
    private fun applyRowMetrics(row : View) {
        val landscape   = landscapeRowHeightPx > 0
        val height      = if (landscape) landscapeRowHeightPx
                          else context.resources.getDimensionPixelSize(R.dimen.anyplayer2_player_panel_row_h)
        val gap         = if (landscape) 0
                          else context.resources.getDimensionPixelSize(R.dimen.anyplayer2_player_panel_row_gap)
        if (row.minimumHeight != height)
            row.minimumHeight = height
        val params = row.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        if (params.bottomMargin != gap) {
            params.bottomMargin = gap
            row.layoutParams    = params
        }
    }

    override fun onBindViewHolder(holder : ViewHolder, position : Int, payloads : MutableList<Any>) {
        // A dpad selection payload only refreshes the selection colors
        val item = if (payloads.contains("fast_recycler_standard_dpad_selection")) getItem(position) else null
        // With no dpad payload, or a position outside the list, super's payload bind falls through
        // to the full onBindViewHolder(holder, position).
        if (item == null) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }
        applySelection(holder, item, position == selectedPos)
    }

    /**
     * Painted on every full bind and on every dpad payload bind, and it reads the theme each time,
     * so accent changes show without a data reload.
     */
    private fun applySelection(holder : ViewHolder, item : ChannelItem, selected : Boolean) {
        val accent      = AnyPlayer2Theme.accent()
        val onAccent    = AnyPlayer2Theme.onAccent()

        holder.itemView.setBackgroundColor(if (selected) accent else Color.TRANSPARENT)
        AnyPlayer2Motion.focusScale(holder.itemView, selected, 1.02f)

        if (holder.logoIv.visibility == View.VISIBLE) {
            // The logo card colors depend on the image file name, not on selection; only rows
            // without a logo tint the frame by selection.
            AnyPlayer2LogoCard.paint(holder.logoBg, item.getImageFileName())
            AnyPlayer2LogoCard.applyPadding(holder.logoIv, item.getImageFileName())
        } else {
            // When selected, onAccent with alpha 34 of 255 is used, a faint tint over the accent
            // row; otherwise the surface2 color is used.
            holder.logoBg.setColor(if (selected) withAlpha(onAccent, 34) else surface2)
        }

        holder.numberTv.setTextColor(if (selected) onAccent else accent)
        holder.titleTv.setTextColor(if (selected) onAccent else textPrimary)
        // When the row is not selected, locked rows use the warning color and current rows use the
        // accent.
        holder.lockTv.setTextColor(if (selected) onAccent else if (!Utils.isEmpty(item.password)) warning else accent)
        holder.programTv.setTextColor(if (selected) onAccent else textSecondary)
        holder.programTv.alpha = if (selected) .8f else 1f
        // Bar colors are skipped when no program is shown; the next bind with a program repaints
        // them.
        if (holder.timePb.visibility == View.VISIBLE) {
            holder.timePb.setBgColor(if (selected) onAccentBarBg() else barBgColor)
            holder.timePb.setProgressColor(if (selected) onAccentStr() else accentStr())
        }
    }

    override fun getItemCount() : Int {
        return items.size
    }

    /**
     * Resolves the theme typeface and three dimens in pixels, which the binds apply with
     * COMPLEX_UNIT_PX so they are not scaled twice.
     */
    private fun readTextSettings() {
        typeface      = AnyPlayer2Theme.typeface(context)
        val res       = context.resources
        numberSize    = res.getDimension(R.dimen.anyplayer2_ts_list_row)
        titleSize     = res.getDimension(R.dimen.anyplayer2_ts_channel_row)
        programSize   = res.getDimension(R.dimen.anyplayer2_ts_channel_row_program)
    }

    /**
     * Compares with the last accent and reformats only on change, returning the cached string
     * otherwise.
     */
    private fun accentStr() : String {
        val ac = AnyPlayer2Theme.accent()
        if (ac != barAccent) {
            barAccent    = ac
            barAccentStr = colorStr(ac)
        }
        return barAccentStr
    }

    private fun onAccentStr() : String {
        cacheOnAccent()
        return barOnAccentStr
    }

    private fun onAccentBarBg() : String {
        cacheOnAccent()
        return barOnAccentBgStr
    }

    /**
     * Both onAccent strings are refreshed together so they always come from the same color. The
     * bar background uses alpha 68 of 255.
     */
    private fun cacheOnAccent() {
        val onAc = AnyPlayer2Theme.onAccent()
        if (onAc != barOnAccent) {
            barOnAccent      = onAc
            barOnAccentStr   = colorStr(onAc)
            barOnAccentBgStr = colorStr(withAlpha(onAc, 68))
        }
    }

    companion object {

        /**
         * Formats all 32 bits, alpha included: 0xFF112233, although negative as an Int, prints as
         * "#FF112233". Locale.ENGLISH keeps the hex digits ASCII.
         */
        private fun colorStr(color : Int) : String {
            return String.format(Locale.ENGLISH, "#%08X", color)
        }

        /**
         * Replaces the alpha and ignores the color's own alpha: white 0xFFFFFFFF with 68 gives
         * 0x44FFFFFF.
         */
        private fun withAlpha(color : Int, alpha : Int) : Int {
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
        }
    }
}
