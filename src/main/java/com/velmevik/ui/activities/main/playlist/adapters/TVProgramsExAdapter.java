/*
 * Shows a list of TV program entries as rows of a RecyclerView, one row per list item. The list is
 * handed in with setTvProgramsList and read directly by getItemCount and onBindViewHolder.
 * checkItem changes an item's selected flag, which the next bind turns into the row background.
 * Each bind asks ProgramRowPolicy whether the program is live, upcoming or in another state, using
 * the current time from AnyPlayer2Time, and styles the row from that answer. getProgramPosition
 * and getProgramByPosition map between items and positions in that same list.
 */
package com.velmevik.ui.activities.main.playlist.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.controls.recycler.viewholder.FastRecyclerViewAdapter;

import java.util.List;

public class TVProgramsExAdapter extends FastRecyclerViewAdapter<TVProgramsExAdapter.ViewHolder> {
    public static final String TAG = "TVProgramsExAdapter";
    /**
     * Null until setTvProgramsList runs. Every method here treats null as an empty list except
     * onBindViewHolder, which is only reached for positions below getItemCount, and that count is
     * 0 while the list is null.
     */
    List<TVProgramItem> tvProgramsList;
    Activity activity;

    public TVProgramsExAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the given reference, so later edits to that list are seen here. Nothing is redrawn by
     * this call, so the caller refreshes the RecyclerView.
     */
    public void setTvProgramsList(List<TVProgramItem> tvProgramsList) {
        this.tvProgramsList = tvProgramsList;
    }

