package com.velmevik.ui.controls.recycler.viewholder;

import androidx.recyclerview.widget.RecyclerView;

/** Base of the adapters shown in a FastRecyclerView; subclasses call super when binding. */
public abstract class FastRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    @Override
    public void onBindViewHolder(VH holder, int position) {
    }
}
