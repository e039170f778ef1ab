/*
 * Backs a RecyclerView sidebar of channel groups, optionally preceded by a search row, with the
 * mapping between adapter positions and group indexes delegated to GroupRowsLayout and the
 * ordering, labels, dividers and active flags delegated to GroupRowPolicy. Each GroupItem carries
 * two flags: selected marks the group whose channels are shown and updates currentGroup, while
 * checked marks the D-pad cursor row. searchChecked puts the cursor on the search row and
 * overrides any checked group. Only refreshFavoriteGroups and setCursorVisible notify the adapter,
 * so callers of the other mutators must trigger the redraw themselves.
 */
package com.velmevik.ui.activities.main.playlist.adapters

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.dto.GroupItem
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.ui.controls.recycler.viewholder.FastRecyclerViewAdapter
import com.velmevik.ui.theme.AnyPlayer2Motion
import com.velmevik.ui.theme.AnyPlayer2NavRow

/**
 * Group/category sidebar: one row per live category (plus optional search row) with
 * selected/checked navigation state via [GroupRowPolicy] and [AnyPlayer2NavRow].
 */
class GroupsAdapter @JvmOverloads constructor(
    private val act: Activity,
    searchRowEnabled: Boolean = false
) : FastRecyclerViewAdapter<GroupsAdapter.ViewHolder>() {

    /**
     * When true, onBindViewHolder draws no checked highlight on group rows; the search row does
     * not read this flag.
     */
    private var isSearchMode = false
    /**
     * Count of new channel titles taken at setGroupsList, or 0 when ChannelsManager.shared() is
     * null; at 0 the new_channels badge stays hidden.
     */
    private var newChannelsQty = 0
    private val rows = GroupRowsLayout(searchRowEnabled)
    /**
     * Cursor sits on the search row; cleared by setGroup, setGroupsList and clearCheckedSelected,
     * and by checking any group.
     */
    private var searchChecked = false
    /**
     * While false no row draws as checked, but the checked flags are kept, so the highlight
     * returns when the cursor is shown again.
     */
    private var cursorVisible = true
    /**
     * Title of the last selected group; saveCurrentGroup persists it under "current_group", and
     * setGroup stores "" for null.
     */
    @JvmField
    var currentGroup: String = ""
    private var groupsList: MutableList<GroupItem> = ArrayList()
    private var favoriteGroups: Set<String> = emptySet()
    /**
     * The title's end padding reserves one badgeSlotWidth per visible icon, e.g. favourite plus
     * lock gives base + 2 × slot.
     */
    private val titleBaseEndPadding = act.resources.getDimensionPixelSize(R.dimen.anyplayer2_gap_l)
    private val badgeSlotWidth =
        act.resources.getDimensionPixelSize(R.dimen.s_16dp) + act.resources.getDimensionPixelSize(R.dimen.anyplayer2_gap_m)

    fun isSearchRow(position: Int): Boolean = rows.isSearch(position)

    /**
     * Also true when a search row exists at position 0 and there are no groups, because then the
     * search row is the only row.
     */
    fun isSearchChecked(): Boolean = searchChecked || (rows.isSearch(0) && groupsList.isEmpty())

    fun getCategoryCount(): Int = groupsList.size

    fun firstCategoryPosition(): Int = rows.firstCategoryOrNavigation(groupsList.size)

    /**
     * Rebinds only the checked row, with a payload; with an empty list and no search row,
     * itemCount is 0, so position 0 is skipped.
     */
    fun setCursorVisible(visible: Boolean) {
        if (cursorVisible == visible) return
        cursorVisible = visible
        val pos = getCheckedPos()
        if (pos in 0 until itemCount) notifyItemChanged(pos, "fast_recycler_standard_dpad_selection")
    }

    /**
     * Drops the groups without notifying, so itemCount falls to rows.count(0) until setGroupsList
     * and a notify follow.
     */
    fun setGroup(group: String?) {
        currentGroup = group ?: ""
        groupsList.clear()
        searchChecked = false
    }

    fun saveCurrentGroup() {
        Project.getProject().dbManager.setSettingsValue("current_group", currentGroup)
    }

    fun setSearchMode(isSearchMode: Boolean) {
        this.isSearchMode = isSearchMode
    }

    fun setGroupsList(list: List<GroupItem>) {
        searchChecked = false
        // The escaped title literal passed here is the same one that onBindViewHolder and
        // validTitle compare against.
        groupsList = GroupRowPolicy.allChannelsFirst(list, "\u0412\u0441\u0435 \u043a\u0430\u043d\u0430\u043b\u044b")
        newChannelsQty = ChannelsManager.shared()?.newChannelsTitles()?.size ?: 0
        favoriteGroups = computeFavoriteGroups()
    }

    fun refreshFavoriteGroups() {
        favoriteGroups = computeFavoriteGroups()
        notifyDataSetChanged()
    }

    private fun computeFavoriteGroups(): Set<String> =
        GroupRowPolicy.favoriteGroups(
            ChannelsManager.shared()?.channels?.map { channel -> channel.getGroup() to channel.isFavorite } ?: emptyList()
        )

    fun clearCheckedSelected() {
        searchChecked = false
        for (g in groupsList) {
            g.checked = false
            g.selected = false
        }
    }

    /**
     * Positions without a group, such as the search row, are ignored. The flags from setActive are
     * copied back to every group, so any flags the policy clears on other groups take effect.
     * Deselecting leaves currentGroup unchanged.
     */
    fun selectItem(pos: Int, selected: Boolean) {
        val i = rows.groupIndex(pos, groupsList.size) ?: return
        val item = groupsList[i]
        if (selected) currentGroup = item.title
        val activeFlags = GroupRowPolicy.setActive(groupsList.map { it.selected }, i, selected)
        for (index in activeFlags.indices) {
            groupsList[index].selected = activeFlags[index]
        }
    }

    /**
     * Unchecking a group does not give the cursor back to search. Other groups' checked flags are
     * left as they are.
     */
    fun checkItem(pos: Int, checked: Boolean) {
        if (rows.isSearch(pos)) {
            searchChecked = checked
            return
        }
        val i = rows.groupIndex(pos, groupsList.size) ?: return
        if (checked) searchChecked = false
        groupsList[i].checked = checked
    }

    /**
     * Position 0 is the search row when it is enabled, otherwise the first group.
     */
    fun getCheckedPos(): Int {
        if (searchChecked || groupsList.isEmpty()) return 0
        return rows.position(GroupRowPolicy.cursorIndexOrFirst(groupsList.map { it.checked }))
    }

    /**
     * A negative index from getSelectedGroupPos falls back to the first category position.
     */
    fun getSelectedPos(): Int {
        val pos = getSelectedGroupPos()
        return if (pos >= 0) pos else firstCategoryPosition()
    }

    /**
     * Returns null while the search row holds the cursor, even if a group is still flagged
     * checked.
     */
    fun getCheckedGroup(): GroupItem? {
        if (searchChecked) return null
        return groupsList.firstOrNull { it.checked }
    }

    fun getSelectedItem(): GroupItem? = groupsList.firstOrNull { it.selected }

    fun setGroupPassword(group: String?, password: String?) {
        if (group == null) return
        for (g in groupsList) {
            // Every group with this title gets the password; null stores "", which hides the lock
            // icon.
            if (group.contentEquals(g.title)) g.password = password ?: ""
        }
    }

    fun getSelectedGroupPos(): Int =
        rows.position(GroupRowPolicy.activeIndex(groupsList.map { it.selected }))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(act).inflate(R.layout.item_group, parent, false)
        return ViewHolder(v)
    }

    /**
     * Holders are recycled between search and group rows, so each branch must set every view's
     * visibility and padding.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (rows.isSearch(position)) {
            holder.titleTv.text = IPTVApplication.getStringUI(R.string.anyplayer2_live_categories_search)
            holder.lineTopCl.isVisible = false
            holder.lineCl.isVisible = false
            holder.filterTv.isVisible = false
            holder.favoriteIv.isVisible = false
            holder.passwordIv.isVisible = false
            holder.titleTv.setPaddingRelative(
                holder.titleTv.paddingStart,
                holder.titleTv.paddingTop,
                titleBaseEndPadding,
                holder.titleTv.paddingBottom
            )
            // The search row is never painted as selected, only as checked.
            applyGroupColors(holder, selected = false, checked = cursorVisible && isSearchChecked())
            return
        }
        val i = rows.groupIndex(position, groupsList.size) ?: return
        val item = groupsList[i]
        val groupTitle = item.title
        val groupDisplay = item.getDisplayTitle()

        // Shows the top line on the constructor_not_group row only when there are more than 4
        // groups.
        holder.lineTopCl.isVisible =
            groupTitle.contentEquals("constructor_not_group") && groupsList.size > 4
        val showNew = groupTitle.contentEquals("new_channels") && newChannelsQty > 0
        holder.filterTv.isVisible = showNew
        if (showNew) {
            holder.filterTv.text = Utils.getString(
                IPTVApplication.getStringUI(R.string.anyplayer2_live_new_channels_badge),
                newChannelsQty
            )
        }
        holder.titleTv.text = validTitle(groupTitle, groupDisplay)
        // Recomputed from all titles on each bind; the divider shows only under the row whose
        // title matches the result.
        val lineGroup = GroupRowPolicy.dividerAfterTitle(
            groupsList.map { it.getTitle() }, "new_channels", "recent_channels"
        )
        holder.lineCl.isVisible = groupTitle.contentEquals(lineGroup)
        holder.passwordIv.isVisible = !Utils.isEmpty(item.password)
        holder.favoriteIv.isVisible =
            !groupTitle.contentEquals("\u0412\u0441\u0435 \u043a\u0430\u043d\u0430\u043b\u044b")
                && !groupTitle.contentEquals("favorites_channels")
                && favoriteGroups.contains(groupTitle)
        // 0–2 visible icons widen the title's end padding so the text does not run under them.
        val extraBadgeRows = listOf(holder.favoriteIv.isVisible, holder.passwordIv.isVisible).count { it }
        holder.titleTv.setPaddingRelative(
            holder.titleTv.paddingStart,
            holder.titleTv.paddingTop,
            titleBaseEndPadding + (badgeSlotWidth * extraBadgeRows),
            holder.titleTv.paddingBottom
        )

        // The checked look needs a visible cursor, the cursor off the search row and search mode
        // off, besides the item's own flag.
        applyGroupColors(
            holder,
            selected = item.selected,
            checked = cursorVisible && !searchChecked && !isSearchMode && item.checked
        )
    }

    /**
     * The title colour also tints both icons, so they follow the selected and checked states, and
     * checked rows are scaled to 1.02.
     */
    private fun applyGroupColors(holder: ViewHolder, selected: Boolean, checked: Boolean) {
        AnyPlayer2NavRow.paint(holder.titleBg, selected, checked)
        val titleColor = AnyPlayer2NavRow.textColor(selected, checked)
        holder.titleTv.setTextColor(titleColor)
        holder.filterTv.setTextColor(AnyPlayer2NavRow.badgeColor(selected, checked))
        holder.favoriteIv.setColorFilter(titleColor)
        holder.passwordIv.setColorFilter(titleColor)
        holder.titleTv.isSelected = checked
        AnyPlayer2Motion.focusScale(holder.itemView, checked, 1.02f)
    }

    override fun getItemCount(): Int = rows.count(groupsList.size)

    private fun validTitle(title: String, displayTitle: String): String =
        GroupRowPolicy.label(
            title,
            displayTitle,
            "\u0412\u0441\u0435 \u043a\u0430\u043d\u0430\u043b\u044b",
            "favorites_channels",
            "recent_channels",
            "constructor_not_group",
            IPTVApplication.getStringUI(R.string.all_channels),
            IPTVApplication.getStringUI(R.string.favorites_channels),
            IPTVApplication.getStringUI(R.string.recent_channels),
            IPTVApplication.getStringUI(R.string.edit_mode),
            "new_channels",
            IPTVApplication.getStringUI(R.string.anyplayer2_live_new_channels)
        )

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val lineTopCl: View = v.findViewById(R.id.lineTopCl_GroupCategoryItem)
        val titleTv: TextView = v.findViewById(R.id.titleTv_GroupCategoryItem)
        val filterTv: TextView = v.findViewById(R.id.filterTv_GroupCategoryItem)
        val favoriteIv: ImageView = v.findViewById(R.id.favoriteIv_GroupCategoryItem)
        val passwordIv: ImageView = v.findViewById(R.id.passwordIv_GroupCategoryItem)
        val lineCl: View = v.findViewById(R.id.lineCl_GroupCategoryItem)
        // Each holder owns its own drawable, so painting one row's background leaves recycled
        // siblings untouched.
        val titleBg: GradientDrawable = AnyPlayer2NavRow.background()

        init {
            this.titleTv.setBackground(titleBg)
        }
    }

    companion object {
        const val N = "GroupsAdapter"
    }
}
