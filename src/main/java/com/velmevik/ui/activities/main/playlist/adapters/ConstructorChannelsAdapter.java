/*
 * Shows the constructor screen's channel rows from a replaceable list. Each row gets a selected
 * fill and edge mark, a cursor stroke, and favourite, hidden and locked icons. Recycler positions
 * pass through FastRecyclerView.reverseCorrection before they index the list. The tick set can be
 * shared between adapters, so ticks made in one are visible to the others. setPassword and
 * setFavorites edit the matching item in place.
 */
package com.velmevik.ui.activities.main.playlist.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.controls.recycler.viewholder.FastRecyclerViewAdapter;
import com.velmevik.ui.theme.AnyPlayer2Focus;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConstructorChannelsAdapter extends FastRecyclerViewAdapter<ConstructorChannelsAdapter.ViewHolder> {

    public final static String LOG_TAG = "ConstructorChannelsAdapter";
    public final static float ROW_RADIUS_DP = 9f;
    /**
     * An alpha byte of 0x2B is 43 of 255, about 17% opacity. onBindViewHolder ORs it onto the
     * accent's colour bits after masking away the accent's own alpha.
     */
    public final static int SELECTED_FILL_ALPHA = 0x2B000000;

    List<ChannelItem> list;
    Activity act;
    /**
     * A list index compared with the corrected position; the constructor's -1 matches no row, so
     * no cursor stroke is drawn.
     */
    int checkedPos;
    /** Ids of ticked rows (channel.getId()), keyed by id rather than position
     *  so the selection survives filtering. */
    private Set<Integer> selectedIds = new HashSet<>();

    public ConstructorChannelsAdapter(Activity act) {
        this.act = act;
        this.checkedPos = -1;
    }

    public void setList(List<ChannelItem> list) {
        this.list = list;
    }

    /**
     * Returns null for a null list or an out-of-range index such as -1 or size(), which lets
     * onBindViewHolder skip the row.
     */
    public ChannelItem getItem(int position) {
        if (list == null) return null;
        if (position < 0 || position >= list.size()) return null;
        return list.get(position);
    }

    public void setCheckedPos(int checkedPos) {
        this.checkedPos = checkedPos;
    }

    /** The currently ticked ids. */
    public Set<Integer> getSelectedIds() {
        return selectedIds;
    }

    /** Uses the other adapter's selection set, so ticks made in several
     *  adapters accumulate in one set. */
    public void shareSelectionWith(ConstructorChannelsAdapter other) {
        // A null argument keeps the current set. Otherwise both adapters hold the same set object,
        // so clearSelection or a toggle on either affects both, and this adapter's previous ticks
        // are dropped.
        if (other == null) return;
        selectedIds = other.selectedIds;
    }

    /** Toggle one row's tick. */
    public boolean toggleSelected(int channelId) {
        return ConstructorRowPolicy.toggle(selectedIds, channelId);
    }

    /** "tick all currently shown" — adds every visible row's id to the set. */
    public void selectAllShown() {
        if (list == null) return;
        List<Integer> ids = new ArrayList<>();
        for (ChannelItem c : list) ids.add(c.getId());
        ConstructorRowPolicy.selectAllShown(selectedIds, ids);
    }

    /** Untick everything. */
    public void clearSelection() {
        selectedIds.clear();
    }

    /** The ticked channels from the current list. */
    public List<ChannelItem> getSelectedItems() {
        // Walks only the current list, so ids ticked in a shared set for channels not in this list
        // are left out. Returns an empty list, never null.
        List<ChannelItem> out = new ArrayList<>();
        if (list == null) return out;
        for (ChannelItem c : list) {
            if (ConstructorRowPolicy.isSelected(selectedIds, c.getId())) out.add(c);
        }
        return out;
    }

    public void setPassword(String title, String password) {
        if (list == null || list.isEmpty()) return;
        for(ChannelItem item : list)
        {
            // Matches by exact title and stops at the first hit, so with duplicate titles only the
            // first item changes; an unknown title changes nothing.
            if(item.getTitle().contentEquals(title)) {
                item.setPassword(password);
                break;
            }
        }
    }

    public void setFavorites(String title, boolean favorite) {
        if (list == null || list.isEmpty()) return;
        for (ChannelItem item : list) {
            if (item.getTitle().contentEquals(title)) {
                item.setFavorite(favorite);
                break;
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(act).inflate(R.layout.item_anyplayer2_constructor_channels, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        int corPos = ((FastRecyclerView) mRecyclerView).reverseCorrection(position);
        ChannelItem item = getItem(corPos);
        if (item == null) return;

        final boolean isCurrent = corPos == checkedPos; // keyboard cursor
        final boolean selected = ConstructorRowPolicy.isSelected(selectedIds, item.getId());
        final boolean isInvisible = !item.getShow();
        final boolean isLock = !Utils.isEmpty(item.getPassword());

        holder.titleTv.setText(item.getTitle());

        // Selected rows get an accent tint, the cursor row an accent stroke.
        final int accent = AnyPlayer2Theme.accent();
        // Example: accent 0xFF3366CC masked to 0x003366CC, ORed with 0x2B000000, gives 0x2B3366CC,
        // the accent at low alpha. Unselected rows use the surface_2 colour instead.
        final int rowFill = selected ? (accent & 0x00FFFFFF) | SELECTED_FILL_ALPHA
                : Utils.getColor(R.color.anyplayer2_surface_2);
        final int rowStroke = isCurrent ? accent : Color.TRANSPARENT;
        holder.rowLl.setBackground(AnyPlayer2Focus.fill(ctx(holder),
                ROW_RADIUS_DP, rowFill, rowStroke, 2f));

        // Selected rows also get a left-edge mark in the accent colour.
        holder.markV.setBackground(selected ? mark(ctx(holder), accent) : null);

        holder.titleTv.setTextColor(Utils.getColor(R.color.anyplayer2_text_primary));
        final int meta = Utils.getColor(R.color.anyplayer2_text_tertiary);
        showState(holder.favoriteStateIv, R.drawable.ic_favorites_inactive_white,
                item.isFavorite(), accent);
        showState(holder.hiddenStateIv, R.drawable.ic_constructor_invisible,
                isInvisible, meta);
        showState(holder.lockedStateIv, R.drawable.ic_password_active_white,
                isLock, meta);
    }

    /**
     * The radius is 9dp times density, for example 27px at density 3. setCornerRadii takes x/y
     * pairs for top-left, top-right, bottom-right and bottom-left, so only the left corners are
     * rounded.
     */
    static GradientDrawable mark(Context ctx, int color) {
        float radius = ROW_RADIUS_DP * ctx.getResources().getDisplayMetrics().density;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadii(new float[]{
                radius, radius,
                0f, 0f,
                0f, 0f,
                radius, radius});
        return drawable;
    }

    private Context ctx(ViewHolder holder) {
        return holder.itemView.getContext();
    }

    private void tint(ImageView imageView, int color) {
        imageView.setImageTintList(ColorStateList.valueOf(color));
    }

    /** Shows a state icon tinted with the given colour, or hides it entirely
     *  when the flag is off. */
    private void showState(ImageView iv, int drawable, boolean on, int color) {
        // Hidden icons use GONE rather than INVISIBLE. The drawable and tint are set only when the
        // icon is shown.
        iv.setVisibility(on ? View.VISIBLE : View.GONE);
        if (!on) return;
        iv.setImageDrawable(Utils.getDrawable(drawable));
        tint(iv, color);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * ButterKnife assigns these fields directly from the binding class, so they must not be made
     * private.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{

        @BindView(R.id.rowLl_ConstructorChannelsItem)
        LinearLayout rowLl;
        @BindView(R.id.markV_ConstructorChannelsItem)
        View markV;
        @BindView(R.id.titleTv_ConstructorChannelsItem)
        TextView titleTv;

        @BindView(R.id.hiddenStateIv_ConstructorChannelsItem)
        ImageView hiddenStateIv;
        @BindView(R.id.lockedStateIv_ConstructorChannelsItem)
        ImageView lockedStateIv;
        @BindView(R.id.favoriteStateIv_ConstructorChannelsItem)
        ImageView favoriteStateIv;

        ViewHolder(View itemView) {
            super(itemView);
            // The Unbinder that bind returns is discarded here, so nothing in this adapter ever
            // clears the holder's fields.
            ButterKnife.bind(this, itemView);
        }
    }
}