    /**
     * Finds the first item whose start and stop both equal those of tvProgram. For example, with
     * starts 100, 200 and 300 and a program starting at 200 with the same stop, it returns 1. A
     * missing list or no match also gives 0, the same as a match on the first item. A null
     * tvProgram fails as soon as the list has items.
     */
    public int getProgramPosition(TVProgramItem tvProgram) {
        if (tvProgramsList == null) return 0;
        for (int i = 0; i < tvProgramsList.size(); i++) {
            TVProgramItem item = tvProgramsList.get(i);
            if (tvProgram.getStart() == item.getStart() && tvProgram.getStop() == item.getStop()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Indexes outside the list, or a missing list, are ignored. The flag only changes the look
     * after the row is bound again.
     */
    public void checkItem(int pos, boolean check) {
        if (tvProgramsList == null || pos < 0 || pos >= tvProgramsList.size()) return;
        TVProgramItem item = tvProgramsList.get(pos);
        item.setSelected(check);
    }

    /**
     * Returns null rather than throwing for a missing list or any index outside 0 to size-1.
     */
    public TVProgramItem getProgramByPosition(int pos) {
        if (tvProgramsList == null) return null;
        if (pos >= 0 && pos < tvProgramsList.size()) return tvProgramsList.get(pos);
        else return null;
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself. parent is still
        // passed so that the row's layout params come from it.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_video_tv_program, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        TVProgramItem item = tvProgramsList.get(position);
        // These fixed labels are set again on each bind rather than taken from the layout.
        holder.detailsInfTv.setText(IPTVApplication.getStringUI(R.string.about_tv_program));
        holder.watchFirstTv.setText(IPTVApplication.getStringUI(R.string.watch_first));
        holder.liveTv.setText(IPTVApplication.getStringUI(R.string.on_air));
        // The last argument is true when the item has a non-empty archive URL. The current time is
        // read once per bind, so a row's state only changes when the row is bound again.
        ProgramRowPolicy.Row timing = ProgramRowPolicy.resolve(
                item.getStart(),
                item.getStop(),
                AnyPlayer2Time.nowMs(),
                !Utils.isEmpty(item.getUrlArchive())
        );
        // LIVE and FUTURE share the active colors, and every other state falls to the past styling
        // below. Each branch sets the visibility of liveCl, watchFirstTv and statusTv, since a
        // recycled holder may still carry the previous row's settings.
        if (timing.getState() == ProgramRowPolicy.State.LIVE || timing.getState() == ProgramRowPolicy.State.FUTURE) {
            if (timing.getState() == ProgramRowPolicy.State.LIVE) {
                holder.liveCl.setVisibility(View.VISIBLE);
                holder.watchFirstTv.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the status view's space in the layout while the live badge
                // shows.
                holder.statusTv.setVisibility(View.INVISIBLE);
            } else {
                holder.liveCl.setVisibility(View.GONE);
                holder.watchFirstTv.setVisibility(View.GONE);
                holder.statusTv.setVisibility(View.VISIBLE);
                holder.statusTv.setText(IPTVApplication.getStringUI(R.string.next));
            }
            holder.statusTv.setTextColor(Utils.getColor(R.color.tv_program_item_text_active));
            holder.dateTimeTv.setBackground(Utils.getDrawable(R.drawable.bg_video_tv_program_dt_active));
            holder.channelTv.setTextColor(Utils.getColor(R.color.tv_program_item_text_active));
            holder.titleTv.setTextColor(Utils.getColor(R.color.tv_program_item_text_active));
            holder.detailsInfTv.setTextColor(Utils.getColor(R.color.tv_program_item_text_active));
            holder.detailsTv.setTextColor(Utils.getColor(R.color.tv_program_item_text_active));
        } else {
            holder.liveCl.setVisibility(View.GONE);
            holder.watchFirstTv.setVisibility(View.GONE);
            holder.statusTv.setVisibility(View.VISIBLE);
            holder.statusTv.setText(IPTVApplication.getStringUI(R.string.past));
            holder.statusTv.setTextColor(Utils.getColor(R.color.tv_program_item_text_inactive));
            holder.dateTimeTv.setBackground(Utils.getDrawable(R.drawable.bg_video_tv_program_dt_inactive));
            holder.channelTv.setTextColor(Utils.getColor(R.color.tv_program_item_text_inactive));
            holder.titleTv.setTextColor(Utils.getColor(R.color.tv_program_item_text_inactive));
            holder.detailsInfTv.setTextColor(Utils.getColor(R.color.tv_program_item_text_inactive));
            holder.detailsTv.setTextColor(Utils.getColor(R.color.tv_program_item_text_inactive));
        }
        holder.dateTimeTv.setText(item.getDate());
        holder.channelTv.setText(item.getChannelName());
        holder.titleTv.setText(item.getTitle());
        // The line block, with its country, year, category and age fields, is hidden for every
        // row, and those fields are never filled here.
        holder.lineLl.setVisibility(View.GONE);
        // Both branches set the background so that a recycled row never keeps a previous selection
        // highlight.
        if (item.getSelected()) {
            holder.mainCl.setBackground(Utils.getDrawable(R.drawable.bg_video_tv_program_active));
        } else {
            holder.mainCl.setBackgroundColor(Utils.getColor(R.color.transparent));
        }
        // The details heading and text are shown or hidden together, and only shown when the
        // details are non-empty.
        if (!Utils.isEmpty(item.getDetails())) {
            holder.detailsInfTv.setVisibility(View.VISIBLE);
            holder.detailsTv.setVisibility(View.VISIBLE);
            holder.detailsTv.setText(item.getDetails());
        } else {
            holder.detailsInfTv.setVisibility(View.GONE);
            holder.detailsTv.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        if (tvProgramsList == null) return 0;
        return tvProgramsList.size();
    }

    /**
     * Row views are looked up in the constructor from the ids in the annotations and stay in these
     * fields for the holder's life.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.mainLl_VideoTVProgramItem) LinearLayout mainCl;
        @BindView(R.id.liveCl_VideoTVProgramItem) ConstraintLayout liveCl;
        @BindView(R.id.liveTv_VideoTVProgramItem) TextView liveTv;
        @BindView(R.id.statusTv_VideoTVProgramItem) TextView statusTv;
        @BindView(R.id.dateTimeTv_VideoTVProgramItem) TextView dateTimeTv;
        @BindView(R.id.channelTv_VideoTVProgramItem) TextView channelTv;
        @BindView(R.id.titleTv_VideoTVProgramItem) TextView titleTv;
        @BindView(R.id.lineLl_VideoTVProgramItem) LinearLayout lineLl;
        @BindView(R.id.countryTv_VideoTVProgramItem) TextView countryTv;
        @BindView(R.id.yearTv_VideoTVProgramItem) TextView yearTv;
        @BindView(R.id.categoryTv_VideoTVProgramItem) TextView categoryTv;
        @BindView(R.id.ageTv_VideoTVProgramItem) TextView ageTv;
        @BindView(R.id.detailsInfTv_VideoTVProgramItem) TextView detailsInfTv;
        @BindView(R.id.detailsTv_VideoTVProgramItem) TextView detailsTv;
        @BindView(R.id.watchFirstTv_VideoTVProgramItem) TextView watchFirstTv;
        @BindView(R.id.lineV_VideoTVProgramItem) View lineV;

        ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }
}
