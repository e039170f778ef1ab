/*
 * Shows playlist groups as selectable rows in a RecyclerView. setGroupsList runs the incoming list
 * through GroupRowPolicy and stores the result as groupsList. checkItem, clearChecked,
 * setGroupPassword, getItem and binding all read or change that one list in place. None of these
 * setters calls a notify method, so the caller must request a redraw. Each bound row takes its
 * title from GroupRowPolicy.label, its border colour from the checked flag, its text colour from
 * the show flag and the own marker from getOwn.
 */
package com.velmevik.ui.activities.main.playlist.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.GroupItem;
import com.velmevik.ui.controls.recycler.viewholder.FastRecyclerViewAdapter;
import com.velmevik.ui.theme.AnyPlayer2Focus;
import com.velmevik.ui.theme.AnyPlayer2Motion;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.List;

public class ConstructorGroupsAdapter extends FastRecyclerViewAdapter<ConstructorGroupsAdapter.ViewHolder> {

    public static final String N = "ConstructorGroupsAdapter";

    Activity activity;
    /**
     * Public and mutable: code that assigns it directly skips the reordering done in
     * setGroupsList.
     */
    public List<GroupItem> groupsList;

    public ConstructorGroupsAdapter(Activity a) {
        this.activity = a;
        groupsList = new ArrayList<>();
    }

    public void setGroupsList(List<GroupItem> list) {
        // The same escaped literal is passed as the first special title to label in getValidTitle,
        // so the two must be changed together.
        groupsList = GroupRowPolicy.allChannelsFirst(
                list, "\u0412\u0441\u0435 \u043a\u0430\u043d\u0430\u043b\u044b");
    }

    public void checkItem(int pos, boolean checked) {
        if (groupsList == null || groupsList.isEmpty()) return;
        // Out-of-range positions such as -1 or size() are ignored rather than thrown.
        if (pos >= 0 && pos < groupsList.size()) {
            groupsList.get(pos).setChecked(checked);
        }
    }

    public GroupItem getItem(int pos) {
        if (groupsList == null || groupsList.isEmpty()) return null;
        if (pos >= 0 && pos < groupsList.size()) {
            return groupsList.get(pos);
        } else {
            return null;
        }
    }

    public void clearChecked() {
        if (groupsList == null || groupsList.isEmpty()) return;

        // Resets both flags on every group, so after this no row is drawn with the accent border
        // or the selected title.
        for (GroupItem si : groupsList) {
            si.setChecked(false);
            si.setSelected(false);
        }
    }
    public void setGroupPassword(String title, String password) {
        if (groupsList == null || groupsList.isEmpty()) return;

        // Matches the raw title exactly, not the display label, so every group sharing that title
        // gets the password. A null title on either side throws.
        for (GroupItem si : groupsList) {
            if (si.getTitle().contentEquals(title)) {
                si.setPassword(password);
            }
        }
    }

    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(
                R.layout.item_anyplayer2_constructor_group, parent, false);

        return new ViewHolder(itemView);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.rowLl_ConstructorGroupItem) LinearLayout rowLl;
        @BindView(R.id.titleTv_ConstructorGroupItem) TextView titleTv;
        @BindView(R.id.ownTv_ConstructorGroupItem) TextView ownTv;

        ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    @Override public void onBindViewHolder(ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        // Relies on RecyclerView passing a position below getItemCount, so there is no bounds
        // check here.
        GroupItem group = groupsList.get(position);
        boolean checked = group.getChecked();
        boolean shown = group.getShow();
        boolean hidden = !shown;
        String title = getValidTitle(group);

        holder.titleTv.setText(title);

        int accent = AnyPlayer2Theme.accent();
        // The last colour argument is the theme accent only for a checked row and 0, a fully
        // transparent colour, otherwise.
        holder.rowLl.setBackground(AnyPlayer2Focus.fill(holder.itemView.getContext(), 9.0F,
                Utils.getColor(R.color.anyplayer2_surface_2), checked ? accent : 0, 2.0F));

        // группа скрыта настройками?..
        holder.titleTv.setTextColor(Utils.getColor(hidden ?
                R.color.anyplayer2_text_disabled : R.color.anyplayer2_text_primary));
        // Only the checked row is marked selected, and only while AnyPlayer2Motion reports motion
        // enabled.
        holder.titleTv.setSelected(checked && AnyPlayer2Motion.isEnabled());
        // GONE rather than INVISIBLE, so rows that are not own reserve no space for the marker.
        holder.ownTv.setVisibility(group.getOwn() ? View.VISIBLE : View.GONE);
    }

    private String getValidTitle(GroupItem group) {
        // Hands the raw and display titles, two special raw titles with their localized labels,
        // and empty placeholders to GroupRowPolicy.label. The choice of label is made there.
        return GroupRowPolicy.label(group.getTitle(), group.getDisplayTitle(),
                "\u0412\u0441\u0435 \u043a\u0430\u043d\u0430\u043b\u044b", "favorites_channels", "", "",
                IPTVApplication.getStringUI(R.string.all_channels),
                IPTVApplication.getStringUI(R.string.favorites_channels),
                "",
                "");
    }

    @Override public int getItemCount() {
        // Null-safe even though the constructor starts with an empty list.
        return groupsList == null ? 0 : groupsList.size();
    }
}
