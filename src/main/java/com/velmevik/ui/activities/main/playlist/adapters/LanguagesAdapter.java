/*
 * Lists audio tracks in a RecyclerView and marks one checked row and one selected row by position.
 * Callers set the track list, the active UI mode and the two positions. onBindViewHolder formats
 * each track through LanguageRowPolicy.audioTrack. It then draws the checked highlight only when
 * activeUI is AUDIO_TRACKS_UI, the selection circle for the selected row, and either the track's
 * flag bitmap or a stub drawable. None of the setters calls a notify method.
 */
package com.velmevik.ui.activities.main.playlist.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.AudioTrackItem;
import com.velmevik.ui.controls.recycler.viewholder.FastRecyclerViewAdapter;

import java.util.List;

public class LanguagesAdapter extends FastRecyclerViewAdapter<LanguagesAdapter.ViewHolder> {
public static final String N = "Languages";

public static final int AUDIO_TRACKS_UI = 1;

Activity activity;
List<AudioTrackItem> list = null;
/**
 * Starts at 0, which is not AUDIO_TRACKS_UI, so no row is highlighted until setActiveUI(1) is
 * called.
 */
int activeUI;

/**
 * Both default to 0, so row 0 counts as checked and selected until a setter changes them. Passing
 * -1 marks none.
 */
int checkedPos;
int selectedPos;

public LanguagesAdapter(Activity a) {
    this.activity = a;
}

public void setActiveUI(int ui) {
    activeUI = ui;
}

public void setLanguages(List<AudioTrackItem> lst) {
    list = lst;
}

public void setChecked(int pos) {
    checkedPos = pos;
}

public void setSelectedPos(int pos) {
    selectedPos = pos;
}

@Override public LanguagesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(activity)
            .inflate(R.layout.item_set_language, parent, false);

    return new LanguagesAdapter.ViewHolder(itemView);
}

static class ViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.mainCl_LanguageItem) ConstraintLayout mainCl;
    @BindView(R.id.flagIv_LanguageItem) ImageView flagIv;
    @BindView(R.id.titleTv_LanguageItem) TextView titleTv;
    @BindView(R.id.arrowIv_LanguageItem) ImageView arrowIv;
    ViewHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }
}

@Override public void onBindViewHolder(ViewHolder holder, final int position) {
    super.onBindViewHolder(holder, position);

    // A null list would throw here, but getItemCount then returns 0, so no row is bound.
    final AudioTrackItem item = list.get(position);
    L.log(N, "onBVH(): pos = " + position + " : " + item.getLng() + " : "
            + item.getLanguage(), "Settings");

    LanguageRowPolicy.Presentation presentation = LanguageRowPolicy.audioTrack(
            item.getLanguage(), item.getTrackId(), item.getInfoStr(),
            isChecked(position), isSelected(position), item.getFlag() != null);
    holder.titleTv.setText(presentation.title);
    // The checked look needs both the audio-tracks mode and the checked position. In any other
    // mode every row is drawn inactive.
    if (activeUI == AUDIO_TRACKS_UI && presentation.checked) {
        holder.titleTv.setTextColor(Utils.getColor(R.color.white));
        holder.titleTv.setSelected(true);
        holder.mainCl.setBackground(Utils.getDrawable(R.drawable.bg_settings_selected_active));
    } else {
        holder.titleTv.setTextColor(Utils.getColor(R.color.grey));
        holder.titleTv.setSelected(false);
        holder.mainCl.setBackground(Utils.getDrawable(R.drawable.bg_settings_selected_inactive));
    }

    if (presentation.selected) {
        holder.arrowIv.setImageDrawable(Utils.getDrawable(R.drawable.ic_circle_selected_blue));
        holder.arrowIv.setVisibility(View.VISIBLE);
    } else {
        holder.arrowIv.setVisibility(View.GONE);
    }

    // Icon
    if (!presentation.showStubFlag) {
        // Only this branch makes flagIv visible. The stub branch leaves the visibility as the
        // layout or an earlier bind set it.
        holder.flagIv.setImageBitmap(item.getFlag());
        holder.flagIv.setVisibility(View.VISIBLE);
    } else {
        holder.flagIv.setImageDrawable(Utils.getDrawable(R.drawable.ic_flag_stub));
    }
}
    
private boolean isChecked(int index) {
    return index == checkedPos;
}

private boolean isSelected(int index) {
    return index == selectedPos;
}

@Override public int getItemCount() {
    if (list == null) {
        return 0;
    } else {
        return list.size();
    }
}
}
