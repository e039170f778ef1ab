/*
 * Renders constructor lists plus static management rows in a RecyclerView. Callers supply
 * immutable Row values through setRows and mark one position through setCheckedPos.
 * onBindViewHolder turns each Row into a ConstructorListRowPolicy.Presentation and paints the
 * title, count, manage icon, background and colours from it. Neither setter calls a notify method,
 * so the caller must trigger a redraw after changing the rows or the checked position.
 */
package com.velmevik.ui.activities.main.playlist.adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velmevik.R;
import com.velmevik.main.Utils;
import com.velmevik.ui.controls.recycler.viewholder.FastRecyclerViewAdapter;
import com.velmevik.ui.theme.AnyPlayer2Focus;
import com.velmevik.ui.theme.AnyPlayer2Motion;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.List;

public class ConstructorListsAdapter  extends FastRecyclerViewAdapter<ConstructorListsAdapter.ViewHolder> {

    private final Activity activity;
    private List<Row> rows = new ArrayList<>();
    /**
     * -1 means no row is checked, since no bound position equals it.
     */
    private int checkedPos = -1;

    public ConstructorListsAdapter(Activity activity) { this.activity = activity; }

    /**
     * A null list becomes a fresh empty list, so getItemCount returns 0 instead of failing. A
     * non-null list is kept by reference, so later changes to it show on the next bind.
     */
    public void setRows(List<Row> rows) { this.rows = rows == null ? new ArrayList<>() : rows; }

    public Row getItem(int pos) {
        return rows != null && pos >= 0 && pos < rows.size() ? rows.get(pos) : null;
    }

    public void setCheckedPos(int pos) { checkedPos = pos; }

    @Override public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.item_constructor_list, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override public void onBindViewHolder(ViewHolder holder, int pos) {
        super.onBindViewHolder(holder, pos);
        Row row = getItem(pos);
        // Skips binding when the position maps to no row, which leaves the recycled views as they
        // were.
        if (row == null) return;

        ConstructorListRowPolicy.Presentation presentation
                = ConstructorListRowPolicy.present(row.title, row.count, row.manage, pos == checkedPos);
        boolean on = presentation.checked;
        int onAccent = AnyPlayer2Theme.onAccent();
        holder.titleTv.setText(presentation.title);
        holder.countTv.setVisibility(presentation.showCount ? View.VISIBLE : View.GONE);
        holder.countTv.setText(presentation.countText);
        holder.iconIv.setVisibility(presentation.showManageIcon ? View.VISIBLE : View.GONE);
        // Unchecked rows get no background at all, so the parent shows through.
        holder.rowLl.setBackground(on ? AnyPlayer2Focus.fill(
                holder.itemView.getContext(), 12.0F, AnyPlayer2Theme.accent()) : null);

        holder.titleTv.setTextColor(on ? onAccent : Utils.getColor(row.manage
                ? R.color.anyplayer2_text_secondary : R.color.anyplayer2_text_primary));
        holder.titleTv.setSelected(on && AnyPlayer2Motion.isEnabled());
        // Keeps the RGB of onAccent and forces the alpha to 0x99 (153 of 255, about 60 percent).
        // For example, 0xFFFFFFFF becomes 0x99FFFFFF, so the count reads dimmer than the title on
        // the accent fill.
        holder.countTv.setTextColor(on ? (onAccent & 0x00FFFFFF) | 0x99000000
                : Utils.getColor(R.color.anyplayer2_text_disabled));
        // Only manage rows tint the icon, since list rows hide it.
        if (row.manage) {
            holder.iconIv.setImageTintList(ColorStateList.valueOf(on ? onAccent
                    : Utils.getColor(R.color.anyplayer2_text_secondary)));
        }
    }

    @Override public int getItemCount() { return rows == null ? 0 : rows.size(); }

    /**
     * Built only through the factories. List rows carry an id and a count, while manage rows have
     * a null listId and a count of 0, so code reading listId must check manage first.
     */
    public static final class Row {
        public final String listId;
        public final String title;
        public final int count;
        public final boolean manage;

        public static Row list(String listId, String title, int count) {
            return new Row(listId, title, count, false);
        }

        public static Row manage(String title) {
            return new Row(null, title, 0, true);
        }

        private Row(String listId, String title, int count, boolean manage) {
            this.listId = listId; this.title = title; this.count = count; this.manage = manage;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.rowLl_ConstructorListItem) LinearLayout rowLl;
        @BindView(R.id.iconIv_ConstructorListItem) ImageView iconIv;
        @BindView(R.id.titleTv_ConstructorListItem) TextView titleTv;
        @BindView(R.id.countTv_ConstructorListItem) TextView countTv;

        ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
