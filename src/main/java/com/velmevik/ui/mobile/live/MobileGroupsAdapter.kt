/*
 * Shows the group list for the phone Live screen, with an optional divider row after a title
 * chosen by GroupRowPolicy. submit rebuilds the rows and stores the new-channels count and the set
 * of favorite groups. refreshFavoriteGroups recomputes only that set. Both redraw the whole list.
 * Taps and long taps find the group through the row at the holder's current position and pass it
 * to onPick or onLongPick. Binding sets the title, badge, lock and favorite icons, with colors
 * from AnyPlayer2NavRow that depend only on the group's checked flag.
 */
package com.velmevik.ui.mobile.live

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.dto.GroupItem
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.ui.activities.main.playlist.adapters.GroupRowPolicy
import com.velmevik.ui.theme.AnyPlayer2NavRow

class MobileGroupsAdapter(
    private val act: Activity,
    private val onPick: (GroupItem) -> Unit,
    private val onLongPick: (GroupItem) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * submit builds rows in only two shapes: a group with divider false, or a null group with
     * divider true.
     */
    private class Row(
        val group: GroupItem?,
        val divider: Boolean,
    )

    private companion object {
        const val TYPE_GROUP = 0
        const val TYPE_DIVIDER = 1
    }

    /**
     * Flat list of group rows and divider rows. Adapter positions index this list, not the groups
     * passed to submit.
     */
    private val rows = ArrayList<Row>()
    private var newChannelsQty = 0
    private var favoriteGroups: Set<String> = emptySet()

    fun submit(
        groups: List<GroupItem>,
        newQty: Int,
    ) {
        newChannelsQty = newQty
        // Favorites are recomputed from ChannelsManager's current channels on every submit.
        favoriteGroups = computeFavoriteGroups()
        rows.clear()
        val titles = groups.map { it.title }
        // GroupRowPolicy picks the title after which the divider goes. If no group has that title,
        // no divider is added. Example: groups [A, new_channels, B] with "new_channels" picked
        // give the rows A, new_channels, divider, B.
        val dividerAfter =
            GroupRowPolicy.dividerAfterTitle(
                titles,
                "new_channels",
                "recent_channels",
            )
        for (g in groups) {
            rows += Row(g, false)
            if (g.title == dividerAfter) {
                rows += Row(null, true)
            }
        }
        notifyDataSetChanged()
    }

    fun refreshFavoriteGroups() {
        favoriteGroups = computeFavoriteGroups()
        notifyDataSetChanged()
    }

    private fun computeFavoriteGroups(): Set<String> =
        GroupRowPolicy.favoriteGroups(
            ChannelsManager.shared().channels.map { it.group to it.isFavorite },
        )

    /**
     * The result is a row index that counts dividers, or -1 when no group is checked.
     */
    fun selectedPosition(): Int = rows.indexOfFirst { it.group?.checked == true }

    override fun getItemViewType(position: Int): Int =
        if (rows[position].divider) {
            TYPE_DIVIDER
        } else {
            TYPE_GROUP
        }

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(act)
        // Divider holders get no click listeners.
        if (viewType == TYPE_DIVIDER) {
            return DividerHolder(inf.inflate(R.layout.item_mobile_group_divider, parent, false))
        }
        val holder = GroupHolder(inf.inflate(R.layout.item_mobile_group_row, parent, false))
        holder.rowLl.setOnClickListener {
            // A missing position or a divider row (null group) ends the click without calling
            // onPick.
            val g = rows.getOrNull(holder.bindingAdapterPosition)?.group ?: return@setOnClickListener
            onPick(g)
        }
        holder.rowLl.setOnLongClickListener {
            // Returning false when there is no group leaves the long press unconsumed.
            val g = rows.getOrNull(holder.bindingAdapterPosition)?.group ?: return@setOnLongClickListener false
            onLongPick(g)
            true
        }
        return holder
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        // Divider rows have nothing to bind.
        if (holder !is GroupHolder) return
        val g = rows.getOrNull(position)?.group ?: return
        holder.titleTv.text = ChannelsManager.groupTitle(g.title)

        // The badge appears only on the "new_channels" group and only when the count is positive.
        // Visibility is set on every bind because holders are recycled.
        val newChannelsBadge = g.title == "new_channels" && newChannelsQty > 0
        holder.badgeTv.visibility = if (newChannelsBadge) android.view.View.VISIBLE else android.view.View.GONE
        if (newChannelsBadge) {
            holder.badgeTv.text =
                Utils.getString(
                    IPTVApplication.getStringUI(R.string.anyplayer2_live_new_channels_badge),
                    newChannelsQty,
                )
        }

        // The lock icon is shown when Utils.isEmpty reports a password on the group.
        holder.lockIv.visibility = if (Utils.isEmpty(g.password)) android.view.View.GONE else android.view.View.VISIBLE
        // The star is never shown on the all-channels row or the favorites row, even when their
        // titles are in favoriteGroups.
        holder.favoriteIv.visibility =
            if (
                g.title != "Все каналы" &&
                g.title != "favorites_channels" &&
                favoriteGroups.contains(g.title)
            ) {
                android.view.View.VISIBLE
            } else {
                android.view.View.GONE
            }

        // cursor is always false here, so highlighting follows only g.checked.
        AnyPlayer2NavRow.paint(holder.rowBg, current = g.checked, cursor = false)
        holder.titleTv.setTextColor(AnyPlayer2NavRow.textColor(g.checked, false))
        holder.badgeTv.setTextColor(AnyPlayer2NavRow.badgeColor(g.checked, false))
        holder.lockIv.setColorFilter(AnyPlayer2NavRow.textColor(g.checked, false))
        holder.favoriteIv.setColorFilter(AnyPlayer2NavRow.textColor(g.checked, false))
    }

    class DividerHolder(
        view: android.view.View,
    ) : RecyclerView.ViewHolder(view)

    /**
     * The row root must be a LinearLayout. Each holder keeps its own background drawable, so
     * painting one row does not recolor another.
     */
    class GroupHolder(
        view: android.view.View,
    ) : RecyclerView.ViewHolder(view) {
        val rowLl: LinearLayout = view as LinearLayout
        val titleTv: TextView = view.findViewById(R.id.titleTv_MobileGroupRow)
        val favoriteIv: ImageView = view.findViewById(R.id.favoriteIv_MobileGroupRow)
        val lockIv: ImageView = view.findViewById(R.id.lockIv_MobileGroupRow)
        val badgeTv: TextView = view.findViewById(R.id.badgeTv_MobileGroupRow)
        val rowBg: GradientDrawable = AnyPlayer2NavRow.background()

        init {
            rowLl.background = rowBg
        }
    }
}
