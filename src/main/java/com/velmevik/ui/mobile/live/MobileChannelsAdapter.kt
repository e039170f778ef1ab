/*
 * Feeds a RecyclerView with channel rows and keeps one channel marked as current. submit replaces
 * the whole list and rebinds every row. setCurrentId rebinds only the two rows whose tint changes.
 * refreshPrograms clears each item's live program and sends PAYLOAD_PROGRAM, so the payload
 * overload of onBindViewHolder runs only bindProgram instead of a full bind. A full bind sizes the
 * number column, then shifts the logo and the name guideline by that width, sets the marks and the
 * name's end margin, binds the program and applies the tint. Resources are read once at
 * construction, and the tap listeners are attached once per holder.
 */
package com.velmevik.ui.mobile.live

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.dto.ChannelItem
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.managers.ImageManager
import com.velmevik.ui.activities.main.playlist.adapters.ChannelLogoCard
import com.velmevik.ui.activities.main.settings.ChannelsView
import com.velmevik.ui.controls.imageview.ImageRView
import com.velmevik.ui.controls.progressbar.NVProgressBarShort
import com.velmevik.ui.theme.AnyPlayer2LogoCard
import com.velmevik.ui.theme.AnyPlayer2Theme
import java.util.Locale
import kotlin.math.ceil

/**
 * Live channel list for the mobile UI. Each row shows an optional channel number, an optional
 * logo card, the channel name with its marks (archive, favorite, lock) and the live program
 * with its progress. The row of the [currentChannelId] channel gets the surface-2 tint.
 */
internal class MobileChannelsAdapter(
    private val act: Activity,
    private val onTap: (ChannelItem) -> Unit,
    private val onLongTap: (ChannelItem) -> Unit,
    private val onOpenPrograms: (ChannelItem) -> Unit = {}
) : RecyclerView.Adapter<MobileChannelsAdapter.ViewHolder>() {

    // The adapter's own list; submit clears it and copies the element references in, so later
    // changes to the caller's list do not reach the rows.
    private val items = ArrayList<ChannelItem>()
    // Compared with ChannelItem.id in every full bind; NO_CHANNEL (-1) leaves every row untinted.
    private var currentChannelId: Int = NO_CHANNEL

    private val rowRadius = act.resources.getDimension(R.dimen.anyplayer2_mobile_live_row_radius)
    private val logoRadius = act.resources.getDimension(R.dimen.anyplayer2_mobile_live_logo_radius)
    private val surface2 = Utils.getColor(R.color.anyplayer2_surface_2)
    private val markMuted = Utils.getColor(R.color.anyplayer2_live_channel_program)
    // The progress-bar colors are kept as "#AARRGGBB" strings because the bar's color setters in
    // bindProgram take strings.
    private val barBgColor = colorStr(Utils.getColor(R.color.anyplayer2_live_channel_program_bar))
    private val barProgressColor = colorStr(Utils.getColor(R.color.anyplayer2_live_channel_program_progress))
    private val noProgramText = IPTVApplication.getStringUI(R.string.no_tv_program)
    // The width and the height are both derived from the logo width dimension and are passed as
    // the target size to putImage.
    private val logoImageW =
        ChannelLogoCard.imageWidth(act.resources, R.dimen.anyplayer2_mobile_live_logo_w)
    private val logoImageH =
        ChannelLogoCard.imageHeight(act.resources, R.dimen.anyplayer2_mobile_live_logo_w)

    // notifyDataSetChanged rebinds all visible rows, so the new current id's tint also appears
    // without a separate setCurrentId call.
    fun submit(channels: List<ChannelItem>, currentId: Int) {
        items.clear()
        items.addAll(channels)
        currentChannelId = currentId
        notifyDataSetChanged()
    }

    /**
     * Repaints only the rows of the previous and the new current channel.
     */
    fun setCurrentId(currentId: Int) {
        // The old position is looked up before currentChannelId is overwritten. For example, if
        // the current id moves from 5 (row 2) to 9 (row 7), rows 2 and 7 are rebound; if 5 is not
        // in the list, only row 7 is rebound.
        if (currentChannelId == currentId) return
        val oldPos = items.indexOfFirst { it.id == currentChannelId }
        currentChannelId = currentId
        val newPos = items.indexOfFirst { it.id == currentId }
        if (oldPos >= 0) notifyItemChanged(oldPos)
        if (newPos >= 0) notifyItemChanged(newPos)
    }

    // getOrNull returns null for NO_POSITION (-1) or a stale index, so a tap that arrives during a
    // layout change is ignored.
    fun itemAt(position: Int): ChannelItem? = items.getOrNull(position)

    /**
     * Clears the cached live programs and rebinds only the program line and progress of every row.
     */
    fun refreshPrograms() {
        // The range notify carries PAYLOAD_PROGRAM, so these rebinds go through the payload
        // overload and leave the logo, number and marks untouched.
        for (item in items) item.setTvProgramLive(null)
        if (items.isNotEmpty()) notifyItemRangeChanged(0, items.size, PAYLOAD_PROGRAM)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // RecyclerView may merge payloads, so a partial bind happens only when every payload is
        // this exact marker (identity check). An empty list or any other payload falls through to
        // the full bind.
        if (payloads.isNotEmpty() && payloads.all { it === PAYLOAD_PROGRAM }) {
            items.getOrNull(position)?.let { bindProgram(holder, it) }
            return
        }
        onBindViewHolder(holder, position)
    }

    /** Position of the current channel in the list, -1 when absent. */
    fun currentPosition(): Int = items.indexOfFirst { it.id == currentChannelId }

    // The listeners read bindingAdapterPosition at tap time rather than capturing a position, so
    // the same listeners stay correct when the holder is reused for other rows.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(act).inflate(R.layout.item_mobile_channel_row, parent, false)
        val holder = ViewHolder(v, rowRadius, logoRadius)
        ChannelLogoCard.apply(holder.logoFl, act.resources, R.dimen.anyplayer2_mobile_live_logo_w, R.dimen.anyplayer2_mobile_live_logo_h)
        holder.root.setOnClickListener { itemAt(holder.bindingAdapterPosition)?.let(onTap) }
        // The long click counts as consumed only when an item exists at that position, because let
        // returns Unit (non-null) in that case.
        holder.root.setOnLongClickListener { itemAt(holder.bindingAdapterPosition)?.let(onLongTap) != null }
        holder.programsIv.setOnClickListener { itemAt(holder.bindingAdapterPosition)?.let(onOpenPrograms) }
        return holder
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items.getOrNull(position) ?: return
        holder.nameTv.text = item.title
        holder.programsIv.setColorFilter(Utils.getColor(R.color.anyplayer2_text_secondary))
        holder.programsIv.contentDescription = Utils.getString(
            IPTVApplication.getStringUI(R.string.anyplayer2_mobile_live_row_program_a11y),
            item.title
        )

        // The logo needs both the global switch and a non-empty icon URL. When it is hidden, the
        // GONE frame also hides any stale image left from an earlier bind.
        val showLogo = ChannelsView.logosEnabled() && !Utils.isEmpty(item.iconUrl)
        holder.logoFl.visibility = if (showLogo) View.VISIBLE else View.GONE

        // Channel-number column sized to the number's own width; honors the Channels-view switch.
        ChannelsManager.shared().ensureChannelNumbers()
        val showNumber = ChannelsView.numbersEnabled() && item.numUIStr.isNotBlank()
        val numberStr = item.numUIStr
        holder.numberTv.text = numberStr
        holder.numberTv.typeface = AnyPlayer2Theme.typeface(act)
        holder.numberTv.setTextColor(Color.rgb(200, 197, 187))
        holder.numberTv.visibility = if (showNumber) View.VISIBLE else View.GONE
        // The width is measured even when the number is hidden. The column is the larger of
        // minWidth and the rounded-up text width, so a minWidth of 40 px and "1234" measuring 51.3
        // px gives 52 px.
        val natural = ceil(holder.numberTv.paint.measureText(numberStr)).toInt()
        val numberColumnW = (holder.numberTv.minWidth).coerceAtLeast(natural)
        holder.numberTv.layoutParams = holder.numberTv.layoutParams.apply { width = numberColumnW }
        // With a gap of 8 px, the example gives numberW = 60, so the logo's start margin and the
        // guideline both move 60 px right. A hidden number adds nothing.
        val numberW = if (showNumber) {
            act.resources.getDimensionPixelSize(R.dimen.niceplayer_live_channel_number_gap) + numberColumnW
        } else 0
        holder.logoFl.layoutParams = (holder.logoFl.layoutParams as ConstraintLayout.LayoutParams).apply {
            marginStart = act.resources.getDimensionPixelSize(R.dimen.anyplayer2_mobile_live_logo_start) + numberW
        }
        // Name column starts after the number column and the logo.
        holder.contentGl.setGuidelineBegin(
            dp(MobileChannelRowPolicy.contentStartDp(ChannelsView.logosEnabled(), !Utils.isEmpty(item.iconUrl))) + numberW)

        // Painting and image loading run only for visible logos; each call repaints the holder's
        // own logoBg drawable.
        if (showLogo) {
            // Logo card background and padding, then the logo image itself.
            AnyPlayer2LogoCard.paint(holder.logoBg, item.imageFileName)
            AnyPlayer2LogoCard.applyPadding(holder.logoFl, item.imageFileName)
            Project.getProject().getImageManager().putImage(item.imageFileName, holder.logoIv as ImageManager.ImageTarget, logoImageW, logoImageH)
        }

        // Any non-zero catchupDays shows the archive mark.
        val showArchive = item.catchupDays != 0
        val showFavorite = item.isFavorite
        val showLock = !Utils.isEmpty(item.password)
        bindMarks(holder, showArchive, showFavorite, showLock)

        bindProgram(holder, item)

        // The tint is set on every full bind because holders are reused; skipping it would leave
        // an earlier row's tint on a recycled row.
        holder.rowBg.setColor(if (item.id == currentChannelId) surface2 else Color.TRANSPARENT)
    }

    // Shared by the full bind and the payload bind. Without a program, the placeholder text is
    // shown and the bar is INVISIBLE, so it keeps its space and the row height stays stable; its
    // progress is reset to 0.
    private fun bindProgram(holder: ViewHolder, item: ChannelItem) {
        val program = item.getTVProgramLive()
        holder.programTv.text = program?.title ?: noProgramText
        holder.programPb.setMinRadius(MIN_RADIUS)
        holder.programPb.setMaxRadius(MAX_RADIUS)
        holder.programPb.setBgColor(barBgColor)
        holder.programPb.setProgressColor(barProgressColor)
        holder.programPb.visibility = if (program == null) View.INVISIBLE else View.VISIBLE
        holder.programPb.setProgress(program?.getProgressLive() ?: 0f)
    }

    // Slots count only the visible marks, so the first visible mark always takes slot 0. With
    // archive off and favorite and lock on, favorite gets slot 0 and lock gets slot 1. Hidden
    // marks keep their old margins, which has no effect while they are GONE.
    private fun bindMarks(holder: ViewHolder, showArchive: Boolean, showFavorite: Boolean, showLock: Boolean) {
        holder.archiveIv.visibility = if (showArchive) View.VISIBLE else View.GONE
        holder.favoriteIv.visibility = if (showFavorite) View.VISIBLE else View.GONE
        holder.lockIv.visibility = if (showLock) View.VISIBLE else View.GONE

        var slot = 0
        if (showArchive) setMarkGap(holder.archiveIv, slot++)
        if (showFavorite) setMarkGap(holder.favoriteIv, slot++)
        if (showLock) setMarkGap(holder.lockIv, slot)

        // Neutral marks muted; favorite uses the theme accent.
        holder.archiveIv.setColorFilter(markMuted)
        holder.lockIv.setColorFilter(markMuted)
        holder.favoriteIv.setColorFilter(AnyPlayer2Theme.accent())

        // The name's end margin grows with the number of visible marks, so the title does not run
        // under them.
        holder.nameTv.layoutParams = (holder.nameTv.layoutParams as ConstraintLayout.LayoutParams).apply {
            marginEnd = dp(MobileChannelRowPolicy.nameEndMarginDp(
                MobileChannelRowPolicy.marksQty(showArchive, showFavorite, showLock)))
        }
    }

    // This assumes the mark sits directly in a LinearLayout (marksLl); any other parent would make
    // the cast throw.
    private fun setMarkGap(view: View, slotIndex: Int) {
        view.layoutParams = (view.layoutParams as LinearLayout.LayoutParams).apply {
            marginStart = dp(MobileChannelRowPolicy.markStartMarginDp(slotIndex))
        }
    }

    private fun dp(value: Int): Int = Utils.dpToPixels(value)

    // Each holder owns its own GradientDrawables, so setting one row's color or logo background
    // never affects another row. The cast requires the row layout's root to be a ConstraintLayout.
    class ViewHolder(v: View, rowRadius: Float, logoRadius: Float) : RecyclerView.ViewHolder(v) {
        val root: ConstraintLayout = v as ConstraintLayout
        val contentGl: Guideline = v.findViewById(R.id.contentGl_MobileChannelRow)
        val logoFl: View = v.findViewById(R.id.logoFl_MobileChannelRow)
        val logoIv: ImageRView = v.findViewById(R.id.logoIv_MobileChannelRow)
        val nameTv: TextView = v.findViewById(R.id.nameTv_MobileChannelRow)
        val numberTv: TextView = v.findViewById(R.id.numberTv_MobileChannelRow)
        val marksLl: LinearLayout = v.findViewById(R.id.marksLl_MobileChannelRow)
        val archiveIv: ImageView = v.findViewById(R.id.archiveIv_MobileChannelRow)
        val favoriteIv: ImageView = v.findViewById(R.id.favoriteIv_MobileChannelRow)
        val lockIv: ImageView = v.findViewById(R.id.lockIv_MobileChannelRow)
        val programTv: TextView = v.findViewById(R.id.programTv_MobileChannelRow)
        val programPb: NVProgressBarShort = v.findViewById(R.id.programPb_MobileChannelRow)
        val programsIv: ImageButton = v.findViewById(R.id.programsIv_MobileChannelRow)

        // Only the shape and radius are fixed here; the color is set on every full bind.
        val rowBg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = rowRadius
        }
        val logoBg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = logoRadius
        }

        // The backgrounds are attached once, and later binds only change the drawables' state.
        init {
            root.background = rowBg
            logoFl.background = logoBg
        }
    }

    companion object {
        /**
         * These are reapplied to the progress bar on every bindProgram call, full or partial.
         */
        private const val MAX_RADIUS = 0.98f
        private const val MIN_RADIUS = 0.02f

        /** No channel is current: no row is tinted. */
        const val NO_CHANNEL = -1

        /** Payload marker: rebind only the program line and progress bar of a row. */
        private val PAYLOAD_PROGRAM = Any()

        /** Formats a color as #AARRGGBB. */
        private fun colorStr(color: Int): String =
            String.format(Locale.ENGLISH, "#%08X", color)
    }
}
